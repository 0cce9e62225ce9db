/*
 * Lowers a Playable's volume in equal steps every 100 ms on an RxJava interval, applying each
 * value on the main thread, then sets it to 0 and runs the callback. The subscription is kept in
 * mDisposable so that cancel() can stop a fade part way.
 */
package ru.vellanix.apps.ultima.player;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import ru.vellanix.apps.ultima.utils.SafeLog;
import ru.vellanix.core.util.function.Action;

final class VolumeFadeoutHelper {

    private static final int STEP_MS = 100;
    private static final float MIN_VOLUME = 0f;

    private final PlaybackManager.Playable mPlayable;
    private Disposable mDisposable;

    public VolumeFadeoutHelper(PlaybackManager.Playable playable) {
        mPlayable = playable;
    }

    void cancel() {
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    void fadeout(int time, Action callback) {
        final float startVolume = mPlayable.getVolume();
        // Splits the start volume into time/STEP_MS + 1 steps. For 15000 ms at volume 1.0 that is
        // 151 steps of about 0.0066, so the value reaches about 0 near step 151, and the first
        // negative value ends the stream.
        final float delta = startVolume / ((time / STEP_MS) + 1);
        mDisposable = Observable
            .interval(STEP_MS, TimeUnit.MILLISECONDS)
            .map(step -> startVolume - delta * step)
            .takeUntil(volume -> volume < MIN_VOLUME) // окончательно гасим музыку
            .map(volume -> Math.max(volume, MIN_VOLUME)) // и не даём громкости уйти ниже минимума
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(mPlayable::setVolume, SafeLog::log, () -> {
                // Drops the finished subscription, then forces silence in case clamping left a
                // tiny value.
                cancel();
                mPlayable.setVolume(0f);
                if (callback != null) {
                    callback.run();
                }
            });
    }
}
