/*
 * Checks under Robolectric that PlayerActivity comes up fully with R.style.MainActivityTheme, and
 * that the purchase controller reports no PRO version when no purchase has been added.
 */
package ru.vellanix.apps.ultima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.vellanix.apps.ultima.host.RobolectricHost;
import ru.vellanix.apps.ultima.screen.PlayerActivity;

/** The launcher activity starts with the app's theme; a free user is not PRO. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void playerActivityResumesWithTheAppTheme() {
        // The host comes first so the app's service and billing binds have something to answer
        // them while the activity is created.
        RobolectricHost.setUp();
        // setup() drives the activity through create, start and resume before returning the
        // controller.
        final ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        final PlayerActivity activity = controller.get();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        // Both sides are cast to long so the long overload of assertEquals compares the resource
        // ids.
        assertEquals((long) R.style.MainActivityTheme, (long) org.robolectric.Shadows.shadowOf(activity).callGetThemeResId());
    }

    @Test
    public void freeUserIsNotPro() {
        assertFalse(UltimaApplication.getPurchaseController().isPROVersionEnabled());
    }

}
