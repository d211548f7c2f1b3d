/*
 * Handles incoming GCM messages by their Type field. A favourites message becomes a local
 * broadcast, seen only inside this app, carrying whether an offer was added and its id. A news
 * message is handled only while a session is logged in: its JSON is parsed and posted as a system
 * notification whose tap opens the offer detail screen. Messages of any other type are ignored.
 */
package br.org.fenmetor.oabconvenio.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import br.org.fenmetor.oabconvenio.Constants;
import br.org.fenmetor.oabconvenio.Helper;
import br.org.fenmetor.oabconvenio.OfferDetailActivity_;
import br.org.fenmetor.oabconvenio.R;
import br.org.fenmetor.oabconvenio.SessionHelper;
import br.org.fenmetor.oabconvenio.to.TOOfertaImagem;
import br.org.fenmetor.oabconvenio.to.TOPushNews;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;

public class OABGcmListenerService extends GcmListenerService {

    private static final String TAG = "OABGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        Log.d(TAG, "From: " + from);

        String type = bundle.getString("Type");

        if (type.equalsIgnoreCase("F")) { // Favorite Notification

            Intent intentNotf = new Intent(Constants.NOTIFICATION_FAVORITES);
            // parseBoolean gives true only for the text true in any case; any other value, null
            // included, gives false.
            intentNotf.putExtra("Added", Boolean.parseBoolean(bundle.getString("Added")));
            // parseInt throws NumberFormatException when IdenOfer is missing or not a whole
            // number.
            intentNotf.putExtra("IdenOfer", Integer.parseInt(bundle.getString("IdenOfer")));

            LocalBroadcastManager.getInstance(this).sendBroadcast(intentNotf);

        } else if (type.equalsIgnoreCase("NEWS") && SessionHelper.isLogged(this)) { // News Notification

            String json = bundle.getString("Data");

            sendNotification(new Gson().fromJson(json, TOPushNews.class));
        }
    }

    private void sendNotification(TOPushNews message) {

        Intent intent = new Intent(this, OfferDetailActivity_.class);
        intent.putExtra("IdenOfer", message.IdenOfer);
        intent.putExtra("IdenOferImag", message.IdenOferImag);
        intent.putExtra("Name", message.DescParc);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The offer id is the request code, so each offer keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT puts the new extras into one that already exists for that id.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, message.IdenOfer,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = Helper.getBitmapFromURL(TOOfertaImagem.getImageUrl(message.Icon));

        // When no bitmap comes back the bundled icone drawable is used; otherwise the image is
        // scaled and centre-cropped to 200 by 200 pixels.
        if(largeIcon == null)
            largeIcon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.icone);
        else
            largeIcon = ThumbnailUtils.extractThumbnail(largeIcon, 200, 200);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(message.Title)
                .setContentText(message.Message)
                .setLargeIcon(largeIcon)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.Message))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // With the offer id as notification id, a later news message for the same offer replaces
        // the earlier notification instead of adding a second one.
        notificationManager.notify(message.IdenOfer, notificationBuilder.build());
    }

}
