/*
 * Gson model of an incoming response envelope {"version": ..., "response": [{"command": ...,
 * "properties": {...}}]} whose properties hold a BaseResponse subtype; because of type erasure,
 * Gson can only fill T when given the full parameterized type.
 */
package com.pax.posmodel.internal.model;

import com.google.gson.annotations.SerializedName;
import com.pax.posmodel.BaseResponse;

import java.util.List;

public class CommResponseJsonEntity<T extends BaseResponse> {

    public static class ResponseJson<T> {
        @SerializedName("command")
        private String command = "";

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

    @SerializedName("version")
    private String version = "";

    @SerializedName("response")
    List<ResponseJson<T>> response;

    public List<ResponseJson<T>> getResponse() {
        return response;
    }

    public String getVersion() {
        return version;
    }

    public void setResponse(List<ResponseJson<T>> responseList) {
        this.response = responseList;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
