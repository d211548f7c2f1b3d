/*
 * Checks the login helper's callbacks against the login server. Each call hands its listener the
 * URL it used and the response body on the main looper. Logout ends the token, so a later profile
 * request yields an empty body.
 */
package br.org.fenmetor.oabconvenio;

import android.net.Uri;
import android.os.Looper;

import br.org.fenmetor.oabconvenio.services.LoginHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoginHelperTest extends AppTestCase {

    String[] answer;

    void waitForAnswer() {
        waitFor(() -> answer != null);
    }

    void record(String url, String json) {
        // Every callback must arrive on the main thread; this assertion fails the test otherwise.
        assertEquals(Looper.getMainLooper(), Looper.myLooper());
        answer = new String[]{url, json};
    }

    @Test
    public void handsBodyAndUrlToTheListenerAndLogoutEndsTheToken() throws Exception {
        String redirect = authorize(LoginHelper.buildAuthUrl("s1", "n1"));
        // The token sits in the redirect's fragment; replacing # with ? lets Uri read it as a
        // query parameter.
        String token = Uri.parse(redirect.replace("#", "?")).getQueryParameter("access_token");

        LoginHelper.getUserInfo(token, this::record);
        waitForAnswer();
        assertEquals(BuildConfig.LOGIN_SERVER_URL + "/connect/userinfo/", answer[0]);
        assertTrue(answer[1].contains("\"name\":\"Ana Souza\""));

        // answer is reset before each call so waitForAnswer waits for the new reply rather than
        // returning at once on the old one.
        answer = null;
        LoginHelper.logoutUser(token, this::record);
        waitForAnswer();
        assertEquals(LoginHelper.getLogoutUrl(), answer[0]);
        assertFalse(servers.login.isActive(token));

        answer = null;
        LoginHelper.getUserInfo(token, this::record);
        waitForAnswer();
        // A request with the ended token still calls back, with an empty string as its body.
        assertEquals("", answer[1]);
    }
}
