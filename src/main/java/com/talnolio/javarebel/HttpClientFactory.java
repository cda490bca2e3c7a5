/*
 * Builds the HTTP client for the licensing servers, through the host's proxy when one is set.
 */
package com.talnolio.javarebel;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.zeroturnaround.http.ProxyProvider;

final class HttpClientFactory {

  private HttpClientFactory() {
  }

  static CloseableHttpClient create(ProxyProvider proxyProvider, RequestConfig config) {
    HttpClientBuilder builder = HttpClients.custom().setDefaultRequestConfig(config);
    if (proxyProvider != null) {
      builder.setProxy(new HttpHost(proxyProvider.getHost(), proxyProvider.getPort()));
    }
    return builder.build();
  }
}
