/*
 * Checks the multipart body and headers built for a kid upload, and that the session-key header
 * follows the stored login. The first test stores a session key and writes a small picture into
 * the cache directory. It then builds a CreateKidRequest and reads the boundary out of the content
 * type to match each part exactly. The second test logs out and expects no key. Both go through
 * the shared session in ApplicationController, and each test sets the state it needs before
 * checking.
 */
package com.calmemex.toymail.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calmemex.toymail.other.ApplicationController;
import com.calmemex.toymail.response.LoginResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MultipartRequestTest {

    @Test
    public void kidUploadCarriesFieldsFilesAndTheSessionKey() throws Exception {
        LoginResponse login = new LoginResponse();
        login.setSessionKey("key-42");
        ApplicationController.getInstance().getSessionController().storeCredentials("ann@mail.example", login);

        File dir = ApplicationController.getInstance().getCacheDir();
        File picture = new File(dir, "kid.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        out.write("JPEGBYTES".getBytes(StandardCharsets.UTF_8));
        out.close();
        // This file is never written, so it does not exist. The assertFalse below expects a
        // missing recording to leave out the record part entirely.
        File emptyRecord = new File(dir, "kidname.3gp");

        CreateKidRequest request = new CreateKidRequest(null, null,
                CreateKidRequest.getFiles(emptyRecord, picture), CreateKidRequest.getStringParams("Mia", "3-05-2015"));

        assertEquals("key-42", request.getHeaders().get("session-key"));
        String type = request.getBodyContentType();
        assertTrue(type.startsWith("multipart/form-data; boundary="));
        // The boundary is everything after the first '=' in the content type. For example,
        // "multipart/form-data; boundary=abc" gives "abc".
        String boundary = type.substring(type.indexOf('=') + 1);

        String body = new String(request.getBody(), StandardCharsets.UTF_8);
        assertTrue(body.contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nMia\r\n"));
        assertTrue(body.contains("name=\"dob\"\r\n\r\n3-05-2015\r\n"));
        assertTrue(body.contains("name=\"file\"; filename=\"kid.jpg\"\r\nContent-Type: image/jpeg\r\n\r\nJPEGBYTES\r\n"));
        assertFalse(body.contains("name=\"record\""));
        // The body must end with the closing delimiter, which is the boundary with "--" on both
        // sides, followed by CRLF.
        assertTrue(body.endsWith("--" + boundary + "--\r\n"));
    }

    @Test
    public void loggedOutRequestsSendNoSessionKey() throws Exception {
        ApplicationController.getInstance().getSessionController().logoutLoggedUser();
        assertFalse(new GetToysRequest(null, null).getHeaders().containsKey("session-key"));
    }
}
