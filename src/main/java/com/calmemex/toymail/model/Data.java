/*
 * Pairs one Kid with one Toy in private fields; no accessors.
 */
package com.calmemex.toymail.model;

public class Data {
    private Kid kid;

    private Toy toy;
}
