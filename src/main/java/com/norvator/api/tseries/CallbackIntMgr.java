package com.norvator.api.tseries;

import java.util.ArrayList;

public class CallbackIntMgr {
    ArrayList<CallbackInt> listeners = new ArrayList<CallbackInt>();

    /**
     * Replaces any listener already registered for the same port, so each port holds at most one
     * listener.
     */
    public void addListener( CallbackInt callbackint){
        removeListener(callbackint.getPortId());
        listeners.add(callbackint);
    }

    public boolean removeListener(int portId){
        int i = this.findListener(portId);
        if(i != -1){
            this.listeners.remove(i);
            return true;
        }
        return false;

    }

    public boolean removeListener( CallbackInt callbackint){
        if (this.listeners.contains(callbackint)) {
            this.listeners.remove(callbackint);
            return true;
        }
        return false;

    }

    /**
     * Returns the index of the first listener with this port ID, or -1 when none matches.
     */
    protected int findListener(int portId){
        int i;
        CallbackInt listener;
        for(i = 0;i<this.listeners.size();i++){
            listener=this.listeners.get(i);

            if ( listener.getPortId() == portId ){
                break;
            }
        }
        // not found
        if(i==this.listeners.size()){
            i = -1;
        }
        return i;
    }
}
