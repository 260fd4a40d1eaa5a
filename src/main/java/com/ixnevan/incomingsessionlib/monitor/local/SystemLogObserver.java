/*
 * Streams the device log as SystemLogs data, one line per published item. Starting the task
 * launches a background thread that runs logcat with thread and time columns. That thread
 * publishes each stdout line and logs the first stderr line it sees. Stopping sets a volatile flag
 * and waits briefly for the thread. The flag is shared between the task's caller and the reader
 * thread, and the reader also sets it when it exits on its own.
 */
package com.ixnevan.incomingsessionlib.monitor.local;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.monitor.MonitorHost;
import com.ixnevan.incomingsessionlib.monitor.MonitorId;
import com.ixnevan.incomingsessionlib.monitor.ObserverBase;
import com.ixnevan.incomingsessionlib.monitor.ObserverTask;
import com.ixnevan.incomingsessionlib.monitor.monitordata.StringMonitorData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

class SystemLogObserver extends ObserverBase
{
    /**
     * Lives on the observer, not the task, and is never reset here, so only the first stderr line
     * over the observer's lifetime is logged, even across restarts.
     */
    private boolean errorLogged = false;

    public SystemLogObserver(MonitorHost monitorHost)
    {
        super(monitorHost, new MonitorId[] { MonitorId.SystemLogs });
    }
    @Override
    protected ObserverTask createObserverTask()
    {
        return new SystemLogTask();
    }

    class SystemLogTask extends ObserverTask
    {
        private volatile boolean stopRequested = false;

        private Thread readerThread = null;

        private Runnable readerRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                Process process = null;
                BufferedReader reader = null;
                BufferedReader error = null;
                try
                {
                    process = Runtime.getRuntime().exec("logcat -v threadtime");

                    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                    error = new BufferedReader(new InputStreamReader(process.getErrorStream()));

                    String line = "";

                    // The flag is checked before each blocking readLine, so a stop request takes
                    // effect only once the next log line arrives or the stream ends.
                    while (!stopRequested && (line = reader.readLine()) != null)
                    {
                        publishData(MonitorId.SystemLogs, new StringMonitorData(line), true);

                        if (error.ready())
                        {
                            String errorLine = "";
                            // only drain what is available, so the log stream is not blocked
                            while (error.ready() && (errorLine = error.readLine()) != null)
                            {
                                if (errorLogged == false)
                                {
                                    errorLogged = true;
                                    Logging.error("ObserverSystemLogs", "ReadLogTask: " + errorLine);
                                }
                            }
                        }
                    }
                }
                catch (IOException e)
                {
                    Logging.error("ObserverSystemLogs", "IOException in ReadLogTask()");
                }
                finally
                {
                    // Marks the task stopped whether the loop ended by request, end of stream or
                    // an I/O error.
                    stopRequested = true;
                    try
                    {
                        if (reader != null)
                            reader.close();
                        if (error != null)
                            error.close();
                    }
                    catch (IOException e)
                    {
                        Logging.warning("ObserverSystemLogs", "IOException in ReadLogTask()");
                    }
                }

            }
        };

        private SystemLogTask()
        {
        }

        @Override
        protected void onStart()
        {
            // Cleared before the thread starts, so a restart reads again after a stop or after the
            // reader ended on its own.
            stopRequested = false;
            readerThread = new Thread(readerRunnable, "ObserverSystemLogs");
            readerThread.start();
        }

        @Override
        protected void onStop()
        {

            stopRequested = true;
            try
            {
                // Waits at most 500 ms; a reader still blocked in readLine keeps running and exits
                // after its next line, while the reference is dropped regardless.
                readerThread.join(500);
            }
            catch (InterruptedException e)
            {
                Logging.error("ObserverSystemLogs", "InterruptedException in onStop()");
            }
            readerThread = null;

            return;
        }

        @Override
        protected void onDestroy() 
        {
        }

    }
}
