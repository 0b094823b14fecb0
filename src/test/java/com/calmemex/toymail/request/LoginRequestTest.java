/*
 * Checks that LoginRequest form-encodes only the fields of the chosen login type. It builds a
 * request with every value filled, decodes the body back into a map and compares that map with the
 * expected one.
 */
package com.calmemex.toymail.request;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginRequestTest {

    /**
     * The body is split on '&' and then on the first '=' only, so a value that holds '=' stays
     * whole. A pair with no '=' would make kv[1] throw. If a key repeats, the later pair wins.
     */
    private static Map<String, String> fields(int type) throws Exception {
        LoginRequest request = new LoginRequest(type, "ann@mail.example", "secret", "fb-42", "token-1",
                "push-9", null, null);
        Map<String, String> out = new HashMap<>();
        for (String pair : new String(request.getBody(), "UTF-8").split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(java.net.URLDecoder.decode(kv[0], "UTF-8"), java.net.URLDecoder.decode(kv[1], "UTF-8"));
        }
        return out;
    }

    @Test
    public void eachLoginTypeSendsItsOwnFields() throws Exception {
        Map<String, String> tm = new HashMap<>();
        tm.put("type", "TM");
        tm.put("email", "ann@mail.example");
        tm.put("password", "secret");
        tm.put("pushNotificationTokenAndroid", "push-9");
        assertEquals(tm, fields(LoginRequest.TYPE_TOYMAIL));

        Map<String, String> fb = new HashMap<>();
        fb.put("type", "FB");
        fb.put("email", "ann@mail.example");
        fb.put("fb_id", "fb-42");
        fb.put("accessToken", "token-1");
        fb.put("pushNotificationTokenAndroid", "push-9");
        assertEquals(fb, fields(LoginRequest.TYPE_FACEBOOK));

        // Type 7 is used as a type the request does not know. Only the push token may be sent, so
        // the email, password and Facebook values must all be left out.
        Map<String, String> unknown = new HashMap<>();
        unknown.put("pushNotificationTokenAndroid", "push-9");
        assertEquals(unknown, fields(7));
    }
}
