/*
 * Updates a kid's text details and, when non-empty files are given, also uploads a photo and an
 * audio record, chaining RequestController calls so each request starts only inside the previous
 * one's success callback. execute picks the chain from which files have content; every chain
 * begins with updateKidInfo, then photo, then record. onRequestStart fires synchronously before
 * the first request is queued. The first ErrorListener to fire reports onError and ends the chain;
 * onSuccess receives only the last step's response. The listener is kept in the mListener field,
 * which all callbacks read when they run.
 */
package com.calmemex.toymail.server;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import java.io.File;

public class UpdateKidInfoRequestPerformer {
	/**
	 * Callbacks the caller implements. onSuccess receives the final step's String response, typed
	 * as Object, and at most one of onSuccess or onError is called per chain.
	 */
	public interface UpdateKidInfoListener {
		void onRequestStart();

		void onSuccess(Object response);

		void onError(VolleyError error);
	}

	/**
	 * Set by each execute variant before its first request is queued. Callbacks read this field
	 * when they fire, so a later call on the same instance sends the earlier chain's results to
	 * the newer listener.
	 */
	private UpdateKidInfoListener mListener;

	/**
	 * A file counts only when it is non-null with a non-zero length, and File.length() is also 0
	 * for a missing file. Example: file of 0 bytes and imagefile of 2048 bytes skips the first two
	 * branches and selects executeTextAndPhoto.
	 */
	public void execute(String kidId, String childName, String date, File file, File imagefile, UpdateKidInfoListener listener) {
		if ((file != null && file.length() != 0) && (imagefile != null && imagefile.length() != 0)) {
			executeAll(kidId, childName, date, file, imagefile, listener);
		} else if ((file != null && file.length() != 0)) {
			executeTextAndAudio(kidId, childName, date, file, listener);
		} else if (imagefile != null && imagefile.length() != 0) {
			executeTextAndPhoto(kidId, childName, date, imagefile, listener);
		} else {
			executeText(kidId, childName, date, listener);
		}
	}

	/**
	 * Three sequential requests: info, then photo, then record. A failure at any step calls
	 * onError once and the later steps are never queued; steps that already succeeded are not
	 * undone.
	 */
	public void executeAll(final String kidId, final String childName, String date, final File file, final File imagefile, final UpdateKidInfoListener listener) {
		mListener = listener;
		mListener.onRequestStart();

		RequestController.updateKidInfo(new Listener<String>() {
			@Override
			public void onResponse(String response) {
				RequestController.updateKidPhoto(new Listener<String>() {
					@Override
					public void onResponse(String response) {
						RequestController.updateKidRecord(new Listener<String>() {
							@Override
							public void onResponse(String response) {
								mListener.onSuccess(response);
							}
						}, new ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								mListener.onError(error);
							}
						}, kidId, file);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mListener.onError(error);
					}
				}, kidId, imagefile);
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mListener.onError(error);
			}
		}, kidId, date, childName);

	}

	/**
	 * Two steps: the photo upload is queued only after the info update succeeds, and onSuccess
	 * receives the photo response.
	 */
	public void executeTextAndPhoto(final String kidId, final String childName, String date, final File imagefile, final UpdateKidInfoListener listener) {
		mListener = listener;
		mListener.onRequestStart();
		RequestController.updateKidInfo(new Listener<String>() {
			@Override
			public void onResponse(String response) {
				RequestController.updateKidPhoto(new Listener<String>() {
					@Override
					public void onResponse(String response) {
						mListener.onSuccess(response);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mListener.onError(error);
					}
				}, kidId, imagefile);
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mListener.onError(error);
			}
		}, kidId, date, childName);
	}

	/**
	 * Two steps: the record upload is queued only after the info update succeeds, and onSuccess
	 * receives the record response.
	 */
	public void executeTextAndAudio(final String kidId, final String kidName, String date, final File file, final UpdateKidInfoListener listener) {
		mListener = listener;
		mListener.onRequestStart();
		RequestController.updateKidInfo(new Listener<String>() {
			@Override
			public void onResponse(String response) {
				RequestController.updateKidRecord(new Listener<String>() {
					@Override
					public void onResponse(String response) {
						mListener.onSuccess(response);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mListener.onError(error);
					}
				}, kidId, file);
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mListener.onError(error);
			}
		}, kidId, date, kidName);
	}

	/**
	 * A single request with no file upload, also reached when the caller passed files of zero
	 * length.
	 */
	public void executeText(String kidId, String childName, String date, final UpdateKidInfoListener listener) {
		mListener = listener;
		mListener.onRequestStart();
		RequestController.updateKidInfo(new Listener<String>() {
			@Override
			public void onResponse(String response) {
				mListener.onSuccess(response);
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mListener.onError(error);
			}
		}, kidId, date, childName);
	}

}
