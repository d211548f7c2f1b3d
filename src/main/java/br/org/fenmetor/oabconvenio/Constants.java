/*
 * Gathers string constants shared across the app: names for notification settings, token and
 * registration state, and a UF change, plus the platform name "Android".
 */
package br.org.fenmetor.oabconvenio;

public class Constants {
    public static final String NOTIFICATION_FAVORITES = "favoritesNotification";
    public static final String NOTIFICATION_RECEIVED = "receivedNotification";
    public static final String NOTIFICATION_MAX_DISTANCE = "maxDistanceNotification";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String UF_CHANGED = "ufChanged";
    public static final String OS_NAME = "Android";
}
