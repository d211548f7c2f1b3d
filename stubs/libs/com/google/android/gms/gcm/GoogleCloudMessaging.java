// Plain stand-in for Google Play services' GCM token source: push registration needs Play services, which no host here has.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Gives this install one push token, made up once and kept in its own preferences file.
 */
public class GoogleCloudMessaging {

    final Context context;

    GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) {
        SharedPreferences prefs = context.getSharedPreferences("gcm-stand-in", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
