/*
 * Runs as a foreground presentation service that fills a secondary display with a center-cropped
 * placeholder image. onCreate ensures the notification channel exists on Android O and later, then
 * calls startForeground with a persistent notification. That notification's action sends an intent
 * back to this service with ACTION_STOP as its action, and onStartCommand stops the service when
 * it sees it.
 */
package com.velmeren.Helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import com.commonsware.cwac.preso.PresentationService;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class ExternalDisplayService extends PresentationService {
    /**
     * This localized text serves both as the action button label and as the intent action string,
     * so the stop check depends on the same translation being loaded when the intent returns.
     */
    private static final String ACTION_STOP = LocalizationManager.getString(R.string.sync_stop);

    /**
     * Notification id passed to startForeground.
     */
    private static final int PROCESS_ID = 1338;
    private static final String CHANNEL_ID = "ExternalDisplayServiceChannelId";
    private static final String CHANNEL_NAME = "ExternalDisplayServiceChannel";

    @Override
    public void onCreate() {
        super.onCreate();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
            // The channel is created only once, and later service starts reuse the existing one.
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        Notification notification = buildForegroundNotification();
        startForeground(PROCESS_ID, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected View buildPresoView(Context ctxt, LayoutInflater inflater) {
        ImageView iv = new ImageView(ctxt);

        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setImageResource(R.drawable.customer_display_placeholder_background);

        return iv;
    }

    private Notification buildForegroundNotification() {
        // The PendingIntent is immutable where the platform supports it; newer Android versions
        // require FLAG_IMMUTABLE or FLAG_MUTABLE.
        PendingIntent stopIntent = PendingIntent.getService(this, 0, new Intent(this, getClass()).setAction(ACTION_STOP),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);

        builder.setOngoing(true)
                .setContentTitle(getString(R.string.customer_display_service_notification))
                .setSmallIcon(android.R.drawable.ic_menu_slideshow)
                .addAction(android.R.drawable.ic_media_pause, ACTION_STOP, stopIntent)
        ;

        return builder.build();
    }

    @Override
    protected int getThemeId() {
        return R.style.AppTheme;
    }
}
