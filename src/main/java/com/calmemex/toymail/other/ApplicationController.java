/*
 * Application subclass that keeps app-wide state: a singleton that getInstance returns once
 * onCreate has run, a lazily built Volley queue and image loader, and preferences holding the
 * Session and the received and sent toymail lists as Gson JSON, plus a few flags. Each server
 * method passes a success and an error listener to RequestController, parses replies with
 * ParserController, often inside an AsyncTask, and reports through a local broadcast or a caller's
 * listener. Loads that change the session take it from getSession, edit that object in place, and
 * write it back through storeSessionIfCurrent, which shares setSession's lock.
 */
package com.calmemex.toymail.other;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.calmemex.toymail.controller.ParserController;
import com.calmemex.toymail.controller.SessionController;
import com.calmemex.toymail.listener.ResponseListener;
import com.calmemex.toymail.model.Kid;
import com.calmemex.toymail.model.Session;
import com.calmemex.toymail.model.Toy;
import com.calmemex.toymail.model.Toymail;
import com.calmemex.toymail.model.UserProfile;
import com.calmemex.toymail.response.FriendInvitesResponse;
import com.calmemex.toymail.response.GenericResponse;
import com.calmemex.toymail.response.GetKidsResponse;
import com.calmemex.toymail.response.GetMyFriendsResponse;
import com.calmemex.toymail.response.GetToymailsResponse;
import com.calmemex.toymail.response.GetToysResponse;
import com.calmemex.toymail.response.GetUserProfileResponse;
import com.calmemex.toymail.response.SearchUsersResponse;
import com.calmemex.toymail.server.RequestController;
import com.calmemex.toymail.task.UpdateUserPhotoListener;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ApplicationController extends Application {

    /**
     * Default request tag as well as log tag; cancelPendingRequests with "Volley" cancels every
     * request queued through addToRequestQueue without a tag of its own.
     */
    private static final String TAG_VOLLEY = "Volley";
    /**
     * Preference key whose presence alone, not its stored value, marks the pick-kid step as
     * played.
     */
    private static final String PICK_KID_PLAYED = "pick_kid_played";
    private static final String kFilter = "filter";
    /**
     * Preference key of the sent list's JSON, written by getToymails and read by getSentMessages.
     */
    private static final String kSentMessages = "sentMessages";
    /**
     * Preference key of the session's Gson JSON; getSession reads it, setSession and
     * storeSessionIfCurrent write it, and each load method clears it before editing.
     */
    private static final String kSessionKey = "session";
    /**
     * Preference key of the received list's JSON, written by getToymails and read by
     * getReceivedMessages.
     */
    private static final String kReceivedMessages = "receivedMessages";

    /**
     * Returns null until a getPendingInvites reply has succeeded, and after that the list from the
     * latest successful reply.
     */
    public ArrayList<FriendInvitesResponse.Friend> getFriendsInvite() {
        return friendsInvite;
    }

	/**
	 * Global request queue for Volley
	 */
	private RequestQueue mRequestQueue;

	/**
	 * A singleton instance of the application class for easy access in other
	 * places
	 */
	private static ApplicationController sInstance;

    /**
     * Built on first use by getVolleyImageLoader and null until then, a case that
     * removeImageFromCache tolerates.
     */
    private static CustomVolleyImageLoader sVolleyImageLoader;

    /**
     * Written only by getPendingInvites, and only on a successful reply.
     */
    private ArrayList<FriendInvitesResponse.Friend> friendsInvite;

    /**
     * In-memory copy of the stored session, filled lazily by getSession and replaced by
     * setSession; the load methods mutate the object it points to before writing it back.
     */
    private Session session;
    private CryptoSharedPreferences pref;
    private SessionController sessionController;

    /**
     * Creates the loader on the first call from this app's request queue and a new BitmapLruCache,
     * so it needs getInstance to be non-null, which holds only after onCreate. It takes no lock.
     */
    public static CustomVolleyImageLoader getVolleyImageLoader() {
        if (sVolleyImageLoader == null) {
            sVolleyImageLoader = new CustomVolleyImageLoader(getInstance().getRequestQueue(), new BitmapLruCache());
        }
        return sVolleyImageLoader;
    }

    /**
     * Does nothing when getVolleyImageLoader was never called, since no cache exists yet.
     */
    public static void removeImageFromCache(String url) {
        if (sVolleyImageLoader != null) {
            sVolleyImageLoader.removeImageFromCache(url);
        }
    }


	@Override
	public void onCreate() {
		super.onCreate();

        // Set before anything else so that getInstance returns this application to all code run
        // from here on.
        sInstance = this;

        sessionController = new SessionController(this);
        // Every preference accessor below uses pref, so none of them may be called before
        // onCreate.
        pref = new CryptoSharedPreferences(getApplicationContext(), getSharedPreferences("data", MODE_PRIVATE));

        // Universal Image Loader gets three worker threads and is initialised once here, before
        // any screen can use it.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).threadPoolSize(3).build();

        ImageLoader.getInstance().init(config);

        // onTerminate never runs on a device, so the message folder that an earlier process left
        // is deleted here.
        deleteToymailsDir();
	}

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            // A failure to unload is only logged, so this callback never throws.
            SoundManager.getInstance(this).unloadAllSounds();
        } catch (Exception exception) {
            Log.d("Debug", "Other.Application Controller: Unable to unload all sounds");
        }
    }


    /**
	 * @return ApplicationController singleton instance
	 */
	public static synchronized ApplicationController getInstance() {
		// Returns null until onCreate has run.
		return sInstance;
	}

    /**
     * A successful reply is ignored; only a failure is logged and reported to Crashlytics.
     */
    public void getUserInfo(){

        RequestController.getUserInfo(new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG_VOLLEY, "The user info couldn't be obtained");
                Crashlytics.setString("Function", "ApplicationController.getUserInfo");
                Crashlytics.logException(error);
            }
        });

    }

    /**
     * Every parsed reply reaches the listener when it is non-null, onSuccess or onError by the
     * reply's own flag; a network error is only logged and reported, so the listener hears nothing
     * then.
     */
    public void updateUserPhoto(Uri image,final UpdateUserPhotoListener listener){

        RequestController.updateUserPhoto(image, new Response.Listener<String>() {
            @Override
            public void onResponse(String stringResponse) {


                // Parsing runs in the listener itself, not on an AsyncTask.
                ParserController parserController = new ParserController();
                GenericResponse response = parserController.parseResponse(stringResponse);

                if (response.isSuccessfull()) {
                    Log.d(TAG_VOLLEY, "photo uploaded succesfully");

                    if (listener != null) {
                        listener.onSuccess(response);
                    }

                } else {
                    Log.d(TAG_VOLLEY, "The photo couldn't be uploaded");

                    if (listener != null) {
                        listener.onError(response);
                    }

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG_VOLLEY, "The user image couldn't be posted");
                Crashlytics.setString("Function", "ApplicationController.updateUserPhoto");
                Crashlytics.logException(error);
            }
        });

    }


    /**
     * Parsing and persisting run on an AsyncTask's background thread. UserInfoLoaded is broadcast
     * only when the reply succeeds, carries a profile and the session write is accepted; otherwise
     * nothing is sent.
     */
    public void getUserProfile(){

        RequestController.getUserProfile(new Response.Listener<String>() {

            @Override
            public void onResponse(final String responseString) {

                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        ParserController parserController = new ParserController();
                        GetUserProfileResponse response = parserController.parseUserProfileResponse(responseString);

                        if(response.isSuccessfull()){

                            UserProfile userprofile = response.getUserprofile();

                            if(userprofile != null){

                                // When a session is already cached, this is the same object as the
                                // session field. The profile change is then visible in memory even
                                // if the commit below fails. When nothing is stored, this is a
                                // fresh empty session, which is then not stored.
                                Session oldSession = getSession();
                                // The key is cleared with commit, which writes synchronously;
                                // storeSessionIfCurrent below puts it back only if this object is
                                // still the current session.
                                pref.edit().remove(kSessionKey).commit();

                                Log.w("UserProfile", "user:" + userprofile.getUserName() + " - email: " + userprofile.getEmail());
                                oldSession.setUserProfile(userprofile);
                                Gson gson = new Gson();
                                // The whole session object, new profile included, is serialised,
                                // so the stored JSON is a full snapshot of it.
                                String json = gson.toJson(oldSession);

                                // False, and no broadcast, when setSession replaced or cleared the
                                // session after getSession above, or when the commit fails.
                                boolean sessionAdded = storeSessionIfCurrent(oldSession, json);

                                // The broadcast is sent only after the JSON is persisted.
                                if(sessionAdded){

                                    Intent intent = new Intent("com.calmemex.toymail.UserInfoLoaded");
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                                }
                            }

                        }

                        return null;
                    }
                }.execute();


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG_VOLLEY, "The user profile couldn't be obtained");
                Crashlytics.setString("Function", "ApplicationController.getUserProfile");
                Crashlytics.logException(error);
            }
        });

    }

    /**
     * Parsing runs in the listener itself. A failed reply keeps the previous invite list and sends
     * no broadcast.
     */
    public void getPendingInvites(){

        RequestController.getPendingFriendRequests(new Response.Listener<String>() {

            @Override
            public void onResponse(final String responseString) {
                ParserController parserController = new ParserController();
                FriendInvitesResponse response = parserController.parseFriendInvitesResponse(responseString);

                if (response.isSuccessfull()) {
                    // Replaced wholesale; getFriendsInvite hands out this same list object.
                    friendsInvite = response.friends;

                    Intent intent = new Intent("com.calmemex.toymail.FriendsPending");
                    // Receivers are expected to read the new list through getFriendsInvite, since
                    // the intent carries no data.
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG_VOLLEY, "The user profile couldn't be obtained");
                Crashlytics.setString("Function", "ApplicationController.getPendingInvites");
                Crashlytics.logException(error);
            }
        });

    }

    /**
     * Loads received and sent toymails, stores both lists under their own keys and in the session,
     * recomputes each session kid's unread flag, and broadcasts MessagesLoaded only when the
     * session write is accepted. All of it runs on an AsyncTask's background thread.
     */
    public void getToymails(){

        RequestController.getToymails(new Response.Listener<String>() {

            @Override
            public void onResponse(final String responseString) {

                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {

                        ParserController parserController = new ParserController();
                        GetToymailsResponse response = parserController.parseGetToymailsResponse(responseString);

                        if(response.isSuccessfull()){

                            ArrayList<Toymail> toymailsReceived = response.getMessages();
                            ArrayList<Toymail> toymailsSent = response.getSent();

                            Session oldSession = getSession();
                            pref.edit().remove(kSessionKey).commit();

                            // A null list leaves the session's previous list in place, although
                            // the separate preference key below is still overwritten.
                            if(toymailsReceived != null) {
                                oldSession.setReceivedToymails(toymailsReceived);
                            }

                            if(toymailsSent != null){
                                oldSession.setSentToymails(toymailsSent);
                            }

                            // Every kid is first marked read, so only kids with a status message
                            // in this reply end up unread. Example: kids A and B and one received
                            // status message for A give A unread and B read.
                            ArrayList<Kid> kids = oldSession.getKids();
                            // Indexed by id so each message finds its kid with one lookup instead
                            // of a scan over all kids.
                            HashMap<String, Kid> hashKids = new HashMap<String, Kid>();

                            for (Kid kid : kids){
                                kid.setUnread(false);
                                hashKids.put(kid.getId(), kid);
                            }

                            if (toymailsReceived != null) {
                                // Messages whose kid id matches no session kid are skipped, and
                                // messages that are not status messages never change a flag.
                                for (Toymail toymail : toymailsReceived){
                                    if(toymail.isStatusMessage()){
                                        if(hashKids.containsKey(toymail.getKidId())){

                                            Kid kid = hashKids.get(toymail.getKidId());

                                            if(kid != null) {
                                                kid.setUnread(true);
                                            }

                                        }
                                    }
                                }
                            }

                            Gson gson = new Gson();

                            // Gson writes a null list as the text null, which getReceivedMessages
                            // and getSentMessages read back as an empty list.
                            String receivedToymailsJson = gson.toJson(toymailsReceived);
                            String sentToymailsJson = gson.toJson(toymailsSent);
                            String sessionJson = gson.toJson(oldSession);

                            // Both list keys are committed whether or not the session write below
                            // is accepted.
                            pref.edit().remove(kReceivedMessages).commit();
                            pref.edit().putString(kReceivedMessages, receivedToymailsJson).commit();
                            pref.edit().remove(kSentMessages).commit();
                            pref.edit().putString(kSentMessages, sentToymailsJson).commit();
                            boolean sessionAdded = storeSessionIfCurrent(oldSession, sessionJson);

                            if(sessionAdded){

                                Intent intent = new Intent("com.calmemex.toymail.MessagesLoaded");
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                            }

                        }

                        return null;
                    }
                }.execute();

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.toString());
                Log.d(TAG_VOLLEY, error.toString());
                Log.d(TAG_VOLLEY, "The messages couldn't be obtained");
                Crashlytics.setString("Function", "ApplicationController.getToymails");
                Crashlytics.logException(error);
            }
        });

    }

    /**
     * Parsing runs in the background and onPostExecute hands the result to the listener on the
     * main thread. The listener gets null when the reply is unsuccessful and is not called at all
     * on a network error.
     */
    public void searchUsers(String search, final ResponseListener responseListener){

        RequestController.searchUsers(search, new Response.Listener<String>() {

            @Override
            public void onResponse(final String responseString) {

                new AsyncTask<Void, Void, ArrayList<UserProfile>>() {

                    @Override
                    protected ArrayList<UserProfile> doInBackground(Void... params) {

                        ParserController parserController = new ParserController();
                        SearchUsersResponse response = parserController.parseSearchUsersResponse(responseString);

                        ArrayList<UserProfile> userprofiles = null;


                        if(response.isSuccessfull()){
                            userprofiles = response.getUsers();

                        }

                        return userprofiles;
                    }

                    @Override
                    protected void onPostExecute(ArrayList<UserProfile> userProfiles) {

                        if (responseListener != null) {
                            responseListener.onResponse(userProfiles);
                        }
                    }


                }.execute();


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG_VOLLEY, "The user profile couldn't be obtained");
                Crashlytics.setString("Function", "ApplicationController.searchUsers");
                Crashlytics.logException(error);
            }
        });

    }

	/**
	 * Broadcasts AddFriendSuccess or AddFriendError from the background thread according to the
	 * parsed reply; LocalBroadcastManager delivers either to receivers on the main thread. A
	 * network error sends neither and is only logged and reported.
	 */
	public void addfriends(final String userId){

		RequestController.addfriend(userId,
				new Response.Listener<String>() {

					@Override
					public void onResponse(final String responseString) {
										
						new AsyncTask<Void, Void, Void>() {

							@Override
							protected Void doInBackground(Void... params) {
								ParserController parserController = new ParserController();
								GenericResponse response = parserController.parseResponse(responseString);
											
								if (response.isSuccessfull()) {
									Intent intent = new Intent(
											"com.calmemex.toymail.AddFriendSuccess");
									LocalBroadcastManager
											.getInstance(
													getApplicationContext())
											.sendBroadcast(intent);
								} else {
									Log.d(TAG_VOLLEY,
											"The freiend couldn't be added");
									Intent intent = new Intent(
											"com.calmemex.toymail.AddFriendError");
									LocalBroadcastManager
											.getInstance(
													getApplicationContext())
											.sendBroadcast(intent);
								}
										
								return null;
							}
						}.execute();						
							
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d(TAG_VOLLEY, "The friend couldn't be added");
                        Crashlytics.setString("Function", "ApplicationController.addFriends");
                        Crashlytics.logException(error);
					}
				});

	}

    /**
     * The listener gets the friends list on success, the parsed response on a failed reply, and
     * the VolleyError on a network error. It must be non-null, since every path calls it without a
     * check; parsing runs in the listener itself.
     */
    public void getMyFriends(final ResponseListener responseListener){
        RequestController.getMyFriends(new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {

                ParserController parserController = new ParserController();
                GetMyFriendsResponse getMyFriendsResponse = parserController.parseGetMyFriendsResponse(response);

                if(getMyFriendsResponse.isSuccessfull()){
                    responseListener.onResponse(getMyFriendsResponse.friends);
                }else{
                    responseListener.onError(getMyFriendsResponse);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                responseListener.onError(error);
                Crashlytics.setString("Function", "ApplicationController.getMyFriends");
                Crashlytics.logException(error);
            }
        });
    }

	
	
	/**
	 * Same flow as removekid, and it broadcasts the same RemoveKidSuccess and RemoveKidError
	 * actions; a network error only gets logged and reported.
	 */
	public void removefriend(final String userId){

		RequestController.removefriend(userId,
				new Response.Listener<String>() {

					@Override
					public void onResponse(final String responseString) {
										
						new AsyncTask<Void, Void, Void>() {

							@Override
							protected Void doInBackground(Void... params) {
								ParserController parserController = new ParserController();
								GenericResponse response = parserController.parseResponse(responseString);
											
								if (response.isSuccessfull()) {
									Intent intent = new Intent("com.calmemex.toymail.RemoveKidSuccess");
									LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
								} else {
									Log.d(TAG_VOLLEY, "The freiend couldn't removed");
									Intent intent = new Intent("com.calmemex.toymail.RemoveKidError");
									LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
								}
										
								return null;
							}
						}.execute();						
							
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d(TAG_VOLLEY, "The friend couldn't be removed");
                        Crashlytics.setString("Function", "ApplicationController.removeFriend");
                        Crashlytics.logException(error);
					}
				});

	}
	
	
	/**
	 * Broadcasts RemoveKidSuccess or RemoveKidError from the background thread according to the
	 * parsed reply; a network error only gets logged and reported.
	 */
	public void removekid(final String kidId){

		RequestController.removeKid(kidId, new Response.Listener<String>() {

					@Override
					public void onResponse(final String responseString) {
										
						new AsyncTask<Void, Void, Void>() {

							@Override
							protected Void doInBackground(Void... params) {
								ParserController parserController = new ParserController();
								GenericResponse response = parserController.parseResponse(responseString);
											
								if (response.isSuccessfull()) {
									Intent intent = new Intent("com.calmemex.toymail.RemoveKidSuccess");
									LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
								} else {
									Log.d(TAG_VOLLEY, "The kid couldn't be removed");
									Intent intent = new Intent("com.calmemex.toymail.RemoveKidError");
									LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
								}
										
								return null;
							}
						}.execute();						
							
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d(TAG_VOLLEY, "The kid couldn't be removed");
                        Crashlytics.setString("Function", "ApplicationController.removeKid");
                        Crashlytics.logException(error);
					}
				});

	}


    /**
     * Kid.TYPE_ALL fills the session's kids, Kid.TYPE_MY_KIDS its own kids. Any other value
     * persists the session unchanged and broadcasts KidListReloaded.
     */
    public void reloadKids(final int type){

        // type is passed on to the request and, further down, picks the session field to fill and
        // the action to broadcast.
        RequestController.getKids(type, new Response.Listener<String>() {

            @Override
            public void onResponse(final String responseString) {

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {

                        ParserController parserController = new ParserController();
                        GetKidsResponse response = parserController.getKidsResponse(responseString);

                        if (response.isSuccessfull()) {
                            ArrayList<Kid> kids = response.getKids();

                            // A successful reply without a list changes nothing and does not start
                            // getToymails.
                            if (kids != null) {

                                Session oldSession = getSession();
                                pref.edit().remove(kSessionKey).commit();

                                switch (type) {
                                    case Kid.TYPE_ALL:
                                        oldSession.setKids(kids);
                                        break;
                                    case Kid.TYPE_MY_KIDS:
                                        oldSession.setMyKids(kids);
                                        break;
                                    default:
                                        break;
                                }

                                Gson gson = new Gson();
                                String json = gson.toJson(oldSession);

                                boolean sessionAdded = storeSessionIfCurrent(oldSession, json);

                                if(sessionAdded){

                                    // Kid.TYPE_MY_KIDS announces MyKidListReloaded; every other
                                    // type announces KidListReloaded.
                                    Intent intent = new Intent((type == Kid.TYPE_MY_KIDS) ? "com.calmemex.toymail.MyKidListReloaded" : "com.calmemex.toymail.KidListReloaded");
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                                }

                                // Runs after every non-null kid list, even when the session write
                                // was declined; when the write was accepted, the unread flags are
                                // then recomputed for the kids just stored.
                                getToymails();

                            }

                        } else {
                            Log.d(TAG_VOLLEY, "The list of kids couldn't be loaded");

                        }
                        return null;
                    }
                }.execute();
            }




        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG_VOLLEY, "The list of kids couldn't be reloaded");
                Crashlytics.setString("Function", "ApplicationController.reloadKids");
                Crashlytics.logException(error);
            }
        });

    }

    /**
     * The session gets the new toys and ToysListReloaded is broadcast only when the write is
     * accepted. doInBackground returns null on every path, so onPostExecute receives null.
     */
    public void reloadToys(){

        RequestController.getToys(new Response.Listener<String>() {

            @Override
            public void onResponse(final String responseString) {

                new AsyncTask<Void, List<Toy>, List<Toy>>() {
                    @Override
                    protected List<Toy> doInBackground(Void... params) {
                        ParserController parserController = new ParserController();
                        GetToysResponse response = parserController.getToysResponse(responseString);

                        if (response.isSuccessfull()) {
                            ArrayList<Toy> toys = response.getToys();

                            if (toys != null) {

                                Session oldSession = getSession();
                                pref.edit().remove(kSessionKey).commit();
                                oldSession.setToys(toys);
                                Gson gson = new Gson();
                                String json = gson.toJson(oldSession);

                                boolean sessionAdded = storeSessionIfCurrent(oldSession, json);

                                if(sessionAdded){

                                    Intent intent = new Intent("com.calmemex.toymail.ToysListReloaded");
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                                }

                            }

                        } else {
                            Log.d(TAG_VOLLEY, "The list of toys couldn't be loaded");

                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(List<Toy> toys) {
                        super.onPostExecute(toys);
                    }
                }.execute();
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG_VOLLEY, "The list of kids couldn't be reloaded");
                Crashlytics.setString("Function", "ApplicationController.reloadToys");
                Crashlytics.logException(error);
            }
        });

    }

    /**
     * subscribe is passed through to the request unchanged. The raw reply string goes to the
     * listener without parsing; on success the listener is called without a null check, on a
     * network error only when it is non-null.
     */
    public void subscribeKid(final Kid kid, boolean subscribe, final ResponseListener responseListener){

        RequestController.subscribeKid(kid, subscribe, new Response.Listener<String>() {

            @Override
            public void onResponse(final String response) {

                // A null reply string skips the listener entirely.
                if (response != null) {
                    responseListener.onResponse(response);
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (responseListener != null) {
                    responseListener.onError(error);
                }
                Crashlytics.setString("Function", "ApplicationController.subscribeKid");
                Crashlytics.logException(error);
            }
        });
    }

    /**
     * Passes the raw reply, unparsed, to the listener; both the reply and a network error reach it
     * only when it is non-null.
     */
    public void unsubscribeAll(final ResponseListener responseListener){

        RequestController.unsubscribeAll(new Response.Listener<String>() {

            @Override
            public void onResponse(final String response) {

                if (responseListener != null) {
                    responseListener.onResponse(response);
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (responseListener != null) {
                    responseListener.onError(error);
                }
                Crashlytics.setString("Function", "ApplicationController.unsuscribeAll");
                Crashlytics.logException(error);
            }
        });
    }

	/**
	 * Created on first use with the application context, so the queue holds no reference to an
	 * activity. It takes no lock.
	 */
	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}

		return mRequestQueue;
	}

	/**
	 * Example: a null or empty tag becomes "Volley", while "upload" stays "upload", and
	 * cancelPendingRequests("upload") then cancels only such requests.
	 */
	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// set the default tag if tag is empty
		req.setTag(TextUtils.isEmpty(tag) ? TAG_VOLLEY : tag);

		VolleyLog.d("Adding request to queue: %s", req.getUrl());

		getRequestQueue().add(req);
	}

	/**
	 * Always tags "Volley", overwriting any tag req already carries.
	 */
	public <T> void addToRequestQueue(Request<T> req) {
		req.setTag(TAG_VOLLEY);

		getRequestQueue().add(req);
	}

	/**
	 * Does nothing when getRequestQueue was never called, since this class has then created no
	 * queue.
	 */
	public void cancelPendingRequests(Object tag) {
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(tag);
		}
	}

    /**
     * Parses the stored JSON once and caches it, so later calls return the same object that the
     * load methods edit. When the key is absent, each call returns a new empty session and the
     * field stays null. It takes no lock, unlike setSession.
     */
    public Session getSession(){

        if(session == null) {

            if (pref.contains(kSessionKey)) {
                Gson gson = new Gson();
                // The empty default is not reached in practice, since the key was checked just
                // above.
                String json = pref.getString(kSessionKey, "");
                session = gson.fromJson(json, Session.class);
            } else {
                // the empty session is not cached
                return Session.emptySession();

            }
        }

        return session;
    }

    /**
     * Writes the session and replaces the cached object under the lock shared with
     * storeSessionIfCurrent. Passing null removes the stored key and clears the cache, so
     * getSession then returns a fresh empty session.
     */
    public synchronized void setSession(Session session){

        if(session != null) {
            Gson gson = new Gson();
            String json = gson.toJson(session);
            pref.edit().putString(kSessionKey, json).commit();
        }else{
            pref.edit().remove(kSessionKey).commit();
        }

        // Once assigned, a load still holding the previous object fails the identity check in
        // storeSessionIfCurrent.
        this.session = session;

    }

    /**
     * Stores the session that a load has read and filled, but only while it is still the current
     * one, so a log-out made meanwhile is not undone. setSession takes the same lock.
     */
    private synchronized boolean storeSessionIfCurrent(Session loaded, String json){
        // Short-circuit: the commit runs only when loaded is the very object in the session field,
        // and its success flag is returned. Example: a load reads session S, then setSession(null)
        // runs; the field is null, S == null is false, nothing is written and the caller skips its
        // broadcast.
        return loaded == session && pref.edit().putString(kSessionKey, json).commit();
    }


    /**
     * True once setPickKidPlayed has run, whatever value is stored, until removePickKidPlayed
     * removes the key.
     */
    public boolean hasPlayedPickKid(){
        return pref.contains(PICK_KID_PLAYED);
    }

    public void removePickKidPlayed(){
        pref.edit().remove(PICK_KID_PLAYED).commit();
    }

    public void setPickKidPlayed(){
        pref.edit().putBoolean(PICK_KID_PLAYED, true).commit();
    }

    public SessionController getSessionController(){
        return sessionController;
    }

    /**
     * Returns an empty list when the key is absent or holds the JSON null. A new list is parsed on
     * each call, so changes made to it are not stored.
     */
    public ArrayList<Toymail> getReceivedMessages(){
        String json = pref.getString(kReceivedMessages, null);
        Type arrayListOfToymail = new TypeToken<ArrayList<Toymail>>(){}.getType();
        ArrayList<Toymail> toymails = new Gson().fromJson(json, arrayListOfToymail );

        if (toymails == null){
            toymails = new ArrayList<Toymail>();
        }

        return toymails;
    }

    /**
     * False when the key was never written, the same value getBoolean's default would give.
     */
    public boolean getStoredFilterOn() {

        if(pref.contains(kFilter)){
            return pref.getBoolean(kFilter, false);
        }

        return false;
    }

    public void setStoredFilterOn(boolean value) {
        pref.edit().putBoolean(kFilter, value).commit();
    }

    /**
     * Same parsing and empty-list default as getReceivedMessages, on the sent-messages key.
     */
    public  ArrayList<Toymail> getSentMessages(){
        String json = pref.getString(kSentMessages, null);
        Type arrayListOfToymail = new TypeToken<ArrayList<Toymail>>(){}.getType();
        ArrayList<Toymail> toymails = new Gson().fromJson(json, arrayListOfToymail );

        if (toymails == null){
            toymails = new ArrayList<Toymail>();
        }

        return toymails;
    }

    /**
     * The message folder is deleted before the base class finishes shutting down.
     */
    @Override
    public void onTerminate() {
        deleteToymailsDir();
        super.onTerminate();
    }

    /**
     * Targets a Toymails folder directly under the external storage root; nothing happens when it
     * does not exist, and the deletion itself is done by Utils.deleteDir.
     */
    private void deleteToymailsDir() {
        File toymailsDir = new File(Environment.getExternalStorageDirectory()+ "/Toymails");
        if (toymailsDir.exists()) {
            Utils.deleteDir(toymailsDir);
        }
    }


}
