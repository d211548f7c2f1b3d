package br.org.fenmetor.oabconvenio;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import br.org.fenmetor.oabconvenio.services.CentralServiceHelper;
import br.org.fenmetor.oabconvenio.services.TokenService;
import br.org.fenmetor.oabconvenio.to.TOOfferCard;
import br.org.fenmetor.oabconvenio.to.UserInfoResult;

import com.mikepenz.iconics.utils.IconicsTypefaceSpan;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import standin.StandInServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts the stand-in servers once per sandbox and points the app at them; before each test the
 * servers start over and the app's static copies go, as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    static StandInServers servers;
    Application app;
    NetworkInfo connected;

    @Before
    public void startServersAndReset() throws Exception {
        if (servers == null) {
            servers = StandInServers.start(0);
            servers.setSystemProperties();
        }
        servers.reset();
        dropStaticCopies();
        app = RuntimeEnvironment.getApplication();
        Helper.setPackageName(app.getPackageName());
    }

    static void dropStaticCopies() throws Exception {
        dropStatic("br.org.fenmetor.oabconvenio.to.UserInfoResult", "_userInfo");
        dropStatic("br.org.fenmetor.oabconvenio.to.TOFoto", "_photo");
        dropStatic("br.org.fenmetor.oabconvenio.to.TokenResult", "_tokens");
        dropStatic("br.org.fenmetor.oabconvenio.CacheHelper", "cacheManager");
        dropStatic("br.org.fenmetor.oabconvenio.services.CentralServiceHelper", "_tokenService");
        dropStatic("android.support.v4.content.LocalBroadcastManager", "mInstance");
    }

    /** Points the app's token client at another server until the next test. */
    static void tokenRequestsTo(String baseUrl) throws Exception {
        Field f = CentralServiceHelper.class.getDeclaredField("_tokenService");
        f.setAccessible(true);
        f.set(null, new Retrofit.Builder().baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create()).build().create(TokenService.class));
    }

    static void dropStatic(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Runs the main looper, its clock going on, until the condition holds; background work runs on
     * real threads.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The rows of an offer list; null is the loading row.
     */
    @SuppressWarnings("unchecked")
    static List<TOOfferCard> cards(RecyclerView.Adapter adapter) {
        if (adapter == null)
            return new ArrayList<>();
        try {
            Field list = OfferRecylerViewAdapter.class.getDeclaredField("list");
            list.setAccessible(true);
            return (List<TOOfferCard>) list.get(adapter);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static List<Integer> ids(List<TOOfferCard> cards) {
        List<Integer> ids = new ArrayList<>();
        for (TOOfferCard card : cards) {
            ids.add(card == null ? null : card.IdenOfer);
        }
        return ids;
    }

    /**
     * Scrolls to the last row until no more pages come; the ids listed then.
     */
    static List<Integer> scrollToTheEnd(RecyclerView list) {
        int count;
        do {
            count = list.getAdapter().getItemCount();
            list.scrollToPosition(count - 1);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            waitFor(() -> !cards(list.getAdapter()).contains(null));
        } while (list.getAdapter().getItemCount() > count);
        return ids(cards(list.getAdapter()));
    }

    /**
     * The first card shows the share icon and the star: each glyph is drawn in the icon font.
     */
    static void assertCardIconsShow(RecyclerView list) {
        waitFor(() -> list.getChildCount() > 0);
        View card = list.getChildAt(0);
        for (int id : new int[]{R.id.btnShare, R.id.btnFavorite}) {
            CharSequence icon = ((TextView) card.findViewById(id)).getText();
            assertEquals(1, ((Spanned) icon).getSpans(0, icon.length(), IconicsTypefaceSpan.class).length);
        }
    }

    /**
     * The next activity that the app started, waiting for it.
     */
    Intent nextStarted() {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * What the login server answers to the app's authorize URL: the redirect with the tokens.
     */
    static String authorize(String authUrl) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(authUrl.replace(" ", "%20")).openConnection();
        conn.setInstanceFollowRedirects(false);
        return conn.getHeaderField("Location");
    }

    /**
     * Takes the device off the network, or puts it back on.
     */
    void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connected == null)
            connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(online ? connected : null);
    }

    /**
     * Location permission granted and a fresh fix at the point.
     */
    void locateAt(double latitude, double longitude) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * The stand-in's registered user, stored as sign-in and confirmation leave it.
     */
    UserInfoResult logIn() {
        UserInfoResult user = UserInfoResult.get(app);
        user.Nome = "Ana Souza";
        user.CPF = "12345678909";
        user.IdtAdvo = 123456;
        user.IdenUsur = 77;
        user.save(app);
        SessionHelper.setLogged(app, true);
        return user;
    }
}
