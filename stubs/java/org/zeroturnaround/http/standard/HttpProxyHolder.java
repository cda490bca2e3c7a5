// Stand-in for the host that loads this library: holds the current HTTP proxy and tells listeners when it changes.
package org.zeroturnaround.http.standard;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.http.ProxyProvider;

public class HttpProxyHolder {
  private static final HttpProxyHolder INSTANCE = new HttpProxyHolder();

  private final List<ProxyChangeListener> listeners = new CopyOnWriteArrayList<ProxyChangeListener>();
  private volatile ProxyProvider proxy;

  public interface ProxyChangeListener {
    void call(ProxyProvider proxyProvider);
  }

  public static HttpProxyHolder getInstance() {
    return INSTANCE;
  }

  public ProxyProvider getProxy() {
    return proxy;
  }

  public void setProxy(ProxyProvider p) {
    this.proxy = p;
    for (ProxyChangeListener l : listeners) {
      l.call(p);
    }
  }

  public void addListener(ProxyChangeListener l) {
    listeners.add(l);
  }
}
