/*
 * List of Kid objects with the shared status fields; it stays null when the reply has no kids key.
 */
package com.calmemex.toymail.response;

import com.calmemex.toymail.model.Kid;

import java.util.ArrayList;

public class GetKidsResponse extends GenericResponse{
    private ArrayList<Kid> kids;

    public ArrayList<Kid> getKids() {
        return kids;
    }

    public void setKids(ArrayList<Kid> kid) {
        this.kids = kid;
    }
}
