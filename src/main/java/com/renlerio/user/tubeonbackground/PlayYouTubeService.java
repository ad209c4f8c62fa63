/*
 * Runs as a foreground service that posts a shared link and the device's ANDROID_ID to a server,
 * receives a JSON list of track strings, and streams them one after another with MediaPlayer from
 * the player URL plus each string. onStartCommand starts the fetch on a new thread, and its result
 * reaches the main thread, which builds a player and hands loading to PlayAudioTask. onPrepared
 * starts playback and the seek-bar reports, and onCompletion moves on through nextPlayer until the
 * index passes the list's end, when stopPlayer stops the service. The activity drives play, pause,
 * next, previous, stop, seek and new links through local broadcasts, and gets status, seek-bar and
 * progress-bar broadcasts back. count, list and mediaPlayer are shared state, and the identity of
 * list and mediaPlayer tells late fetches and tasks whether they are still current.
 */
package com.renlerio.user.tubeonbackground;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayYouTubeService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener,
        AudioManager.OnAudioFocusChangeListener {

    // Shared by the main thread and the PlayAudioTask thread.
    private volatile int count;
    /**
     * Holds the current track strings; callers compare the reference, not the contents, so
     * replacing it (new link or onDestroy) marks every fetch and task holding the old list as
     * stale.
     */
    private volatile ArrayList<String> list;
    /**
     * Null whenever no player exists; most controls and callbacks check this before acting, and
     * killMediaPlayer sets it back to null.
     */
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private PlayerReceiver playerReceiver;
    private SeekBarReceiver seekBarReceiver;
    private SharedPreferences sp;
    private ContentResolver contentResolver;
    private String userPhoneId;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    /**
     * Set only when a ringing or off-hook call paused an existing player, so going idle resumes
     * just that case.
     */
    private boolean ongoingCall=false;
    /**
     * Replaced with a new client by each fetch thread.
     */
    private OkHttpClient client;

    @Override
    public void onCreate() {
        super.onCreate();
        // Call listening starts before any player exists; the listener acts only once mediaPlayer
        // is set.
        callStateListener();
        playerReceiver = new PlayerReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, new IntentFilter(Constants.ACTION_ACTIVITY_TO_SERVICE));
        seekBarReceiver = new SeekBarReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(seekBarReceiver, new IntentFilter(Constants.ACTION_CHANGE_SEEK_BAR));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String youTubeLink = "";

        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Marks playback as running in the default preferences; onDestroy writes false.
        sp.edit().putBoolean(Constants.IS_PLAYING, true).apply();

        contentResolver = getApplicationContext().getContentResolver();
        // A null intent throws here and is caught, leaving the link as the empty string; an intent
        // without the extra gives null instead.
        try {
            youTubeLink = intent.getStringExtra("sharedText");
        }catch (NullPointerException ne){
            ne.printStackTrace();
        }

        userPhoneId = Settings.Secure.getString(contentResolver,
                Settings.Secure.ANDROID_ID);

        Intent notificationIntent = new Intent(this, MainActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(this)
                .setContentTitle("Dark Tube")
                .setContentText("Open Application")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false).build();

        // Keeps the service in the foreground with a notification that opens MainActivity;
        // onDestroy cancels it by the same ID.
        startForeground(Constants.NOTIFICATION_ID, notification);
        getAudioList(youTubeLink);

        // Starting an activity from a service context needs a new task.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(notificationIntent);
        // If focus is refused the service stops. onDestroy then drops the list that the fetch
        // thread started above is filling, so it starts no player.
        if (!requestAudioFocus()) {
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Resets the index and list before the request thread starts. The thread hands the tracks it
     * finds to the main thread, which plays them unless a newer link or onDestroy has replaced
     * this request's list. A failed request hands on no tracks, and the service then stops.
     */
    private void getAudioList(final String youTubeLink) {
        // count and list are reset on the calling thread before the fetch begins, and pending
        // remembers this request's list. If a second link arrives before the first fetch returns,
        // list is replaced again, the first result's check list == pending fails, and only the
        // second list plays.
        count = 0;
        list = new ArrayList<>();
        final ArrayList<String> pending = list;
        Thread newThread = new Thread(new Runnable() {
            @Override
            public void run() {

                Log.e("threadstart", "thread started");
                JSONObject postData = new JSONObject();
                try {
                    postData.put("url", youTubeLink);
                    Log.e("url", youTubeLink);
                    postData.put("userPhoneId", userPhoneId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                 client = new OkHttpClient();

                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(JSON, postData.toString());

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.server_url))
                        .post(body)
                        .build();
                final ArrayList<String> tracks = new ArrayList<>();
                // try-with-resources closes the response on every path, including the caught
                // failures.
                try (Response response = client.newCall(request).execute()) {

                    StringBuilder stringBuilder = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.body().byteStream()));

                    // Lines are joined without their breaks, which JSON parsing does not need.
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        stringBuilder.append(line);
                    }
                    Log.e("response", stringBuilder.toString());

                    JSONObject root = new JSONObject(stringBuilder.toString());
                    // Expects a top-level object whose "list" array holds the track strings; a
                    // missing "list" throws JSONException and leaves tracks empty.
                    JSONArray trackArray = root.getJSONArray("list");

                    for (int i = 0; i < trackArray.length(); i++) {
                        tracks.add(trackArray.getString(i));
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                // Posting to the main looper keeps the swap of list and the call to playAudio on
                // the same thread as the controls that also change them.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        // An empty tracks list still goes on: PlayAudioTask fails to read index 0,
                        // moves count to 1, and nextPlayer finds 1 is not below 0 and stops the
                        // service.
                        if (list == pending) {
                            list = tracks;
                            playAudio();
                        }
                    }
                });
            }
        });
        newThread.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void playAudio() {
        // The old player is released first, so at most one player exists; a task still loading the
        // old one then sees it replaced.
        killMediaPlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        // Loading runs off the main thread because prepare blocks while the stream is opened.
        new PlayAudioTask().execute();

    }

    /**
     * Does nothing without a player; otherwise resets and releases it and clears the field so
     * later null checks skip it.
     */
    private void killMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called once per prepared track: sends the duration in milliseconds as the seek bar's
     * maximum, stores it in preferences, and starts the position reports.
     */
    private void reportToSeekBar() {
        if (mediaPlayer != null) {
            Intent intent = new Intent(Constants.ACTION_SEEK_BAR);
            intent.putExtra(Constants.EXTRA_SEEK_BAR_MAX, mediaPlayer.getDuration());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            sp.edit().putInt(Constants.SEEK_BAR_MAX, mediaPlayer.getDuration()).apply();
            seekBarProgress();
        }
    }

    private void seekBarProgress() {
        if (mediaPlayer != null) {
            Intent intent = new Intent(Constants.ACTION_SEEK_BAR);
            intent.putExtra(Constants.EXTRA_SEEK_BAR_PROGRESS, mediaPlayer.getCurrentPosition());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        if (mediaPlayer != null) {
            // Reposts itself every 1000 ms and stops on the first run that finds mediaPlayer null,
            // as after stopPlayer or onDestroy.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    seekBarProgress();
                }
            }, 1000);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releasing the player here also ends the seek-bar loop at its next tick.
        killMediaPlayer();
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sp.edit().putBoolean(Constants.IS_PLAYING, false).apply();

        // A list still being fetched is dropped, so it starts no player in a stopped service.
        list = new ArrayList<>();
        // removeAudioFocus reads audioManager, which requestAudioFocus sets in onStartCommand.
        removeAudioFocus();

        NotificationManager notificationManager = ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE));
        notificationManager.cancel(Constants.NOTIFICATION_ID);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);

        // Stops the call-state callbacks registered in onCreate.
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(seekBarReceiver);
    }

    /**
     * Stops and releases the player at once and asks the service to stop; the reset broadcasts go
     * out 1100 ms later on the main thread.
     */
    public void stopPlayer() {

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            killMediaPlayer();
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                Intent intent = new Intent(Constants.ACTION_SERVICE_TO_ACTIVITY);
                // An empty status replaces the "n/total" text that PlayAudioTask sends; a maximum
                // of -1 and a stored maximum of 0 reset the seek bar.
                intent.putExtra(Constants.EXTRA_SERVICE_STATUS, "");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                intent = new Intent(Constants.ACTION_SEEK_BAR);
                intent.putExtra(Constants.EXTRA_SEEK_BAR_MAX, -1);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                sp.edit().putInt(Constants.SEEK_BAR_MAX, 0).apply();

                intent = new Intent(Constants.ACTION_PROGRESS_BAR);
                intent.putExtra(Constants.EXTRA_PROGRESS_BAR, Constants.STOP_EXTRA_PROGRESS_BAR);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        }, 1100);
        stopSelf();
    }

    /**
     * Resumes only an existing player that is not playing; used by the PLAY command and after a
     * call ends.
     */
    public void startPlayer() {

        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    public void pausePlayer() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * count already names the next index, since each load moves it on, so playAudio here plays the
     * following track. With three tracks, after the third loads count is 3, 3 < 3 fails, and the
     * player stops instead. Nothing happens before the first player exists.
     */
    public void nextPlayer() {

        if (mediaPlayer != null) {
            Intent intent = new Intent(Constants.ACTION_PROGRESS_BAR);
            if (count < list.size()) {
                intent.putExtra(Constants.EXTRA_PROGRESS_BAR, Constants.NEXT_EXTRA_PROGRESS_BAR);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                playAudio();
            } else {
                stopPlayer();
            }
        }
    }

    /**
     * Because count is one past the playing track, stepping back two reaches the previous one:
     * playing index 2 leaves count at 3, and 3 - 2 gives 1. At count 1 the first track is playing
     * and restarts, as index 0 does while count is still 0. The NEXT progress-bar signal is reused
     * here.
     */
    public void prevPlayer() {

        if (mediaPlayer != null) {
            Intent intent = new Intent(Constants.ACTION_PROGRESS_BAR);
            intent.putExtra(Constants.EXTRA_PROGRESS_BAR, Constants.NEXT_EXTRA_PROGRESS_BAR);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            if (count == 0) {
                playAudio();
            } else if (count == 1) {
                count = count - 1;
                playAudio();
            } else {
                count = count - 2;
                playAudio();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        nextPlayer();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as the source is ready, then the seek bar gets its maximum.
        mp.start();
        reportToSeekBar();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("error", "error");
        // Returning false makes MediaPlayer go on to call onCompletion, which advances to the next
        // track.
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    /**
     * Tells the activity to show playing on regaining focus, paused on a transient loss and
     * stopped on a permanent loss. A duck lowers the volume to 0.1, and the next gain restores 1.0.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

        // Focus changes that arrive before the first player exists are ignored.
        if (mediaPlayer != null) {
            Intent intent = new Intent(Constants.ACTION_PROGRESS_BAR);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN: {
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }
                    intent.putExtra(Constants.EXTRA_PROGRESS_BAR, Constants.START_EXTRA_PROGRESS_BAR);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    mediaPlayer.setVolume(1.0f, 1.0f);
                    break;
                }
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                    intent.putExtra(Constants.EXTRA_PROGRESS_BAR, Constants.PAUSE_EXTRA_PROGRESS_BAR);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    break;
                }
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.setVolume(0.1f, 0.1f);
                    }
                    break;
                }
                case AudioManager.AUDIOFOCUS_LOSS: {
                    stopPlayer();
                    // stopPlayer sends its own STOP signal 1100 ms later; this one reaches the
                    // activity at once.
                    intent.putExtra(Constants.EXTRA_PROGRESS_BAR, Constants.STOP_EXTRA_PROGRESS_BAR);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    break;
                }
            }
        }
    }

    private boolean requestAudioFocus() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Asks for lasting focus on the music stream; later changes arrive in onAudioFocusChange.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private boolean removeAudioFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    /**
     * Loads the player and list that are current when it is made. Next, previous and stop replace
     * the player on the main thread, and a new link or onDestroy the list; the task then leaves
     * playback to what replaced them.
     */
    private class PlayAudioTask extends AsyncTask<Void, Void, Void> {

        /**
         * Captured on the main thread when playAudio builds the task, so later comparisons with
         * mediaPlayer and list show whether next, stop or a new link replaced them.
         */
        private final MediaPlayer player = mediaPlayer;
        private final ArrayList<String> tracks = list;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The source is player_url with the track string at count appended; an index past
                // the end throws here and is handled like any load failure.
                player.setDataSource(getResources().getString(R.string.player_url) + tracks.get(count));
                Log.e("getSong", getResources().getString(R.string.player_url) + tracks.get(count)+"   count = "+count);
                player.prepare();

            } catch (Exception e) {
                e.printStackTrace();
                // A replaced list means a newer request owns count, so this task leaves it alone.
                if (tracks != list) return null;
                // count moves past the failed track before nextPlayer tries the one after it.
                count++;
                // The next track, or the stop after the last, starts on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (player == mediaPlayer && tracks == list) nextPlayer();
                    }
                });
                return null;
            }
            if (tracks != list) return null;

            // The status is one-based: loading index 0 of 3 sends "1/3". count then moves to the
            // next index, which nextPlayer and prevPlayer rely on.
            String status = ((count + 1) + "/" + list.size());
            Intent intent = new Intent(Constants.ACTION_SERVICE_TO_ACTIVITY);
            intent.putExtra(Constants.EXTRA_SERVICE_STATUS, status);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            count++;

            return null;
        }
    }

    /**
     * Commands from the activity's controls and new links. A missing extra reads as 0 and is
     * ignored.
     */
    public class PlayerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            int order = intent.getIntExtra(Constants.EXTRA_ACTIVITY_STATUS, 0);
            switch (order) {
                case Constants.PLAY_EXTRA_ACTIVITY_TO_SERVICE: {
                    startPlayer();
                    break;
                }
                case Constants.PAUSE_EXTRA_ACTIVITY_TO_SERVICE: {
                    pausePlayer();
                    break;
                }
                case Constants.NEXT_EXTRA_ACTIVITY_TO_SERVICE: {
                    nextPlayer();
                    break;
                }
                case Constants.STOP_EXTRA_ACTIVITY_TO_SERVICE: {
                    stopPlayer();
                    break;
                }
                case Constants.PREV_EXTRA_ACTIVITY_TO_SERVICE: {
                    prevPlayer();
                    break;
                }
                case Constants.NEW_EXTRA_ACTIVITY_TO_SERVICE: {
                    // Replaces list at once, so the old fetch's result and any task loading the
                    // old list are discarded; the current player keeps going until the new list
                    // arrives and playAudio replaces it.
                    getAudioList(intent.getStringExtra(Constants.EXTRA_NEW_SHARED_TEXT));
                    break;
                }
            }
        }
    }

    /**
     * Moves the playing track to where the user let go of the seek bar, in milliseconds.
     */
    public class SeekBarReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mediaPlayer != null) {
                // A missing extra seeks to the start.
                mediaPlayer.seekTo(intent.getIntExtra(Constants.EXTRA_CHANGE_SEEK_BAR, 0));
            }
        }
    }

    /**
     * Ringing or off-hook pauses an existing player; returning to idle resumes it only if a call
     * paused it.
     */
    private void callStateListener() {
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK: {

                        if (mediaPlayer != null) {
                            pausePlayer();
                            ongoingCall=true;
                        }
                        break;
                    }
                    case TelephonyManager.CALL_STATE_RINGING: {

                        if (mediaPlayer != null) {
                            pausePlayer();
                            ongoingCall=true;
                        }
                        break;
                    }
                    case TelephonyManager.CALL_STATE_IDLE: {
                        if (mediaPlayer!=null && ongoingCall){
                            ongoingCall=false;
                            startPlayer();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
}
