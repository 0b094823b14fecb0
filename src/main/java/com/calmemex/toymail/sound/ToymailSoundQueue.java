/*
 * Empty public class with no fields or methods; nothing here runs.
 */
package com.calmemex.toymail.sound;

public class ToymailSoundQueue {
}
