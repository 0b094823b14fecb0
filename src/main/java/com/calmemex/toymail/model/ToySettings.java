/*
 * Holds a toy's settings as mapped by Gson: model, device id, agent and toy versions, server and
 * debug URLs, a time-zone offset and debug flags, each with a getter and setter. Fields without
 * @SerializedName take their JSON key from the field name, so renaming model, timezoneOffset or
 * debugFlags changes the key Gson expects.
 */
package com.calmemex.toymail.model;

import com.google.gson.annotations.SerializedName;

public class ToySettings {
    private String model;

    /**
     * The underscored JSON keys device_id, agent_version and toy_version map to these camel-case
     * fields.
     */
    @SerializedName("device_id")
    private String deviceId;

    @SerializedName("agent_version")
    private String agentVersion;

    @SerializedName("toy_version")
    private String toyVersion;

    /**
     * JSON uses the keys serverURL and debugURL, which differ in case from the field names.
     */
    @SerializedName("serverURL")
    private String serverUrl;

    @SerializedName("debugURL")
    private String debugUrl;

    private int timezoneOffset;

    private int debugFlags;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getDebugFlags() {
        return debugFlags;
    }

    public void setDebugFlags(int debugFlags) {
        this.debugFlags = debugFlags;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getDebugUrl() {
        return debugUrl;
    }

    public void setDebugUrl(String debugUrl) {
        this.debugUrl = debugUrl;
    }

    public int getTimezoneOffset() {
        return timezoneOffset;
    }

    public void setTimezoneOffset(int timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public String getToyVersion() {
        return toyVersion;
    }

    public void setToyVersion(String toyVersion) {
        this.toyVersion = toyVersion;
    }
}
