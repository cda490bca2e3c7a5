// Stand-in for the host that loads this library: a mutable long preference value.
package org.zeroturnaround.javarebel.preferences.util;

public class LongPreference {
  private volatile long value;

  public LongPreference(long value) {
    this.value = value;
  }

  public long getValue() {
    return value;
  }

  public void setValue(long value) {
    this.value = value;
  }
}
