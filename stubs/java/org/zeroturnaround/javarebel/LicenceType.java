// Stand-in for the host that loads this library: the kinds of licence.
package org.zeroturnaround.javarebel;

public enum LicenceType {
  FULL, DEDICATED, PERSONAL, EVALUATION, UNLICENSED
}
