package com.calmemex.toymail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.calmemex.toymail.activity.GetSetupActivity;
import com.calmemex.toymail.other.ApplicationController;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Drives the app as a user would: started from the launcher, with taps and typing on what is
 * shown.
 */
public final class TestApp {

    private TestApp() {
    }

    /**
     * Starts the activity that the manifest's MAIN/LAUNCHER intent names, and lets it settle.
     */
    public static Activity launch() {
        ApplicationController app = ApplicationController.getInstance();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the app with a stored session and waits until it has loaded what a start loads (the
     * kids, with the messages each reload brings, the toys and the profile) and nothing more
     * arrives for a while, as a user would before going on.
     */
    public static Activity launchLoggedIn() {
        final Map<String, Integer> heard = new HashMap<>();
        final long[] last = {System.currentTimeMillis()};
        BroadcastReceiver counter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.merge(intent.getAction(), 1, Integer::sum);
                last[0] = System.currentTimeMillis();
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"MessagesLoaded", "ToysListReloaded", "UserInfoLoaded", "KidListReloaded", "MyKidListReloaded"}) {
            filter.addAction("com.calmemex.toymail." + action);
        }
        LocalBroadcastManager.getInstance(ApplicationController.getInstance()).registerReceiver(counter, filter);
        Activity activity = launch();
        TestBackend.idleUntil("the start's loads", () -> heard.size() == 5 && System.currentTimeMillis() - last[0] > 500);
        LocalBroadcastManager.getInstance(ApplicationController.getInstance()).unregisterReceiver(counter);
        return activity;
    }

    /**
     * Starts the app with the account's session and opens the settings panel.
     */
    public static Activity openSettings(TestBackend.Account account) {
        account.storeInApp();
        Activity main = launchLoggedIn();
        tap(main, R.id.sdm_left_button);
        return main;
    }

    /**
     * Takes a new account (still owing its birth year) through its first log-in, the confirmation
     * of its email and its first allowed log-in, which opens the toy setup.
     */
    public static GetSetupActivity firstTimeSetup(TestBackend.Account account) {
        Activity main = launch();
        logIn(main, account.email, account.password);
        TestBackend.idleUntil("the birthday popup", () -> ApplicationController.getInstance()
                .getString(R.string.message_age_consent).equals(dialog()));
        account.post("/kids/ageCategory", "above=true");
        TestBackend.request("GET", "/confirm?email=" + account.email, null, null);
        Activity again = launch();
        logIn(again, account.email, account.password);
        TestBackend.idleUntil("the toy setup", () -> shadowOf(again).peekNextStartedActivity() != null);
        return opened(again, GetSetupActivity.class);
    }

    /**
     * Opens the activity that the given one has just started, as the system would.
     */
    public static <T extends Activity> T opened(Activity from, Class<T> type) {
        return openedScreen(from, type).get();
    }

    /**
     * The same, with the controller that takes the opened activity through its life.
     */
    public static <T extends Activity> ActivityController<T> openedScreen(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("did not open " + type.getSimpleName() + ": " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller;
    }

    /**
     * Picks a line of the list in the newest dialog.
     */
    public static void pickInDialog(int position) {
        ListView list = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class);
        list.performItemClick(list.getChildAt(position), position, position);
        settle();
    }

    /**
     * The row of a list that shows the given text.
     */
    public static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row with " + text + " in " + texts(list));
    }

    /**
     * Runs the main looper for a second of app time.
     */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Waits for the app's work on AsyncTask's serial executor, then lets its results reach the
     * screen: a task queued after that work ends after it.
     */
    public static void backgroundWorkDone() {
        FutureTask<Void> queuedAfter = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(queuedAfter);
        try {
            queuedAfter.get(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        settle();
    }

    /**
     * The text of the balloon the main activity shows, or null when none shows.
     */
    public static String balloon(Activity activity) {
        Fragment balloon = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("BaloonDialog");
        if (balloon == null || !balloon.isVisible()) {
            return null;
        }
        return ((TextView) balloon.getView().findViewById(R.id.content_text)).getText().toString();
    }

    /**
     * Closes the balloon with its button.
     */
    public static void closeBalloon(Activity activity) {
        Fragment balloon = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("BaloonDialog");
        balloon.getView().findViewById(R.id.go_button).performClick();
        settle();
    }

    /**
     * The message of the newest alert dialog still showing, or null.
     */
    public static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        CharSequence message = shadowOf(dialog).getMessage();
        return message == null ? null : message.toString();
    }

    /**
     * Types into the text field of the newest dialog and presses one of its buttons.
     */
    public static void answerDialog(String text, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) {
            EditText field = find(dialog.getWindow().getDecorView(), EditText.class);
            field.setText(text);
        }
        dialog.getButton(button).performClick();
        settle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Logs in through the login form of the welcome screen.
     */
    public static void logIn(Activity activity, String email, String password) {
        tap(activity, R.id.btn_login);
        type(activity, R.id.editTextMail, email);
        type(activity, R.id.editTextPassword, password);
        tap(activity, R.id.btn_go);
    }

    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null || !view.isShown()) {
            throw new AssertionError("not on screen: " + activity.getResources().getResourceEntryName(id));
        }
        view.performClick();
        settle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static boolean shows(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /**
     * The texts of the views the user can see.
     */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            } else if (hint != null && hint.length() > 0) {
                out.add("[" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
