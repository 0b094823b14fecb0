package com.calmemex.toymail.other;

/**
 * Microphone input; KidToymailsFragment keeps a field of this type and records through
 * MediaRecorder instead.
 */
public class AudioIn {
}
