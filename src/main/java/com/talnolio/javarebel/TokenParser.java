/*
 * Asks the subscription server, whose address LicenseConfig names, for the subscription of the
 * stored authentication token and turns its JSON answer into a SubscriptionToken. When the server
 * cannot be reached the token has the failed-to-connect status.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.http.standard.HttpProxyHolder;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

import com.talnolio.javarebel.conf.LicenseConfig;
import com.talnolio.javarebel.conf.RebelConf;

final class TokenParser {

  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-myJRebel");

  private TokenParser() {
  }

  /**
   * The response starts as an empty object, so every failure below still yields a
   * SubscriptionToken. As LicenseSourcesTest checks, a token built from an empty object is neither
   * a success, nor no-active-product, nor an invalid authentication token.
   */
  static SubscriptionToken parse(byte[] authenticationToken) {
    // Read once, so the request and the returned token carry the same installation ID.
    String installationId = ClientDefaults.getInstallationGuid();
    JSONObject response = new JSONObject();
    // A new client is built on each call and closed by try-with-resources, so it picks up whatever
    // proxy HttpProxyHolder holds at that moment, plus the 10 s connect and 30 s socket timeouts
    // from LicenseConfig.
    try (CloseableHttpClient client = HttpClientFactory.create(HttpProxyHolder.getInstance().getProxy(),
        LicenseConfig.getHttpClientConfig())) {
      List<NameValuePair> params = new ArrayList<NameValuePair>();
      params.add(new BasicNameValuePair("authenticationToken", Base64Codec.encode(authenticationToken)));
      params.add(new BasicNameValuePair("installationId", installationId));
      // Eight fresh random bytes go with each request, Base64-encoded; the value is not kept here,
      // so nothing in this method checks it against the reply.
      params.add(new BasicNameValuePair("randomness", Base64Codec.encode(Base64Codec.randomBytes(8))));
      params.add(new BasicNameValuePair("rebelVersion", RebelConf.getRebelVersion()));
      HttpPost post = new HttpPost(LicenseConfig.getSubscriptionUrl());
      post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
      // JSONValue.parse gives null for text it cannot parse, and an array or bare value is not a
      // JSONObject; in both cases the response stays empty.
      Object parsed = JSONValue.parse(EntityUtils.toString(client.execute(post).getEntity()));
      if (parsed instanceof JSONObject) {
        response = (JSONObject) parsed;
      }
    } catch (Exception e) {
      // Only the message is logged and the exception goes no further, so callers can tell that the
      // request failed only from the returned token.
      logger.warn("Subscription server request failed: {}", e.getMessage());
    }
    return new SubscriptionToken(response, installationId);
  }
}
