/*
 * Tests the push message listener with messages built as Bundles of strings. A favorites message
 * becomes a local broadcast with typed extras. A news message becomes a notification, posted only
 * while a user is logged in, whose intent opens the offer detail screen. The large icon is
 * compared with the app icon to tell a fetched image from the fallback.
 */
package br.org.fenmetor.oabconvenio;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import br.org.fenmetor.oabconvenio.gcm.OABGcmListenerService;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class OABGcmListenerServiceTest extends AppTestCase {

    /**
     * Reads the arguments as key then value; an odd count reads past the end of the array and
     * throws.
     */
    static Bundle message(String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2)
            b.putString(kv[i], kv[i + 1]);
        return b;
    }

    static Bundle news(int offer, int icon) {
        // The image id is the offer id plus 1000, so news(105, ...) carries IdenOferImag 1105, as
        // asserted below.
        return message("Type", "NEWS", "Data", String.format("{\"IdenOfer\":%d,\"IdenOferImag\":%d,\"Title\":\"Novidade\","
                + "\"Message\":\"Nova oferta\",\"DescParc\":\"Livraria Códex\",\"Icon\":%d}", offer, offer + 1000, icon));
    }

    /** Whether the large icon is the app's own icon, scaled as the notification scales it. */
    boolean hasAppIcon(Notification n) {
        // sameAs needs equal dimensions, so the decoded app icon is resized with filtering to the
        // posted icon's width and height before comparing.
        Bitmap icon = n.getLargeIcon().getBitmap();
        Bitmap own = BitmapFactory.decodeResource(app.getResources(), R.drawable.icone);
        return icon.sameAs(Bitmap.createScaledBitmap(own, icon.getWidth(), icon.getHeight(), true));
    }

    @Test
    public void favouriteMessageIsBroadcastInsideApp() {
        final Intent[] got = new Intent[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent;
            }
        }, new IntentFilter(Constants.NOTIFICATION_FAVORITES));
        // Every value arrives as a string; the broadcast must carry Added as a boolean and
        // IdenOfer as an int.
        Robolectric.setupService(OABGcmListenerService.class).onMessageReceived("gcm", message("Type", "F", "Added", "true", "IdenOfer", "105"));
        waitFor(() -> got[0] != null);
        assertTrue(got[0].getBooleanExtra("Added", false));
        assertEquals(105, got[0].getIntExtra("IdenOfer", 0));
    }

    @Test
    public void newsPostsNotificationOpeningOfferOnlyWhileLogged() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        OABGcmListenerService service = Robolectric.setupService(OABGcmListenerService.class);
        service.onMessageReceived("gcm", news(105, 2105));
        // Before logIn the news message posts nothing.
        assertEquals(0, shadowOf(nm).size());

        logIn();
        service.onMessageReceived("gcm", news(105, 2105));
        // The notification is posted under the offer id, so 105 finds it.
        Notification n = shadowOf(nm).getNotification(105);
        assertEquals("Novidade", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Nova oferta", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(OfferDetailActivity_.class.getName(), open.getComponent().getClassName());
        assertEquals(105, open.getIntExtra("IdenOfer", 0));
        assertEquals(1105, open.getIntExtra("IdenOferImag", 0));
        assertEquals("Livraria Códex", open.getStringExtra("Name"));
        // Icon 2105 yields a large icon other than the app's own, while icon 9999 at the end falls
        // back to the app icon.
        assertFalse(hasAppIcon(n));
        // Location mode 0 turns location off before the screen is built from the notification's
        // intent. That intent alone must be enough to load offer 105 and title it with the partner
        // name.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, 0);
        OfferDetailActivity detail = Robolectric.buildActivity(OfferDetailActivity_.class, open).setup().get();
        waitFor(() -> detail._currentObj != null);
        assertEquals(Integer.valueOf(105), detail._currentObj.IdenOfer);
        assertEquals("Livraria Códex", detail.collapsingToolbarLayout.getTitle().toString());

        service.onMessageReceived("gcm", news(113, 9999));
        assertTrue(hasAppIcon(shadowOf(nm).getNotification(113)));
    }
}
