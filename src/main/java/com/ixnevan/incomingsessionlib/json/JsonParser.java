package com.ixnevan.incomingsessionlib.json;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.deviceconfiguration.WifiConfigEntry;
import com.ixnevan.incomingsessionlib.deviceconfiguration.WifiConfigField.WifiEncryption;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleFeature;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to parsing JSON-strings
 */
public class JsonParser
{
  /**
   * Parses the JSON-string and creates JSONObject for each JSON-object in the string-array.
   * @param jsonStr
   *          A valid JSON-string-array, each string-entry is a valid JSON-object.
   * @return A list of valid JSONObject
   */
  public static List<JSONObject> parseObjectList(String jsonStr)
  {
    // Returns null for null input and also for text that is not a JSON array.
    if (jsonStr == null)
      return null;

    JSONArray array = null;
    try
    {
      array = new JSONArray(jsonStr);
    }
    catch (JSONException e)
    {
      Logging.warning("JSONParser", "JSONException in createJSONObjects: " + e.getMessage());
    }

    return toObjectList(array);
  }

  public static List<JSONObject> toObjectList(JSONArray array)
  {
    if (array == null)
      return null;

    List<JSONObject> result = new LinkedList<JSONObject>();
    // Elements that are not objects are logged and skipped, so the list may be shorter than the
    // array.
    for (int i = 0; i < array.length(); i++)
    {
      try
      {
        JSONObject jsonObject = array.getJSONObject(i);
        if (jsonObject != null)
          result.add(jsonObject);
      }
      catch (JSONException e)
      {
        Logging.warning("JSONParser", "JSONException in createJSONObjects: " + e.getMessage());
      }
    }

    return result;
  }

  /**
   * Each field is read on its own; a missing or malformed field leaves it null instead of
   * rejecting the whole entry.
   */
  public static WifiConfigEntry parseWifiConfiguration(JSONObject jsonObject)
  {
    if (jsonObject == null)
      return null;

    String uidStr = null;
    try
    {
      String name = RsModuleFeature.MWC_IDENTIFIER.name();
      if (jsonObject.has(name))
        uidStr = jsonObject.getString(name);
    } catch (JSONException e) {
      Logging.error("JSONParser", "JSONException at parsing WifiConfiguration: " + e.getMessage());
    }

    String ssidStr = null;
    try
    {
      String name = RsModuleFeature.MWC_SSID.name();
      if (jsonObject.has(name))
        ssidStr = jsonObject.getString(name);
    }
    catch (JSONException e)
    {
      Logging.error("JSONParser", "JSONException at parsing WifiConfiguration: " + e.getMessage());
    }

    WifiEncryption enc = null;
    try
    {
      String name = RsModuleFeature.MWC_ENCRYPTION_TYPE.name();
      if (jsonObject.has(name))
        enc = WifiEncryption.fromValue(jsonObject.getInt(name));
    }
    catch (JSONException e)
    {
      Logging.error("JSONParser", "JSONException at parsing WifiConfiguration: " + e.getMessage());
    }

    String passwordStr = null;
    try
    {
      String name = RsModuleFeature.MWC_PASSWORD.name();
      if (jsonObject.has(name))
        passwordStr = jsonObject.getString(name);
    }
    catch (JSONException e)
    {
      Logging.warning("JSONParser", "JSONException at parsing WifiConfiguration: " + e.getMessage());
    }

    // -1 marks a missing or non-numeric identifier.
    int uid = -1;
    if (uidStr != null)
    {
      try
      {
        uid = Integer.parseInt(uidStr);
      }
      catch (NumberFormatException e)
      {
        Logging.warning("JSONParser", "NumberFormatException at parsing WifiConfiguration: " + e.getMessage());
      }
    }

    // An entry needs at least a numeric id or an SSID; e.g. {"MWC_IDENTIFIER":"abc"} with no SSID
    // yields null.
    if (uid == -1 && ssidStr == null)
    {
      Logging.error("JSONParser", "parseWifiConfiguration: Neither uid nor ssid");
      return null;
    }

    return new WifiConfigEntry(uid, ssidStr, enc, passwordStr);
  }
}
