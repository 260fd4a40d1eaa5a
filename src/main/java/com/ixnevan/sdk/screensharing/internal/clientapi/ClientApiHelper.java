package com.ixnevan.sdk.screensharing.internal.clientapi;

import com.ixnevan.sdk.screensharing.internal.co;
import com.ixnevan.teamviewerlib.helper.Dispatcher;

/**
 * Util methods for validating client api calls
 */
public class ClientApiHelper
{

    /**
     * Checks whether a client api call for the given id is valid.
     * @param deviceId the id to check
     * @return true if the call is valid, else false (also for a null or empty id).
     */
    public static boolean isValid(String deviceId)
    {
        if (deviceId == null || deviceId.isEmpty())
        {
            return false;
        } else
        {
            // The result of the native check is passed back unchanged as the validity.
            return co.init(deviceId);
        }
    }

    public interface ResultCallback
    {
        /**
         * Receives the result of an asynchronous validation.
         *
         * @param result If true, the call is valid, if false it is not.
         */
        void onResult(boolean result);
    }

    /**
     * Asynchronously validates the given id on a background thread.
     *
     * @param deviceId The device id to use for validating the call.
     * @param resultCallback {@link ClientApiHelper.ResultCallback} that receives the result; nothing is done if null.
     */
    public static void validateAsync(String deviceId, final ResultCallback resultCallback)
    {
        if (resultCallback != null)
        {
            // The id is copied into a final local so the anonymous Runnable can capture it.
            final String validationDeviceId = deviceId;
            Dispatcher.CACHEDTHREADPOOL.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The callback runs on the pool thread, not on the caller's thread.
                    resultCallback.onResult(isValid(validationDeviceId));
                }
            });
        }
    }
}
