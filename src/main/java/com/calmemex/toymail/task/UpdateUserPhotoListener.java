/*
 * Callbacks for success or error, each carrying an untyped result object.
 */
package com.calmemex.toymail.task;

public interface UpdateUserPhotoListener {
    void onSuccess(Object output);
    void onError(Object output);
}
