package com.calmemex.toymail.model;

/**
 * Read-only values; tempo is fractional, pitch integral, and gain is kept as text.
 */
public class Spec {
    private double tempo;

    private int pitch;

    private String gain;

    public int getPitch() {
        return pitch;
    }

    public double getTempo() {
        return tempo;
    }

    public String getGain() {
        return gain;
    }
}
