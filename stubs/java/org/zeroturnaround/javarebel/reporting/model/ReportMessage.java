// Stand-in for the host that loads this library: a typed report message with properties, rendered as JSON.
package org.zeroturnaround.javarebel.reporting.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;

public class ReportMessage {
  private final MessageType type;
  private final Licensing.SDKLicenseInfo info;
  private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

  public ReportMessage(MessageType type, Licensing.SDKLicenseInfo info) {
    this.type = type;
    this.info = info;
  }

  public void add(String key, Object value) {
    properties.put(key, value);
  }

  @SuppressWarnings("unchecked")
  public String toJson() {
    JSONObject props = new JSONObject();
    props.putAll(properties);
    JSONObject json = new JSONObject();
    json.put("type", type == null ? null : type.name());
    json.put("properties", props);
    return json.toJSONString();
  }
}
