/*
 * Launching with no one logged in opens MainContainerActivity on the welcome buttons, and tapping
 * log in swaps them for the email and password form.
 */
package com.calmemex.toymail.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calmemex.toymail.AppTestCase;
import com.calmemex.toymail.R;
import com.calmemex.toymail.TestApp;

import org.junit.Test;

public class LauncherTest extends AppTestCase {

    @Test
    public void loggedOutStartShowsTheWelcomeScreenAndLogInOpensTheForm() {
        Activity activity = TestApp.launch();
        assertTrue(activity instanceof MainContainerActivity);
        assertTrue(TestApp.shows(activity, R.id.btn_login));
        assertTrue(TestApp.shows(activity, R.id.btn_signup));

        TestApp.tap(activity, R.id.btn_login);
        assertTrue(TestApp.shows(activity, R.id.editTextMail));
        assertTrue(TestApp.shows(activity, R.id.editTextPassword));
        // The sign-up button is gone once the form replaces the welcome view.
        assertFalse(TestApp.shows(activity, R.id.btn_signup));
    }
}
