/*
 * Runs the whole playback path: AppHost shares a link to MainActivity, PlayYouTubeService asks the
 * Backend server started in setUp for the link's ids, and it plays each id as a track from
 * player_url. Every source is given a length of 5000 ms, so track times and track ends follow
 * looper time. Each player the app creates is recorded, and the newest one is taken as the one
 * playing. Because the list request and track loading run on the app's own threads, tests wait for
 * results with waitFor instead of relying on idling alone.
 */
package com.renlerio.user.tubeonbackground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.Backend;

@RunWith(RobolectricTestRunner.class)
public class PlayYouTubeServiceTest {

    /**
     * Two ids, aa and bb, after a leading word, so the status reads 1/2 and then 2/2.
     */
    private static final String TWO = "listen https://www.youtube.com/watch_videos?video_ids=aa,bb";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();
    private HttpServer backend;
    private AppHost host;

    @Before
    public void setUp() throws IOException {
        // Backend binds a fixed port, so it is stopped after every test to let the next test bind
        // it again.
        backend = Backend.start(Backend.PORT);
        // MediaInfo(5000, 0): every track lasts five seconds and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Set before AppHost launches MainActivity, so the launch skips the first-run path.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_First", false).commit();
        host = new AppHost(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() {
        backend.stop(0);
    }

    private MediaPlayer player() {
        return players.get(players.size() - 1);
    }

    private DataSource track() {
        return shadowOf(player()).getDataSource();
    }

    private void play(String shared, String status) throws InterruptedException {
        host.share(shared);
        // A filled total time means the track has been prepared, not just that its position was
        // announced.
        host.waitFor(status, () -> status.equals(host.text(R.id.sharedView)) && !host.text(R.id.textMaxTime).isEmpty());
    }

    private static DataSource audio(String id) {
        // The data source the app must set for a track: player_url followed by the video id.
        return DataSource.toDataSource(RuntimeEnvironment.getApplication().getString(R.string.player_url) + id);
    }

    @Test
    public void playsEachTrackInTurnThenStopsAndClearsTheScreen() throws InterruptedException {
        play(TWO, "1/2");
        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(audio("aa"), track());
        assertEquals("00:05", host.text(R.id.textMaxTime));
        host.pass(Duration.ofSeconds(2));
        assertEquals("00:02", host.text(R.id.textProgressTime));

        // Reaching the 5-second end makes the service move on to bb, which loads on another
        // thread.
        host.pass(Duration.ofSeconds(3));
        host.waitFor("2/2", () -> "2/2".equals(host.text(R.id.sharedView)) && player().isPlaying());
        assertEquals(audio("bb"), track());

        // After the last track ends, the service stops itself and AppHost destroys it; the screen
        // clears only after a further 1.1 s of looper time.
        host.pass(Duration.ofSeconds(5));
        assertNull(host.service);
        host.pass(Duration.ofMillis(1100));
        assertEquals("", host.text(R.id.sharedView));
        assertEquals("", host.text(R.id.textMaxTime));
        assertEquals("", host.text(R.id.textProgressTime));
        assertFalse(host.on(R.id.stopBtn) || host.on(R.id.nextBtn) || host.on(R.id.pauseBtn));
    }

    @Test
    public void lettingGoOfTheSeekBarMovesPlayback() throws InterruptedException {
        play(TWO, "1/2");
        SeekBar bar = host.main.get().findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        host.pass(Duration.ofMillis(500));
        listener.onStartTrackingTouch(bar);
        bar.setProgress(2000);
        listener.onStopTrackingTouch(bar);
        host.run();
        assertEquals(2000, player().getCurrentPosition());
        host.pass(Duration.ofMillis(500));
        assertEquals("00:02", host.text(R.id.textProgressTime));
    }

    @Test
    public void aTrackThatFailsToLoadIsSkippedAndAFailingLastOneStops() throws InterruptedException {
        // Preparing aa throws, so the first status that appears is already 2/2.
        ShadowMediaPlayer.addException(audio("aa"), new IOException("gone"));
        play(TWO, "2/2");
        assertEquals(audio("bb"), track());
        assertTrue(player().isPlaying());

        ShadowMediaPlayer.addException(audio("zz"), new IOException("gone"));
        // A single failing track leaves nothing to play, so the service stops itself.
        host.share("https://youtu.be/zz");
        host.waitFor("the service to stop", () -> host.service == null);
        host.pass(Duration.ofMillis(1100));
        assertEquals("", host.text(R.id.sharedView));
        assertFalse(host.on(R.id.stopBtn));
    }

    @Test
    public void aNewLinkWhileATrackLoadsPlaysTheNewListFromItsStart() throws InterruptedException {
        CountDownLatch loading = new CountDownLatch(1);
        CountDownLatch released = new CountDownLatch(1);
        // As on a device, a player released while it prepares fails to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            if (source.equals(audio("aa"))) {
                loading.countDown();
                try {
                    // Holds aa's preparation on the loading thread until the test has shared the
                    // second list.
                    released.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                throw new IllegalStateException("released");
            }
            return new MediaInfo(5000, 0);
        });
        host.share(TWO);
        host.waitFor("the first track to load", () -> loading.getCount() == 0);
        host.share("https://www.youtube.com/watch_videos?video_ids=cc,dd");
        // A second player means the service has started on the new list while aa still hangs in
        // preparation.
        host.waitFor("the new list's player", () -> players.size() == 2);
        released.countDown();
        // The late failure of the released aa must not disturb the new list, which plays from cc.
        host.waitFor("1/2", () -> "1/2".equals(host.text(R.id.sharedView)) && audio("cc").equals(track()) && player().isPlaying());
    }

    @Test
    public void controlsReachThePlayer() throws InterruptedException {
        play("https://www.youtube.com/watch_videos?video_ids=aa,bb,cc", "1/3");
        host.click(R.id.pauseBtn);
        assertFalse(player().isPlaying());
        assertTrue(host.on(R.id.playBtn));
        host.click(R.id.playBtn);
        assertTrue(player().isPlaying());
        assertFalse(host.on(R.id.playBtn));

        host.click(R.id.nextBtn);
        // nextBtn loads the next track on another thread, so the test waits for it.
        host.waitFor("the second track", () -> "2/3".equals(host.text(R.id.sharedView)) && player().isPlaying());
        assertEquals(audio("bb"), track());
        host.pass(Duration.ofSeconds(1));
        host.click(R.id.prevBtn);
        host.waitFor("the first track", () -> "1/3".equals(host.text(R.id.sharedView)) && player().isPlaying());
        assertEquals(audio("aa"), track());

        host.pass(Duration.ofSeconds(1));
        // The stop takes effect within the click's run(): the service is destroyed and every
        // control is disabled.
        host.click(R.id.stopBtn);
        assertNull(host.service);
        assertFalse(player().isPlaying());
        assertFalse(host.on(R.id.playBtn) || host.on(R.id.pauseBtn) || host.on(R.id.nextBtn) || host.on(R.id.prevBtn) || host.on(R.id.stopBtn));
    }

    @Test
    public void recreatedScreenShowsThePlaybackAndANewLinkReplacesTheList() throws InterruptedException {
        play(TWO, "1/2");
        // The recreated activity must show the running service's status and length without a new
        // share.
        host.main.recreate();
        host.run();
        assertEquals("1/2", host.text(R.id.sharedView));
        assertEquals("00:05", host.text(R.id.textMaxTime));

        // A new link replaces the old list, so the status reads 1/1 and cc plays.
        play("now https://youtu.be/cc", "1/1");
        assertEquals(audio("cc"), track());
        assertTrue(player().isPlaying());
    }

    @Test
    public void audioFocusAndCallsPauseAndResume() throws InterruptedException {
        play(TWO, "1/2");
        ShadowAudioManager audioManager = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        // The listener the service registered when it requested audio focus.
        AudioManager.OnAudioFocusChangeListener focus = audioManager.getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.run();
        assertFalse(player().isPlaying());
        assertTrue(host.on(R.id.playBtn));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.run();
        assertTrue(player().isPlaying());
        // Ducking lowers the volume to 0.1 instead of pausing, and regaining focus restores it to
        // 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(player()).getLeftVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(player()).getLeftVolume(), 0);

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses playback and returning to idle resumes it, checked without running the
        // looper.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(player().isPlaying());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(player().isPlaying());

        // A permanent loss of focus ends playback, and the service stops itself.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.run();
        assertNull(host.service);

        int made = players.size();
        // With the next focus request refused, a share must create no player, even after two real
        // seconds for the app's threads.
        audioManager.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        host.share(TWO);
        assertNull(host.service);
        Thread.sleep(2000);
        host.run();
        assertEquals(made, players.size());
    }
}
