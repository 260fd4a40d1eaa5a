/*
 * Callback whose onProgress does nothing unless overridden; it also stores the hook commands to
 * answer a waiting report.
 */
package com.pax.posproto.callback;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Receives the terminal's progress reports during a command; for a report that waits for the
 * application, the commands set here are sent to the terminal.
 */
public class ProtoCallback {
    /**
     * volatile, so a list set on one thread is seen by the worker thread; the list's contents are
     * not guarded.
     */
    private volatile ArrayList<String> hookCmds;

    public void onProgress(String progress) {
    }

    public void setHookCmd(String cmd) {
        // Wraps one command in a new mutable list; null clears the hooks.
        hookCmds = cmd == null ? null : new ArrayList<>(Collections.singletonList(cmd));
    }

    public ArrayList<String> getHookCmds() {
        // Returns the stored list itself, not a copy.
        return hookCmds;
    }

    public void setHookCmds(ArrayList<String> cmds) {
        // Stores the given list without copying; null clears the hooks.
        hookCmds = cmds;
    }
}
