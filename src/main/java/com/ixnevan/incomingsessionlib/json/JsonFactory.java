package com.ixnevan.incomingsessionlib.json;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.deviceconfiguration.WifiConfigEntry;
import com.ixnevan.incomingsessionlib.deviceinfo.DeviceInfoItem;
import com.ixnevan.incomingsessionlib.monitor.MonitorId;
import com.ixnevan.incomingsessionlib.monitor.monitordata.MonitorData;
import com.ixnevan.incomingsessionlib.systemlogs.LogEntry;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleFeature;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory class to create JSON objects
 */
public class JsonFactory
{
  /**
   * Creates a JSONObject from given monitor data
   * @param monitorId The id of the monitor
   * @param monitorData The data which shell be put in JSON object
   * @return a JSONObject
   */
  public final static JSONObject createMonitorData(MonitorId monitorId, MonitorData monitorData)
  {
    // Returns null both for missing input and for a failed put, so callers cannot tell the two
    // apart.
    if (monitorId == null || monitorData == null)
      return null;

    JSONObject json = new JSONObject();
    try
    {
      json.put("timestamp", System.currentTimeMillis());
      json.put("monitor", monitorId.getId());
      json.put("type", monitorData.getType().getValue());
      // Array data is rebuilt from its description string; a string that is not a JSON array
      // throws here and yields null.
      if (monitorData.isArray())
        json.put("value", new JSONArray(monitorData.describeValue()));
      else
        json.put("value", monitorData.getValue());
    }
    catch (JSONException e)
    {
      Logging.error("JSONFactory", "createJSONData: creation failed because of jsonexception");
      return null;
    }
    return json;
  }


  /**
   * Creates a JSONObject from the given rs module data
   * @param data The data which shall be put in JSON Object
   * @return a JSONObject
   */
  public final static JSONObject createRsModuleData(HashMap<RsModuleFeature, Object> data) throws JSONException
  {
    JSONObject json = new JSONObject();
    if (data == null)
    {
      Logging.error("JSONFactory", "createJSONData: creation failed because of null parameter");
      return json;
    }

    for (RsModuleFeature feature : data.keySet())
    {
      Object value = data.get(feature);
      // Entries with null values are skipped and logged, so the result may have fewer keys than
      // the map.
      if (value != null)
      {
        json.put(feature.name(), value);
      }
      else
      {
        Logging.warning("JSONFactory", "createJSONData: could not JSON data - value is null");
      }
    }
    return json;
  }

  /**
   * Create a JSONObject from a list of DeviceInformationItems.
   * @param items The data which shall be put in JSON object
   * @return The JSONObject
   */
  public static final JSONObject createDeviceInfoData(List<DeviceInfoItem> items)
  {
    if (items == null)
      return null;

    JSONObject json = new JSONObject();

    // Null items are skipped; a failed put drops only that item. Items with the same string value
    // overwrite each other, the last one winning.
    for (DeviceInfoItem item : items)
    {
      if (item == null)
        continue;

      try
      {
        json.put(item.getStringValue(), item.getValue());
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }

    return json;
  }

  /**
   * Create a JSONObject from a list of log entries.
   * @param features Types of feature, which shall be put into the JSONObject
   * @param logEntries LogEntries as Objects of class LogEntry
   * @return The JSONObject
   */
  public static final JSONObject createSystemLogData(List<RsModuleFeature> features, List<LogEntry> logEntries)
  {
    // features is dereferenced without a check; only logEntries may be null.
    if (logEntries == null)
      return null;

    // Feature flags are read once up front so each entry only includes the requested fields.
    boolean mslloglevel = features.contains(RsModuleFeature.MSL_LOGLEVEL);
    boolean mslpid = features.contains(RsModuleFeature.MSL_PID);
    boolean mslmsg = features.contains(RsModuleFeature.MSL_MSG);
    boolean msltimestamp = features.contains(RsModuleFeature.MSL_TIMESTAMP);
    boolean mslprocessName = features.contains(RsModuleFeature.MSL_PROCESSNAME);

    JSONObject json = new JSONObject();

    for (LogEntry logEntry : logEntries)
    {
      if (logEntry == null)
        continue;

      JSONObject jObject = new JSONObject();
      
      try
      {
        
        if (mslloglevel)
          jObject.put(RsModuleFeature.MSL_LOGLEVEL.name(), logEntry.getLevel().getValue());
        if (mslpid)
          jObject.put(RsModuleFeature.MSL_PID.name(), logEntry.getProcessId());
        if (mslmsg)
          jObject.put(RsModuleFeature.MSL_MSG.name(), logEntry.getMessage());
        if (msltimestamp)
          jObject.put(RsModuleFeature.MSL_TIMESTAMP.name(), logEntry.getTimestamp());
        if (mslprocessName)
          jObject.put(RsModuleFeature.MSL_PROCESSNAME.name(), logEntry.getProcessName());
        
        // Entries are keyed by uid, so a later entry with the same uid replaces an earlier one.
        json.put(String.valueOf(logEntry.getUid()), jObject);
        
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }

    return json;
  }

  public static final JSONObject createWifiConfiguration(WifiConfigEntry config)
  {
    if (config == null)
      return null;

    JSONObject result = new JSONObject();
    try
    {
      // The network id is written as a string; JsonParser.parseWifiConfiguration parses it back
      // with Integer.parseInt.
      result.put(RsModuleFeature.MWC_IDENTIFIER.name(), String.valueOf(config.getNetworkId()));

      result.put(RsModuleFeature.MWC_SSID.name(), config.getSsid());

      result.put(RsModuleFeature.MWC_ENCRYPTION_TYPE.name(), config.getEncryption().getValue());
    }
    catch (JSONException e)
    {
      Logging.error("JSONFactory", "JSONException in createJSONWifiConfiguration(): " + e.getMessage());
      return null;
    }

    return result;
  }

  /**
   * Null elements are put as they are.
   */
  public static final JSONArray toJsonArray(JSONObject[] jsonObject)
  {
    if (jsonObject == null)
      return null;

    JSONArray array = new JSONArray();
    for(int i=0; i < jsonObject.length; i++)
      array.put(jsonObject[i]);

    return array;
  }

  /**
   * Returns an JSONArray for a given list of items.
   * @param items The list of items which shall be placed inside the array.
   * @return The new JSONArray.
   */
  public static final JSONArray listToJsonArray(List<?> items)
  {
    if (items == null)
      return null;

    JSONArray array = new JSONArray();
    for(Object entry : items)
      array.put(entry);

    return array;
  }
}
