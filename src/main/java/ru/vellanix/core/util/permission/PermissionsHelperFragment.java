/*
 * Turns runtime permission requests into RxJava Singles, using a headless retained fragment. Each
 * call gets a request code. On subscription the request goes to the system at once if the fragment
 * is resumed and nothing is in flight; otherwise it waits in mRequests. Sent requests sit in
 * mListeners until onRequestPermissionsResult matches their code and emits the answer. onResume
 * then sends the next queued request.
 */
package ru.vellanix.core.util.permission;

import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.AnyThread;
import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

import ru.vellanix.core.util.Assertions;

public final class PermissionsHelperFragment extends Fragment {

    /**
     * Strong keys keep an emitter whose subscriber dropped its disposable until it is answered;
     * disposed ones are dropped when their turn comes. Pending requests wait here, in order, until
     * onResume and until the request before them is answered.
     */
    private final LinkedHashMap<SingleEmitter<Permission[]>, Request> mRequests = new LinkedHashMap<>();
    /**
     * Requests handed to the system, keyed by emitter. While this map is non-empty, nothing new is
     * sent.
     */
    private final HashMap<SingleEmitter<Permission[]>, Request> mListeners = new HashMap<>();
    /**
     * The last issued code. It starts at 1, so the first request gets 2.
     */
    private int mCode = 1;

    public PermissionsHelperFragment() {
        // The fragment is retained across configuration changes, so pending emitters and codes
        // outlive a recreated activity.
        setRetainInstance(true);
    }

    private void enqueueRequest(@NonNull SingleEmitter<Permission[]> emitter, @NonNull Request request) {
        Assertions.throwIfNull(emitter, request);
        mRequests.put(emitter, request);
    }

    private int getNextCode() {
        // Codes run 2, 3, … up to 0xFFFF (65535), and the call after that returns 1. This keeps
        // every code within 16 bits.
        if (mCode < 0xFFFF) {
            mCode++;
        } else {
            mCode = 1;
        }
        return mCode;
    }

    /**
     * Names and results are paired by index, so grantResults must be at least as long as
     * permissions. Empty arrays give an empty answer.
     */
    private Permission[] makeAnswer(@NonNull String[] permissions, @NonNull int[] grantResults) {
        final int size = permissions.length;
        final Permission[] answer = new Permission[size];

        String name;
        boolean isGranted;
        for (int i = 0; i < size; i++) {
            name = permissions[i];
            isGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            answer[i] = new Permission(name, isGranted);
        }

        return answer;
    }

    @MainThread
    private void processRequestsQueue() {
        final Iterator<Map.Entry<SingleEmitter<Permission[]>, Request>> iterator = mRequests.entrySet().iterator();
        Map.Entry<SingleEmitter<Permission[]>, Request> entry;
        SingleEmitter<Permission[]> emitter;
        Request request;
        // The system handles one request at a time, so none is sent while another awaits its
        // result; the next goes out on the onResume that follows that result.
        while (iterator.hasNext() && mListeners.isEmpty()) {
            entry = iterator.next();
            emitter = entry.getKey();
            // A disposed subscriber gets no system dialog, but its entry is still removed below.
            if (!emitter.isDisposed()) {
                request = entry.getValue();
                requestPermissions(emitter, request);
            }
            // Sent and skipped entries are both removed, so each queued request goes out at most
            // once. A send fills mListeners, which ends the loop after one request.
            iterator.remove();
        }
    }

    @MainThread
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestPermissions(@NonNull SingleEmitter<Permission[]> emitter, @NonNull Request request) {
        Assertions.throwIfNull(emitter, request);
        // The listener is registered before the system call so the result callback can find it.
        mListeners.put(emitter, request);
        requestPermissions(request.getPermissions(), request.getRequestCode());
    }

    @MainThread
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final Iterator<Map.Entry<SingleEmitter<Permission[]>, Request>> iterator = mListeners.entrySet().iterator();
        Map.Entry<SingleEmitter<Permission[]>, Request> entry;
        SingleEmitter<Permission[]> emitter;
        Request request;
        while (iterator.hasNext()) {
            entry = iterator.next();
            emitter = entry.getKey();
            request = entry.getValue();
            // Any result prunes listeners whose subscribers have disposed. Entries with other
            // codes stay put.
            if (emitter.isDisposed()) {
                iterator.remove();
                continue;
            }
            if (request.getRequestCode() == requestCode) {
                // A Single emits once, so the matched listener is removed straight away.
                emitter.onSuccess(makeAnswer(permissions, grantResults));
                iterator.remove();
            }
        }
    }

    @MainThread
    @CallSuper
    @Override
    public void onResume() {
        super.onResume();
        // Queued requests are sent only once the fragment is back on screen. This is also where
        // the request after a finished one is sent.
        processRequestsQueue();
    }

    @AnyThread
    @NonNull
    @RequiresApi(api = Build.VERSION_CODES.M)
    public Single<Permission[]> requestPermissions(@NonNull String... permissions) {
        Assertions.throwIfNull((Object[]) permissions);
        // The code is fixed when the Single is built, not per subscription. Every subscriber of
        // the same Single therefore shares it.
        final Request request = new Request(permissions, getNextCode());
        return Single.<Permission[]>create(emitter -> {
            // Runs on each subscription, with that subscriber's own emitter as the map key.
            if (!emitter.isDisposed()) {
                // Requests are only sent while resumed and no other awaits its result; otherwise
                // they wait for a later onResume.
                if (isResumed() && mListeners.isEmpty()) {
                    requestPermissions(emitter, request);
                } else {
                    enqueueRequest(emitter, request);
                }
            }
        });
    }

    /**
     * The permission names and request code sent together to the system.
     */
    @Data
    @AllArgsConstructor
    private static final class Request {

        private String[] permissions;
        private int requestCode;

    }
}
