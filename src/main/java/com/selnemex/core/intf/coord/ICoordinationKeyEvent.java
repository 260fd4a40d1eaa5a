package com.selnemex.core.intf.coord;

/**
 * This interface uses to listen the key event of coordination.
 */
public interface ICoordinationKeyEvent {

    /**
     * Called for each press and release of a coordination key, so one physical press normally
     * gives two calls. Return true to consume the event.
     */
    interface OnCoordinationKeyEventListener {
        /**
         * Be used to listen the key event of coordination.
         * <p>
         * @param keyCode
         *            The key code of the event.
         * @param  isDown
         *            True for a key down event, false for a key up event.
         * @param  timeStamp
         *            The time stamp of the event.
         * 
         * @return True if the event was consumed, false otherwise.
         */
        boolean onKeyEvent(int keyCode, boolean isDown, int timeStamp);
    }

    /**
     * Register a listener for coordination key event.
     * 
     * @param listener
     *            The callback that will be invoked when key event occurs.
     */
    void setCoordinationKeyEventListener(OnCoordinationKeyEventListener listener);

    /**
     * Remove the listener for coordination key event.
     * 
     * @param listener
     *            The previously registered callback.
     */
    void removeCoordinationKeyEventListener(OnCoordinationKeyEventListener listener);
}
