package com.ixnevan.incomingsessionlib.instantsupport;

import com.ixnevan.corelib.logging.Logging;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Defines the interface for instant support functionality.
 */
public class InstantSupportProvider
{
  /**
   * Codes are matched by value in fromCode; any code not listed maps to Invalid rather than
   * failing.
   */
  public static enum RegistrationResult
  {
    Invalid(0),
    Success(1),
    NotSent(2),
    NoAck(3);

    private RegistrationResult(int e)
    {
      code = e;
    }

    public static RegistrationResult fromCode(int code)
    {
      for (RegistrationResult e : RegistrationResult.values())
      {
        if (e.code == code)
          return e;
      }

      return Invalid;
    }

    private final int code;
  }

  /**
   * Unknown codes from the native side map to Unknown.
   */
  public static enum InstantSupportError
  {
    Unknown(0),
    IDInvalid(1),
    Expired(2),
    Closed(3);

    private InstantSupportError(int e)
    {
      code = e;
    }

    public static InstantSupportError fromCode(int code)
    {
      for (InstantSupportError e : InstantSupportError.values())
      {
        if (e.code == code)
          return e;
      }

      return Unknown;
    }

    private final int code;
  }

  /**
   * Registration starts as soon as the provider is built, so the callback may fire before create
   * returns.
   */
  public static InstantSupportProvider create(int sessionCode, InstantSupportCallback callback)
  {
    InstantSupportProvider provider = new InstantSupportProvider(sessionCode, callback);

    provider.register();

    return provider;
  }

  /**
   * The session code is stored before validation, but a null callback or a zero code throws before
   * the native instance is created.
   */
  private InstantSupportProvider(int sessionCode, InstantSupportCallback callback)
  {
    this.sessionCode = sessionCode;
    if (callback == null)
      throw new IllegalArgumentException("Callback must not be null!");

    if (sessionCode == 0)
      throw new IllegalArgumentException("Invalid session code.");

    this.callback = callback;

    // The native side receives this object and reports back through the private on* methods.
    this.nativeHandle = jniCreate(this);
  }

  /**
   * This method is called to free resources of the native version of this provider!
   */
  public void release()
  {
    // compareAndSet lets only the first caller free the native instance, even under concurrent
    // calls; later calls only log.
    synchronized (released)
    {
      if (released.compareAndSet(false, true))
      {
        jniRelease(nativeHandle);
      }
      else
        Logging.warning("InstantSupportProvider", "Provider is already released.");
    }
  }

  private void register()
  {
    Logging.info("InstantSupportProvider", "Registering session code " + sessionCode);

    jniRegister(nativeHandle, sessionCode);
  }

  public void unregister()
  {
    // unregister holds the same lock as release, so the native instance stays alive during the call.
    synchronized (released)
    {
      if (!released.get())
      {
        Logging.info("InstantSupportProvider", "Unregistering session code " + sessionCode);

        jniUnregister(nativeHandle, sessionCode);
      }
      else
        Logging.warning("InstantSupportProvider", "Unregistering failed. Provider is already released.");
    }
  }

  /**
   * Called from native code with a raw result code.
   */
  private void onRegistrationFinished(int resultCode)
  {
    callback.registrationFinished(RegistrationResult.fromCode(resultCode));
  }

  private void onUnregistrationFinished(int resultCode)
  {
    callback.unregistrationFinished(RegistrationResult.fromCode(resultCode));
  }

  private void onInstantSupportError(int error, String additionalInfo)
  {
    callback.onError(InstantSupportError.fromCode(error), additionalInfo);
  }

  private final int sessionCode;

  private final InstantSupportCallback callback;

  private final long nativeHandle;          // The pointer to native instance
  private AtomicBoolean released = new AtomicBoolean(false);

  private static native long jniCreate(InstantSupportProvider p);

  private static native void jniRegister(long newNativeInstance, int sessionCode);

  private static native void jniUnregister(long newNativeInstance, int sessionCode);

  private static native void jniRelease(long newNativeInstance);

  /**
   * A interface for callbacks from the native part of the InstantSupport lib.
   */
  public static interface InstantSupportCallback
  {
    /**
     * This function is called as soon as the registration is finished.
     * @param rr The result.
     */
    void registrationFinished(RegistrationResult rr);

    /**
     * This function is called as soon as the unregistration is finished.
     * @param rr The result.
     */
    void unregistrationFinished(RegistrationResult rr);

    /**
     * This function is called if an error occurs.
     * @param error the concrete error.
     * @param additionalInfo additional information for the error
     */
    void onError(InstantSupportError error, String additionalInfo);
  }
}
