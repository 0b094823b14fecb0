/*
 * Immutable name and number pair built from one row of the phone contacts query; either value can
 * be null when that row has none.
 */
package com.calmemex.toymail.model;

/**
 * A phone contact offered for an invite by text.
 */
public class Contact {

    private String contactName;
    private String phoneNo;

    public Contact(String contactName, String phoneNo) {
        this.contactName = contactName;
        this.phoneNo = phoneNo;
    }

    public String getContactName() {
        return contactName;
    }

    public String getPhoneNo() {
        return phoneNo;
    }
}
