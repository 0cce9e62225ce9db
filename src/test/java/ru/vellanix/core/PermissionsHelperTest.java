/*
 * Runs PermissionsHelper under Robolectric to check that a request waits until the activity is
 * resumed, goes out as one system request, and is answered with a Permission array that isGranted
 * can query. The first test sends one request for two permissions through the shadow activity. It
 * then checks the answer and isPermissionGranted. The second test queues two requests while the
 * activity is only created and drops every strong reference but the helper's. It then checks that
 * the requests go out one at a time across a pause and resume. answerLastRequest plays the
 * system's part by replying to the last recorded request.
 */
package ru.vellanix.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import io.reactivex.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.vellanix.core.util.permission.Permission;
import ru.vellanix.core.util.permission.PermissionsHelper;

@RunWith(RobolectricTestRunner.class)
public class PermissionsHelperTest {

    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

    @Test
    public void requestWaitsForTheResumedActivityAndAnswersPerPermission() {
        final ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).create();
        final FragmentActivity activity = controller.get();
        // The activity is only created at this point, so the helper has to hold the request
        // instead of sending it now.
        final TestObserver<Permission[]> observer = PermissionsHelper.requestPermissions(activity, CAMERA, AUDIO).test();
        shadowOf(Looper.getMainLooper()).idle();
        // The looper was idled first, so the missing request shows the helper is waiting for the
        // resumed state and not just for a posted task.
        assertTrue(shadowOf(activity).getLastRequestedPermission() == null);

        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        final int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        assertArrayEquals(new String[]{CAMERA, AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The shadow application has to grant CAMERA for isPermissionGranted below to see it,
        // since the result callback alone does not change what the package manager reports.
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(CAMERA);
        activity.onRequestPermissionsResult(code, new String[]{CAMERA, AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        // Exactly one value arrives, carrying both permissions together.
        final Permission[] answer = observer.assertValueCount(1).values().get(0);
        assertTrue(PermissionsHelper.isGranted(answer, CAMERA));
        assertFalse(PermissionsHelper.isGranted(answer, CAMERA, AUDIO));
        // With a null answer, isGranted is false for any named permission but true when no name is
        // given.
        assertFalse(PermissionsHelper.isGranted(null, CAMERA));
        assertTrue(PermissionsHelper.isGranted(null));
        assertTrue(PermissionsHelper.isPermissionGranted(activity, CAMERA));
        assertFalse(PermissionsHelper.isPermissionGranted(activity, AUDIO));
    }

    /** Answers the request the activity sent last, granting all, and returns its permissions. */
    private static String[] answerLastRequest(FragmentActivity activity) {
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so every requested permission
        // is answered as granted.
        final int[] granted = new int[request.requestedPermissions.length];
        // as the system does when it answers: the next request may be shown
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // Idling runs whatever the helper posts in reply to the result before the caller reads the
        // shadow again.
        shadowOf(Looper.getMainLooper()).idle();
        return request.requestedPermissions;
    }

    @Test
    public void requestsMadeWhilePausedGoOutOneAtATimeAndReachSubscribersThatKeptNoDisposable() {
        final ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).create();
        final FragmentActivity activity = controller.get();
        final List<Permission[]> answers = new ArrayList<>();
        // Neither disposable is kept, so nothing outside the helper references these
        // subscriptions.
        PermissionsHelper.requestPermissions(activity, CAMERA).subscribe(answer -> answers.add(answer));
        shadowOf(Looper.getMainLooper()).idle();
        PermissionsHelper.requestPermissions(activity, AUDIO).subscribe(answer -> answers.add(answer));
        // nothing but the helper holds the subscriptions now
        final WeakReference<Object> collected = new WeakReference<>(new Object());
        while (collected.get() != null) {
            System.gc();
        }

        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Only CAMERA goes out first; the AUDIO request is held back while the first is
        // unanswered.
        assertArrayEquals(new String[]{CAMERA}, answerLastRequest(activity));
        // the permission dialog paused the activity
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{AUDIO}, answerLastRequest(activity));
        // Two answers show both subscribers survived the collection and each got its own result.
        assertEquals(2, answers.size());
        assertTrue(PermissionsHelper.isGranted(answers.get(0), CAMERA));
        assertTrue(PermissionsHelper.isGranted(answers.get(1), AUDIO));
    }

}
