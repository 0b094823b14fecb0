/*
 * Holds everything known about the logged-in user in one object. That covers identity fields set
 * at login, the profile, the kid lists, the toys and messages in both directions. Callers read and
 * replace these through plain getters and setters. No logic here keeps the lists consistent with
 * one another.
 */
package com.calmemex.toymail.model;

import java.util.ArrayList;

/**
 * The logged-in user's state. ApplicationController keeps it as Gson JSON in the "data"
 * preferences; it is never sent to the server. The lists are never null, also after Gson rebuilds
 * the object, because Gson runs the no-arg constructor.
 */
public class Session {

    private String username;
    private String sessionKey;
    private int blockStatus;
    private UserProfile userProfile;
    private Kid newKid;
    /**
     * kids and myKids are separate lists; KidChooserDialog offers myKids and reports an index into
     * it.
     */
    private ArrayList<Kid> kids = new ArrayList<Kid>();
    private ArrayList<Kid> myKids = new ArrayList<Kid>();
    private ArrayList<Toy> toys = new ArrayList<Toy>();
    private ArrayList<Toymail> receivedToymails = new ArrayList<Toymail>();
    private ArrayList<Toymail> sentToymails = new ArrayList<Toymail>();

    public Session() {
    }

    /**
     * The lists start empty, and the profile and newKid stay null until set.
     */
    public Session(String username, String sessionKey, int blockStatus) {
        this.username = username;
        this.sessionKey = sessionKey;
        this.blockStatus = blockStatus;
    }

    /**
     * A logged-out session: no key, block status 0, empty lists.
     */
    public static Session emptySession() {
        return new Session();
    }

    public String getUsername() {
        return username;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public int getBlockStatus() {
        return blockStatus;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    /**
     * Returns the held list itself, not a copy, so changes made through it change this session.
     */
    public ArrayList<Kid> getKids() {
        return kids;
    }

    /**
     * No null check: passing null here breaks the never-null rule for the lists.
     */
    public void setKids(ArrayList<Kid> kids) {
        this.kids = kids;
    }

    public ArrayList<Kid> getMyKids() {
        return myKids;
    }

    public void setMyKids(ArrayList<Kid> myKids) {
        this.myKids = myKids;
    }

    public ArrayList<Toy> getToys() {
        return toys;
    }

    public void setToys(ArrayList<Toy> toys) {
        this.toys = toys;
    }

    public ArrayList<Toymail> getReceivedToymails() {
        return receivedToymails;
    }

    public void setReceivedToymails(ArrayList<Toymail> receivedToymails) {
        this.receivedToymails = receivedToymails;
    }

    public ArrayList<Toymail> getSentToymails() {
        return sentToymails;
    }

    public void setSentToymails(ArrayList<Toymail> sentToymails) {
        this.sentToymails = sentToymails;
    }

    public Kid getNewKid() {
        return newKid;
    }

    public void setNewKid(Kid newKid) {
        this.newKid = newKid;
    }
}
