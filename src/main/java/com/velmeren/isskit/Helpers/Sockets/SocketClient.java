/*
 * Finds and reconnects to a TCP server whose port and address the subclass supplies. A subnet scan
 * keeps the local address up to its last dot and tries endings 1 to 254 in parallel chunks on a
 * fixed thread pool. Each host that accepts a connection is added to a shared list, and a copy of
 * that list is broadcast after each hit. The blocking search methods run this scan on a
 * single-thread executor and wait for it. Reconnection runs one attempt at a time on that same
 * executor, reports on the main looper, and schedules the next attempt from there while a shared
 * flag stays set.
 */
package com.velmeren.isskit.Helpers.Sockets;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.NetworkHelper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class SocketClient {
    /**
     * Intent action and extra key used by notifyServerListFound; the extra carries the hosts found
     * so far as a string array list.
     */
    public static final String SOCKET_CLIENT_FOUND_SERVERS = "SOCKET_CLIENT_FOUND_SERVERS";
    public static final String SOCKET_CLIENT_SERVER_LIST_KEY = "SOCKET_CLIENT_SERVER_LIST_KEY";

    public static final int SERVER_PING_DELAY = 10000;
    public static final int CONNECT_TO_SERVER_TIMEOUT = 10000;

    /**
     * Wait in milliseconds before each reconnection attempt, so attempts start at least 3 s apart,
     * plus the time the probe itself takes.
     */
    private static final int RECONNECTION_INTERVAL = 3000;
    /**
     * Connect timeout per probe: a chunk of 12 unreachable hosts that all time out takes about 12
     * × 2000 ms = 24 s.
     */
    private static final int SOCKET_CONNECTION_TEST_TIMEOUT = 2000;
    private Handler mMainQueueHandler = new Handler(Looper.getMainLooper());
    private ExecutorService mSerialExecutor = Executors.newSingleThreadExecutor();
    /**
     * Checked and cleared on the main looper inside reconnectionLoop; stopReconnecting clearing it
     * suppresses the next reported result and ends the loop.
     */
    private boolean mShouldKeepReconnecting = false;
    /**
     * Set only while searchForAllAvailableServers is waiting, so stopSearchForAllAvailableServers
     * has a future to cancel.
     */
    private Future<List<String>> mAllServersSearchFuture;

    /**
     * Runs the subnet scan for searchForServerAddress.
     */
    private Callable<List<String>> mSearchForServerCallable = new Callable<List<String>>() {
        @Override
        public List<String> call() throws Exception {
            return enumerateCurrentSubnetwork();
        }
    };

    /**
     * Runs the same subnet scan for searchForAllAvailableServers, whose future is kept so the
     * search can be cancelled.
     */
    private Callable<List<String>> mSearchForAllAvailableServersCallable = new Callable<List<String>>() {
        @Override
        public List<String> call() throws Exception {
            return enumerateCurrentSubnetwork();
        }
    };

    private ExecutorService mThreadPool;

    public Handler getMainQueueHandler() {
        return mMainQueueHandler;
    }

    /**
     * stop() nulls the executor, so the next search or reconnection gets a fresh single-thread
     * executor here.
     */
    private ExecutorService getSerialExecutor() {
        if (mSerialExecutor == null) {
            mSerialExecutor = Executors.newSingleThreadExecutor();
        }
        return mSerialExecutor;
    }

    private void setSerialExecutor(ExecutorService value) {
        mSerialExecutor = value;
    }

    /**
     * Probes every host ending 1..254 on the local prefix in parallel and returns the hosts that
     * accepted a connection. It broadcasts partial results as they arrive and blocks until all
     * chunks end.
     */
    private List<String> enumerateCurrentSubnetwork() {
        final ArrayList<String> discoveredServers = new ArrayList<String>();
        String localHostAddress = NetworkHelper.getIPAddress(true);
        // Keeps everything up to and including the last dot; for a local address w.x.y.z the
        // prefix is "w.x.y.", and each chunk appends its own numbers.
        final String subAddress = localHostAddress.substring(0, localHostAddress.lastIndexOf(".") + 1);
        final int testPort = getPort();

        LogManager.logWithPrefix(this, "Started searching for servers...");

        // 254 values split on 20 gives 20 ranges of 12 (1–12 … 229–240) plus a remainder range
        // 241–254, so 21 chunks.
        List<Range> allIpsRanges = new Range(1, 254).divideOn(20);
        // The pool is created on the first scan, sized to that scan's chunk count, and reused by
        // later scans.
        if (mThreadPool == null) {
            mThreadPool = Executors.newFixedThreadPool(allIpsRanges.size());
        }
        List<Future<List<String>>> futures = new ArrayList<>();

        for (final Range ipRange : allIpsRanges) {
            class IpRangeScanRunnable implements Callable<List<String>> {

                private Range mRangeToScan;

                IpRangeScanRunnable(Range range) {
                    mRangeToScan = range;
                }

                @Override
                public List<String> call(){
                    for(int i = mRangeToScan.lower; i <= mRangeToScan.upper; i++){
                        String currentIpAddress = subAddress + i;

                        if(SocketClient.this.testConnectionToServer(testPort, currentIpAddress)){
                            // All tasks add to the same list, so adding and broadcasting happen
                            // under one shared lock; listeners get a copy of the partial list after
                            // each hit.
                            synchronized (IpRangeScanRunnable.class){
                                discoveredServers.add(currentIpAddress);
                                notifyServerListFound(new ArrayList<String>(discoveredServers));
                            }
                        }
                    }
                    // The return value is not read; the outer method reads discoveredServers
                    // directly once every future is done.
                    return discoveredServers;
                }
            }

            futures.add(mThreadPool.submit(new IpRangeScanRunnable(ipRange)));
        }

        // Waits for every chunk in order. If any get throws, the remaining chunks are no longer
        // awaited and the hosts collected so far are returned.
        try {
            for (Future future : futures) {
                future.get();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogManager.logWithPrefix(this, "Found servers: %d", discoveredServers.size());

        return discoveredServers;
    }

    /**
     * Callers pass a copy, since the scan list keeps being filled by other tasks after the intent is posted.
     */
    private void notifyServerListFound(ArrayList<String> serverList){
        Intent intent = new Intent(SOCKET_CLIENT_FOUND_SERVERS);
        intent.putStringArrayListExtra(SOCKET_CLIENT_SERVER_LIST_KEY,serverList);
        postIntent(intent);
    }

    /**
     * Probes the current server address on a new thread and reports on the main looper:
     * onSuccess(null) if a connection opened, otherwise onError.
     */
    public void testConnectionToServer(Callback<Void> callback) {
        final int port = getPort();
        final String address = getServerAddress();

        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean isConnectionAvailable = SocketClient.this.testConnectionToServer(port, address);
                SocketClient.this.getMainQueueHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(isConnectionAvailable) {
                            callback.onSuccess(null);
                        } else {
                            callback.onError(new Exception("Server is inaccessible"));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Opens a TCP connection with a 2 s timeout and closes it at once. A null address, an
     * unresolvable name, a refusal or a timeout all give false.
     */
    protected boolean testConnectionToServer(int port, String address) {
        if (address == null) return false;

        try {
            InetAddress serverAddr= InetAddress.getByName(address);
            SocketAddress sockaddr = new InetSocketAddress(serverAddr, port);
            Socket socket = new Socket();
            Log.v(toString(), "Connecting " + socket);
            socket.connect(sockaddr, SOCKET_CONNECTION_TEST_TIMEOUT);
            LogManager.logWithPrefix(this, "Server found @ %s", address);
            socket.close();
            return true;
        } catch (Exception e) {
            Log.v(toString(), "Connect error: " + e.getMessage());
        }
        return false;
    }

    public void startReconnecting(Callback<String> callback) {
        // With no address set, it returns without touching the flag or calling the callback.
        if (TextUtils.isEmpty(getServerAddress())) {
            return;
        }

        mShouldKeepReconnecting = true;
        reconnectionLoop(callback);
    }

    /**
     * One attempt: sleep, read the address, probe it on the executor thread, then decide on the
     * main looper whether to succeed, stop or queue the next attempt.
     */
    private void reconnectionLoop(final Callback<String> callback) {
        getSerialExecutor().submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Thread.sleep(RECONNECTION_INTERVAL);

                final String serverAddress = getServerAddress();

                // An empty address ends the loop with an error, and no further attempt is queued.
                if (TextUtils.isEmpty(serverAddress)) {
                    getMainQueueHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(new Exception("Server address is invalid"));
                        }
                    });
                    return false;
                } else {
                    getMainQueueHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProgress("Connecting to " + serverAddress + "...");
                        }
                    });
                }

                final boolean isTestSucceeded = testConnectionToServer(getPort(), serverAddress);

                getMainQueueHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main looper, so a stopReconnecting call made before this
                        // posted task runs drops both the result and the next attempt.
                        if (!mShouldKeepReconnecting) {
                            return;
                        }
                        if (isTestSucceeded) {
                            mShouldKeepReconnecting = false;
                            callback.onSuccess(serverAddress);
                        } else {
                            callback.onError(new Exception("No access to " + serverAddress));
                            // The next attempt is queued only after this result is handled, so at
                            // most one attempt of this loop is pending at a time.
                            reconnectionLoop(callback);
                        }
                    }
                });

                return isTestSucceeded;
            }
        });
    }

    public void stopReconnecting() {
        mShouldKeepReconnecting = false;
    }

    /**
     * Blocks the caller until the whole scan finishes, behind any task already queued on the
     * serial executor. It returns the first host found, or null if none was found or the scan
     * failed.
     */
    public String searchForServerAddress() {
        Future<List<String>> future = getSerialExecutor().submit(mSearchForServerCallable);
        try {
            List<String> servers = future.get();
            return servers.isEmpty() ? null : servers.get(0);
        } catch (Exception e) {
        }
        return null;
    }

    protected List<String> searchForAllAvailableServers() {
        // The search tasks share the serial executor with reconnection attempts, so a search waits
        // for any queued attempt to finish first.
        mAllServersSearchFuture = getSerialExecutor().submit(mSearchForAllAvailableServersCallable);
        List<String> serverList = new ArrayList<>();
        try {
            serverList = mAllServersSearchFuture.get();
        } catch (InterruptedException ex) {
            // Restore the interrupt flag
            Thread.currentThread().interrupt();
        } catch (Exception e) {
        }
        // Cleared so a later stop call does not cancel a finished search.
        mAllServersSearchFuture = null;
        return serverList;
    }

    protected void stopSearchForAllAvailableServers() {
        Future<List<String>> searchFuture = mAllServersSearchFuture;
        if (searchFuture == null) {
            return;
        }

        // Cancels with interrupt; the waiting get then throws CancellationException, which the
        // catch-all absorbs, so searchForAllAvailableServers returns an empty list.
        searchFuture.cancel(true);
    }

    /**
     * Interrupts whatever the serial executor is running and drops it; getSerialExecutor creates a
     * new one on next use.
     */
    public void stop() {
        getSerialExecutor().shutdownNow();
        setSerialExecutor(null);
    }

    public abstract String getServerAddress();

    protected abstract int getPort();

    protected void postIntent(final Intent intent) {
        getMainQueueHandler().post(new Runnable() {
            @Override
            public void run() {
                BroadcastManager.sendBroadcast(intent);
            }
        });
    }

    protected void postStickyIntent(final Intent intent) {
        getMainQueueHandler().post(new Runnable() {
            @Override
            public void run() {
                BroadcastManager.sendStickyBroadcast(intent);
            }
        });
    }

    @Override
    public String toString() {
        return String.format("%s @ %s", getClass().getSimpleName(), NetworkHelper.getIPAddress(true));
    }

    /**
     * Inclusive integer range whose values are also stored as a list so divideOn can pick bounds
     * by index.
     */
    private static class Range {
        private final int lower;
        private final int upper;
        private List<Integer> mValues;

        Range(int lower, int upper) {
            this.lower = lower;
            this.upper = upper;
            mValues = new ArrayList<>();
            for(int i = lower; i <= upper; i++){
                mValues.add(i);
            }
        }

        public List<Integer> getValues(){
            return mValues;
        }

        /**
         * Splits into `ranges` equal chunks of total / ranges values, plus one extra chunk for the
         * leftover values; a non-positive count returns null.
         */
        public List<Range> divideOn(int ranges){
            if(ranges <= 0){
                return null;
            }

            int total = upper - lower + 1;
            int modulo = total % ranges;
            int valueSplitInterval = total / ranges;
            List<Range> rangeSplits = new ArrayList<>();
            // With fewer values than requested chunks, the interval is 0, so only the remainder
            // chunk is made: Range(1,5).divideOn(20) gives one range 1–5.
            if(valueSplitInterval > 0){
                for(int i = 0; i < ranges; i++){
                    int lowerLimit = i * valueSplitInterval;
                    int minValue = this.getValues().get(lowerLimit);
                    int maxValue = this.getValues().get(lowerLimit + valueSplitInterval - 1);//to adjust the 0 indexation
                    Range range = new Range(minValue,maxValue);
                    rangeSplits.add(range);
                }
            }
            if(modulo > 0){
                // Leftovers are the top `modulo` values, which the equal chunks never reach.
                rangeSplits.add(new Range(this.upper - modulo + 1, this.upper));
            }
            return rangeSplits;
        }
    }
}
