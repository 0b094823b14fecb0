/*
 * Model of a toy as mapped from JSON by Gson, linked to a kid through kid_id. getType turns the
 * model name into one of the int constants by exact, case-sensitive string comparison. Every other
 * member is a plain accessor.
 */
package com.calmemex.toymail.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class Toy {
    public static final int SNORT = 0;
    public static final int ROCHESTER = 1;
    public static final int MILKSOP = 2;
    public static final int FAIRFAX = 3;
    public static final int BUCK = 4;
    /**
     * UNKNOWN shares the value 4 with BUCK, so callers of getType cannot tell an unrecognised
     * model from a BUCK.
     */
    public static final int UNKNOWN = BUCK;

    public static String SNORT_STR = "SNORT";
    public static String ROCHESTER_STR = "ROCHESTER";
    public static String MILKSOP_STR = "MILKSOP";
    public static String FAIRFAX_STR = "FAIRFAX";
    public static String BUCK_STR = "BUCK";


    @SerializedName("kid_id")
    private String kidId;

    @SerializedName("_id")
    private String id;

    @SerializedName("device_id")
    private String deviceId;

    @SerializedName("agent_url")
    private String agentUrl;

    private String model;

    private String timestamp;

    /**
     * Gson reads this nested object from the JSON key spec.
     */
    private Spec spec;

    private boolean isParent;

    /**
     * A null or empty model returns UNKNOWN, as does any name not listed; for example, "snort" in
     * lower case gives 4, not SNORT's 0.
     */
    public int getType() {
        if (TextUtils.isEmpty(model)) {
            return UNKNOWN;
        }
        if (model.equals(SNORT_STR)) {
            return SNORT;
        }
        if (model.equals(ROCHESTER_STR)) {
            return ROCHESTER;
        }
        if (model.equals(MILKSOP_STR)) {
            return MILKSOP;
        }
        if (model.equals(FAIRFAX_STR)) {
            return FAIRFAX;
        }
        if (model.equals(BUCK_STR)) {
            return BUCK;
        }
        return UNKNOWN;
    }

    public String getKidId() {
        return kidId;
    }

    public void setKidId(String kidId) {
        this.kidId = kidId;
    }

    public String getId() {
        return id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getAgentUrl() {
        return agentUrl;
    }

    public void setAgentUrl(String agentUrl) {
        this.agentUrl = agentUrl;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public boolean isParent() {
        return isParent;
    }
}
