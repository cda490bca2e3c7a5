/*
 * Runs stubs/LicenseServerStandIn.java as a separate JVM, once for the whole test run, and
 * collects each request line it prints into requests. Every start call first gives the storage
 * directory a new temporary path and points the licence and subscription server properties at that
 * process, even when it already runs. Tests then call received to wait for a request to show up.
 */
package com.talnolio.javarebel;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Starts stubs/LicenseServerStandIn.java once for the test run and keeps the requests it prints. */
final class StandIn {

  static final int PORT = 18556;
  static final String URL = "http://127.0.0.1:" + PORT;
  /**
   * A CopyOnWriteArrayList, because the reader thread appends while tests iterate over it.
   */
  static final List<String> requests = new CopyOnWriteArrayList<String>();
  private static boolean started;

  static synchronized void start() throws Exception {
    // These are set before the started check so that every test gets fresh settings, not just the
    // first one.
    System.setProperty("javarebel.storage.dir", Files.createTempDirectory("licensing").toString());
    System.setProperty("javarebel.license.server", URL + "/ls/test-token");
    System.setProperty("javarebel.subscription.url", URL + "/subscription");
    if (started) {
      return;
    }
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // The relative script path means the tests must run from the project root; the path is
    // launched as a single source file.
    final Process process = new ProcessBuilder(java, "stubs/LicenseServerStandIn.java", String.valueOf(PORT))
        .redirectErrorStream(true).start();
    Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
    String line;
    // Blocks until the ready line appears and echoes earlier output to stderr. If the process ends
    // first, readLine gives null.
    while ((line = out.readLine()) != null && !line.startsWith("Stand-in listening")) {
      System.err.println(line);
    }
    if (line == null) {
      throw new IllegalStateException("stand-in did not start");
    }
    // A daemon thread, so it never keeps the test JVM alive; it stops when the process's output
    // ends.
    Thread reader = new Thread(() -> {
      try {
        String request;
        while ((request = out.readLine()) != null) {
          requests.add(request);
        }
      } catch (Exception ignored) {
        // the stand-in ended
      }
    });
    reader.setDaemon(true);
    reader.start();
    started = true;
  }

  /** Waits up to five seconds for a request whose line contains the text. */
  static boolean received(String text) throws InterruptedException {
    // 100 rounds of 50 ms give the five seconds. Each line is "METHOD target body", so the text
    // may match the method, the path, the query or the form body.
    for (int i = 0; i < 100; i++) {
      for (String request : requests) {
        if (request.contains(text)) {
          return true;
        }
      }
      Thread.sleep(50);
    }
    return false;
  }
}
