/*
 * Drives AboutActivity under Robolectric by clicking its buttons, then checks which Tab fragment
 * sits in R.id.conteiner, whether the previous button is enabled and when the activity finishes.
 * Each test starts from a freshly set-up activity on the first page. The click helper idles the
 * main looper after each click, so fragment transactions posted by the click have run before any
 * assertion reads the fragment manager.
 */
package com.renlerio.user.tubeonbackground;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * JUnit makes a new instance for each test, so every test builds its own activity and no page
     * state carries over between tests.
     */
    private final ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();

    private void click(int id) {
        controller.get().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment page() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.conteiner);
    }

    private boolean previousEnabled() {
        return controller.get().findViewById(R.id.previousBtn).isEnabled();
    }

    @Test
    public void nextAndPreviousWalkThePagesAndNextOnTheLastCloses() {
        assertTrue(page() instanceof Tab1Fragment);
        assertFalse(previousEnabled());

        click(R.id.nextAboutBtn);
        assertTrue(page() instanceof Tab2Fragment);
        assertTrue(previousEnabled());

        click(R.id.previousBtn);
        assertTrue(page() instanceof Tab1Fragment);
        assertFalse(previousEnabled());

        click(R.id.nextAboutBtn);
        click(R.id.nextAboutBtn);
        click(R.id.nextAboutBtn);
        assertTrue(page() instanceof Tab4Fragment);
        assertFalse(controller.get().isFinishing());
        click(R.id.nextAboutBtn);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void pageAndPreviousSurviveRecreation() {
        click(R.id.nextAboutBtn);
        // recreate() rebuilds the activity from its saved state, and idling lets the restored
        // fragment transactions settle before the page and the previous button are read.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page() instanceof Tab2Fragment);
        assertTrue(previousEnabled());

        click(R.id.nextAboutBtn);
        assertTrue(page() instanceof Tab3Fragment);
    }

    @Test
    public void skipCloses() {
        click(R.id.skipBtn);
        assertTrue(controller.get().isFinishing());
    }
}
