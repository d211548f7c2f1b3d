/*
 * Tests how the location helper reports a fix through its callback and stores it in the saved
 * user, together with a state and city from a shadowed geocoder. checkLocation() builds a bare
 * activity and records the callback's result in fields that each test polls with waitFor.
 */
package br.org.fenmetor.oabconvenio;

import android.Manifest;
import android.app.Activity;
import android.location.Location;

import br.org.fenmetor.oabconvenio.to.UserInfoResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = ShadowGeocoderInSaoPaulo.class)
public class LocationHelperTest extends AppTestCase {

    Activity activity;
    boolean ready;
    Location delivered;

    void checkLocation() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The callback can run after checkLocation returns, so ready, not delivered, shows that it
        // ran; delivered may correctly stay null.
        new LocationHelper(activity, location -> {
            delivered = location;
            ready = true;
        }).checkLocation();
    }

    @Test
    public void storesAFixWithItsUfAndCity() {
        locateAt(-23.5505, -46.6333);
        checkLocation();
        waitFor(() -> ready);

        UserInfoResult user = UserInfoResult.get(app);
        assertEquals(-23.5505, delivered.getLatitude(), 0);
        // Besides handing the fix to the callback, the helper saves its coordinates and the
        // geocoded SP and city in the user record.
        assertEquals(Double.valueOf(-46.6333), user.lastLongitude);
        assertEquals("SP", user.Uf);
        assertEquals("São Paulo", user.City);
    }

    @Test
    public void asksForThePermissionWithoutIt() {
        checkLocation();
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);

        assertEquals(LocationHelper.REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Without the permission the helper asks for it with its request code and does not call
        // back.
        assertFalse(ready);
    }

    @Test
    public void reportsNullAfterTheTimeOutWithoutAFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        UserInfoResult user = logIn();
        user.Uf = "RJ";
        user.save(app);
        checkLocation();
        waitFor(() -> ready);

        assertNull(delivered);
        // With no fix, the earlier RJ state becomes an empty string and the saved latitude is
        // cleared rather than kept.
        assertEquals("", UserInfoResult.get(app).Uf);
        assertNull(UserInfoResult.get(app).lastLatitude);
    }
}
