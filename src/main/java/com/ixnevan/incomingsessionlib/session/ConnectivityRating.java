package com.ixnevan.incomingsessionlib.session;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.bcommands.SessionBCommand;
import com.ixnevan.teamviewerlib.bcommands.SessionCommand;
import com.ixnevan.teamviewerlib.swig.tvhelper.ParticipantIdentifier;

public class ConnectivityRating
{

    public enum Connectivity {
        /**
         * These numbers are the values the native rating returns; any other value maps to
         * UnknownConnectivity.
         */
        UnknownConnectivity(0), PoorConnectivity(1), AverageConnectivity(2), GoodConnectivity(3);

        public int getValue() { return mValue; }
        Connectivity(int value) { mValue = value; }
        private final int mValue;

        public static Connectivity fromValue(int value){
            for(Connectivity type : Connectivity.values()){
                if(type.getValue() == value){
                    return type;
                }
            }
            return Connectivity.UnknownConnectivity;
        }
    }

    public interface ConnectivityListener
    {
        public void onConnectivityChanged(Connectivity connectivity);
    }

    public enum RatingLevel
    {
        /**
         * Passed to native code as the integer value.
         */
        Invalid(0), Poor(1), Average(2), High(3);

        RatingLevel(int value) {mValue = value;}
        public int getValue() { return mValue; }
        private final int mValue;
    }

    /**
     * Construct a session ratings object to estimate a session connection's
     * quality and performance
     *
     * @param peerId The peerId used for the connection.
     */
    public ConnectivityRating(ParticipantIdentifier peerId)
    {
        // Holds a native object that must be freed with release().
        handle = jniCreate(peerId.getValue());
        connectivity = Connectivity.UnknownConnectivity;
        listener = null;
    }

    /**
     * Every ConnectivityRating object instance has to get released in order to
     * avoid memory leaks. Don't call any method on this object after it has
     * been released.
     */
    public void release()
    {
        jniRelease(handle);
    }

    public void setListener(ConnectivityListener l)
    {
        listener = l;
    }

    /**
     * Retrieve real-time connection quality and performance parameters from this
     * session's ratings object.
     *
     * @param level The rating level (e.g. High)
     */
    public Connectivity getConnectivity(RatingLevel level)
    {
        return Connectivity.fromValue(jniGetConnectivityRating(handle, level.getValue()));
    }

    /**
     * Get the lowest capacity recently measured in the sent or received direction.
     *
     * @param level The rating level (e.g. High)
     */
    public long getLowestCapacity(RatingLevel level)
    {
        return jniGetLowestCapacity(handle, level.getValue());
    }

    /**
     * Calculates and updates the session ratings from a remote commands.
     *
     * @param command SessionBCommand with the type BandwidthReport.
     */
    public void handleBandwidthReport(SessionBCommand command)
    {
        // Other command types are logged and ignored so they never reach the native parser.
        if(command.getSessionType() != SessionCommand.BandwidthReport) {
            Logging.d("ConnectivityRating", "Invalid command type.");
            return;

        }

        jniHandleSessionBandwidthReport(handle, command.getNativeHandle());
        // Change detection always uses the Average level, whatever level callers later ask for.
        Connectivity newConnectivity = getConnectivity(RatingLevel.Average);
        // The listener fires only when the value changes, and on the same thread as the report.
        if(connectivity != newConnectivity) {
            connectivity = newConnectivity;
            if(listener != null) {
                listener.onConnectivityChanged(connectivity);
            }
        }
    }

    private native static long jniCreate(long peerId);
    private native static boolean jniRelease(long ratings);

    private native static int jniGetConnectivityRating(long ratings, int level);
    private native static long jniGetLowestCapacity(long ratings, int level);

    private native static void jniHandleSessionBandwidthReport(long ratings, long command);

    /**
     * Still set after release(); calling native methods after that is not allowed.
     */
    private final long handle;
    private ConnectivityListener listener;
    private Connectivity connectivity;
}
