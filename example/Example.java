// Runs every licensing job once against the server stand-in and prints what each gives.
// Usage (see README): java -cp target/classes:<dependencies> example/Example.java PORT LICENCE_FILE

import java.nio.file.Files;

import com.talnolio.javarebel.LeaseManager;
import com.talnolio.javarebel.LeaseStorage;
import com.talnolio.javarebel.LicenseFileSource;
import com.talnolio.javarebel.LicenseSourceChain;
import com.talnolio.javarebel.MyJRebelLicensingSource;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.standard.HttpProxyHolder;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.jrebel.client.metrics.message.IdeNotificationsMessageBuilder;

public class Example {

  interface Job {
    Object run() throws Exception;
  }

  static void job(String name, Job job) {
    try {
      System.out.println(name + " -> " + job.run());
    } catch (Exception e) {
      System.out.println(name + " -> threw " + e);
    }
  }

  public static void main(String[] args) throws Exception {
    String server = "http://127.0.0.1:" + args[0];
    System.setProperty("javarebel.license.server", server + "/ls/example-token");
    System.setProperty("javarebel.subscription.url", server + "/subscription");
    System.setProperty("javarebel.storage.dir", Files.createTempDirectory("licensing").toString());
    System.setProperty("ide.notifications.blocked", "update=2,license=1");
    LeaseManager manager = LeaseManager.getInstance();

    job("source chain", () -> new LicenseSourceChain(null).obtainLicense());
    job("licence file " + args[1], () -> new LicenseFileSource(args[1]).obtainLicense());
    job("activate", () -> manager.activate("example-key", "example-guid"));
    job("refreshLease", () -> manager.refreshLease());
    job("getLastError", () -> manager.getLastError());
    job("resetClient", () -> { manager.resetClient(); return "server answered"; });
    job("goOffline", () -> manager.goOffline(7));
    job("deactivateOfflineSeat", () -> { manager.deactivateOfflineSeat(); return "done"; });
    job("hasOfflineLease", () -> LeaseManager.hasOfflineLease());
    job("removeExpiredOfflineLease", () -> { manager.removeExpiredOfflineLease(); return "done"; });
    job("redeploy event", () -> {
      StatisticsCollectorFactory.getInstance().fireRedeployStatisticsEvent(new StatisticsCollector.RedeployStatisticsEvent(1200));
      return "handed to the collector";
    });
    job("proxy change", () -> {
      HttpProxyHolder.getInstance().setProxy(new ProxyProvider("127.0.0.1", Integer.parseInt(args[0])));
      return manager.getLastError();
    });
    job("subscription", () -> {
      LeaseStorage.storeAuthenticationToken("example-authentication-token".getBytes("UTF-8"));
      return new MyJRebelLicensingSource().obtainLicense();
    });
    job("IDE notifications report sent", () -> IdeNotificationsMessageBuilder.trySend());
  }
}
