/*
 * A single Toymail with the kid and parent names that come with it, on top of the shared status
 * fields.
 */
package com.calmemex.toymail.response;

import com.google.gson.annotations.SerializedName;
import com.calmemex.toymail.model.Toymail;

public class GetToymailResponse extends GenericResponse {

    /**
     * The JSON keys kid and parent hold plain strings, which are stored here as names.
     */
    @SerializedName("kid") private String kidName;
    @SerializedName("parent") private String parentName;
    /**
     * Read from the JSON key message, not toymail.
     */
    @SerializedName("message") private Toymail toymail;

    public String getKidName() {
        return kidName;
    }

    public void setKidName(String kidName) {
        this.kidName = kidName;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public Toymail getToymail() {
        return toymail;
    }

    public void setToymail(Toymail toymail) {
        this.toymail = toymail;
    }
}
