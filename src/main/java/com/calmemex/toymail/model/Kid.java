/*
 * Model of a kid as mapped from JSON by Gson, with several keys renamed through @SerializedName.
 * Most members are plain accessors. Two methods derive state: isConnected looks at the toys list,
 * and isMyKid compares the parent name with the signed-in user's name read from the application
 * session. The TYPE_ int constants are only declared here, for callers to use.
 */
package com.calmemex.toymail.model;

import com.google.gson.annotations.SerializedName;
import com.calmemex.toymail.other.ApplicationController;

import java.util.ArrayList;

public class Kid {
    public static final int TYPE_ALL = 1;
    public static final int TYPE_MY_KIDS = 2;
    public static final int TYPE_MY_AND_FRIEND_KIDS = 3;
    public static final int TYPE_MY_AND_FRIEND_REQUEST_KIDS = 4;

    /**
     * Gson fills this from the JSON key photo; the other annotated fields likewise map _id, dob,
     * subscribe_flag, record and p_flag onto their fields.
     */
    @SerializedName("photo")
    private String pictureUrl;

    @SerializedName("_id")
    private String id;

    private String name;

    private String type;

    private int age;

    @SerializedName("dob")
    private String birthday;

    private String tz;

    @SerializedName("subscribe_flag")
    private boolean subscribeFlag;

    private String subscription;

    private String timestamp;

    private ArrayList<String> toys;

    @SerializedName("record")
    private String recordUrl;

    private String parents;

    @SerializedName("p_flag")
    private boolean pFlag;

    private int counter;

    private int count;

    private int timezone;

    private String parentName;

    private String parentPhoto;
    private boolean isParent;

    /**
     * Starts false; only setUnread changes it.
     */
    private boolean unread = false;

    public String getParentPhoto() {
        return parentPhoto;
    }

    public void setParentPhoto(String parentPhoto) {
        this.parentPhoto = parentPhoto;
    }

    public String getType() {
        return type;
    }

    public boolean isSubscribeFlag() {
        return subscribeFlag;
    }

    public void setSubscribeFlag(boolean subscribeFlag) {
        this.subscribeFlag = subscribeFlag;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getRecordUrl() {
        return recordUrl;
    }

    public void setRecordUrl(String recordUrl) {
        this.recordUrl = recordUrl;
    }

    public boolean ispFlag() {
        return pFlag;
    }

    public void setpFlag(boolean pFlag) {
        this.pFlag = pFlag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getParents() {
        return parents;
    }

    public void setParents(String parents) {
        this.parents = parents;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public int getTimezone() {
        return timezone;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }

    public String getTz() {
        return tz;
    }

    public void setTz(String tz) {
        this.tz = tz;
    }

    /**
     * Returns the stored list itself, so changes a caller makes show up in this kid.
     */
    public ArrayList<String> getToys() {
        return toys;
    }

    public void setToys(ArrayList<String> toys) {
        this.toys = toys;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String pParentName) {
        parentName = pParentName;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    /**
     * True when the toys list holds at least one entry; the list is dereferenced directly, so it
     * must have been set before this is called.
     */
    public boolean isConnected() {
        return getToys().size() != 0;
    }

    /**
     * Reads the current user's name from the session singleton on every call. Returns true only
     * when parentName is non-null and compareTo reports equality; for example, parent "ann" with
     * user "ann" gives true, and a null parent gives false.
     */
    public boolean isMyKid() {
        String myUserName = ApplicationController.getInstance().getSession().getUserProfile().getUserName();
        return (getParentName() != null && getParentName().compareTo(myUserName) == 0);
    }
}
