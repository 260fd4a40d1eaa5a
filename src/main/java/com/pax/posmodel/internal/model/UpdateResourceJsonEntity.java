/*
 * Gson model of a fixed-shape request envelope whose properties are five plain strings, unlike the
 * generic CommRequestJsonEntity. Request pairs one command with one Properties object, and the
 * outer class holds the version and the list of requests.
 */
package com.pax.posmodel.internal.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UpdateResourceJsonEntity {

    public static class Request{
        @SerializedName("command")
        private String command;

        @SerializedName("properties")
        private Properties properties;

        public String getCommand() {
            return command;
        }

        public Properties getProperties() {
            return properties;
        }

        public void setCommand(String command) {
            this.command = command;
        }

        public void setProperties(Properties properties) {
            this.properties = properties;
        }
    }

    /**
     * Every value, including offset, is a String, so numbers have to be formatted before they are
     * set; fields left null are omitted from Gson output by default.
     */
    public static class Properties{

        @SerializedName("packageType")
        private String packageType;

        @SerializedName("offset")
        private String offset;

        @SerializedName("flag")
        private String flag;

        @SerializedName("data")
        private String data;

        @SerializedName("targetDevice")
        private String targetDevice;

        public String getData() {
            return data;
        }

        public String getFlag() {
            return flag;
        }

        public String getOffset() {
            return offset;
        }

        public String getPackageType() {
            return packageType;
        }

        public String getTargetDevice() {
            return targetDevice;
        }

        public void setData(String data) {
            this.data = data;
        }

        public void setFlag(String flag) {
            this.flag = flag;
        }

        public void setOffset(String offset) {
            this.offset = offset;
        }

        public void setPackageType(String packageType) {
            this.packageType = packageType;
        }

        public void setTargetDevice(String targetDevice) {
            this.targetDevice = targetDevice;
        }
    }

    /**
     * Unlike the other envelopes there is no default, so an unset version is null and is dropped
     * from the JSON instead of being written as an empty string.
     */
    @SerializedName("version")
    private String version;

    @SerializedName("request")
    private List<Request> request;


    public List<Request> getRequest() {
        return request;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The caller's list is stored as is, so later changes to it appear in what is serialized.
     */
    public void setRequest(List<Request> request) {
        this.request = request;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
