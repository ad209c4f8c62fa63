/*
 * Runs the player screen: it takes a link shared from another app, hands it to PlayYouTubeService,
 * and drives playback through local broadcasts. Button clicks and seek-bar releases send
 * ACTION_ACTIVITY_TO_SERVICE or ACTION_CHANGE_SEEK_BAR with a status code or position. Three inner
 * receivers apply what comes back to the status text, the buttons and the seek bar. The status
 * text, pause flag, playing flag and track length live in default shared preferences, and onCreate
 * rebuilds the screen from them. On the first run it asks for the phone-state permission and opens
 * the introduction instead of handling the launching intent.
 */
package com.renlerio.user.tubeonbackground;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * One instance is the listener for the buttons, the dialog and the seek bar, and onClick is
 * overloaded by parameter type.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, DialogInterface.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private ImageButton play;
    private ImageButton pause;
    private ImageButton next;
    private ImageButton stop;
    private ImageButton prev;
    private TextView sharedView;
    /**
     * The link cut from the last shared text. It is kept in a field but read only inside
     * handleSendText.
     */
    private String sharedLink;
    private ServiceReceiver serviceReceiver;
    private ProgressBarReceiver progressBarReceiver;
    private SeekBarReceiver seekBarReceiver;
    private ProgressBar progressBar;
    /**
     * Kept so that onClick(DialogInterface) can tell the about dialog's button apart from any
     * other dialog.
     */
    private AlertDialog about;
    /**
     * Mirrors the preference key is_First. It stays true until the phone-state permission is found
     * granted, after which false is stored.
     */
    private boolean isFirst;
    private boolean isPause;
    /**
     * Assigned only from IS_PLAYING in onCreate. Nothing in this class writes that key, so it
     * reflects what was stored when the activity was created.
     */
    private boolean isPlaying;
    private SeekBar seekBar;
    private TextView maxTimeView;
    private TextView progressTimeView;
    private SharedPreferences sp;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        isFirst = sp.getBoolean("is_First", true);

        seekBar = findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        // Stays disabled until a stored playing state or a new shared link enables it.
        seekBar.setEnabled(false);

        serviceReceiver = new ServiceReceiver();
        // Receivers are registered here and removed in onDestroy. Service updates therefore reach
        // the views for the activity's whole lifetime, including while it is in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, new IntentFilter(Constants.ACTION_SERVICE_TO_ACTIVITY));

        progressBarReceiver = new ProgressBarReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(progressBarReceiver, new IntentFilter(Constants.ACTION_PROGRESS_BAR));

        seekBarReceiver = new SeekBarReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(seekBarReceiver, new IntentFilter(Constants.ACTION_SEEK_BAR));

        sharedView = findViewById(R.id.sharedView);

        // The last status text the service sent, saved by ServiceReceiver. It is empty if none was
        // ever stored.
        String status = sp.getString(Constants.SP_STATUS, "");

        maxTimeView = findViewById(R.id.textMaxTime);
        progressTimeView = findViewById(R.id.textProgressTime);

        progressBar = findViewById(R.id.progressBar);
        // Shown only for a fixed time by showProgressBar.
        progressBar.setVisibility(View.INVISIBLE);

        play = findViewById(R.id.playBtn);
        pause = findViewById(R.id.pauseBtn);
        next = findViewById(R.id.nextBtn);
        stop = findViewById(R.id.stopBtn);
        prev = findViewById(R.id.prevBtn);
        play.setOnClickListener(this);
        pause.setOnClickListener(this);
        next.setOnClickListener(this);
        stop.setOnClickListener(this);
        prev.setOnClickListener(this);

        isPause = sp.getBoolean(Constants.IS_PAUSE, false);
        isPlaying = sp.getBoolean(Constants.IS_PLAYING, false);


        // Rebuilds the screen from preferences. The stored track length in milliseconds sets the
        // bar's maximum and the total time label; for example, 215000 shows 3:35.
        if (isPlaying) {
            sharedView.setText(status);
            seekBar.setEnabled(true);
            int max = sp.getInt(Constants.SEEK_BAR_MAX, 0);
            maxTimeView.setText(calcTime(max));
            seekBar.setMax(max);
        } else sharedView.setText(" ");


        // With nothing playing, every control starts disabled. The pause check below still
        // disables play or pause, which changes nothing when all are already off.
        if (!isPlaying) {
            disableBtn(play);
            disableBtn(pause);
            disableBtn(next);
            disableBtn(stop);
            disableBtn(prev);
        }

        // Exactly one of play and pause is made unusable, matching the stored pause flag.
        if (isPause) disableBtn(pause);
        else disableBtn(play);


        // If the permission is missing, the request's result callback finishes the first-run step;
        // otherwise it is done right here. Either way the introduction opens, and the launching
        // intent is not processed in this call.
        if (isFirst) {
            // Request code 1 is passed, but onRequestPermissionsResult does not check the code.
            if (ActivityCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_PHONE_STATE"}, 1);
            else {
                isFirst = false;
                sp.edit().putBoolean("is_First", isFirst).apply();
                startActivity(new Intent(this, AboutActivity.class));
            }
        } else setNewTube(getIntent());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.about: {
                // A new dialog is built each time and stored, so that its positive button can be
                // recognised in onClick.
                about = new AlertDialog.Builder(this).setMessage(R.string.text_about)
                        .setPositiveButton(R.string.to_about_activity, this).create();
                about.show();
                break;
            }
            case R.id.policy: {
                // Opens the policy address from resources in whatever app handles ACTION_VIEW for
                // it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.policy_url)));
                startActivity(browserIntent);
                break;
            }
            case R.id.share: {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.text_to_share));
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
                break;
            }
            case R.id.goToYouTube: {
                // Views the bare vnd.youtube scheme URI, with no video id.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://"));
                startActivity(intent);
                break;
            }
        }
        // Every item, handled or not, falls through to the base class, and its result is returned.
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Only the about dialog's positive button acts; other dialogs and buttons are ignored.
        if (dialogInterface == about) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    startActivity(new Intent(this, AboutActivity.class));
                    break;
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setNewTube(intent);
    }

    private void setNewTube(Intent intent) {
        // Replacing the stored intent makes getIntent return the newest share in later calls.
        setIntent(intent);
        Log.e("newIntent", getIntent().toString());
        String action = intent.getAction();
        String type = intent.getType();

        // Any ACTION_SEND with a non-null MIME type counts, because the type itself is not
        // checked. The progress bar is shown even when no link is found.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            handleSendText(intent);
            showProgressBar();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            isFirst = false;
            sp.edit().putBoolean("is_First", isFirst).apply();

            startActivity(new Intent(this, AboutActivity.class));
        } else Toast.makeText(this, "Can't listen music ...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Enables the transport buttons and seek bar before checking the text, so they are on even
     * when the share carries no link.
     */
    private void handleSendText(Intent intent) {
        enableBtn(pause);
        enableBtn(next);
        enableBtn(stop);
        enableBtn(prev);
        disableBtn(play);
        seekBar.setEnabled(true);
        Log.e("oldIntent", getIntent().toString());
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText == null) return;
        // Keep only the link part of the shared text
        String[] linkParts = sharedText.split("http");
        // A text such as 'Song ' followed by a link starting with https splits into 'Song ' and
        // the link minus its leading http, which the next line puts back. Text without http yields
        // one part and returns. Anything after a second http is dropped.
        if (linkParts.length < 2) return;
        sharedLink = "http" + linkParts[1];

        Log.e(Constants.INTENT, sharedLink);

        // Removing the text makes any later pass over this same intent object stop at the null
        // check above.
        intent.removeExtra(Intent.EXTRA_TEXT);

        if (sharedText != null) {
            // Without a stored playing state, the service is started with the link under the extra
            // key sharedText. Otherwise the link goes to the running service in a NEW status
            // broadcast.
            if (!isPlaying) {
                Intent serviceIntent = new Intent(this, PlayYouTubeService.class);
                serviceIntent.putExtra("sharedText", sharedLink);
                startService(serviceIntent);
            } else {
                Intent broadcastIntent = new Intent(Constants.ACTION_ACTIVITY_TO_SERVICE);
                broadcastIntent.putExtra(Constants.EXTRA_ACTIVITY_STATUS, Constants.NEW_EXTRA_ACTIVITY_TO_SERVICE);
                broadcastIntent.putExtra(Constants.EXTRA_NEW_SHARED_TEXT, sharedLink);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // One intent per click; each case adds its status code before sending.
        Intent broadcastIntent = new Intent(Constants.ACTION_ACTIVITY_TO_SERVICE);

        switch (view.getId()) {
            case R.id.playBtn: {
                broadcastIntent.putExtra(Constants.EXTRA_ACTIVITY_STATUS, Constants.PLAY_EXTRA_ACTIVITY_TO_SERVICE);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                // The pause state is persisted so that the next onCreate disables the right one of
                // play and pause.
                sp.edit().putBoolean(Constants.IS_PAUSE, false).apply();
                disableBtn(play);
                enableBtn(pause);
                break;
            }
            case R.id.pauseBtn: {
                broadcastIntent.putExtra(Constants.EXTRA_ACTIVITY_STATUS, Constants.PAUSE_EXTRA_ACTIVITY_TO_SERVICE);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                sp.edit().putBoolean(Constants.IS_PAUSE, true).apply();
                enableBtn(play);
                disableBtn(pause);
                break;
            }
            case R.id.stopBtn: {
                // Stop turns off every control and the seek bar, and it leaves IS_PAUSE unchanged.
                broadcastIntent.putExtra(Constants.EXTRA_ACTIVITY_STATUS, Constants.STOP_EXTRA_ACTIVITY_TO_SERVICE);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                disableBtn(play);
                disableBtn(pause);
                disableBtn(next);
                disableBtn(prev);
                disableBtn(stop);
                seekBar.setEnabled(false);
                break;
            }
            case R.id.nextBtn: {
                // The controls are locked for one second, so taps during that time send nothing.
                // Afterwards next, prev and pause come back, while play stays disabled.
                disableBtn(next);
                disableBtn(prev);
                disableBtn(play);
                disableBtn(pause);
                // The handler is created on the main thread, so its runnable runs there and may
                // touch the views.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        enableBtn(next);
                        enableBtn(prev);
                        enableBtn(pause);
                    }
                }, 1000);
                broadcastIntent.putExtra(Constants.EXTRA_ACTIVITY_STATUS, Constants.NEXT_EXTRA_ACTIVITY_TO_SERVICE);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                break;
            }
            case R.id.prevBtn: {
                disableBtn(next);
                disableBtn(prev);
                disableBtn(play);
                disableBtn(pause);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        enableBtn(next);
                        enableBtn(prev);
                        enableBtn(pause);
                    }
                }, 1000);
                broadcastIntent.putExtra(Constants.EXTRA_ACTIVITY_STATUS, Constants.PREV_EXTRA_ACTIVITY_TO_SERVICE);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                break;
            }
        }
    }



    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The bar's progress is in milliseconds, the unit the service seeks in.
        Intent broadcastIntent = new Intent(Constants.ACTION_CHANGE_SEEK_BAR);
        // Sent once when the finger lifts, not on every move, since onProgressChanged does
        // nothing.
        broadcastIntent.putExtra(Constants.EXTRA_CHANGE_SEEK_BAR, seekBar.getProgress());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Formats milliseconds as mm:ss below an hour; for example, 65000 gives 01:05. From an hour up
     * it uses h:mm:ss; 3725000 gives hour 1, min 2, sec 5, so 1:02:05. Minutes are always two
     * digits and hours are never padded.
     */
    private String calcTime(int time) {
        int hour = time / (60 * 60 * 1000);
        int min = (time % (60 * 60 * 1000)) / (60 * 1000);
        int sec = ((time % (60 * 60 * 1000)) % (60 * 1000)) / (1000);

        String minutes;
        if (min == 0) minutes = "00:";
        else if (min < 10) minutes = "0" + min + ":";
        else minutes = min + ":";

        String seconds;
        if (sec == 0) seconds = "00";
        else if (sec < 10) seconds = "0" + sec;
        else seconds = "" + sec;

        String formatedTime;
        if (hour == 0) formatedTime = minutes + seconds;
        else formatedTime = hour + ":" + minutes + seconds;

        return formatedTime;
    }

    /**
     * Enabled buttons show the black icon, and disableBtn sets the white one. A button that
     * matches none of play, pause, prev or next is treated as stop.
     */
    private void enableBtn(ImageButton button) {
        button.setEnabled(true);
        if (button == play) play.setImageResource(R.drawable.play_black);
        else if (button == pause) pause.setImageResource(R.drawable.pause_black);
        else if (button == prev) prev.setImageResource(R.drawable.previous_black);
        else if (button == next) next.setImageResource(R.drawable.next_black);
        else stop.setImageResource(R.drawable.stop_black);

    }

    private void disableBtn(ImageButton button) {
        button.setEnabled(false);
        if (button == play) play.setImageResource(R.drawable.play_white);
        else if (button == pause) pause.setImageResource(R.drawable.pause_white);
        else if (button == prev) prev.setImageResource(R.drawable.previous_white);
        else if (button == next) next.setImageResource(R.drawable.next_white);
        else stop.setImageResource(R.drawable.stop_white);
    }

    /**
     * Each call shows the bar for a fixed three seconds, independent of what the service reports.
     */
    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("destroy", "destroy");
        // Matches the three registrations made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressBarReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(seekBarReceiver);
    }


    /**
     * Applies player state codes from EXTRA_PROGRESS_BAR. A missing extra reads as 0, which
     * matches no case and changes nothing.
     */
    public class ProgressBarReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int extra = intent.getIntExtra(Constants.EXTRA_PROGRESS_BAR, 0);
            switch (extra) {
                case Constants.START_EXTRA_PROGRESS_BAR: {
                    // While playing, only pause is usable.
                    disableBtn(play);
                    enableBtn(pause);
                    break;
                }
                case Constants.PAUSE_EXTRA_PROGRESS_BAR: {
                    enableBtn(play);
                    disableBtn(pause);
                    break;
                }
                case Constants.NEXT_EXTRA_PROGRESS_BAR: {
                    showProgressBar();
                    break;
                }
                // Mirrors the stop button: every control and the seek bar are turned off.
                case Constants.STOP_EXTRA_PROGRESS_BAR: {
                    disableBtn(play);
                    disableBtn(pause);
                    disableBtn(next);
                    disableBtn(prev);
                    disableBtn(stop);
                    seekBar.setEnabled(false);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 100);
                    break;
                }
            }
        }
    }

    /**
     * The max extra doubles as a mode: -1 clears both labels and zeroes the bar, 0 means a
     * progress update, and any other value sets the track length. For example, max 0 with progress
     * 90000 shows 01:30 and moves the bar there. A message carrying a length ignores its progress.
     */
    public class SeekBarReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int max = intent.getIntExtra(Constants.EXTRA_SEEK_BAR_MAX, 0);
            int progress = intent.getIntExtra(Constants.EXTRA_SEEK_BAR_PROGRESS, 0);
            switch (max) {
                case -1: {
                    maxTimeView.setText("");
                    seekBar.setMax(0);
                    progressTimeView.setText("");
                    break;
                }
                case 0: {
                    progressTimeView.setText(calcTime(progress));
                    seekBar.setProgress(progress);
                    break;
                }
                // Only the views are updated here; this class never writes SEEK_BAR_MAX, which
                // onCreate reads.
                default: {
                    maxTimeView.setText(calcTime(max));
                    seekBar.setMax(max);
                }
            }
        }
    }

    /**
     * Shows the service's status text and saves it under SP_STATUS, where onCreate reads it back
     * when the playing flag is set.
     */
    public class ServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String extra = intent.getStringExtra(Constants.EXTRA_SERVICE_STATUS);

            sharedView.setText(extra);
            sp.edit().putString(Constants.SP_STATUS, extra).apply();
        }
    }
}
