// Stand-in for the host that loads this library: collects and broadcasts redeploy statistics events.
package org.zeroturnaround.javarebel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatisticsCollector {
  private final List<RedeployStatisticsListener> observers = new CopyOnWriteArrayList<RedeployStatisticsListener>();

  public interface RedeployStatisticsListener {
    void onRedeployStatisticsEvent(RedeployStatisticsEvent event);
  }

  public static class RedeployStatisticsEvent {
    private final long turnaroundTime;

    public RedeployStatisticsEvent(long turnaroundTime) {
      this.turnaroundTime = turnaroundTime;
    }

    public long getTurnaroundTime() {
      return turnaroundTime;
    }

    @Override
    public String toString() {
      return "RedeployStatisticsEvent[turnaroundTime=" + turnaroundTime + "]";
    }
  }

  public void addRedeployStatisticsObserver(RedeployStatisticsListener l) {
    observers.add(l);
  }

  public void fireRedeployStatisticsEvent(RedeployStatisticsEvent e) {
    for (RedeployStatisticsListener l : observers) {
      l.onRedeployStatisticsEvent(e);
    }
  }
}
