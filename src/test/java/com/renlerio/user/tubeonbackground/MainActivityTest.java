/*
 * Launches MainActivity under Robolectric with chosen intents and checks how it reacts: the
 * phone-state permission request, the first-run flag is_First kept in the default
 * SharedPreferences, the service start for a shared link, and the intents sent by the menu items.
 * Tests that are not about the first run set is_First to false beforehand, so they start past it.
 */
package com.renlerio.user.tubeonbackground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * These are the same default preferences the activity reads through the test application.
     */
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity launchAfterFirstRun(Intent intent) {
        // commit() writes synchronously, so the flag is stored before the activity is built.
        sp.edit().putBoolean("is_First", false).commit();
        return launch(intent);
    }

    @Test
    public void firstLaunchAllowedOpensTheIntroOnce() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // The activity asked for permissions during setup, and the first name it asked for must be
        // READ_PHONE_STATE.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals("android.permission.READ_PHONE_STATE", asked[0]);

        // Answers with request code 1 and a grant, as the system would; this must open
        // AboutActivity and clear is_First.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(sp.getBoolean("is_First", true));
    }

    @Test
    public void firstLaunchRefusedKeepsTheFirstRunPending() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // A denial shows a toast and leaves is_First at its default true, so the first-run path
        // stays pending for the next launch.
        activity.onRequestPermissionsResult(1, new String[]{"android.permission.READ_PHONE_STATE"}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Can't listen music ...", ShadowToast.getTextOfLatestToast());
        assertTrue(sp.getBoolean("is_First", true));
    }

    @Test
    public void sharedLinkStartsTheServiceWithTheLinkPart() {
        // The shared text has a word before the link, and the service must receive only the link
        // in its sharedText extra.
        MainActivity activity = launchAfterFirstRun(AppHost.sharing("look https://youtu.be/ab"));
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(PlayYouTubeService.class.getName(), service.getComponent().getClassName());
        assertEquals("https://youtu.be/ab", service.getStringExtra("sharedText"));
        assertTrue(activity.findViewById(R.id.stopBtn).isEnabled());

        View progressBar = activity.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        // The bar shows at first and is hidden once three seconds of looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, progressBar.getVisibility());
    }

    @Test
    public void sharedTextWithoutLinkStartsNothing() {
        MainActivity activity = launchAfterFirstRun(new Intent(Intent.ACTION_MAIN));
        // Delivered to an already running activity, as a later share would be; text with no link
        // must start no service.
        activity.onNewIntent(AppHost.sharing("no link here"));
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void menuItemsOpenTheirTargets() {
        MainActivity activity = launchAfterFirstRun(new Intent(Intent.ACTION_MAIN));
        assertNotNull(activity.getSupportActionBar());

        shadowOf(activity).clickMenuItem(R.id.about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        // The about dialog's positive button leads to AboutActivity; idling runs the click's
        // posted work before the started activity is read.
        about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.policy);
        // getNextStartedActivity takes started intents off the queue in order, so each check reads
        // only the intent of the item just clicked.
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(activity.getString(R.string.policy_url), policy.getDataString());

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.text_to_share), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.goToYouTube);
        assertEquals("vnd.youtube://", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
