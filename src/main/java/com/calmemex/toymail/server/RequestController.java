/*
 * Builds each server call as a Volley request, gives it the shared retry policy and queues it on
 * the application-wide queue held by ApplicationController. Each request method constructs its
 * request type from the caller's arguments and listeners, calls setRetryPolicy, then calls
 * addToRequestQueue. Results come back only through the supplied Listener or ErrorListener, never
 * as a return value, so callers must not expect anything to be done when a method returns.
 * getRealPathFromURI is the one synchronous helper: updateUserPhoto uses it to turn a content URI
 * into a file path, and queues nothing when no file is found. The class keeps no state beyond two
 * constants.
 */
package com.calmemex.toymail.server;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.ImageRequest;
import com.calmemex.toymail.gcm.GcmHelper;
import com.calmemex.toymail.model.Kid;
import com.calmemex.toymail.other.ApplicationController;
import com.calmemex.toymail.other.Constants;
import com.calmemex.toymail.request.AddFriendRequest;
import com.calmemex.toymail.request.ChangeAgeRequest;
import com.calmemex.toymail.request.ChangePasswordRequest;
import com.calmemex.toymail.request.CreateKidRequest;
import com.calmemex.toymail.request.CreateToyRequest;
import com.calmemex.toymail.request.ForgotPasswordRequest;
import com.calmemex.toymail.request.GetKidsRequest;
import com.calmemex.toymail.request.GetMyFriendsRequest;
import com.calmemex.toymail.request.GetPendingInvitesRequest;
import com.calmemex.toymail.request.GetToySettingsRequest;
import com.calmemex.toymail.request.GetToymailsRequest;
import com.calmemex.toymail.request.GetToysRequest;
import com.calmemex.toymail.request.GetUserInfoRequest;
import com.calmemex.toymail.request.GetUserProfileRequest;
import com.calmemex.toymail.request.LoginRequest;
import com.calmemex.toymail.request.LogoutRequest;
import com.calmemex.toymail.request.MarkMessageAsOldRequest;
import com.calmemex.toymail.request.RemoveFriendRequest;
import com.calmemex.toymail.request.RemoveKidRequest;
import com.calmemex.toymail.request.ReplyInviteRequest;
import com.calmemex.toymail.request.SearchUsersRequest;
import com.calmemex.toymail.request.SendInviteEmailRequest;
import com.calmemex.toymail.request.SendMessageRequest;
import com.calmemex.toymail.request.SignupRequest;
import com.calmemex.toymail.request.SubscribeKidRequest;
import com.calmemex.toymail.request.UnsubscribeAllRequest;
import com.calmemex.toymail.request.UpdateKidInfoRequest;
import com.calmemex.toymail.request.UpdateKidPhotoRequest;
import com.calmemex.toymail.request.UpdateKidRecordRequest;
import com.calmemex.toymail.request.UpdateToySettingsTestingRequest;
import com.calmemex.toymail.request.UpdateUserCategoryRequest;
import com.calmemex.toymail.request.UpdateUserPhotoRequest;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class RequestController {
	/**
	 * Log tag used only by addKid; the other methods log under their own literal tags, "AGENTURL"
	 * and "IMAGE".
	 */
	private static final String LOG_TAG = "Debug";

	/**
	 * Initial timeout in milliseconds for every request that goes through setRetryPolicy. With
	 * Volley's default backoff multiplier of 1, the single retry gets a 20000 ms timeout.
	 */
	private static final int REQUEST_TIMEOUT = 10000;

	public static void loginUser(int loginType, String email, String password, String facebookUserName, String fbAccessToken,
								 Listener<String> successListener, ErrorListener errorListener)
	{
		// The device's GCM registration id is read synchronously, before the request exists, and
		// is passed into LoginRequest together with the credentials.
		String registerId = GcmHelper.getInstance().getRegistrationId(ApplicationController.getInstance().getApplicationContext());
		LoginRequest request = new LoginRequest(loginType, email, password, facebookUserName, fbAccessToken, registerId,
				successListener, errorListener);
		setRetryPolicy(request, null);

		// This is the only request in this class queued with a tag, Constants.TAG_LOGIN; every
		// other method uses the untagged addToRequestQueue overload.
		ApplicationController.getInstance().addToRequestQueue(request, Constants.TAG_LOGIN);
	}

	public static void signupUser(String username, String email, String password, String confirmedPassword,
								  Listener<String> successListener, ErrorListener errorListener)
	{
		// password and confirmedPassword are not compared here; both are passed to SignupRequest
		// as given.
		SignupRequest request = new SignupRequest(username, email, password, confirmedPassword, successListener, errorListener);
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}

	public static void changePassword(String usernameEmail, String oldPassword, String newPassword, String confirmedPassword,
								  Listener<String> successListener, ErrorListener errorListener)
	{
		ChangePasswordRequest request = new ChangePasswordRequest(usernameEmail, oldPassword, newPassword, confirmedPassword, successListener, errorListener);
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}

	public static void addKid(Listener<String> listener, ErrorListener errorListener, File nameRecord, File kidPicture, String birthday, String name) {
		Log.d(LOG_TAG, "RequestController: Kid's going to be added");
		// getStringParams takes name before birthday, the reverse of this method's parameter
		// order, so keep that swap when editing. Both files go through getFiles as one file map.
		CreateKidRequest request = new CreateKidRequest(listener, errorListener, CreateKidRequest.getFiles(nameRecord, kidPicture), CreateKidRequest.getStringParams(name, birthday));
		// Logged once the request object has been built and before it is queued, so it says
		// nothing about the server's response.
		Log.d(LOG_TAG, "RequestController: Add kid request was a succeded");
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}

	public static void removeKid(String kidId, Listener<String> listener, ErrorListener errorListener) {
		RemoveKidRequest request = new RemoveKidRequest(kidId, listener, errorListener);
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}

	public static void sendMessage(String toyId, boolean filterEnabled, File message, Listener<String> successListener, ErrorListener errorListener)
	{
		// The message file becomes the request's file part, and toyId with filterEnabled become
		// its string params, each built by SendMessageRequest's static helpers.
		SendMessageRequest request = new SendMessageRequest(successListener, errorListener,
				SendMessageRequest.getFile(message), SendMessageRequest.getStringParams(toyId, filterEnabled));
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}

	public static void resetEmail(String email, Listener<String> successListener, ErrorListener errorListener)
	{
		ForgotPasswordRequest request = new ForgotPasswordRequest(email, successListener, errorListener);
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}

	public static void getToySettings(String agentUrl, Listener<String> successListener, ErrorListener errorListener)
	{
		GetToySettingsRequest request = new GetToySettingsRequest(agentUrl, successListener, errorListener);
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}

	/**
	 * Unlike the other calls, the success listener here receives a JSONObject, and the body is a
	 * JSON object assembled in this method rather than inside the request class.
	 */
	public static void updateToySettings(String agentUrl, Listener<JSONObject> successListener, ErrorListener errorListener)
	{
		Log.d("AGENTURL", "agent url ="+agentUrl);

		// Fixed address written into the serverURL entry of the body; pointing the toy at another
		// server means editing this literal.
		String url = "http://203.0.113.10:8888";

		HashMap<String, String> jsonRequestPairs = new HashMap<String, String>();
		jsonRequestPairs.put("agentURL",agentUrl);
		jsonRequestPairs.put("serverURL",url);
		jsonRequestPairs.put("debugURL",url);
		jsonRequestPairs.put("debugURL", String.valueOf(0));

		// JSONObject copies each map entry into one JSON key, and the result is passed to the
		// request as its body argument, alongside agentUrl.
		JSONObject jsonObject = new JSONObject(jsonRequestPairs);

		UpdateToySettingsTestingRequest request = new UpdateToySettingsTestingRequest(agentUrl, successListener, errorListener, jsonObject);
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}

	public static void getKids(int type, Listener<String> successListener, ErrorListener errorListener)
	{
		GetKidsRequest request = new GetKidsRequest(type, successListener, errorListener);
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}

	public static void getPendingFriendRequests(Listener<String> successListener, ErrorListener errorListener)
	{
		GetPendingInvitesRequest request = new GetPendingInvitesRequest(successListener, errorListener);
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}

	public static void replyFriendRequest(boolean accept, String userId, Listener<String> successListener, ErrorListener errorListener)
	{
		ReplyInviteRequest request = new ReplyInviteRequest(accept, userId, successListener, errorListener);
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}


	public static void getToys(Listener<String> successListener, ErrorListener errorListener)
	{
		GetToysRequest request = new GetToysRequest(successListener, errorListener);
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}

	public static void getUserInfo(Listener<String> successListener, ErrorListener errorListener)
	{
		GetUserInfoRequest request = new GetUserInfoRequest(successListener, errorListener);
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}

	public static void markMessageAsOld(String messageId, Listener<String> successListener, ErrorListener errorListener)
	{
		MarkMessageAsOldRequest request = new MarkMessageAsOldRequest(messageId, successListener, errorListener);
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}

	public static void searchUsers(String name, Listener<String> successListener, ErrorListener errorListener)
	{
		SearchUsersRequest request = new SearchUsersRequest(name, successListener, errorListener);
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}

	public static void getUserProfile(Listener<String> successListener, ErrorListener errorListener)
	{
		GetUserProfileRequest request = new GetUserProfileRequest(successListener, errorListener);
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}

	public static void getToymails(Listener<String> successListener, ErrorListener errorListener)
	{
		GetToymailsRequest request = new GetToymailsRequest(successListener, errorListener);
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}

	public static void logoutUser()
	{
		// Built without listeners, so the caller never learns whether the logout reached the
		// server; this method returns as soon as the request is queued.
		LogoutRequest request = new LogoutRequest();
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}


	/**
	 * Overload without toyId. The overload below passes toyId as well, and otherwise both build,
	 * configure and queue the request the same way.
	 */
	public static void createToy(String deviceId, String agentUrl, String model, String kidId,
								 Listener<String> successListener, ErrorListener errorListener)
	{
		CreateToyRequest request = new CreateToyRequest(deviceId, agentUrl, model, kidId, successListener, errorListener);
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}
	public static void createToy(String deviceId, String agentUrl, String model, String kidId, String toyId,
								 Listener<String> successListener, ErrorListener errorListener)
	{
		CreateToyRequest request = new CreateToyRequest(deviceId, agentUrl, model, kidId, toyId, successListener, errorListener);
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}

	public static void changeAge(int age, Listener<String> successListener, ErrorListener errorListener)
	{
		ChangeAgeRequest request = new ChangeAgeRequest(age, successListener, errorListener);
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}

	public static void updateAgeCategory(boolean allowed, Listener<String> successListener, ErrorListener errorListener)
	{
		UpdateUserCategoryRequest request = new UpdateUserCategoryRequest(allowed, successListener, errorListener);
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}

	/**
	 * Treats null or a non-positive count as 1, and every caller in this class passes null. Volley
	 * reads the second argument as retries after the first attempt, so 1 allows two attempts: the
	 * first with a 10000 ms timeout, then one retry whose timeout grows by 10000 ×
	 * DEFAULT_BACKOFF_MULT.
	 */
	private static void setRetryPolicy(Request request, Integer tries)
	{
		int numberOfTries = tries == null || tries <= 0 ? 1 : tries;
		request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT,
				numberOfTries,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}


	/**
	 * The content URI is turned into a file path through MediaStore before upload. If there is no
	 * path or that file is missing, nothing is queued and neither listener is called.
	 */
	public static void updateUserPhoto(Uri imageuri, Listener<String> successListener, ErrorListener errorListener) {
		// The lookup runs synchronously on the calling thread through a ContentResolver query,
		// before anything is built or queued.
		String path = getRealPathFromURI(ApplicationController.getInstance().getApplicationContext(), imageuri);
		File file = path != null ? new File(path) : null;
		Log.d("IMAGE", imageuri.getPath());
		// A non-null path can still name a file that no longer exists, so existence is checked
		// before building the upload.
		if (file != null && file.exists()) {
			UpdateUserPhotoRequest request = new UpdateUserPhotoRequest(successListener, errorListener, UpdateUserPhotoRequest.getFiles(file), UpdateUserPhotoRequest.getStringParams());
			setRetryPolicy(request, null);
			ApplicationController.getInstance().addToRequestQueue(request);
		} else {
			// The caller gets no callback on this branch, so any progress state it set before
			// calling stays as it was.
			Log.e("IMAGE", "the image file doesn't exists");

		}
	}

	public static void removefriend(String userId, Listener<String> successListener, ErrorListener errorListener) {
		RemoveFriendRequest request = new RemoveFriendRequest(userId, successListener, errorListener);
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}

	public static void addfriend(String userId, Listener<String> successListener, ErrorListener errorListener) {
		AddFriendRequest request = new AddFriendRequest(userId, successListener, errorListener);
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}


	public static void sendInvite(String email, Listener<String> stringListener, ErrorListener errorListener) {
		SendInviteEmailRequest request = new SendInviteEmailRequest(email, stringListener, errorListener);
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}

	public static void subscribeKid(Kid kid, boolean subscribed, Listener<String> stringListener, ErrorListener errorListener) {
		// kid must be non-null because getId() is called on it here; only its id and the
		// subscribed flag are sent.
		SubscribeKidRequest request = new SubscribeKidRequest(kid.getId(), subscribed, stringListener, errorListener);
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}

	public static void unsubscribeAll(Listener<String> stringListener, ErrorListener errorListener) {
		UnsubscribeAllRequest request = new UnsubscribeAllRequest(stringListener, errorListener);
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}

	/**
	 * Looks up the DATA column for the URI and returns its value from the first row, or null when
	 * there is no such row or column.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = {MediaStore.Images.Media.DATA};
			// The projection asks only for MediaStore's DATA column, which holds a file-system
			// path for media rows.
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			// query can return null, for example when the provider cannot be reached; this path
			// reports that as no path.
			if (cursor == null) {
				return null;
			}
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			// Both guards are needed. getColumnIndex returns -1 when the provider has no DATA
			// column, and moveToFirst is false on an empty cursor; either case yields null instead
			// of throwing.
			return column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
		} finally {
			// The finally block runs on every exit, including the early return, so a cursor that
			// was opened is always closed.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static void updateKidInfo(Listener<String> listener, ErrorListener errorListener, String kidId, String birthday, String childName) {
		// Parameters arrive as (birthday, childName), but the constructor takes childName before
		// birthday; keep that swap when editing.
		UpdateKidInfoRequest request = new UpdateKidInfoRequest(kidId, childName, birthday, listener, errorListener);
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}

	public  static void updateKidPhoto(Listener<String> listener, ErrorListener errorListener, String kidId, File imageFile) {
		// The image becomes the file part and kidId the string param, both built by
		// UpdateKidPhotoRequest's static helpers.
		UpdateKidPhotoRequest request = new UpdateKidPhotoRequest(listener, errorListener, UpdateKidPhotoRequest.getFiles(imageFile), UpdateKidPhotoRequest.getStringParams(kidId));
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}

	public  static void updateKidRecord(Listener<String> listener, ErrorListener errorListener, String kidId, File recordFile) {
		// Same shape as updateKidPhoto, but the recording file becomes the file part.
		UpdateKidRecordRequest request = new UpdateKidRecordRequest(listener, errorListener, UpdateKidRecordRequest.getFiles(recordFile), UpdateKidRecordRequest.getStringParams(kidId));
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}

	public static void getImage(String imageUrl, Listener<Bitmap> listener, ErrorListener errorListener) {
		// A maximum width and height of 0 tell Volley's ImageRequest not to scale the decoded
		// bitmap. A null decode config leaves the platform's default bitmap config.
		ImageRequest ir = new ImageRequest(imageUrl, listener, 0,0, null, errorListener);
		// Lets Volley answer from its cache when the same URL was fetched before, instead of
		// always going to the network.
		ir.setShouldCache(true);
		setRetryPolicy(ir, null);
		ApplicationController.getInstance().addToRequestQueue(ir);
	}

	public static void getMyFriends(Listener<String> listener, ErrorListener errorListener) {
		GetMyFriendsRequest request = new GetMyFriendsRequest(listener, errorListener);
		setRetryPolicy(request, null);
		ApplicationController.getInstance().addToRequestQueue(request);
	}


}
