package com.velmeren.isskit.Helpers.Sockets.Protocol.JSON;

import com.velmeren.isskit.Helpers.Sockets.CommunicationProtocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of a base class for a JSON-based message
 */
public class JSONMessage extends JSONObject implements CommunicationProtocol.Message {

    /**
     * Receivers can read this field to tell which message subclass was sent; the value is the
     * sending class's simple name.
     */
    public static final String TYPE_FIELD_NAME = "messageType";

    public JSONMessage() {
        super();
    }

    public JSONMessage(String jsonString) throws JSONException {
        super(jsonString);
    }

    @Override
    @SuppressWarnings("RedundantThrows") //subclasses can override this and throw exceptions
    public void onSend() throws Exception {
        // Runs just before sending, so the type name is always set on outgoing messages, replacing
        // any earlier value under the same key.
        this.put(TYPE_FIELD_NAME, this.getClass().getSimpleName());
    }

    @Override
    @SuppressWarnings("RedundantThrows") //subclasses can override this and throw exceptions
    public void onReceive() throws Exception {
    }
}
