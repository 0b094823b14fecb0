/*
 * Gson model of a voice message from the server, with JSON keys mapped through SerializedName. One
 * class serves both directions, and the local type field tells them apart. Comparing two messages
 * parses their create_time strings, so a sorted list puts the newest first.
 */
package com.calmemex.toymail.model;

import com.calmemex.toymail.other.Utils;
import com.google.gson.annotations.SerializedName;

/**
 * One voice message. Received messages carry kid_id and their audio in reply; sent ones carry the
 * kid's and parent's names and their audio in file_name. The natural order is newest first.
 */
public class Toymail implements Comparable<Toymail> {

    /**
     * Local only: 1 = sent by the user, 2 = received from a toy.
     */
    private transient int type;

    @SerializedName("_id")
    private String id;

    @SerializedName("message_id")
    private long messageId;

    @SerializedName("kid_id")
    private String kidId;

    private String kid;

    private String parent;

    private String model;

    @SerializedName("create_time")
    private String createTime;

    @SerializedName("status_message")
    private boolean statusMessage;

    private String reply;

    @SerializedName("file_name")
    private String fileName;

    @SerializedName("kid_photo")
    private String kidPhoto;

    public String getId() {
        return id;
    }

    public long getMessageId() {
        return messageId;
    }

    public String getKidId() {
        return kidId;
    }

    public String getKid() {
        return kid;
    }

    public String getParent() {
        return parent;
    }

    public String getModel() {
        return model;
    }

    public String getCreateTime() {
        return createTime;
    }

    public boolean isStatusMessage() {
        return statusMessage;
    }

    /**
     * 0 after Gson parsing, because Gson skips transient fields; it stays 0 until setType runs.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getReply() {
        return reply;
    }

    public String getFileName() {
        return fileName;
    }

    public String getKidPhoto() {
        return kidPhoto;
    }

    @Override
    public int compareTo(Toymail another) {
        // The operands are swapped: the other message's date is compared with this one's. So when
        // this message was created later, the result is negative and it sorts ahead of the other.
        return Utils.parseDate(another.createTime).compareTo(Utils.parseDate(createTime));
    }
}
