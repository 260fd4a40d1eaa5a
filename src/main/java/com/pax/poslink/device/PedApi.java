/*
 * Custom PIN pad layouts, given either as a map from key code to view or as a list of key info
 * entries.
 */
package com.pax.poslink.device;

import android.view.View;

import com.pax.poslink.peripheries.PedManager;

import java.util.List;
import java.util.Map;

/**
 * The terminal's PIN pad keyboard layout.
 */
public interface PedApi {
    void setCustomLayout(boolean once, Map<PedManager.KeyCode, View> keyCodeAndViews);

    void setCustomLayout(boolean once, List<PedManager.PedKeyInfo> pedKeyInfos);
}
