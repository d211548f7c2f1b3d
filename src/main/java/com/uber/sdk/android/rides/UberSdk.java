package com.uber.sdk.android.rides;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Class that holds settings needed for the SDK.
 */
public final class UberSdk {
    /**
     * All SDK settings live in their own private preferences file, apart from the app's.
     */
    private static final String SDK_PREFERENCES_NAME = "uberSdkConfig";
    private static final String CLIENT_ID_KEY = "clientId";
    private static final String REDIRECT_URI_KEY = "redirectUri";
    private static final String REGION_KEY = "region";
    private static final String SERVER_TOKEN_KEY = "serverToken";
    private static final String SANDBOX_MODE_KEY = "sandboxMode";

    /**
     * Various available regions
     */
    public enum Region {
        WORLD("uber.com"),
        CHINA("uber.com.cn");


        /**
         * Domain of the region.
         */
        public final String domain;

        Region(@NonNull final String domain) {
            this.domain = domain;
        }
    }

    /**
     * Null until initialize runs and again after clearPrefs; every getter and setter depends on
     * it.
     */
    @Nullable
    private static SharedPreferences sSdkPreferences;

    private UberSdk() {}

    /**
     * Wipes every stored value and drops the reference, so later calls throw until initialize runs
     * again.
     */
    static void clearPrefs() {
        if (sSdkPreferences != null) {
            sSdkPreferences.edit().clear().apply();
        }

        sSdkPreferences = null;
    }

    /**
     * One time setup for the SDK that sets the needed client id as a preference.
     *
     * @param context the context to store your preferences
     * @param clientId the uber client id you got from the uber dev portal
     */
    public static void initialize(@NonNull final Context context, @NonNull final String clientId) {
        // Only the client id is written here; redirect URI, region, token and sandbox mode need
        // their own setters.
        sSdkPreferences = context.getSharedPreferences(SDK_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        sSdkPreferences.edit()
                .putString(CLIENT_ID_KEY, clientId)
                .apply();
    }

    /**
     * Fetches the client id that was used in {@link #initialize(Context, String)} method.
     *
     * @return the client id
     */
    @NonNull
    public static String getClientId() {
        // Never null; an unset client id comes back as an empty string.
        return getPreferences().getString(CLIENT_ID_KEY, "");
    }

    /**
     * Retrieves the stored redirect uri.
     *
     * @return the stored redirect uri, null if not set
     */
    @Nullable
    public static String getRedirectUri() {
        return getPreferences().getString(REDIRECT_URI_KEY, null);
    }

    /**
     * Retrieves the stored region.
     *
     * @return the stored region, defaults to the {@link Region#WORLD} region
     */
    @NonNull
    public static Region getRegion() {
        // The stored value must be an enum constant name; setRegion writes region.name() to keep
        // that true.
        return Region.valueOf(getPreferences().getString(REGION_KEY, Region.WORLD.name()));
    }

    /**
     * Get server token.
     *
     * @return the stored server token
     */
    @Nullable
    public static String getServerToken() {
        return getPreferences().getString(SERVER_TOKEN_KEY, null);
    }

    /**
     * Retrieves the stored mode.
     *
     * @return true if it is sandbox mode, false if production
     */
    public static boolean isSandboxMode() {
        // Defaults to production when the mode was never set.
        return getPreferences().getBoolean(SANDBOX_MODE_KEY, false);
    }

    /**
     * Sets the redirect uri.
     *
     * @param redirectUri the redirect uri
     */
    public static void setRedirectUri(@NonNull final String redirectUri) {
        getPreferences().edit()
                .putString(REDIRECT_URI_KEY, redirectUri)
                .apply();
    }

    /**
     * Sets the region.
     *
     * @param region the region to add to the config
     */
    public static void setRegion(@NonNull final Region region) {
        getPreferences().edit()
                .putString(REGION_KEY, region.name())
                .apply();
    }

    /**
     * Sets sandbox mode.
     *
     * @param sandboxMode should make your network requests to sandbox environment
     */
    public static void setSandboxMode(final boolean sandboxMode) {
        getPreferences().edit().putBoolean(SANDBOX_MODE_KEY, sandboxMode).apply();
    }

    /**
     * Sets server token used for making certain server level requests with our API.
     *
     * @param serverToken the server token
     */
    public static void setServerToken(@NonNull final String serverToken) {
        getPreferences().edit()
                .putString(SERVER_TOKEN_KEY, serverToken)
                .apply();
    }

    /**
     * Throws IllegalStateException instead of returning null, so any SDK call made before
     * initialize fails at once.
     */
    @NonNull
    private static SharedPreferences getPreferences() {
        if (sSdkPreferences == null) {
            throw new IllegalStateException(
                    "The SDK has not been initialized yet, call " +
                            UberSdk.class.getSimpleName() +
                            ".initialize early.");
        }

        return sSdkPreferences;
    }
}
