/*
 * Gson model of a JSON answer: a version and a list of responses, each a command name with
 * properties holding the response code and message.
 */
package com.pax.poslink.internal.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson shape of a JSON (PJ protocol) answer: a version and a list of command/properties entries
 * carrying the terminal's response code and message.
 */
public class CommResponseJsonEntity {

    public static class Properties {
        /**
         * The initializers give "" when a key is missing, because Gson builds these classes
         * through their no-argument constructors; an explicit JSON null still sets the field to
         * null.
         */
        @SerializedName("responseCode")
        private String responseCode = "";

        @SerializedName("responseMessage")
        private String responseMessage = "";

        public String getResponseCode() {
            return responseCode;
        }

        public String getResponseMessage() {
            return responseMessage;
        }
    }

    public static class Response {
        @SerializedName("command")
        private String command = "";

        /**
         * A fresh Properties object, so getProperties is non-null when the key is absent.
         */
        @SerializedName("properties")
        private Properties properties = new Properties();

        public String getCommand() {
            return command;
        }

        public Properties getProperties() {
            return properties;
        }
    }

    @SerializedName("version")
    private String version = "";

    /**
     * Starts as an empty list, so an answer with no "response" key iterates as empty.
     */
    @SerializedName("response")
    private List<Response> response = new ArrayList<>();

    public List<Response> getResponse() {
        return response;
    }
}
