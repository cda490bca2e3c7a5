/*
 * Daemon threads for the lease manager's executor, so that they never keep the JVM alive.
 */
package com.talnolio.javarebel;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class LeaseThreadFactory implements ThreadFactory {

  private final AtomicInteger count = new AtomicInteger();

  @Override
  public Thread newThread(Runnable runnable) {
    Thread thread = new Thread(runnable, "LeaseManager-" + count.incrementAndGet());
    thread.setDaemon(true);
    return thread;
  }
}
