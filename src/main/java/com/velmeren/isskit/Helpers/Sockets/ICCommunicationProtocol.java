/*
 * Turns incoming JSON text into a message object by reflection. The messageType field names a
 * nested class of the runtime protocol class. That class must implement Message and declare a
 * constructor taking the raw text. It also supplies the end-of-message marker and heartbeat
 * strings in place of the empty defaults.
 */
package com.velmeren.isskit.Helpers.Sockets;

import android.text.TextUtils;

import com.velmeren.isskit.Helpers.ICException;

import org.json.JSONObject;

import java.lang.reflect.Constructor;

/**
 * Class implements ICProtocol.
 *
 */
public class ICCommunicationProtocol extends CommunicationProtocol {
    private static final String END_OF_MESSAGE = "// a3af5b08-37d9-4021-9676-b019eda42245";
    private static final String HEART_BEAT = "\u0011"; // DEVICE CONTROL 1

    @Override
    public Message messageFromString(String messageData) throws Exception {
        JSONObject json = new JSONObject(messageData);
        String messageType = json.optString("messageType");
        if (TextUtils.isEmpty(messageType)) {
            throw new Exception("Received data doesn't have message type info");
        }

        Class messageClass;
        String messageClassName = null;
        try {
            // The lookup uses the runtime class, so a subclass resolves its own nested classes;
            // e.g. messageType "Ping" here resolves
            // com.velmeren.isskit.Helpers.Sockets.ICCommunicationProtocol$Ping.
            messageClassName = this.getClass().getName() + "$" + messageType;
            messageClass = Class.forName(messageClassName);
        } catch (Exception e) {
            throw new Exception("Failed to find message class: " + e.getMessage());
        }

        if (!Message.class.isAssignableFrom(messageClass)) {
            throw new Exception("Message class found doesn't inherit a Message");
        }

        try {
            Constructor constructor = messageClass.getDeclaredConstructor(String.class);
            return (Message)constructor.newInstance(messageData);
        } catch (Exception e) {
            ICException exception = new ICException(e);
            // newInstance wraps constructor failures in InvocationTargetException, so the cause,
            // when present, carries the error thrown inside the message's own constructor.
            Throwable cause = e.getCause();
            if(cause != null) {
                exception = new ICException(cause);
            }

            throw new Exception("Failed to instantiate message from class " + messageClassName +
                                ":" + exception.getMessage());
        }
    }

    @Override
    public String getEndOfMessageString() {
        return END_OF_MESSAGE;
    }

    @Override
    public String getHeartBeatString() {
        return HEART_BEAT;
    }
}
