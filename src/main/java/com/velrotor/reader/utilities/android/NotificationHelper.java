/*
 * Builds notifications and cancels the ones tied to catalogs, using NotificationCompat so the same
 * code works on older Android versions. createNotification returns an unposted builder that
 * callers can change before posting it. removeNotification cancels notifications by catalog
 * database id.
 */
package com.velrotor.reader.utilities.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.velrotor.reader.Application;
import com.velrotor.reader.model.content.Catalog;

import java.util.List;

public class NotificationHelper {

    public static NotificationCompat.Builder createNotification(final Context context, final int drawable, final String contentTitle,
                                                                final String contentText, final String longContentText, final long when, final PendingIntent pendingIntent) {

        // Auto-cancel dismisses the notification when the user taps it and fires pendingIntent.
        final NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(context).setWhen(when).setContentTitle(contentTitle)
                .setContentIntent(pendingIntent).setSmallIcon(drawable).setAutoCancel(true);

        if (contentText != null) notificationCompat.setContentText(contentText);

        // When long text is given, BigTextStyle shows it in the expanded view.
        if (longContentText != null)
            notificationCompat.setStyle(new NotificationCompat.BigTextStyle().bigText(longContentText));

        return notificationCompat;
    }

    /**
     * Removes the notifications of the passed catalogs from the notification bar.
     * The catalog database ids are used as notification ids.
     *
     * @param notificationsToRemove The catalogs whose notifications should be removed
     */
    public static void removeNotification(final List<Catalog> notificationsToRemove) {
        final NotificationManager notificationManager = (NotificationManager) Application.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            for (final Catalog catalogID : notificationsToRemove) {
                // The long database id is narrowed to int, so only its low 32 bits identify the
                // notification.
                final int id = (int) catalogID.getDatabaseID();
                notificationManager.cancel(id);
            }
        }
    }
}
