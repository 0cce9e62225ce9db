package ru.vellanix.core;

import static org.junit.Assert.assertArrayEquals;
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
        final TestObserver<Permission[]> observer = PermissionsHelper.requestPermissions(activity, CAMERA, AUDIO).test();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity).getLastRequestedPermission() == null);

        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        final int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        assertArrayEquals(new String[]{CAMERA, AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(CAMERA);
        activity.onRequestPermissionsResult(code, new String[]{CAMERA, AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        final Permission[] answer = observer.assertValueCount(1).values().get(0);
        assertTrue(PermissionsHelper.isGranted(answer, CAMERA));
        assertFalse(PermissionsHelper.isGranted(answer, CAMERA, AUDIO));
        assertFalse(PermissionsHelper.isGranted(null, CAMERA));
        assertTrue(PermissionsHelper.isGranted(null));
        assertTrue(PermissionsHelper.isPermissionGranted(activity, CAMERA));
        assertFalse(PermissionsHelper.isPermissionGranted(activity, AUDIO));
    }

}
