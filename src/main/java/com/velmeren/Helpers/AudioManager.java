/*
 * Plays short audio cues against the current activity from ActivityManagerBase: scanError plays a
 * bundled raw resource through a new MediaPlayer, and notificationRingtone plays the system
 * default notification tone; any failure is only logged.
 */
package com.velmeren.Helpers;

import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.velmeren.R;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.LogManager;

public final class AudioManager extends ActivityManagerBase {
    public static void scanError() {
        playSound(R.raw.scan_error);
    }

    public static void notificationRingtone() {
        playRingtone(RingtoneManager.TYPE_NOTIFICATION);
    }

    public static void playSound(int resId) {
        try {
            MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), resId);
            // Each call creates its own player, and releasing it on completion frees it once the
            // sound ends.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mediaPlayer.start();
        } catch (Exception e) {
            LogManager.log(e);
        }
    }

    public static void playRingtone(int type) {
        try {
            // Resolves the default sound for the given RingtoneManager type, e.g.
            // TYPE_NOTIFICATION.
            Uri notification = RingtoneManager.getDefaultUri(type);
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), notification);
            ringtone.play();
        } catch (Exception e) {
            LogManager.log(e);
        }
    }
}
