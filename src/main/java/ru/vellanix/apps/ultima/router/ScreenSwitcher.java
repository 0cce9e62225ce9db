package ru.vellanix.apps.ultima.router;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.throwables.Impossibru;

/**
 * Builds and reads the intents that choose PlayerActivity's screen. It holds no state and cannot
 * be instantiated.
 */
public final class ScreenSwitcher {

    public static final String EXTRA_FRAGMENT_TYPE = "ru.vellanix.apps.ultima.FRAGMENT_TYPE";
    public static final String EXTRA_REQUEST_CODE = "ru.vellanix.apps.ultima.REQUEST_CODE";

    private ScreenSwitcher() {
        throw new Impossibru();
    }

    /**
     * An intent that opens the activity on the given screen, bringing a running one to the front.
     */
    public static Intent createFragmentIntent(Context context, Class<? extends Activity> activityClass,
                                              FragmentType type, int requestCode) {
        Assertions.throwIfNull(context, activityClass, type);
        // SINGLE_TOP with CLEAR_TOP hands the intent to a running instance through onNewIntent
        // instead of stacking a second activity.
        return new Intent(context, activityClass)
                .putExtra(EXTRA_FRAGMENT_TYPE, type.name())
                .putExtra(EXTRA_REQUEST_CODE, requestCode)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * The screen an intent asks for; the player when it names none.
     */
    public static FragmentType getFragmentType(Intent intent) {
        final String name = intent == null ? null : intent.getStringExtra(EXTRA_FRAGMENT_TYPE);
        // valueOf throws IllegalArgumentException when the name matches no constant.
        return name == null ? FragmentType.PLAYER : FragmentType.valueOf(name);
    }

}
