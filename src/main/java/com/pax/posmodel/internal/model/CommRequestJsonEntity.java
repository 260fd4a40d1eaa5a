/*
 * Gson model of an outgoing request envelope, serialized as {"version": ..., "request":
 * [{"command": ..., "properties": {...}}]}, where each properties object is a BaseRequest subtype;
 * BasePackUtil.packSinglePjRequest fills it with a single command.
 */
package com.pax.posmodel.internal.model;

import com.google.gson.annotations.SerializedName;
import com.pax.posmodel.BaseRequest;

import java.util.List;

public class CommRequestJsonEntity<T extends BaseRequest> {

    /**
     * Declares its own unbounded T, separate from the outer one; the outer request field ties it
     * to the same BaseRequest subtype.
     */
    public static class RequestJson<T> {
        @SerializedName("command")
        private String command;

        @SerializedName("properties")
        private T properties;

        public String getCommand() {
            return command;
        }

        public T getProperties() {
            return properties;
        }

        public void setCommand(String command) {
            this.command = command;
        }

        public void setProperties(T properties) {
            this.properties = properties;
        }
    }

    /**
     * Starts as an empty string, so Gson, which skips null fields by default, still writes a
     * version key when none is set.
     */
    @SerializedName("version")
    private String version = "";

    @SerializedName("request")
    List<RequestJson<T>> request;

    public List<RequestJson<T>> getRequest() {
        return request;
    }

    public String getVersion() {
        return version;
    }

    public void setRequest(List<RequestJson<T>> requestList) {
        this.request = requestList;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
