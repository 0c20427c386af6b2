/*
 * Holds at most one MediaPlayer. Each start command that carries a link extra releases the current
 * player and prepares a new one asynchronously; the new player starts itself once it is prepared.
 * A start without the extra, including a restart after START_STICKY with a null intent, leaves any
 * player as it is.
 */
package app.radioservice;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import app.util.Logger;

import java.io.IOException;

/**
 * The player service: plays the station link it is started with. A new station stops the one
 * playing; a start with no station leaves it running idle.
 */
public class BassService extends Service {

    public static final String EXTRA_LINK = "link";

    /**
     * Null when nothing is loaded: before the first link, after a failed setDataSource, and after
     * onDestroy.
     */
    MediaPlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String link = intent == null ? null : intent.getStringExtra(EXTRA_LINK);
        if (link != null) {
            play(link);
        }
        return START_STICKY;
    }

    private void play(String link) {
        // Releasing first keeps two streams from playing at once when the user switches station.
        stop();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        try {
            player.setDataSource(link);
            player.prepareAsync();
        } catch (IOException e) {
            Logger.error("  Can't play " + link + ": " + e);
            // Drops the half-built player so that the field is null after a failure.
            stop();
        }
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
