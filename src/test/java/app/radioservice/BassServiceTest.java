/*
 * Checks BassService through Robolectric. Robolectric records started services without running
 * them, so each test feeds the captured intent to a service it built itself. A tap in
 * HomeActivityNew's Popular list must start playback of that row's link, and the next tap must
 * release the old player. A source that fails leaves no player. The activity's resume must start
 * the service only while none is running.
 */
package app.radioservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stw.bachataradio21.HomeActivityNewTest.load;
import static stw.bachataradio21.HomeActivityNewTest.tap;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.codec.radio.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;

import radioapi.RadioApi;
import stw.bachataradio21.HomeActivityNew;

@RunWith(RobolectricTestRunner.class)
public class BassServiceTest {

    /**
     * Serves the sample data for each test, so the Popular list loads with Station 10 first.
     */
    @Rule
    public RadioApi api = new RadioApi();

    /**
     * Checks that the intent carries the expected link, then delivers it by hand. It then advances
     * the clock so that the shadow player's asynchronous prepare completes and onPrepared starts
     * playback.
     */
    private static void play(BassService service, Intent intent, String link) {
        assertEquals(link, intent.getStringExtra(BassService.EXTRA_LINK));
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(DataSource.toDataSource(link), shadowOf(service.player).getDataSource());
        assertTrue(service.player.isPlaying());
    }

    @Test
    public void tappedStationPlaysPastTheAdRowAndTheNextTapSwitches() throws Exception {
        // Gives every data source a one-hour duration and no preparation delay, so any stream link
        // can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        HomeActivityNew activity = Robolectric.setupActivity(HomeActivityNew.class);
        load(activity);
        // the resume's start, with no station
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Discards that start so that the next recorded intent is the one from the tap.
        shadowOf(activity).clearStartedServices();
        BassService service = Robolectric.buildService(BassService.class).create().get();

        // Row 0 of Popular is Station 10, which has the most views (12).
        tap(activity, 0);
        assertEquals("Station 10", ((TextView) activity.findViewById(R.id.tv_now_playing)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_now_playing).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.seek_bar).getVisibility());
        play(service, shadowOf(activity).getNextStartedService(), "http://stream.test/10");
        MediaPlayer first = service.player;

        // wrapper position 9 is station 8, past the ad row
        tap(activity, 9);
        assertEquals("Station 2", ((TextView) activity.findViewById(R.id.tv_now_playing)).getText().toString());
        play(service, shadowOf(activity).getNextStartedService(), "http://stream.test/2");
        // A released player reaches END, which shows that play stopped the first stream before
        // opening the second.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        service.onDestroy();
        assertNull(service.player);
    }

    @Test
    public void stationThatCantBePlayedLeavesNoPlayer() {
        // Makes setDataSource throw for this link, which drives the catch branch in
        // BassService.play.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://stream.test/gone"), new IOException("gone"));
        Intent intent = new Intent().putExtra(BassService.EXTRA_LINK, "http://stream.test/gone");
        // startCommand passes the built intent to onStartCommand.
        BassService service = Robolectric.buildService(BassService.class, intent).create().startCommand(0, 1).get();
        assertNull(service.player);
    }

    @Test
    public void resumeStartsTheServiceOnlyWhenNoneIsRunning() {
        ActivityController<HomeActivityNew> controller = Robolectric.buildActivity(HomeActivityNew.class).setup();
        HomeActivityNew activity = controller.get();
        // Advances the main looper 600 ms so that the resume's service start runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(BassService.class.getName(), start.getComponent().getClassName());
        // a start with no station leaves it idle
        BassService service = Robolectric.buildService(BassService.class, start).create().startCommand(0, 1).get();
        assertNull(service.player);

        // Reports BassService as running through the shadow ActivityManager, so the next resume
        // must start nothing.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, BassService.class);
        shadowOf((ActivityManager) activity.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // No recorded intent after the second resume means the running-service check skipped the
        // start.
        assertNull(shadowOf(activity).getNextStartedService());
    }
}
