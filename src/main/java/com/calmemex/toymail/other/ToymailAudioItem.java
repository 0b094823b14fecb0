/*
 * Holds a downloaded message's local path and its length in milliseconds, both public and
 * changeable after construction.
 */
package com.calmemex.toymail.other;

/**
 * A downloaded message's audio: url is the local file path ("" when the download failed) and
 * duration its length in milliseconds.
 */
public class ToymailAudioItem {

    public String url;
    public long duration;

    public ToymailAudioItem(String url, long duration) {
        this.url = url;
        this.duration = duration;
    }
}
