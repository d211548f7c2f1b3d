/*
 * Robolectric shadow for Geocoder. Reverse lookups ignore the coordinates and maxResults and
 * return one pt-BR Address whose state and city are both São Paulo.
 */
package br.org.fenmetor.oabconvenio;

import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A geocoder that places every point in the city of São Paulo.
 */
@Implements(Geocoder.class)
public class ShadowGeocoderInSaoPaulo {

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(new Locale("pt", "BR"));
        address.setAdminArea("São Paulo");
        address.setLocality("São Paulo");
        return Collections.singletonList(address);
    }
}
