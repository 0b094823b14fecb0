/*
 * Keeps login state in the Session held by the ApplicationController instance and tracks
 * per-username history records through HistoryDaoHelper using the stored Context. Storing
 * credentials sets a Session, logout sets it to null, and the status checks and key lookup read it
 * back.
 */
package com.calmemex.toymail.controller;

import android.content.Context;
import android.text.TextUtils;

import com.calmemex.toymail.model.History;
import com.calmemex.toymail.model.Session;
import com.calmemex.toymail.ormlite.HistoryDaoHelper;
import com.calmemex.toymail.other.ApplicationController;
import com.calmemex.toymail.response.LoginResponse;

public class SessionController {

	private Context mContext;

	public SessionController(Context context) {
		mContext = context;
	}

	public void storeCredentials(String username, LoginResponse response) {

		// response must be non-null; its session key and blocked status are copied into the new
		// Session alongside the username.
		ApplicationController.getInstance().setSession(
				new Session(username, response.getSessionKey(), response
						.getBlockedStatus()));
	}
	

	public void logoutLoggedUser() {

		ApplicationController.getInstance().setSession(null);
	}

	public boolean userAlreadyLoggedIn() {

		Session currentSession = ApplicationController.getInstance()
				.getSession();

		// Counts as logged in only when a session exists and its key is neither null nor empty.
		return !(currentSession == null || TextUtils.isEmpty(currentSession
				.getSessionKey()));
	}

	public boolean userCanUseApplication() {

		Session currentSession = ApplicationController.getInstance()
				.getSession();

		// userAlreadyLoggedIn runs first, so getBlockStatus is reached only on a non-null session;
		// any status other than 0 refuses use.
		return (userAlreadyLoggedIn() && (currentSession.getBlockStatus() == 0));
	}

	public String getSessionKey() {

		String sessionKey = null;

		// Returns null both when no session exists and when its key is empty.
		if (userAlreadyLoggedIn()) {
			sessionKey = ApplicationController.getInstance().getSession()
					.getSessionKey();
		}

		return sessionKey;
	}

	public void addUserToHistoryAsFirstTimeUser(String username) {

		HistoryDaoHelper.create(new History(username), mContext);
	}

	public boolean isFirstTimeUser(String username) {
		// Returns true when the username already has a history record.
		return HistoryDaoHelper.userExists(username, mContext);
	}

	public void removeFirstTimeUser(String username) {
		HistoryDaoHelper.removeUserFromHistory(username, mContext);
	}

}
