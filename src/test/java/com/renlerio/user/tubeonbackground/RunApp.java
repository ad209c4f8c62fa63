/*
 * A manual run rather than a check: one test launches the app, grants its permission, shares the
 * text of the share property, plays for some seconds of looper time, then renders the window to a
 * PNG and prints the status, the times and the enabled buttons. Track lengths are read from the
 * WAV headers that player_url serves, so the shown times match the served audio.
 */
package com.renlerio.user.tubeonbackground;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

/**
 * Starts the app in its host here, Robolectric, and plays the Android system's part around it. With
 * the backend stand-in running: mvn -q test -Dtest=RunApp -Dshare="Listen https://youtu.be/ab"
 * It launches MainActivity from the launcher, allows the permission it asks for, shares -Dshare,
 * lets -Dseconds (5 by default) pass, saves the screen to target/screen.png and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    private static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";

    @Test
    public void run() throws Exception {
        // DataSource keeps its URL in the dataSource field, which is read by reflection.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(wavLength(ReflectionHelpers.getField(source, "dataSource")), 0));
        AppHost host = new AppHost(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Grants the permission in the shadow too, so the app's later checks of it pass, then
        // answers the pending request with code 1.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE);
        host.main.get().onRequestPermissionsResult(1, new String[]{READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Without the share property the empty text holds no link, so waitFor times out after ten
        // seconds.
        host.share(System.getProperty("share", ""));
        host.waitFor("the first track", () -> !host.text(R.id.textMaxTime).isEmpty());
        for (long second = Long.getLong("seconds", 5); second > 0; second--) {
            host.pass(Duration.ofSeconds(1));
            // A short real sleep each second gives the app's own threads, such as the next track's
            // loading, time to run.
            Thread.sleep(100);
        }

        View screen = host.main.get().getWindow().getDecorView();
        // Under NATIVE graphics mode, drawing the laid-out decor view produces real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder on = new StringBuilder();
        String[] names = {"prev", "play", "pause", "stop", "next"};
        int[] ids = {R.id.prevBtn, R.id.playBtn, R.id.pauseBtn, R.id.stopBtn, R.id.nextBtn};
        for (int i = 0; i < ids.length; i++) {
            if (host.on(ids[i])) on.append(' ').append(names[i]);
        }
        System.out.println("status: " + host.text(R.id.sharedView)
                + "\ntime: " + host.text(R.id.textProgressTime) + " / " + host.text(R.id.textMaxTime)
                + "\nbuttons on:" + on
                + "\nscreen: target/screen.png");
    }

    /** A track's length in milliseconds, from the header of the WAV that the stand-in serves. */
    private static int wavLength(String url) {
        try (InputStream in = new URL(url).openStream()) {
            byte[] header = new byte[44];
            new DataInputStream(in).readFully(header);
            ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            // In a 44-byte WAV header, offset 40 holds the data byte count and offset 28 the byte
            // rate, so bytes × 1000 / rate gives milliseconds; for example, 24000 bytes at 8000
            // bytes/s gives 3000 ms. The long product keeps bytes × 1000 from overflowing int.
            return (int) (wav.getInt(40) * 1000L / wav.getInt(28));
        } catch (IOException e) {
            throw new IllegalArgumentException(url, e);
        }
    }
}
