/*
 * Builds 256-byte custom keypad layouts, made of sixteen slots of sixteen bytes each, and sends
 * them to a manager class loaded at run time, whose singleton and two layout setters the
 * constructor resolves by reflection. A layout comes either from a list of key descriptors with
 * explicit offsets and sizes, or from a map of key codes to views whose screen position and size
 * are measured. Both builders write the same slot format. The once flag chooses which setter
 * receives the bytes, and failures in that reflective call are only logged.
 */
package com.pax.poslink.device;

import android.content.Context;
import android.view.View;

import com.pax.poscomm.posapi.peripheries.NeptuneBase;
import com.pax.poslink.peripheries.PedManager;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PedKeyboardBridge implements PedApi {
    private Object instance;
    private Method setCustomLayoutOnceMethod;
    private Method setCustomLayoutMethod;
    /**
     * Static and read by the static buildLayoutBytes, but filled only in the constructor; until a
     * bridge has been constructed, every key code maps to the fallback 0x30.
     */
    private static Map<PedManager.KeyCode, Byte> keyCodeToAscii = new HashMap<>();


    /**
     * Each construction puts the same keys with the same values again, so repeated construction
     * leaves the table unchanged. The reflective lookups share one try block; if getInstance
     * fails, both setter fields stay null and later setCustomLayout calls only log the resulting
     * exception.
     */
    public PedKeyboardBridge(Context context) {
        keyCodeToAscii.put(PedManager.KeyCode.KEYCODE_0, (byte) 0x30);
        keyCodeToAscii.put(PedManager.KeyCode.KEYCODE_1, (byte) 0x31);
        keyCodeToAscii.put(PedManager.KeyCode.KEYCODE_2, (byte) 0x32);
        keyCodeToAscii.put(PedManager.KeyCode.KEYCODE_3, (byte) 0x33);
        keyCodeToAscii.put(PedManager.KeyCode.KEYCODE_4, (byte) 0x34);
        keyCodeToAscii.put(PedManager.KeyCode.KEYCODE_5, (byte) 0x35);
        keyCodeToAscii.put(PedManager.KeyCode.KEYCODE_6, (byte) 0x36);
        keyCodeToAscii.put(PedManager.KeyCode.KEYCODE_7, (byte) 0x37);
        keyCodeToAscii.put(PedManager.KeyCode.KEYCODE_8, (byte) 0x38);
        keyCodeToAscii.put(PedManager.KeyCode.KEYCODE_9, (byte) 0x39);
        keyCodeToAscii.put(PedManager.KeyCode.KEYCODE_ENTER, (byte) 0x0d);
        keyCodeToAscii.put(PedManager.KeyCode.KEYCODE_CLEAR, (byte) 0x08);
        keyCodeToAscii.put(PedManager.KeyCode.KEYCODE_CANCEL, (byte) 0x1b);

        try {
            Class cls = loadPedManagerClass(context);

            this.instance = cls.getMethod("getInstance").invoke(null);
            this.setCustomLayoutMethod = cls.getMethod("pedSetCustomKeyBoardLayout", byte[].class);
            this.setCustomLayoutOnceMethod = cls.getMethod("pedSetCustomKeyBoardLayoutOnce", byte[].class);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    private Class<?> loadPedManagerClass(Context context) throws Exception {
        ClassLoader classLoader = NeptuneBase.loadDex(context);
        return classLoader.loadClass("com.pax.api.PedManager");
    }

    /**
     * The layout is built outside the try, so an exception from building, such as a null map,
     * reaches the caller, while a failure in the reflective call is only logged.
     */
    @Override
    public void setCustomLayout(boolean once, Map<PedManager.KeyCode, View> keyCodeAndViews) {
        byte[] layoutData = buildLayoutBytesFromViews(keyCodeAndViews);

        try {
            if (once) {
                // Wrapping the array in an Object[] passes the byte[] explicitly as the one
                // argument to the setter.
                setCustomLayoutOnceMethod.invoke(instance, new Object[]{layoutData});
            } else {
                setCustomLayoutMethod.invoke(instance, new Object[]{layoutData});
            }
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    @Override
    public void setCustomLayout(boolean once, List<PedManager.PedKeyInfo> pedKeyInfos) {
        byte[] layoutData = buildLayoutBytes(pedKeyInfos);
        try {

            if (once) {
                setCustomLayoutOnceMethod.invoke(instance, new Object[]{layoutData});
            } else {
                setCustomLayoutMethod.invoke(instance, new Object[]{layoutData});
            }
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    /**
     * Only the first 16 list entries are encoded; extra entries are dropped and missing ones leave
     * all-zero slots. For a key with offsetX 300, offsetY 50, width 120 and height 80, the slot is
     * keyCode, 01 2C, 00 32, 00 00 00 78, 00 00 00 50, then 00 00 00. A null list throws
     * NullPointerException on size(), which is printed and rethrown.
     */
    public static byte[] buildLayoutBytes(List<PedManager.PedKeyInfo> pedKeyInfos)  {
        byte[] layoutData = new byte[256];

        try {
            for (int i = 0; i < 16; i++) {
                byte keyCode;
                int x, y, w, h;

                if (i < pedKeyInfos.size()) {
                    PedManager.PedKeyInfo pedKeyInfo = pedKeyInfos.get(i);
                    PedManager.KeyCode key = pedKeyInfo.getKeyCode();
                    if (keyCodeToAscii.containsKey(key)) {
                        keyCode = keyCodeToAscii.get(key);
                    } else {
                        // Key codes missing from the table fall back to 0x30, the same byte as
                        // KEYCODE_0.
                        keyCode = (byte) 0x30;
                    }
                    x = pedKeyInfo.getOffsetX();
                    y = pedKeyInfo.getOffsetY();
                    w = pedKeyInfo.getWidth();
                    h = pedKeyInfo.getHeight();
                } else {
                    keyCode = 0;
                    x = 0;
                    y = 0;
                    w = 0;
                    h = 0;
                }

                // 每个键值近256/16=16个字节 ，一次遍历赋值
                int offset = i * 16;
                // 第1个字节为键值
                layoutData[offset + 0] = keyCode;
                // 接下来的4个字节为X和Y坐标
                layoutData[offset + 1] = (byte) (x >> 8);
                // Coordinates keep only their low 16 bits, high byte first; x 70000 (0x11170) is
                // written as 0x11 0x70 because the byte cast drops bits above 15.
                layoutData[offset + 2] = (byte) (x & 0xFF);
                layoutData[offset + 3] = (byte) (y >> 8);
                layoutData[offset + 4] = (byte) (y & 0xFF);
                // 接下来的8个字节为长和宽
                layoutData[offset + 5] = (byte) (w >> 24);
                // Width and height are written as full 32-bit big-endian values, unlike the 16-bit
                // coordinates.
                layoutData[offset + 6] = (byte) ((w >> 16) & 0xFF);
                layoutData[offset + 7] = (byte) ((w >> 8) & 0xFF);
                layoutData[offset + 8] = (byte) (w & 0xFF);
                layoutData[offset + 9] = (byte) (h >> 24);
                layoutData[offset + 10] = (byte) ((h >> 16) & 0xFF);
                layoutData[offset + 11] = (byte) ((h >> 8) & 0xFF);
                layoutData[offset + 12] = (byte) (h & 0xFF);

                // 最后3个字节固定为0
                layoutData[offset + 13] = (byte) 0x00;
                // new byte[256] already holds zeros, so these padding writes leave the array
                // unchanged.
                layoutData[offset + 14] = (byte) 0x00;
                layoutData[offset + 15] = (byte) 0x00;
            }
        } catch(Exception ex) {
            // Java's precise rethrow lets Exception be rethrown here without a throws clause,
            // because the try body throws no checked exceptions.
            ex.printStackTrace();
            throw ex;
        }
        return layoutData;
    }


    /**
     * Slots follow the iteration order of the given map, so the key order in the bytes depends on
     * the map type; only the first 16 entries are encoded, and a null map throws before any slot
     * is written.
     */
    private byte[] buildLayoutBytesFromViews(Map<PedManager.KeyCode, View> keyCodeAndViews) {
        byte[] layoutData = new byte[256];
        try {
            Iterator<Map.Entry<PedManager.KeyCode, View>> iterator = keyCodeAndViews.entrySet().iterator();

            for (int i = 0; i < 16; i++) {
                byte keyCode;
                int x, y, w, h;

                if (iterator.hasNext()) {
                    Map.Entry<PedManager.KeyCode, View> entry = iterator.next();
                    View view = entry.getValue();
                    PedManager.KeyCode key = entry.getKey();

                    int[] location = new int[2];
                    if (view != null) {
                        // getLocationOnScreen gives the view's absolute screen position, not its
                        // offset inside its parent; getWidth and getHeight return 0 for a view
                        // that has not been laid out yet.
                        view.getLocationOnScreen(location);
                        x = location[0];
                        y = location[1];
                        w = view.getWidth();
                        h = view.getHeight();
                    } else {
                        x = 0;
                        y = 0;
                        w = 0;
                        h = 0;
                    }

                    // The key code lookup comes after the view is measured, so a key without a
                    // table entry still gets the view's position and size, with 0x30 as its code.
                    if (keyCodeToAscii.containsKey(key)) {
                        keyCode = keyCodeToAscii.get(key);
                    } else {
                        keyCode = (byte) 0x30;
                    }
                } else {
                    keyCode = 0;
                    x = 0;
                    y = 0;
                    w = 0;
                    h = 0;
                }

                // 每个键值近256/16=16个字节 ，一次遍历赋值
                int offset = i * 16;
                // 第1个字节为键值
                layoutData[offset + 0] = keyCode;
                // 接下来的4个字节为X和Y坐标
                layoutData[offset + 1] = (byte) (x >> 8);
                layoutData[offset + 2] = (byte) (x & 0xFF);
                layoutData[offset + 3] = (byte) (y >> 8);
                layoutData[offset + 4] = (byte) (y & 0xFF);
                // 接下来的8个字节为长和宽
                layoutData[offset + 5] = (byte) (w >> 24);
                layoutData[offset + 6] = (byte) ((w >> 16) & 0xFF);
                layoutData[offset + 7] = (byte) ((w >> 8) & 0xFF);
                layoutData[offset + 8] = (byte) (w & 0xFF);
                layoutData[offset + 9] = (byte) (h >> 24);
                layoutData[offset + 10] = (byte) ((h >> 16) & 0xFF);
                layoutData[offset + 11] = (byte) ((h >> 8) & 0xFF);
                layoutData[offset + 12] = (byte) (h & 0xFF);

                // 最后3个字节固定为0
                layoutData[offset + 13] = (byte) 0x00;
                layoutData[offset + 14] = (byte) 0x00;
                layoutData[offset + 15] = (byte) 0x00;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        return layoutData;
    }


}
