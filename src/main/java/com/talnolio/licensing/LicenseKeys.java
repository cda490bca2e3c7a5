/*
 * The public RSA key that licence files are signed against. Only the public half exists: the
 * private half was thrown away when the pair was made, so no licence can be signed for it.
 */
package com.talnolio.licensing;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.RSAKeyParameters;

public final class LicenseKeys {

  private static final BigInteger MODULUS = new BigInteger(""
      + "969C0B822F2A1EB4CE51D8EF17C3E396F0B44D548CC969E94751A780D5035A5256B7E2DC62432A0D4322169950F5BC8E"
      + "4EAB998640F4EE9CA301E1EFE0B273DEAD91BC71BF2D8188514AFB79D2F138135244042A4F1F6A25F087020E21D403AE"
      + "E0F2C1272879DAB170D82C1F6B029EF4EA99888448E5C7B3C606F08564596751C83D87242C8C06572CB491E3B8D1D072"
      + "50EE24FC2552BCF85FBF8C471D185D7A62388DCBC1F8CF3198E839FDA9734DB64F9BA1A4F06236FD35947E8A12CE403F"
      + "FD797D6E8A80C2C269EA597FB5BCC8822654FD7D5254DB2438079167DEA8E6327517E11A40F45E00D97DA21A97EFF8EC"
      + "EE1E047882B11507F6A9F14E721DBC79", 16);

  private static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(65537);

  private LicenseKeys() {
  }

  public static RSAKeyParameters getPublicKey() {
    return new RSAKeyParameters(false, MODULUS, PUBLIC_EXPONENT);
  }
}
