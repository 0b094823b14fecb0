/*
 * Two Toymail lists, messages and sent, plus a message count, on top of the shared status fields.
 */
package com.calmemex.toymail.response;

import com.google.gson.annotations.SerializedName;
import com.calmemex.toymail.model.Toymail;

import java.util.ArrayList;

public class GetToymailsResponse extends GenericResponse{

    @SerializedName("messages") private ArrayList<Toymail> messages;
    /**
     * Taken as sent in num_messages; nothing here checks it against the size of either list.
     */
    @SerializedName("num_messages") private int nunMessages;
    @SerializedName("sent") private  ArrayList<Toymail> sent;

    public int getNunMessages() {
        return nunMessages;
    }

    public void setNunMessages(int nunMessages) {
        this.nunMessages = nunMessages;
    }

    public ArrayList<Toymail> getMessages() {
        return messages;
    }

    public void setMessages(ArrayList<Toymail> messages) {
        this.messages = messages;
    }

    public ArrayList<Toymail> getSent() {
        return sent;
    }

    public void setSent(ArrayList<Toymail> sent) {
        this.sent = sent;
    }
}
