/*
 * Callbacks a background task uses to report its start, progress counts and final result.
 */
package com.calmemex.toymail.task;

public interface ToymailTaskListener {
    public void onTaskFinished(Object output);
    public void onTaskStarted();
    public void onProgressUpdate(int currentProgress, int total);
}
