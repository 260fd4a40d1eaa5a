package com.ixnevan.teamviewerlib.swig.tvmodellocator;

/**
 * Stand-in for the native core's backend factory (the JNI side of BackendFactoryAndroid), because
 * that core is not built here. There is no backend: every pointer is 0, which the proxies turn
 * into null.
 */
public class BackendFactoryAndroidSWIGJNI {
  public static void delete_BackendFactoryAndroid(long cPtr) {
  }

  public static long BackendFactoryAndroid_GetBackendRootAndroid() {
    return 0L;
  }

  public static long BackendFactoryAndroid_GetFrontendDispatcher() {
    return 0L;
  }

  public static long BackendFactoryAndroid_GetClientConnector() {
    return 0L;
  }
}
