/*
 * Lists USB and UART as the only comm types that take part in proxying. Arrays.asList gives a
 * fixed-size list that allows set but not add or remove.
 */
package com.pax.poslink.proxy;

import com.pax.poslink.CommSetting;

import java.util.Arrays;
import java.util.List;

/**
 * Comm types over which the terminal can ask the POS to reach the host for it.
 */
public class ProxyUtil {
    public static final List<String> SUPPORT_COMM_TYPE = Arrays.asList(CommSetting.USB, CommSetting.UART);
}
