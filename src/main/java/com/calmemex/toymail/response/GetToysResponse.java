/*
 * List of Toy objects with the shared status fields; it stays null when the reply has no toys key.
 */
package com.calmemex.toymail.response;

import com.calmemex.toymail.model.Toy;

import java.util.ArrayList;

public class GetToysResponse extends GenericResponse{
    private ArrayList<Toy> toys;

    public ArrayList<Toy> getToys() {
        return toys;
    }

    public void setToys(ArrayList<Toy> kid) {
        this.toys = kid;
    }
}
