/*
 * Drives the web-based sign-in screen through its WebView client: a test hands onPageFinished a
 * redirect URL, and the activity checks the redirect's state. It then fetches the profile and
 * related data, and either opens confirmation or starts over by loading a new authorization URL.
 * Connectivity is toggled through the shared test base and announced with a CONNECTIVITY_ACTION
 * broadcast, which is what makes a waiting screen load or reload.
 */
package br.org.fenmetor.oabconvenio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;

import br.org.fenmetor.oabconvenio.to.TOFoto;
import br.org.fenmetor.oabconvenio.to.UserInfoResult;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestCase {

    LoginActivity_ start() {
        return Robolectric.buildActivity(LoginActivity_.class).setup().get();
    }

    /** The redirect for the login page's own state, with a token that the servers refuse. */
    static String refusedRedirect(String authUrl) {
        // The token travels in the fragment, and the state is copied from the URL the page loaded,
        // so only the token decides the outcome. Spaces are percent-encoded before parsing so the
        // query of the loaded URL can be read.
        return "oauth://callback#id_token=a&access_token=refused&state="
                + Uri.parse(authUrl.replace(" ", "%20")).getQueryParameter("state");
    }

    @Test
    public void signsInAndOpensConfirmation() throws Exception {
        LoginActivity_ activity = start();
        ShadowWebView web = shadowOf(activity.webv);

        // The redirect from authorize carries a token the login server keeps active, as the last
        // assertion checks.
        web.getWebViewClient().onPageFinished(activity.webv, authorize(web.getLastLoadedUrl()));

        assertEquals(ConfirmPersonalInfoActivity_.class.getName(), nextStarted().getComponent().getClassName());
        // Dropping the cached static _userInfo forces UserInfoResult.get to read what was saved,
        // so the checks below prove the profile was persisted and not only held in memory.
        dropStatic("br.org.fenmetor.oabconvenio.to.UserInfoResult", "_userInfo");
        UserInfoResult user = UserInfoResult.get(app);
        assertEquals("Ana Souza", user.Nome);
        assertEquals(Integer.valueOf(77), user.IdenUsur);
        // Favorites arrive as a list of offer ids, here 103 and 111.
        assertEquals(Arrays.asList(103, 111), user.Favorites);
        assertNotNull(TOFoto.get(app).getBitmap());
        assertTrue(servers.login.isActive(SessionHelper.getAuthToken(app)));
    }

    @Test
    public void ignoresAnotherStateAndStartsOverWhenAStepFails() {
        LoginActivity_ activity = start();
        WebView webv = activity.webv;
        String firstUrl = shadowOf(webv).getLastLoadedUrl();

        // A state different from the page's own is ignored: no new page is loaded and no token is
        // stored.
        shadowOf(webv).getWebViewClient().onPageFinished(webv, "oauth://callback#id_token=a&access_token=refused&state=other");
        assertEquals(firstUrl, shadowOf(webv).getLastLoadedUrl());
        assertEquals("", SessionHelper.getAuthToken(app));

        shadowOf(webv).getWebViewClient().onPageFinished(webv, refusedRedirect(firstUrl));
        // With the right state the refused token fails at the profile step, reported by a toast
        // with code 401. The screen then loads a fresh authorization URL instead of going on.
        waitFor(() -> "Erro ao recuperar dados do perfil: Code '401'".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", SessionHelper.getAuthToken(app));
        assertNotEquals(firstUrl, shadowOf(webv).getLastLoadedUrl());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void signsInWithoutAPhoto() throws Exception {
        // With no photo on the central server, sign-in still completes and the stored photo has no
        // bitmap.
        servers.central.removePhoto(123456);
        LoginActivity_ activity = start();
        ShadowWebView web = shadowOf(activity.webv);

        web.getWebViewClient().onPageFinished(activity.webv, authorize(web.getLastLoadedUrl()));

        assertEquals(ConfirmPersonalInfoActivity_.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(TOFoto.get(app).getBitmap());
    }

    @Test
    public void aStepFailingOfflineReloadsWhenTheConnectionIsBack() {
        LoginActivity_ activity = start();
        WebView webv = activity.webv;
        String firstUrl = shadowOf(webv).getLastLoadedUrl();
        setOnline(false);

        shadowOf(webv).getWebViewClient().onPageFinished(webv, refusedRedirect(firstUrl));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Offline, the failed step leaves the progress dialog up and the page unchanged until
        // connectivity returns.
        assertTrue(activity.progress.isShowing());
        assertEquals(firstUrl, shadowOf(webv).getLastLoadedUrl());

        setOnline(true);
        // The connectivity broadcast, not the online flag by itself, is what triggers the reload
        // that replaces the URL and dismisses the dialog.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !firstUrl.equals(shadowOf(webv).getLastLoadedUrl()));
        assertFalse(activity.progress.isShowing());
    }

    @Test
    public void waitsForAConnectionBeforeLoading() {
        setOnline(false);
        LoginActivity_ activity = start();

        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Verifique sua conexão com a internet! Aguardando conexão...", shadowOf(dialog).getMessage());
        // Started offline, the screen shows a waiting dialog and loads nothing until connectivity
        // is announced.
        assertNull(shadowOf(activity.webv).getLastLoadedUrl());

        setOnline(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> shadowOf(activity.webv).getLastLoadedUrl() != null);
        assertTrue(shadowOf(activity.webv).getLastLoadedUrl().startsWith(BuildConfig.LOGIN_SERVER_URL + "/connect/authorize/"));
        assertFalse(dialog.isShowing());
    }
}
