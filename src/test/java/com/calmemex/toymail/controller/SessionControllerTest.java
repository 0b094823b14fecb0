/*
 * Checks that SessionController keeps a login only in encrypted form and that a fresh
 * CryptoSharedPreferences reader over the same "data" file restores it as a Session. It also
 * checks that logout clears the stored login and that the first-time-user history is kept per
 * email address.
 */
package com.calmemex.toymail.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.calmemex.toymail.model.Session;
import com.calmemex.toymail.other.ApplicationController;
import com.calmemex.toymail.other.CryptoSharedPreferences;
import com.calmemex.toymail.response.LoginResponse;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionControllerTest {

    private final ApplicationController app = ApplicationController.getInstance();
    private final SessionController controller = app.getSessionController();

    @Test
    public void storedSessionIsEncryptedAndSurvivesARestart() {
        LoginResponse response = new LoginResponse();
        response.setSessionKey("key-7f3a");
        response.setBlockedStatus(2);
        // Blocked status 2 is enough to make userCanUseApplication false, while the session key is
        // still returned.
        controller.storeCredentials("ann@mail.example", response);

        assertEquals("key-7f3a", controller.getSessionKey());
        assertFalse(controller.userCanUseApplication());

        SharedPreferences raw = app.getSharedPreferences("data", Context.MODE_PRIVATE);
        // Every raw value in the file is checked, whatever its entry name, so neither the key nor
        // the email may be stored as plain text anywhere.
        for (Object value : raw.getAll().values()) {
            assertFalse(value.toString().contains("key-7f3a"));
            assertFalse(value.toString().contains("ann@mail.example"));
        }

        // What the next process start reads: a fresh reader over the same file.
        String json = new CryptoSharedPreferences(app, raw).getString("session", null);
        // The response set no kids, yet the restored Session must hold an empty list rather than
        // none, since size() is called on it.
        Session restored = new Gson().fromJson(json, Session.class);
        assertEquals("key-7f3a", restored.getSessionKey());
        assertEquals(2, restored.getBlockStatus());
        assertEquals(0, restored.getKids().size());

        // Logout must clear both the logged-in state and the key that getSessionKey returns.
        controller.logoutLoggedUser();
        assertFalse(controller.userAlreadyLoggedIn());
        assertEquals(null, controller.getSessionKey());
    }

    @Test
    public void firstTimeUserHistoryIsKeptPerUser() {
        controller.addUserToHistoryAsFirstTimeUser("ann@mail.example");

        // Only the added address is marked, another address reads false, and removing the mark
        // makes the same address read false again.
        assertTrue(controller.isFirstTimeUser("ann@mail.example"));
        assertFalse(controller.isFirstTimeUser("bob@mail.example"));

        controller.removeFirstTimeUser("ann@mail.example");
        assertFalse(controller.isFirstTimeUser("ann@mail.example"));
    }
}
