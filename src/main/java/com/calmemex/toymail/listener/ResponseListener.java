/*
 * Callback pair for results and errors, both passing an untyped Object.
 */
package com.calmemex.toymail.listener;

public interface ResponseListener {
    public void onError(Object data);

    public void onResponse(Object data);
}
