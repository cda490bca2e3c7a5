/*
 * Supplies subscription tokens to the subscription licensing source.
 */
package com.talnolio.javarebel;

public interface TokenSource {

  boolean isAvailable();

  SubscriptionToken loadToken();
}
