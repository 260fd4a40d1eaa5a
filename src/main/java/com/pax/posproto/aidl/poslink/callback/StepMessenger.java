/*
 * Sends reply Messages straight into one Handler for a step dispatcher, tagged with a level taken
 * from the remote's version number. Plain state replies always go out, while level-gated and
 * input-area replies may be dropped.
 */
package com.pax.posproto.aidl.poslink.callback;

import android.os.Handler;
import android.os.Message;

public class StepMessenger {
    private final Handler handler;
    private final PosMessageDispatcher dispatcher;
    private final int level;

    /**
     * With this constructor the level is 0, so any sendStateMessageAtLevel call with a sendLevel
     * above 0 is dropped.
     */
    public StepMessenger(PosMessageDispatcher dispatcher, Handler handler) {
        this(dispatcher, handler, 0);
    }

    public StepMessenger(PosMessageDispatcher dispatcher, Handler handler, int versionName) {
        this.dispatcher = dispatcher;
        this.handler = handler;
        level = versionName;
    }

    /**
     * 版本号
     */
    public int getLevel() {
        return level;
    }

    public void sendStateMessageAtLevel(String retState, String jsonString, int sendLevel) {

        // Example: at level 2 a sendLevel of 3 is dropped, while a sendLevel of 2 is sent.
        if (this.level < sendLevel) {
            return;
        }

        Message message = PosMessageDispatcher.buildStateMessage(retState, jsonString);
        handler.handleMessage(message);
    }

    public void sendStateMessage(String retState, String jsonString) {
        Message message = PosMessageDispatcher.buildStateMessage(retState, jsonString);
        handler.handleMessage(message);
    }

    public boolean sendIfSupported(String retState, String jsonString) {

        // supportArea is read from the dispatcher at the time of the call, so a later
        // broadcast-info message changes the result.
        if (!dispatcher.supportArea) {
            return false;
        }

        Message message = PosMessageDispatcher.buildStateUpdateMessage(retState, jsonString);
        handler.handleMessage(message);
        return true;
    }

    /**
     * Sends a bare Message whose what is 0, and it always returns true.
     */
    public boolean sendEmptyMessage() {
        handler.handleMessage(new Message());
        return true;
    }
}
