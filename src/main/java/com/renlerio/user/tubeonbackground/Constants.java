/*
 * Gathers the string and int keys shared between the main activity and the playback service. These
 * are local broadcast action names, intent extra keys, preference keys and integer status codes
 * carried in those extras.
 */
package com.renlerio.user.tubeonbackground;

public class Constants {

    /**
     * Actions are full package-qualified names. MainActivity registers receivers for the
     * service-to-activity, progress bar and seek bar actions, and it sends the other two.
     */
    public static final String ACTION_ACTIVITY_TO_SERVICE = "com.renlerio.user.tubeonbackground.ACTION_ACTIVITY_TO_SERVICE";
    public static final String ACTION_SERVICE_TO_ACTIVITY = "com.renlerio.user.tubeonbackground.ACTION_SERVICE_TO_ACTIVITY";
    public static final String ACTION_PROGRESS_BAR = "com.renlerio.user.tubeonbackground.ACTION_PROGRESS_BAR";
    public static final String ACTION_SEEK_BAR = "com.renlerio.user.tubeonbackground.ACTION_SEEK_BAR";
    public static final String ACTION_CHANGE_SEEK_BAR = "com.renlerio.user.tubeonbackground.ACTION_CHANGE_SEEK_BAR";
    public static final String EXTRA_ACTIVITY_STATUS = "extraActivityStatus";
    public static final String EXTRA_SERVICE_STATUS = "extraServiceStatus";
    public static final String EXTRA_PROGRESS_BAR = "extraProgressBar";
    public static final String EXTRA_SEEK_BAR_MAX = "extraSeekBarMax";
    public static final String EXTRA_SEEK_BAR_PROGRESS = "extraSeekBarProgress";
    public static final String EXTRA_CHANGE_SEEK_BAR = "extraChangeSeekBar";
    public static final String EXTRA_NEW_SHARED_TEXT = "newSharedTextExtra";
    public static final String INTENT = "intent";
    /**
     * Keys into the default shared preferences. MainActivity reads all four when it is created and
     * writes SP_STATUS and IS_PAUSE.
     */
    public static final String SP_STATUS = "spStatus";
    public static final String IS_PAUSE = "isPause";
    public static final String IS_PLAYING = "isPlaying";
    public static final String SEEK_BAR_MAX = "SeekBarMax";

    /**
     * Codes sent in EXTRA_ACTIVITY_STATUS. No two int constants in this class share a value.
     */
    public static final int PLAY_EXTRA_ACTIVITY_TO_SERVICE = 1;
    public static final int PAUSE_EXTRA_ACTIVITY_TO_SERVICE = 2;
    public static final int NEXT_EXTRA_ACTIVITY_TO_SERVICE = 3;
    public static final int STOP_EXTRA_ACTIVITY_TO_SERVICE = 4;
    public static final int PREV_EXTRA_ACTIVITY_TO_SERVICE = 9;
    public static final int NEW_EXTRA_ACTIVITY_TO_SERVICE = 30;
    /**
     * Codes sent in EXTRA_PROGRESS_BAR. MainActivity's progress bar receiver reacts to START,
     * PAUSE, NEXT and STOP and ignores any other value.
     */
    public static final int NEXT_EXTRA_PROGRESS_BAR = 5;
    public static final int STOP_EXTRA_PROGRESS_BAR = 6;
    public static final int WAIT_EXTRA = 7;
    public static final int PLAY_EXTRA = 8;
    public static final int PAUSE_EXTRA_PROGRESS_BAR = 22;
    public static final int START_EXTRA_PROGRESS_BAR = 23;
    public static final int NOTIFICATION_ID = 11;
}
