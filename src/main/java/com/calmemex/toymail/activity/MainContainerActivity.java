/*
 * Hosts the app's main screen. A sliding-down panel carries the welcome, login, signup and
 * password fragments, a conversation area sits in the center, and left and right sliding menus
 * hold settings and conversations. On create it builds the views, then does one of two things:
 * when the session allows use it reloads kids, toys and profile and shows the conversation
 * fragment, and otherwise it shows the welcome fragment. Login and signup results, whether from
 * fragments or from credentials in the launch intent, meet in one success handler that branches on
 * the session block status. Local broadcasts registered between onStart and onStop close the
 * progress dialog and refresh unread state or pending invites, while the shared dialog field and
 * displayingBirthdayPopup flag let onPause close dialogs and onResume bring the birthday popup
 * back.
 */
package com.calmemex.toymail.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.calmemex.toymail.R;
import com.calmemex.toymail.TSGFacebookManager;
import com.calmemex.toymail.controller.ParserController;
import com.calmemex.toymail.controller.SessionController;
import com.calmemex.toymail.fragment.BaloonDialog;
import com.calmemex.toymail.fragment.ChangePasswordFragment;
import com.calmemex.toymail.fragment.ContactsFragment;
import com.calmemex.toymail.fragment.ConversationFragment;
import com.calmemex.toymail.fragment.ForgotPasswordFragment;
import com.calmemex.toymail.fragment.InviteByEmailFragment;
import com.calmemex.toymail.fragment.LoginFragment;
import com.calmemex.toymail.fragment.SettingsFragment;
import com.calmemex.toymail.fragment.SignupFragment;
import com.calmemex.toymail.fragment.WelcomeFragment;
import com.calmemex.toymail.gcm.GcmHelper;
import com.calmemex.toymail.model.Kid;
import com.calmemex.toymail.model.KidAndToy;
import com.calmemex.toymail.model.Session;
import com.calmemex.toymail.model.Toy;
import com.calmemex.toymail.other.ApplicationController;
import com.calmemex.toymail.other.Utils;
import com.calmemex.toymail.request.LoginRequest;
import com.calmemex.toymail.response.FriendInvitesResponse;
import com.calmemex.toymail.response.GenericResponse;
import com.calmemex.toymail.response.LoginResponse;
import com.calmemex.toymail.server.RequestController;
import com.calmemex.toymail.view.EditTextLight;
import com.calmemex.toymail.view.SlidingDownMenu;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The Main Activity of the Application
 */
public class MainContainerActivity extends SlidingFragmentActivity implements
        SlidingDownMenu.SlidingDownMenuListener,
        WelcomeFragment.OnUserSelectionListener,
        LoginFragment.LoginCallBackListener,
        ChangePasswordFragment.ChangePasswordCallbackListener,
        BaloonDialog.OnDialogDismissedListener,
        ForgotPasswordFragment.PasswordResetListener,
        SignupFragment.SignupCallbackListener,
        SettingsFragment.SettingsCallbackListener,
        InviteByEmailFragment.InvitationSendListener{


    /**
     * File name where the audio will be stored
     */
    private static final String AUDIO_NAME = "record.3gp";
    /**
     * Tag for the audio-removal log entry; the other log calls in this class pass literal tags
     * instead.
     */
    private static final String LOG_TAG = "MainContainerActivity";
    /**
     * Bundle key under which onSaveInstanceState keeps displayingBirthdayPopup;
     * onRestoreInstanceState reads it back so the popup reappears after the activity is recreated.
     */
    private static final String EXTRA_DISPLAYING_BIRTHDAY_POPUP = "extra_birthday_popup";

    /**
     * Maximum length of a recording in seconds
     */
    public static final int RECORDING_MAX_LENGTH_IN_SECONDS = 30;

    /**
     * Extra names to store the IDS in the intents
     */
    public static final String EXTRA_KID_ID= "MainContainerActivity.KID_ID";
    /**
     * Optional extra: goToKidToymails puts it only when the chosen pair has a toy, while
     * EXTRA_KID_ID is put every time.
     */
    public static final String EXTRA_TOY_ID= "MainContainerActivity.TOY_ID";

    private static final int HANDLER_PLAY_MESSAGE = 100;

    /**
     * Path of the recorded audio to delete, if any
     */
    private static String mFileName = null;

    /**
     * Toys backing the pager. MyPagerAdapter reports its size as the page count, and onBackPressed
     * clears it before notifying the adapter, which leaves the pager with zero pages.
     */
    private ArrayList<Toy> kidToys;



    /**
     * Views references
     */
    FrameLayout conversationContainer;
    /**
     * Pager for toys and their recordings; whether it is visible decides what a back press does in
     * onBackPressed.
     */
    private ViewPager pager;
    FragmentStatePagerAdapter adapterViewPager;
    SlidingDownMenu slidingDownMenu;

    /**
     * Fragment in the left menu frame. It is created fresh in initializeSideViews and onLogout, or
     * looked up by frame id after recreation.
     */
    protected SettingsFragment settingsFragment;

    private FragmentManager fm;


    private Animation fadeAnimation;
    private Animation fadeInverseAnimation;
    private Animation buttonBlink;
    private SessionController sessionController;

    /**
     * The one informational or option dialog currently owned by the activity. Each method that
     * opens a new one first dismisses the previous one through this field, and onPause dismisses
     * whatever it holds.
     */
    private Dialog dialog;
    /**
     * True while the birthday question is still unanswered. It is saved in the instance state and
     * checked by onResume, which reshows the popup instead of adding the conversation fragment.
     */
    private boolean displayingBirthdayPopup;


    /**
     * Shared progress dialog. showProgressDialog makes a new one only when this is null or not
     * showing, so nested calls do not stack spinners.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Holds the success flag of the last invitation result reported through onInvitationSent.
     */
    private boolean mSendInvitationByMailSucceed;
    private TextView textViewVoiceLabel;

    /**
     * Whether a message is being played
     */
    private boolean mIsPlayingMessage=false;

    /**
     * This receiver it is informed when the messages are ready to display
     */
    private BroadcastReceiver mMessagesReloadedReceiver = new BroadcastReceiver() {
        // Handles the MessagesLoaded broadcast: it ends any loading spinner, then re-checks the
        // kids for unread mail.
        @Override
        public void onReceive(Context context, Intent intent){
            dismissProgressDialog();
            checkForUnreadMessages();
        };
    };

    private BroadcastReceiver kidsListUpdatedReceiver = new BroadcastReceiver() {
        // Handles the KidListReloaded broadcast and only closes the progress dialog opened before
        // the kid reloads in initialize or after a status 0 login.
        @Override
        public void onReceive(Context context, Intent intent){
            dismissProgressDialog();

        };
    };

    private BroadcastReceiver friendInvitePendingReciver = new BroadcastReceiver() {
        // Handles the FriendsPending broadcast by closing the spinner and opening one dialog per
        // pending invite.
        @Override
        public void onReceive(Context context, Intent intent){
            dismissProgressDialog();
            showInvites();
        };
    };

    /**
     * Fabric starts Crashlytics first, which the Crashlytics.logException calls in the request
     * callbacks below depend on. The animations and the fragment manager are loaded before
     * initialize because initialize, initializeSideViews and showConversationFragment all use fm.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());


        fadeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade);
        fadeInverseAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_inverse);
        buttonBlink = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_blink);

        fm = getSupportFragmentManager();
        // GCM registration is started on every create, before the UI is built.
        GcmHelper.getInstance().executeGcmRegistration(this);
        initialize(savedInstanceState);
    }


    //Remove the audios
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Deletion runs on a background thread and does nothing while mFileName is null.
        new AudioRemoverTask().execute();
    }

    /**
     * Decides what the center shows after returning. If no conversation fragment is attached, the
     * session allows use and no birthday answer is pending, a conversation fragment is added.
     * Otherwise a pending birthday popup is shown again, since onPause dismissed it. For a
     * logged-in user it also recounts unread mail and asks ApplicationController for pending
     * invites.
     */
    @Override
    protected void onResume() {
        super.onResume();
        GcmHelper.getInstance().checkPlayServices(this);
        Fragment fragment = fm.findFragmentByTag(ConversationFragment.class.getSimpleName());

        if ( (fragment == null) && sessionController.userCanUseApplication() && !displayingBirthdayPopup) {
            showConversationFragment();
        }  else if (displayingBirthdayPopup){
            showBirhdayPopup();
        }

        if (ApplicationController.getInstance().getSessionController().userAlreadyLoggedIn()) {
            checkForUnreadMessages();
            ApplicationController.getInstance().getPendingInvites();
        }


    }

    @Override
    public void onBackPressed() {
        // The sliding-down panel sees the back press first. When its onBackPressed returns true
        // the press is consumed there and nothing below runs.
        Boolean shouldExit = !slidingDownMenu.onBackPressed();
        if (shouldExit) {
            // An open toy pager is closed first, with its recording deleted and the conversation
            // faded back in. If no pager is open, one fragment back-stack entry is popped. With an
            // empty stack, the inherited back handling runs.
            if (pager != null && pager.getVisibility()==View.VISIBLE) {
                hideRecordLayout();
                new AudioRemoverTask().execute();

                conversationContainer.setVisibility(View.VISIBLE);
                conversationContainer.startAnimation(fadeAnimation);
                // Emptying the list and then notifying the adapter drops every toy page, because
                // getCount now returns 0.
                kidToys.clear();
                adapterViewPager.notifyDataSetChanged();


            } else if(fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The flag is restored only when the key is present. This callback runs before onResume,
        // so onResume sees the saved value.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey(EXTRA_DISPLAYING_BIRTHDAY_POPUP)) {
            displayingBirthdayPopup = savedInstanceState.getBoolean(EXTRA_DISPLAYING_BIRTHDAY_POPUP);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean(EXTRA_DISPLAYING_BIRTHDAY_POPUP, displayingBirthdayPopup);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // These calls pair with the registrations in onStart, so the three receivers act only
        // between start and stop.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessagesReloadedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(kidsListUpdatedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(friendInvitePendingReciver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The action strings must match the ones used by the senders of these local broadcasts, or
        // the receivers are never called.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessagesReloadedReceiver,
                new IntentFilter("com.calmemex.toymail.MessagesLoaded"));
        LocalBroadcastManager.getInstance(this).registerReceiver(friendInvitePendingReciver,
                new IntentFilter("com.calmemex.toymail.FriendsPending"));
        LocalBroadcastManager.getInstance(this).registerReceiver(kidsListUpdatedReceiver,
                new IntentFilter("com.calmemex.toymail.KidListReloaded"));
    }

    @Override
    protected void onPause() {
        // Closes the shared dialog and the progress dialog whenever the activity pauses. The
        // birthday popup is brought back by onResume while displayingBirthdayPopup is still true.
        super.onPause();
        if (dialog != null) {
            dialog.dismiss();
        }
        dismissProgressDialog();
    }

    /**
     * Method used to hide the layout used to display the toys and their recordings
     */
    private void hideRecordLayout() {

        // Called before any screen replaces the pager: onBackPressed, the change and forgot
        // password screens, both invite screens and the logout sequence.
        pager.setVisibility(View.GONE);
        pager.startAnimation(fadeInverseAnimation);
    }


    /**
     * Method that initialize the activity
     * @param savedInstanceState
     */
    public void initialize(final Bundle savedInstanceState) {
        // setContentView must come first; the findViewById calls below need the inflated
        // activity_main layout.
        setContentView(R.layout.activity_main);

        slidingDownMenu         = (SlidingDownMenu) findViewById(R.id.sliding_down_menu);
        conversationContainer   = (FrameLayout)findViewById(R.id.conversationContainer);
        pager                   = (ViewPager) findViewById(R.id.pager);

        // The listener is set before any fragment is shown, so the panel's button clicks reach
        // onLeftButtonClick and onCenterButtonClick.
        slidingDownMenu.setListener(this);
        customizeSlidingMenu();

        sessionController = new SessionController(this);
        // A session that permits use skips the welcome flow. The panel is moved down by
        // slidingDown_offset, locked with disable() and given enabled buttons, and kid, toy and
        // profile reloads start behind a progress dialog that either the KidListReloaded or the
        // MessagesLoaded receiver closes.
        if (sessionController.userCanUseApplication()) {
            showProgressDialog();
            ApplicationController.getInstance().reloadKids(Kid.TYPE_ALL);
            ApplicationController.getInstance().reloadKids(Kid.TYPE_MY_KIDS);
            ApplicationController.getInstance().reloadToys();
            ApplicationController.getInstance().getUserProfile();
            slidingDownMenu.setTranslationY(getResources().getDimension(R.dimen.slidingDown_offset));
            slidingDownMenu.disable();
            slidingDownMenu.enableButtons();
            showConversationFragment();
        } else {
            showWelcomeFragment();
        }

        // Runs in both branches, so the settings and conversation side menus exist even before
        // login.
        initializeSideViews(savedInstanceState);
    }

    private void showWelcomeFragment() {
        // Puts the welcome screen into the sliding-down panel. It tries replacing the panel
        // content first and falls back to setting the content if replacing throws, then disables
        // the panel buttons and lowers the panel. Without a panel view nothing happens.
        if(slidingDownMenu != null) {
            Fragment startupFragment = new WelcomeFragment();

            try {
                slidingDownMenu.replaceContentFragment(this, startupFragment, SignupFragment.class.getSimpleName());
            }
            catch(Exception e){

                slidingDownMenu.setContentFragment(this, startupFragment, WelcomeFragment.class.getSimpleName());

                Log.d("Change Pwd", "SET the fragment");

            }
            slidingDownMenu.disableButtons();
            slidingDownMenu.setDown(true);
        }
    }

    /**
     * Finishes the activity when back is pressed with a single entry in the back stack
     * @param keyCode
     * @param event
     * @return always true
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super.onKeyDown still runs first, so the inherited key handling is kept. The finish
        // happens on key down, before any back-stack pop.
        super.onKeyDown(keyCode, event);
        Log.d("Change Pwd", "" + fm.getBackStackEntryCount());

        if (keyCode == KeyEvent.KEYCODE_BACK && fm.getBackStackEntryCount() == 1) {
            finish();
        }

        return true;
    }

    /**
     * On a fresh start both side-menu fragments are created. After recreation the fragment manager
     * has already restored them into their frames, so only the settings reference is looked up
     * again.
     */
    private void initializeSideViews(Bundle savedInstanceState) {
        getSlidingMenu().setMenu(R.layout.settings_frame);
        getSlidingMenu().setSecondaryMenu(R.layout.conversation_frame);

        if (savedInstanceState == null) {
            FragmentTransaction t = fm.beginTransaction();
            settingsFragment = new SettingsFragment();
            t.replace(R.id.settings_frame, settingsFragment);
            t.commit();

            FragmentTransaction transaction = fm.beginTransaction();
            ConversationFragment conversationFragment = new ConversationFragment();
            transaction.replace(R.id.conversation_frame, conversationFragment);
            transaction.commit();

        } else {
            settingsFragment = (SettingsFragment) fm.findFragmentById(R.id.settings_frame);
        }
    }

    private void customizeSlidingMenu() {
        // Configures the left and right behind-menus. TOUCHMODE_NONE keeps swipe gestures on the
        // content from opening them, so they open only through calls such as showMenu in
        // onLeftButtonClick.
        setBehindContentView(R.layout.behind_view);
        SlidingMenu sm = getSlidingMenu();

        sm.setOnCloseListener(new SlidingMenu.OnCloseListener() {

            @Override
            public void onClose() {
                // Pop the back stack once the left menu is no longer shown
                if (!getSlidingMenu().getMenu().isShown()) {
                    popSlidingMenuBackStack(true);
                }
            }
        });

        sm.setFadeDegree(0.35f);
        // LEFT_RIGHT gives two menus: settings_frame on the left and conversation_frame as the
        // secondary menu on the right, both set in initializeSideViews.
        sm.setMode(SlidingMenu.LEFT_RIGHT);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        sm.setShadowWidthRes(R.dimen.slidingDown_shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setSecondaryShadowDrawable(R.drawable.shadowright);
    }

    /**
     * Callback function executed when the left button on the menu is clicked
     * @param button ImageButton
     */
    @Override
    public void onLeftButtonClick(final ImageButton button) {
        getSlidingMenu().showMenu(true);
    }

    /**
     * Callback function executed when the center button on the menu is clicked
     * @param button ImageButton
     */
    @Override
    public void onCenterButtonClick(ImageButton button) {
        slidingDownMenu.toggle();
    }

    @Override
    public void onAnimationFinished() {

    }
    /**
     * This is the callback for the Welcome Fragment, and we implemented here in order to use the
     * sliding down menu instance that is implemented in this Activity. This is used to put new fragments
     * in it
     *
     * @param option The option selected by the user, which can be Login or Signup
     */
    @Override
    public void onUserSelection(int option) {
        // Option 0 opens login and option 1 opens signup inside the sliding-down panel; any other
        // value is ignored.
        switch (option) {
            case 0:
                LoginFragment fragment = new LoginFragment();
                slidingDownMenu.replaceContentFragment(this,fragment, LoginFragment.class.getSimpleName());
                Log.d("Change Pwd", "Login selected");
                break;

            case 1:
                SignupFragment fragmentSignUp = new SignupFragment();
                slidingDownMenu.replaceContentFragment(this,fragmentSignUp, SignupFragment.class.getSimpleName());
                Log.d("Change Pwd", "SignUp selected");
                break;
        }
    }

    /**
     * Login and signup outcomes share one success path and one error path, so both run through the
     * same block-status handling.
     */
    @Override
    public void onLoginSuccess(String message, String username, LoginResponse response) {
        handleSignupAndLoginSuccess(response, username);
    }

    @Override
    public void onLoginError(String message) {
        handleSigupAndLoginError(message);
    }

    @Override
    public void onSignupSuccess(String message, String username, LoginResponse response) {
        handleSignupAndLoginSuccess(response, username);
    }

    @Override
    public void onSignupError(String message) {
        handleSigupAndLoginError(message);
    }

    @Override
    public void onChangePasswordOptionChosen() {
        // Shown inside the sliding-down panel, unlike gotoChangePassword, which puts the same
        // fragment into the conversation container with its own back-stack entry.
        Fragment fragment = new ChangePasswordFragment();
        Log.d("Change Pwd", "MainContainerActivity: Chose change password");
        slidingDownMenu.replaceContentFragment(this,fragment, ChangePasswordFragment.class.getSimpleName());


    }

    @Override
    public void onForgotPasswordOptionChosen() {

        Fragment fragment = new ForgotPasswordFragment();
        Log.d("MainContainerActivity", "MainContainerActivity: Chose password forgot");
        slidingDownMenu.replaceContentFragment(this,fragment, ForgotPasswordFragment.class.getSimpleName());


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is also handed to TSGFacebookManager after the inherited handling.
        TSGFacebookManager.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onPasswordChanged(boolean success, String message) {
        // Shows the server message in a balloon whether or not the change succeeded.
        showDialog(message);
    }

    @Override
    public void onDismissed() {
        // Runs when a balloon dialog is dismissed. If the launch intent still carries
        // extra_username and extra_password and the panel is down, those credentials are used for
        // one automatic login. Otherwise any leftover credentials are dropped and the screen
        // behind the balloon is closed.
        Fragment fragment;

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null && bundle.containsKey("extra_username") &&
                bundle.containsKey("extra_password") && slidingDownMenu.isDown()) {
            showProgressDialog();
            final String email = bundle.getString("extra_username");
            final String password = bundle.getString("extra_password");

            // Logs in with the intent's credentials. A parsed status of 500 counts as failure and
            // shows a balloon; any other status goes through the normal success branch on the
            // session block status.
            RequestController.loginUser(LoginRequest.TYPE_TOYMAIL, email, password, null, null,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(final String responseString) {
                            // The parsed result is handled in a runnable posted to this callback
                            // thread's looper, after the current callback has returned.
                            Handler handler = new Handler();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                    ParserController parserController = new ParserController();
                                    LoginResponse response = parserController.parseLoginResponse(responseString);
                                    String message = response.getMessage();

                                    if (response.getStatus() == 500) {
                                        handleSigupAndLoginError(message);
                                    } else {
                                        handleSignupAndLoginSuccess(response, email);
                                    }

                                }
                            });

                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network failures are reported to Crashlytics, and the spinner is
                            // closed 700 ms later without any message to the user.
                            Crashlytics.setString("Function", "loginUser");
                            Crashlytics.logException(error);
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                }
                            }, 700  );
                        }
                    });
            // getExtras() returns a copy, so the extras are removed from the intent itself
            getIntent().removeExtra("extra_username");
            getIntent().removeExtra("extra_password");


        }
        else {
            // Credentials of a change made from settings are for no later balloon.
            getIntent().removeExtra("extra_username");
            getIntent().removeExtra("extra_password");
            // Change password is looked up first; forgot password is looked up only when no change
            // password fragment is attached.
            fragment = fm.findFragmentByTag(ChangePasswordFragment.class.getSimpleName());
            if (fragment == null) {
                fragment = fm.findFragmentByTag(ForgotPasswordFragment.class.getSimpleName());
            }

            Log.d("forgot password", "MainContainerActivity: openned fragment");

            //Close the password fragment if it is still visible
            if (fragment != null && fragment.isVisible()) {
                onBackPressed();

            } else {
                // With the invite-by-email fragment visible, and also in every other case, the
                // same step runs: if the panel is up, back is pressed and the left settings menu
                // is opened again.
                fragment = fm.findFragmentByTag(InviteByEmailFragment.class.getSimpleName());
                if (fragment != null && fragment.isVisible()){
                if (!slidingDownMenu.isDown()) {
                    onBackPressed();
                    getSlidingMenu().showMenu();
                }
            } else {
                if (!slidingDownMenu.isDown()) {
                    onBackPressed();
                    getSlidingMenu().showMenu();
                }
            }
        }
        }
    }

    @Override
    public void onPasswordReseted(boolean success, String message) {

        // Both outcomes show the message in a balloon; success only adds a log line.
        if (success){

            showDialog(message);
            Log.d("Change Pwd", "MainContainerActivity: Password Reset Success");


        }
        else {
            showDialog(message);
        }

    }


    public void gotoChangePassword() {

        Log.d("Change Pwd", "MainContainerActivity: gotoChangePassword()");
        // Leaves the toy pager and deletes any recording, then empties the back stack. The change
        // password fragment then replaces the conversation container as the only back-stack entry.
        hideRecordLayout();
        new AudioRemoverTask().execute();
        conversationContainer.setVisibility(View.VISIBLE);



        // popBackStackImmediate performs each pop at once. The asynchronous popBackStack would
        // leave the count unchanged while this loop holds the main thread, so the loop would not
        // end.
        while(fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
        }



        Fragment fragment = new ChangePasswordFragment();

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.replace(R.id.conversationContainer, fragment, ChangePasswordFragment.class.getSimpleName());
        transaction.addToBackStack(ChangePasswordFragment.class.getSimpleName());
        transaction.commit();

    }

    public void gotoSearchFriends() {
        Intent i = new Intent(getApplicationContext(), SearchFriendsActivity.class);
        startActivity(i);
    }

    public void gotoForgotPassword() {

        // Same steps as gotoChangePassword, with the forgot password fragment as the single
        // back-stack entry.
        hideRecordLayout();
        new AudioRemoverTask().execute();
        conversationContainer.setVisibility(View.VISIBLE);



        while(fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
        }



        Fragment fragment = new ForgotPasswordFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.replace(R.id.conversationContainer, fragment, ForgotPasswordFragment.class.getSimpleName());
        transaction.addToBackStack(ForgotPasswordFragment.class.getSimpleName());
        transaction.commit();
        Log.d("forgot password", "MainContainerActivity: gotoForgotPassword finished");



    }

    /**
     * Method used to show the conversation fragment after the login success
     */
    private void showConversationFragment() {
        // A new instance is made on every call. It is added when no fragment with this tag is
        // attached and replaces the container content otherwise. commitAllowingStateLoss lets the
        // switch go through even after the activity state was saved, for example when called from
        // a network callback.
        slidingDownMenu.disable();
        slidingDownMenu.enableButtons();

        Fragment fragment = ConversationFragment.newInstance();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

        Fragment displayedFragment = fm.findFragmentByTag(ConversationFragment.class.getSimpleName());
        Log.d("MainContainerActivity", "MainContainerActivity: showing conversation");
        if (displayedFragment == null) {
            transaction.add(R.id.conversationContainer, fragment, ConversationFragment.class.getSimpleName());
        } else {
            transaction.replace(R.id.conversationContainer, fragment, ConversationFragment.class.getSimpleName());
        }
        transaction.commitAllowingStateLoss()  ;
    }

    /**
     * This method is used after the logout is executed in order to reset the execution to the initial state
     */
    private void removeConversationFragment() {
        // Panel buttons are disabled first. The transaction is committed even when no conversation
        // fragment is found, in which case it is empty.
        slidingDownMenu.disableButtons();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        Fragment conversationFragment = fm.findFragmentByTag(ConversationFragment.class.getSimpleName());
        if (conversationFragment != null) {
            transaction.remove(conversationFragment);
        }
        transaction.commitAllowingStateLoss();
    }

    private void showDialog(String message) {
        // Adds a balloon only when none with its tag is visible, so messages arriving while one is
        // shown are dropped instead of stacked. A balloon that exists but is not visible does not
        // block a new one.
        Fragment fragment = fm.findFragmentByTag(BaloonDialog.class.getSimpleName());

        if (fragment == null || (!fragment.isVisible())) {
            BaloonDialog dialog = BaloonDialog.newInstance();
            dialog.setContentText(message);
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(dialog, BaloonDialog.class.getSimpleName());
            fragmentTransaction.commitAllowingStateLoss();
        }

    }

    /**
     * Resets and locks the panel, reads the first-time flag for this username before
     * storeCredentials saves the response, then branches on the block status reported by the
     * stored session. Statuses outside 0 to 4 do nothing.
     */
    private void handleSignupAndLoginSuccess(LoginResponse response, String username) {
        slidingDownMenu.reset();
        slidingDownMenu.disable();
        boolean isFirstTimeUser = sessionController.isFirstTimeUser(username);
        sessionController.storeCredentials(username, response);
        Session session = ApplicationController.getInstance().getSession();
        switch(session.getBlockStatus()) {
            //Allowed: Simple login
            case 0:
                // Status 0 reloads kids and toys behind a progress dialog. It then either opens
                // GetSetupActivity for a first-time user after a delay or shows the conversation
                // right away.
                showProgressDialog();
                ApplicationController.getInstance().reloadKids(Kid.TYPE_ALL);
                ApplicationController.getInstance().reloadKids(Kid.TYPE_MY_KIDS);
                ApplicationController.getInstance().reloadToys();
                if (isFirstTimeUser) {
                    sessionController.removeFirstTimeUser(username);
                    // The first-time mark is removed before the delay, so a later login by the
                    // same user goes straight to the conversation. The delay is
                    // dur_anim_sliding_down_menu plus 50 ms; with a 300 ms value the setup screen
                    // starts after 350 ms.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(MainContainerActivity.this, GetSetupActivity.class));
                        }
                    }, getResources().getInteger(R.integer.dur_anim_sliding_down_menu) + 50);
                } else {
                    showConversationFragment();
                }

                // Broadcast Intent that will notify that the session data has been obtained
                Intent intent = new Intent("intent_session_loaded");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                ApplicationController.getInstance().getUserProfile();
                ApplicationController.getInstance().getUserInfo();
                break;
            //First Time User: Show Birthday Pop-up
            case 1:
                showBirhdayPopup();
                sessionController.addUserToHistoryAsFirstTimeUser(username);
                break;

            //Waiting for confirmation
            case 2:
                showWaitingForConfirmationDialog();
                sessionController.addUserToHistoryAsFirstTimeUser(username);
                break;

            //Not Enough Age
            case 3:
                showNotEnoughAgeMessage();
                break;

            //Blocked by admin
            case 4:
                // Any earlier dialog is dismissed before the blocked notice takes its place in the
                // shared field.
                if (dialog != null) {
                    dialog.dismiss();
                }
                dialog = Utils.getInformationDialog(null, getString(R.string.blocked_by_admin_message), this);
                dialog.setOwnerActivity(this);
                dialog.show();

                break;

        }

    }

    private void handleSigupAndLoginError(String message) {
        showDialog(message);
    }

    private void showWaitingForConfirmationDialog(){
        // Offers two actions. The positive one enables the panel, loads a login fragment and
        // toggles the panel. The negative one calls updateAgeCategory(true) again and, on a
        // successful reply, replaces this dialog with a resent notice whose button leads to the
        // same login step.
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = Utils.getDialogWithOptions(null, getString(R.string.wating_for_confirmation), this,
                getString(R.string.go_uppercase), getString(R.string.resend_email),
                new Utils.AlertDialogPositiveBtnListener() {
                    @Override
                    public void performAction() {
                        LoginFragment fragment = new LoginFragment();
                        slidingDownMenu.enable();
                        slidingDownMenu.replaceContentFragmentDefault(MainContainerActivity.this, fragment, LoginFragment.class.getSimpleName());
                        slidingDownMenu.toggle();
                    }
                }, new Utils.AlertDialogNegativeBtnListener() {
                    @Override
                    public void performAction(DialogInterface currentDialog) {
                        showProgressDialog();
                        // An unsuccessful parsed reply or a network error shows only a toast. Only
                        // a successful reply swaps the shared dialog.
                        RequestController.updateAgeCategory(true, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String responseString) {
                                dismissProgressDialog();
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                ParserController parserController = new ParserController();
                                GenericResponse response = parserController.parseResponse(responseString);
                                if (response.isSuccessfull()) {
                                    dialog = Utils.getDialogWithOptions(null, getString(R.string.email_resent_success), MainContainerActivity.this,
                                                    getString(R.string.go_uppercase), null, new Utils.AlertDialogPositiveBtnListener() {
                                                @Override
                                                public void performAction() {
                                                    LoginFragment fragment = new LoginFragment();
                                                    slidingDownMenu.enable();
                                                    slidingDownMenu.replaceContentFragmentDefault(MainContainerActivity.this, fragment, LoginFragment.class.getSimpleName());
                                                    slidingDownMenu.toggle();
                                                }
                                            }, null);
                                    dialog.setOwnerActivity(MainContainerActivity.this);
                                    dialog.show();
                                } else {
                                    Utils.showLongToast(null,MainContainerActivity.this, getString(R.string.could_not_perform_request));
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                dismissProgressDialog();
                                Crashlytics.setString("Function", "updateAgeCategory");
                                Crashlytics.logException(error);
                                Utils.showLongToast(null,MainContainerActivity.this, getString(R.string.could_not_perform_request));
                            }
                        });
                    }
                });

        dialog.setOwnerActivity(this);
        dialog.show();

    }
    private void showNotEnoughAgeMessage() {
        // Its single button opens the terms of use through an ACTION_VIEW intent.
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = Utils.getDialogWithOptions(null, getString(R.string.not_enough_age), this,
                getString(R.string.terms_of_use),null, new  Utils.AlertDialogPositiveBtnListener() {
            @Override
            public void performAction() {
                showTermsOfUse();
            }
        }, null);
        dialog.setOwnerActivity(this);
        dialog.show();

    }

    private void showTermsOfUse(){
        // The page is handed to whichever app handles ACTION_VIEW; startActivity throws if no app
        // can handle it.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/terms.html"));
        startActivity(i);

    }

    private void showBirhdayPopup() {
        // Asks for the year of birth and sorts the user by age. Setting the flag first means a
        // pause or recreation before an answer brings the popup back. The field takes at most four
        // digits, so Integer.valueOf cannot overflow, and without the signed flag no minus sign
        // can be typed.
        displayingBirthdayPopup = true;
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // Set an EditText view to get user input
        final EditTextLight inputEditText = new EditTextLight(this);
        inputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(4);
        inputEditText.setFilters(filterArray);
        alert.setView(inputEditText);
        // Not cancelable, so back or a tap outside cannot close it; the user must answer or open
        // the terms.
        alert.setCancelable(false);
        alert.setMessage(getString(R.string.message_age_consent));
        alert.setPositiveButton(getString(R.string.go_uppercase), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cleared before validating; showNotValidAgeError sets it again on bad input.
                displayingBirthdayPopup = false;
                String ageString = "";
                Editable ageEditable = inputEditText.getText();
                if (ageEditable != null) {
                    ageString = ageEditable.toString();
                }

                if (!TextUtils.isEmpty(ageString)) {
                    Calendar calendar = Calendar.getInstance();
                    int currYear = calendar.get(Calendar.YEAR);
                    int yearOfBirth = Integer.valueOf(ageString);
                    // For example, a year of birth ten years before the current one gives age 10
                    // and the under-13 branch, and forty years before gives 40 and
                    // updateAgeCategory(true). A year after the current one gives a negative age
                    // and the invalid-age error, as does any age over 140.
                    int age = currYear - yearOfBirth;
                    if (age >= 0 && age < 13) {
                        showProgressDialog();
                        RequestController.updateAgeCategory(false, onEmailSent(false), onSendEmailError());
                    } else if (age >= 13 && age <= 140) {
                        showProgressDialog();
                        RequestController.updateAgeCategory(true, onEmailSent(true), onSendEmailError());
                    }  else {
                        showNotValidAgeError();
                    }

                } else {
                    showNotValidAgeError();
                }
            }
        });

        // Tapping the terms button closes the dialog but leaves displayingBirthdayPopup true, so
        // onResume shows the popup again when the user returns from the browser.
        alert.setNegativeButton(getString(R.string.terms_of_use), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                showTermsOfUse();
            }
        });
        // Kept in dialog, so onPause dismisses it and onResume shows it once again.
        dialog = alert.show();
    }

    private void showNotValidAgeError() {
        // Keeps the flag true so a pause does not lose the pending question. Its OK button goes
        // back to the birthday popup.
        if (dialog != null) {
            dialog.dismiss();
        }
        displayingBirthdayPopup = true;
        dialog = Utils.getDialogWithOptions(getString(R.string.error), getString(R.string.invalid_age), this,
                getString(R.string.ok), null, new Utils.AlertDialogPositiveBtnListener() {
                    @Override
                    public void performAction() {
                        showBirhdayPopup();
                    }
                }, null);
        dialog.setOwnerActivity(this);
        dialog.show();
    }

    /**
     * Builds the success listener for updateAgeCategory; allowed is true for ages 13 to 140. On a
     * successful reply an allowed user gets a dialog leading to login, and a younger user gets the
     * not-enough-age message. An unsuccessful reply reopens the birthday popup with a toast.
     */
    private Response.Listener<String> onEmailSent(final boolean allowed) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String responseString) {
                dismissProgressDialog();
                ParserController parserController = new ParserController();
                GenericResponse response = parserController.parseResponse(responseString);
                if (response.isSuccessfull()) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (allowed) {
                        dialog = Utils.getDialogWithOptions(null, getString(R.string.email_sent_success), MainContainerActivity.this,
                                getString(R.string.go_uppercase),null, new Utils.AlertDialogPositiveBtnListener() {
                                    @Override
                                    public void performAction() {
                                        LoginFragment fragment = new LoginFragment();
                                        slidingDownMenu.enable();
                                        slidingDownMenu.replaceContentFragmentDefault(MainContainerActivity.this, fragment, LoginFragment.class.getSimpleName());
                                        slidingDownMenu.toggle();
                                    }
                                }, null);
                        dialog.setOwnerActivity(MainContainerActivity.this);
                        dialog.show();
                    } else {
                        showNotEnoughAgeMessage();
                    }
                } else {
                    showBirhdayPopup();
                    Utils.showLongToast(null,MainContainerActivity.this, getString(R.string.could_not_perform_request));
                }
            }
        };
    }

    private Response.ErrorListener onSendEmailError(){
        // On network failure the error goes to Crashlytics, the birthday popup is reopened for
        // another try, and a toast reports that the request failed.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                Crashlytics.setString("Function", "onSendEmail");
                Crashlytics.logException(error);
                showBirhdayPopup();
                Utils.showLongToast(null,MainContainerActivity.this, getString(R.string.could_not_perform_request));
            }
        };
    }

    @Override
    public void onLogout() {

        // Clears the unread marker and the stored session, logs out of the Facebook login manager
        // and closes the side menu. It then re-enables the panel and puts a fresh settings
        // fragment in place. The welcome fragment is shown right away, while hiding the pager and
        // removing the conversation wait until the menu has closed.
        unMarkBubbleAsNewMessageReceived();
        sessionController.logoutLoggedUser();
        // The Facebook SDK is initialized before LoginManager is used, since that SDK requires
        // initialization before its managers are called.
        FacebookSdk.sdkInitialize(getApplicationContext());

        LoginManager.getInstance().logOut();
        this.getSlidingMenu().toggle();
        ApplicationController.getInstance().removePickKidPlayed();

        slidingDownMenu.enable();
        slidingDownMenu.disableButtons();

        FragmentTransaction t = fm.beginTransaction();
        settingsFragment = new SettingsFragment();
        t.replace(R.id.settings_frame, settingsFragment);
        t.commit();



        getSlidingMenu().setOnClosedListener(new SlidingMenu.OnClosedListener() {

            @Override
            public void onClosed() {
                // Once the menu has closed, the panel is reset at once. The pager and conversation
                // are cleared after 350 ms, and the panel is opened after 800 ms.
                slidingDownMenu.reset();
                // Clearing the listener inside its own callback makes this sequence run once, not
                // on every later menu close.
                getSlidingMenu().setOnClosedListener(null);
                Handler handler =  new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideRecordLayout();
                        removeConversationFragment();
                    }
                }, 350);

                Handler slidingHandler =  new Handler();
                slidingHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        slidingDownMenu.open();
                    }
                }, 800);
            }
        });
        showWelcomeFragment();
    }



    public void gotoInvitebyEmail() {
        // Unlike the password screens, only the top back-stack entry is popped, and
        // asynchronously. The pop is queued before the commit below, so the fragment manager runs
        // it first.
        hideRecordLayout();
        new AudioRemoverTask().execute();
        conversationContainer.setVisibility(View.VISIBLE);

        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }



        Fragment fragment = new InviteByEmailFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.conversationContainer, fragment, InviteByEmailFragment.class.getSimpleName());
        transaction.addToBackStack(InviteByEmailFragment.class.getSimpleName());
        transaction.commit();
    }

    public void gotoInvitebyText(){
        // Same flow as gotoInvitebyEmail, with the contacts fragment as the new entry.
        hideRecordLayout();
        new AudioRemoverTask().execute();
        conversationContainer.setVisibility(View.VISIBLE);

        if(fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }



        Fragment fragment = new ContactsFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.conversationContainer, fragment, ContactsFragment.class.getSimpleName());
        transaction.addToBackStack(ContactsFragment.class.getSimpleName());
        transaction.commit();
    }
    public void goToKidToymails(KidAndToy pKidAndToy){

        // pKidAndToy and its kid must be non-null, since the kid id is read directly; the toy may
        // be null.
        Intent intent = new Intent(this, KidToymailsActivity.class);

        intent.putExtra(EXTRA_KID_ID, pKidAndToy.getKid().getId());
        if (pKidAndToy.getToy() != null) {
            intent.putExtra(EXTRA_TOY_ID, pKidAndToy.getToy().getId());
        }
        startActivity(intent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // A released back key pops one fragment back-stack entry, but only while a side menu is
        // showing; the inherited handling then runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            popSlidingMenuBackStack(false);
        }

        return super.onKeyUp(keyCode, event);
    }


    private void popSlidingMenuBackStack(boolean force) {
        // force skips the menu-showing check; the close listener passes true because by then the
        // menu is no longer showing. Nothing happens when the back stack is empty.
        if (getSlidingMenu().isMenuShowing() || force) {
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        }
    }

    @Override
    public void onInvitationSent(boolean success, String message) {
        // The flag is stored before the result message is shown in a balloon.
        mSendInvitationByMailSucceed = success;
        showDialog(message);
    }

    public void showProgressDialog(){
        // Repeated calls while a spinner is showing keep the existing one.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = Utils.showProgressDialog(this, false, null);
        }
    }

    public void dismissProgressDialog(){
        // The reference is kept after dismissal, so later calls simply dismiss it again.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    public void markBubbleAsNewMessageReceived() {
    }

    public void unMarkBubbleAsNewMessageReceived() {
    }

    private void checkForUnreadMessages() {
        // Scans the session's kids and stops at the first unread one. With no unread kid, or an
        // empty list, the marker is cleared. Nothing happens when no user is logged in.
        if (ApplicationController.getInstance().getSessionController().userAlreadyLoggedIn()) {

            List<Kid> kids = ApplicationController.getInstance().getSession().getKids();
            boolean unreadToymailFound = false;

            for (Kid kid : kids) {
                if (kid.isUnread()) {
                    unreadToymailFound = true;
                    markBubbleAsNewMessageReceived();
                    break;
                }
            }
            if (!unreadToymailFound) {
                unMarkBubbleAsNewMessageReceived();
            }
        }

    }

    private void showInvites()
    {
        // Builds one dialog per pending invite, so three invites give three stacked dialogs.
        // Accepting replies true for the invite id and, on success, reloads all kids and shows a
        // toast. Declining replies false and only reports errors to Crashlytics.
        final ArrayList<FriendInvitesResponse.Friend> pendingInvites = ApplicationController.getInstance().getFriendsInvite();
        for (final FriendInvitesResponse.Friend invite : pendingInvites) {
            String message = String.format(getString(R.string.friend_invite_request), invite.name);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
            builder.setTitle(R.string.new_request);
            builder.setPositiveButton(R.string.ok,   new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            RequestController.replyFriendRequest(true, invite.id,
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response)
                                        {
                                            ApplicationController controller = ApplicationController.getInstance();
                                            controller.reloadKids(Kid.TYPE_ALL);

                                            Toast.makeText(MainContainerActivity.this, "Friend Added!", Toast.LENGTH_LONG).show();
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            Crashlytics.setString("Function", "replyFriendRequest, positive button");
                                            Crashlytics.logException(error);
                                            Toast.makeText(MainContainerActivity.this, "Error adding friend", Toast.LENGTH_LONG).show();
                                        }
                                    });
                        }
                    });
            builder.setNegativeButton(R.string.cancel,   new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RequestController.replyFriendRequest(false, invite.id,
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response)
                                        {
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            Crashlytics.setString("Function", "onSettingsRetrievedError, negative button");
                                            Crashlytics.logException(error);
                                        }
                                    });
                        }
                    });

            // Showing a dialog for a finishing activity can throw a window token error, so while
            // finishing no invite dialogs are shown.
            if (!isFinishing())
                builder.show();
        }
    }

    /**
     * Deletes the file at mFileName on a background thread. A null path is skipped, and a failed
     * delete only omits the log line.
     */
    private class AudioRemoverTask extends AsyncTask<Void, Void,Void> {

        @Override
        protected Void doInBackground(Void... params) {

            if (mFileName!=null){

                File recordAudio = new File(mFileName);
                boolean deleted = recordAudio.delete();
                if (deleted){
                    Log.d(LOG_TAG, " audio deleted");

                }
            }


            return null;
        }
    }


    /**
     * Pager adapter with one page per entry in kidToys; each page gets a new ConversationFragment
     * instance.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {
        private String kidId;

        public MyPagerAdapter(FragmentManager fragmentManager, String kidId) {
            super(fragmentManager);
            this.kidId = kidId;
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            return kidToys.size();
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            if (position == 0){
                fragment = ConversationFragment.newInstance();
            } else {
                fragment = ConversationFragment.newInstance();
            }

            return fragment;
        }
    }
}
