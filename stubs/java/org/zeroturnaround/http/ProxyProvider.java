// Stand-in for the host that loads this library: an HTTP proxy host and port.
package org.zeroturnaround.http;

public class ProxyProvider {
  private final String host;
  private final int port;

  public ProxyProvider(String host, int port) {
    this.host = host;
    this.port = port;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  @Override
  public String toString() {
    return host + ":" + port;
  }
}
