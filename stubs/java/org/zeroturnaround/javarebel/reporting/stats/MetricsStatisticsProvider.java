// Stand-in for the host that loads this library: loads the statistics repository from a properties file.
package org.zeroturnaround.javarebel.reporting.stats;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;

public class MetricsStatisticsProvider {
  private MetricsStatisticsProvider() {
  }

  public static StatisticsRepository getStatisticsRepository() {
    String path = System.getProperty("javarebel.stats.file",
        System.getProperty("user.home") + File.separator + ".javarebel" + File.separator + "stats.properties");
    Properties counts = new Properties();
    File file = new File(path);
    if (file.isFile()) {
      InputStream in = null;
      try {
        in = new FileInputStream(file);
        counts.load(in);
      } catch (IOException e) {
        System.err.println("Could not read statistics file " + path + ": " + e);
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException ignored) {
            // nothing to do
          }
        }
      }
    }
    return new StatisticsRepository(counts);
  }
}
