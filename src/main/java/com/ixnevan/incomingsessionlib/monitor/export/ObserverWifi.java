/*
 * Listens for connectivity-change broadcasts and publishes Wi-Fi state under four monitors:
 * whether Wi-Fi is enabled, the IP address, the MAC address and the SSID. Each broadcast re-reads
 * the state from the system WifiManager in publishWifiState. For every monitored id, isChanged
 * compares the new value with the last one kept in the receiver's fields, and only a differing
 * value is published. resetState clears those fields so that the next broadcast republishes every
 * monitored value.
 */
package com.ixnevan.incomingsessionlib.monitor.export;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.monitor.BroadcastTask;
import com.ixnevan.incomingsessionlib.monitor.MonitorHost;
import com.ixnevan.incomingsessionlib.monitor.MonitorId;
import com.ixnevan.incomingsessionlib.monitor.ObserverBase;
import com.ixnevan.incomingsessionlib.monitor.ObserverTask;
import com.ixnevan.incomingsessionlib.monitor.monitordata.BooleanMonitorData;
import com.ixnevan.incomingsessionlib.monitor.monitordata.MonitorData;
import com.ixnevan.incomingsessionlib.monitor.monitordata.StringMonitorData;
import com.ixnevan.teamviewerlib.helper.DeviceIdentity;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;

import java.util.Locale;

class ObserverWifi extends ObserverBase
{
  private static final String TAG = "ObserverWifi";

  public ObserverWifi(MonitorHost host)
  {
    super(host, PUBLISHED_MONITORS);
  }

  @Override
  protected ObserverTask createObserverTask()
  {
    return new WifiStateReceiver();
  }

  private static final MonitorId[] PUBLISHED_MONITORS = { MonitorId.WifiEnabled,
      MonitorId.WifiIpAddress, MonitorId.WifiMacAddress, MonitorId.WifiSSID,};

  class WifiStateReceiver extends BroadcastTask
  {
    /**
     * Last published value per monitor; null means nothing has been published yet, so the next
     * value for that id always counts as changed.
     */
    private BooleanMonitorData lastEnabled;
    private StringMonitorData lastIpAddress;
    private StringMonitorData lastMacAddress;
    private StringMonitorData lastSsid;

    public WifiStateReceiver()
    {
      super(new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
      lastEnabled = null;
      lastIpAddress = lastMacAddress = lastSsid = null;
    }

    /**
     * The registration intent is ignored, so values are first published by onBroadcast.
     */
    @Override
    protected void onRegistered(Intent intent)
    {
    }

    @Override
    protected void onBroadcast(Intent intent)
    {
      publishWifiState(intent);
    }

    /**
     * Clearing the cached values makes isChanged report every monitored id as changed on the next
     * broadcast, so all of them are sent again.
     */
    @Override
    protected void resetState()
    {
      lastEnabled = null;
      lastIpAddress = lastMacAddress = lastSsid = null;
    }

    private void publishWifiState(Intent intent)
    {
      Object obj = AppContextHelper.getSystemService(Context.WIFI_SERVICE);
      // If the service is missing or of another type, nothing is published for this broadcast, not
      // even WifiEnabled.
      if (! (obj instanceof WifiManager))
      {
        Logging.warning(TAG, "WifiService not a WifiManager");
        return;
      }

      WifiManager wiFiManager = (WifiManager) obj;

      if (ObserverWifi.this.isMonitored(MonitorId.WifiEnabled))
      {
        BooleanMonitorData data =
            new BooleanMonitorData(wiFiManager.isWifiEnabled());
        if (isChanged(MonitorId.WifiEnabled, data))
        {
          ObserverWifi.this.publishData(MonitorId.WifiEnabled, data);
        }
      }

      WifiInfo wifiInfo = wiFiManager.getConnectionInfo();

      // Without connection info only WifiEnabled can be published; IP, MAC and SSID are skipped
      // for this broadcast and keep their cached values.
      if (wifiInfo == null)
      {
        Logging.warning(TAG, "WifiInfo is null");
      }
      else
      {
        String ipAddress;

        if (ObserverWifi.this.isMonitored(MonitorId.WifiIpAddress))
        {
          ipAddress = formatIpAddress(wifiInfo);
          // An unassigned address is published as an empty string, so losing the address still
          // registers as a change.
          if (ipAddress.equals("0.0.0.0"))
            ipAddress = "";
          StringMonitorData data =
              new StringMonitorData(ipAddress);
          if (isChanged(MonitorId.WifiIpAddress, data))
          {
            ObserverWifi.this.publishData(MonitorId.WifiIpAddress, data);
          }
        }

        if (ObserverWifi.this.isMonitored(MonitorId.WifiMacAddress))
        {
          ipAddress = DeviceIdentity.getMacAddress();
          // A null or empty MAC address is never published and leaves the cached value untouched.
          if (!HelperFuncs.isNullOrEmpty(ipAddress))
          {
            StringMonitorData data = new StringMonitorData(ipAddress);
            if (isChanged(MonitorId.WifiMacAddress, data))
            {
              ObserverWifi.this.publishData(MonitorId.WifiMacAddress, data);
            }
          }
        }

        if (ObserverWifi.this.isMonitored(MonitorId.WifiSSID))
        {
          ipAddress = wifiInfo.getSSID();
          if (ipAddress != null)
          {
            // Every double-quote character is removed, so a quoted name such as "Home" becomes
            // Home; a null SSID is published as an empty string.
            ipAddress = ipAddress.replaceAll("\"", "");
          } else
          {
            ipAddress = "";
          }

          StringMonitorData data = new StringMonitorData(ipAddress);
          if (isChanged(MonitorId.WifiSSID, data))
          {
            ObserverWifi.this.publishData(MonitorId.WifiSSID, data);
          }
        }
      }
    }

    private String formatIpAddress(WifiInfo wifiInfo)
    {
      if (wifiInfo == null)
      {
        return "0.0.0.0";
      } else
      {
        int ipAddress = wifiInfo.getIpAddress();
        // The int holds the first octet in its lowest byte, so bytes are printed from low to high;
        // e.g. 0x0100A8C0 yields 192.168.0.1. Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%d.%d.%d.%d",
            (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
            (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
      }
    }

    /**
     * Returns true and stores data as the new last value when it differs from the cached one for
     * id; the cache is updated only on a change. Each case casts data to the type publishWifiState
     * builds for that id.
     */
    private boolean isChanged(MonitorId id, MonitorData data)
    {
      boolean changed = false;
      switch (id)
      {
      case WifiEnabled:
        final BooleanMonitorData currentEnabled =
            (BooleanMonitorData) data;
        changed = lastEnabled == null
            || lastEnabled.getBooleanValue() != currentEnabled
                .getBooleanValue();
        if (changed)
        {
          lastEnabled = currentEnabled;
        }
        break;

      case WifiIpAddress:
        final StringMonitorData currentIp = (StringMonitorData) data;
        changed = lastIpAddress == null
            || !lastIpAddress.getStringValue()
                .equals(currentIp.getStringValue());
        if (changed)
        {
          lastIpAddress = currentIp;
        }
        break;

      case WifiMacAddress:
        final StringMonitorData currentMac = (StringMonitorData) data;
        changed = lastMacAddress == null
            || !lastMacAddress.getStringValue()
                .equals(currentMac.getStringValue());
        if (changed)
        {
          lastMacAddress = currentMac;
        }
        break;

      case WifiSSID:
        final StringMonitorData currentSsid = (StringMonitorData) data;
        changed = lastSsid == null
            || !lastSsid.getStringValue()
                .equals(currentSsid.getStringValue());
        if (changed)
        {
          lastSsid = currentSsid;
        }
        break;

      // Ids without a cache are logged and always treated as changed, so they would be published
      // on every call.
      default:
        Logging.error(TAG, "Unknown enum! " + id.getId());
        changed = true;
        break;
      }
      return changed;
    }
  }
}
