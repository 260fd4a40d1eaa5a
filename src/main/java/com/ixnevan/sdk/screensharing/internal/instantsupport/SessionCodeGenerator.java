/*
 * Obtains a session code in two stages. generate(token) downloads a custom configuration for the
 * config id, and on success the listener passes it, with the name, tag and flags, to native
 * creation, whose result arrives at onGenerationFinished. The native handle is made in the
 * constructor and freed at most once by release(). The released and cancelled flags are only
 * checked when the configuration load completes; if either is set, the load result is dropped and
 * the callback is not called from that path. Load failures report session code 0 with
 * Error_ConfigNotExisting or Error_IOError.
 */
package com.ixnevan.sdk.screensharing.internal.instantsupport;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.configuration.CustomConfigurationLoader;

import java.util.concurrent.atomic.AtomicBoolean;

public class SessionCodeGenerator
{
  private final String configId;
  private AtomicBoolean cancelled;
  private final CustomConfigurationLoader.ResultListener resultListener = new CustomConfigurationLoader.ResultListener()
  {
    @Override
    public void onResult(CustomConfigurationLoader.LoadResult loadResult, String configuration)
    {
      // Released is checked before cancelled so that a freed native handle is never passed to
      // jniCreateSessionCode, whether or not creation was also cancelled.
      if (SessionCodeGenerator.this.released.get())
      {
        Logging.warning("SessionCodeGenerator", "Loading finished: Already released.");
        return;
      }
      if (SessionCodeGenerator.this.cancelled.get())
      {
        Logging.info("SessionCodeGenerator", "Loading finished: Creation was cancelled.");
        return;
      }
      if (loadResult == CustomConfigurationLoader.LoadResult.Success)
      {
        SessionCodeGenerator.jniCreateSessionCode(SessionCodeGenerator.this.nativeHandle, configuration, SessionCodeGenerator.this.sessionName, SessionCodeGenerator.this.sessionTag, SessionCodeGenerator.this.sessionFlags);
        return;
      }
      if (loadResult == CustomConfigurationLoader.LoadResult.NonExistent)
      {
        Logging.error("SessionCodeGenerator", "No Config found for the given configID.");
        SessionCodeGenerator.this.callback.onCompleted(SessionCodeGenerator.Result.Error_ConfigNotExisting, 0);
        return;
      }
      // Every load result other than Success and NonExistent lands here and is reported as
      // Error_IOError.
      Logging.error("SessionCodeGenerator", "Invalid configId, downloading of the custom configuration failed.");
      SessionCodeGenerator.this.callback.onCompleted(SessionCodeGenerator.Result.Error_IOError, 0);
    }
  };
  private AtomicBoolean released;
  private final int sessionFlags;
  private final String sessionName;
  private final String sessionTag;
  private final ResultCallback callback;
  private final long nativeHandle;

  public SessionCodeGenerator(String configId, String sessionName, String sessionTag, int sessionFlags, ResultCallback callback)
  {
    this.configId = configId;
    this.sessionName = sessionName;
    this.sessionTag = sessionTag;
    this.sessionFlags = sessionFlags;
    this.callback = callback;
    this.cancelled = new AtomicBoolean(false);
    this.released = new AtomicBoolean(false);
    // The native side receives this object along with the config id, and the returned handle is
    // kept for every later native call.
    this.nativeHandle = jniCreate(this, configId);
  }

  private static native long jniCreate(SessionCodeGenerator generator, String configId);

  private static native void jniCreateSessionCode(long handle, String configuration, String sessionName, String sessionTag, int sessionFlags);

  private static native void jniRelease(long handle);

  /**
   * Only sets the flag. A load already under way still completes but is then ignored, and a native
   * creation already started still reports through onGenerationFinished, which does not check the
   * flag.
   */
  public void cancelCreation()
  {
    this.cancelled.set(true);
  }

  /**
   * Each call builds a new loader, but all loaders share the one listener and therefore the same
   * flags and native handle.
   */
  public void generate(String token)
  {
    CustomConfigurationLoader loader = new CustomConfigurationLoader(this.configId, token);
    loader.setListener(this.resultListener);
    loader.load();
  }

  // Called from native code.
  private void onGenerationFinished(int resultCode, int sessionCode)
  {
    // A code outside 0 to 4, for example 7, yields null and is reported below as Error_IOError
    // with session code 0.
    Result result = Result.fromCode(resultCode);
    if (result != null)
    {
      this.callback.onCompleted(result, sessionCode);
      return;
    }
    Logging.error("SessionCodeGenerator", "Generation finished. Failed to parse result.");
    this.callback.onCompleted(Result.Error_IOError, 0);
  }

  public void release()
  {
    // compareAndSet makes release idempotent: a second call finds the flag already true and skips
    // jniRelease.
    if (this.released.compareAndSet(false, true))
      jniRelease(this.nativeHandle);
  }

  public static abstract interface ResultCallback
  {
    public abstract void onCompleted(SessionCodeGenerator.Result result, int sessionCode);
  }

  public static enum Result
  {
    Success(0),
    Error_ConfigNotExisting(1),
    Error_InvalidConfig(2),
    Error_IOError(3),
    Error_CreationFailed(4);

    private final int code;

    private Result(int code)
    {
      this.code = code;
    }

    /**
     * Linear search over the constants; it returns null for any unmatched code instead of
     * throwing.
     */
    public static Result fromCode(int code)
    {
      for (Result result : values())
      {
        if (result.code == code)
          return result;
      }
      return null;
    }
  }
}
