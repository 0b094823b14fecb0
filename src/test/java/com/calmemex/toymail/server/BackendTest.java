/*
 * Runs sign-up, sign-in and a kid upload against the backend through TestBackend, and parses each
 * answer with ParserController. JUnit makes a new instance for each test, so each test has its own
 * address from TestBackend.newEmail. signIn is the shared step that logs in with that address and
 * a given password. The kid test stores the login in the app's session before it uploads. It then
 * reloads the kids and waits until the session's list fills before reading it.
 */
package com.calmemex.toymail.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calmemex.toymail.AppTestCase;
import com.calmemex.toymail.TestBackend;
import com.calmemex.toymail.controller.ParserController;
import com.calmemex.toymail.model.Kid;
import com.calmemex.toymail.other.ApplicationController;
import com.calmemex.toymail.response.CreateKidResponse;
import com.calmemex.toymail.response.LoginResponse;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class BackendTest extends AppTestCase {

    private final ParserController parser = new ParserController();
    private final String email = TestBackend.newEmail("Ann");


    /**
     * Logs in with type 0, passing null for the two arguments after the password.
     */
    private LoginResponse signIn(String password) {
        return parser.parseLoginResponse(TestBackend.call((ok, error) ->
                RequestController.loginUser(0, email, password, null, null, ok, error)));
    }

    @Test
    public void signUpThenSignInGivesAKeyAndAsksForTheBirthYear() {
        LoginResponse signup = parser.parseLoginResponse(TestBackend.call((ok, error) ->
                RequestController.signupUser("Ann", email, "pw1", "pw1", ok, error)));
        assertEquals(200, signup.getStatus());

        // A wrong password must come back as status 500 with exactly this message.
        LoginResponse wrong = signIn("nope");
        assertEquals(500, wrong.getStatus());
        assertEquals("Wrong email or password", wrong.getMessage());

        LoginResponse login = signIn("pw1");
        assertFalse(login.getSessionKey().isEmpty());
        // A freshly signed-up account is expected to report blocked status 1.
        assertEquals(1, login.getBlockedStatus());

        // Signing up the same address a second time must fail with 500.
        LoginResponse again = parser.parseLoginResponse(TestBackend.call((ok, error) ->
                RequestController.signupUser("Ann", email, "pw1", "pw1", ok, error)));
        assertEquals(500, again.getStatus());
    }

    @Test
    public void kidUploadedAsMultipartComesBackWithItsPhoto() throws Exception {
        TestBackend.call((ok, error) -> RequestController.signupUser("Ann", email, "pw1", "pw1", ok, error));
        ApplicationController app = ApplicationController.getInstance();
        // storeCredentials keeps the session key, so the upload below carries it in its
        // session-key header.
        app.getSessionController().storeCredentials(email, signIn("pw1"));

        File picture = new File(app.getCacheDir(), "mia.jpg");
        byte[] bytes = "not really a jpeg".getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(bytes);
        }
        CreateKidResponse created = parser.parseAddKidResponse(TestBackend.call((ok, error) ->
                RequestController.addKid(ok, error, new File(app.getCacheDir(), "none.3gp"), picture, "3-05-2015", "Mia")));
        assertTrue(created.isSuccessfull());

        app.reloadKids(2);
        // The kid list is read right after this line, so the test idles until the session holds at
        // least one kid.
        TestBackend.idleUntil("the kids", () -> !app.getSession().getMyKids().isEmpty());
        List<Kid> kids = app.getSession().getMyKids();
        assertEquals(1, kids.size());
        assertEquals("Mia", kids.get(0).getName());
        // The date sent as 3-05-2015 comes back as midnight UTC on 5 March 2015. The first number
        // is therefore taken as the month, and "05" as the day.
        assertEquals("2015-03-05T00:00:00.000Z", kids.get(0).getBirthday());
        // The picture URL must serve back exactly the bytes written, so the stored photo matches
        // the upload byte for byte.
        assertArrayEquals(bytes, TestBackend.get(kids.get(0).getPictureUrl()));
    }
}
