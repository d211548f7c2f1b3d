/*
 * Finds the device's location once and stores it, with the state abbreviation and city from
 * reverse geocoding, in the saved user info, then reports the fix to the listener. checkLocation
 * uses a recent cached fix when it has one; otherwise it requests a single update and schedules a
 * 6-second timeout on the same Handler. The first of setLocation, onLocationChanged or the timeout
 * to run while locationFinish is false produces the result; setLocation then sets the flag so
 * later arrivals are ignored. Without permission it only asks for it under REQUEST_CODE.
 */
package br.org.fenmetor.oabconvenio;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import br.org.fenmetor.oabconvenio.to.UserInfoResult;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class LocationHelper implements LocationListener {

    /**
     * Passed to requestPermissions so the activity can match the permission result to this helper.
     */
    public static final int REQUEST_CODE = 1010;
    public interface LocationHelperListener {
        void locationReady(Location loc);
    }

    /**
     * May be null; setLocation checks before calling it.
     */
    LocationHelperListener listener;
    Activity activity;
    LocationManager mLocationManager;

    public LocationHelper(Activity activity, LocationHelperListener listener) {
        this.activity = activity;
        this.listener = listener;
        mLocationManager = (LocationManager) activity.getSystemService(
                Context.LOCATION_SERVICE);
    }
    /**
     * Reset to false at the start of each check and set true at the end of setLocation;
     * onLocationChanged and the timeout act only while it is false.
     */
    boolean locationFinish = false;


    public void checkLocation() {

        // Bound to the calling thread's Looper, so checkLocation must be called on a thread that
        // has one, such as the UI thread.
        final Handler handler = new Handler();
        // The 1 ms delay moves the work to a later pass of the message loop instead of running it
        // inside the caller.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {


                locationFinish = false;
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    //GET LAST KNOW LOC
                    Location location = null;
                    // Only enabled providers are listed; the first one with any cached fix wins,
                    // in the manager's order, not by accuracy or age.
                    List<String> providers = mLocationManager.getProviders(true);
                    for (String prov : providers) {
                        location = mLocationManager.getLastKnownLocation(prov);
                        if (location != null)
                            break;
                    }
                    // Example: at now = 1,000,000 ms the cutoff is 880,000; a fix timed 900,000 is
                    // used and the method returns with no update request and no timeout, while one
                    // timed 870,000 falls through.
                    if (location != null && location.getTime() > Calendar.getInstance().getTimeInMillis() - 2 * 60 * 1000) {  // Do not use location if it is older than 2 minutes
                        setLocation(location);
                        return;
                    }
                    // A stale fix is not used.
                    location = null;
                    //If there is no LastKnowLocation, try network provider
                    if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        // With a null Looper the single update is delivered to onLocationChanged
                        // on this thread, later than the lines that follow.
                        mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, LocationHelper.this, null);

                        // This cached network fix has no age check, so any non-null value ends the
                        // search here.
                        location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }

                    if (location != null) {
                        // Cancels the pending single update so onLocationChanged does not report a
                        // second result.
                        removeUpdates();
                        setLocation(location);
                        return;
                    }


                    //If there is no network provider location, try GPS Provider
                    if (location == null && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        // GPS is tried only when the network provider gave no cached fix.
                        mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, LocationHelper.this, null);

                        location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }

                    if (location != null) {
                        removeUpdates();
                        setLocation(location);
                        return;
                    } else {

                        //Fall back to the best enabled coarse provider
                        Criteria criteria = new Criteria();
                        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                        // With enabledOnly true this can return null when no provider is enabled;
                        // then nothing is requested and only the timeout can finish.
                        String provider = mLocationManager.getBestProvider(criteria, true);

                        if (provider != null) {
                            mLocationManager.requestSingleUpdate(provider, LocationHelper.this, null);
                        }
                    }

                    // Give up after a timeout if no update has arrived
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {

                            if (!locationFinish) {
                                removeUpdates();

                                // A null location clears the stored coordinates, state and city
                                // and still notifies the listener, with null.
                                setLocation(null);
                            }

                        }
                    };
                    // The timeout runs on this handler's thread, the same one that receives the
                    // updates, so only one of them can see locationFinish false.
                    handler.postDelayed(r, 6000);

                } else {
                    // Nothing else happens on this path: no update is requested, no timeout is set
                    // and the listener is not called.
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_CODE);
                }


            }
        }, 1);

    }

    /**
     * Reverse-geocodes with a pt-BR Geocoder, keeping only the first address: its admin area
     * becomes the state abbreviation through Helper.getSiglaUf and its locality the city. The
     * geocoder call runs synchronously on the calling thread.
     */
    public void setLocation(Location loc) {

        UserInfoResult user = UserInfoResult.get(activity);
        if (loc != null) {
            user.lastLatitude = loc.getLatitude();
            user.lastLongitude = loc.getLongitude();

            Geocoder gcd = new Geocoder(activity, new Locale("pt", "BR"));
            List<Address> addresses = null;
            try {
                addresses = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);

                // An empty result updates the coordinates but leaves the previously saved state
                // and city in place.
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    user.Uf = Helper.getSiglaUf(address.getAdminArea());
                    user.City = address.getLocality();
                }
            } catch (IOException e) {
                e.printStackTrace();

                // A geocoder failure clears all four fields, coordinates included, though the
                // listener still receives loc.
                user.lastLatitude = null;
                user.lastLongitude = null;
                user.Uf = "";
                user.City = "";
            }
        } else {

            user.lastLatitude = null;
            user.lastLongitude = null;
            user.Uf = "";
            user.City = "";
        }

        // The user info is saved before the listener runs, and locationFinish is set only after it
        // returns.
        user.save(activity);

        if (listener != null) {
            listener.locationReady(loc);

        }
        locationFinish = true;
    }

    @Override
    public void onLocationChanged(Location location) {

        if (location != null) {

            // Only the first update while a check is open is used; a null location is ignored.
            if (!locationFinish) {
                removeUpdates();

                setLocation(location);
            }
        }

    }

    void removeUpdates() {


        // Without either permission nothing is removed.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationManager.removeUpdates(this);
        }

    }


    /**
     * Status, enable and disable events are ignored; only onLocationChanged drives the result.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
