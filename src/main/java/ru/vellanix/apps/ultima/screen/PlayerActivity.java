/*
 * Hosts the player and favourites fragments in one container and shows the screen that each intent
 * asks for, both on a fresh start and for intents that reach a running instance. In show,
 * favourites go onto the back stack over an existing screen, and returning to the player pops that
 * stack so the waiting player is reused.
 */
package ru.vellanix.apps.ultima.screen;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.router.FragmentType;
import ru.vellanix.apps.ultima.router.ScreenSwitcher;
import ru.vellanix.apps.ultima.router.UltimaMainRouter;
import ru.vellanix.apps.ultima.screen.favourites.FavouritesFragment;
import ru.vellanix.apps.ultima.screen.player.PlayerFragment;

/**
 * The launcher activity: shows the screen that its intent names.
 */
public class PlayerActivity extends AppCompatActivity {

    public static final String TAG_PLAYER = "player";
    public static final String TAG_FAVOURITES = "favourites";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // The retained player screen keeps its router: point it at this activity.
        UltimaMainRouter.getInstance(this);
        // Skipped after recreation, because the fragment manager restores the screen that was
        // shown and showing again would replace it with a new instance.
        if (savedInstanceState == null) {
            show(ScreenSwitcher.getFragmentType(getIntent()));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return it instead of the launch
        // intent.
        setIntent(intent);
        show(ScreenSwitcher.getFragmentType(intent));
    }

    /**
     * Shows the screen unless it is already on top. The player is reused when it waits under the
     * favourites screen; favourites go over the current screen, so back returns to it.
     */
    public void show(FragmentType type) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final Fragment current = fragmentManager.findFragmentById(R.id.fragment_container);
        switch (type) {
            case PLAYER:
                if (current instanceof PlayerFragment) {
                    return;
                }
                // A player that is found by tag but is not current sits on the back stack under
                // favourites; popping every entry brings it back.
                if (fragmentManager.findFragmentByTag(TAG_PLAYER) != null) {
                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else {
                    // No player exists here, as after starting on favourites, so a new one
                    // replaces the current screen with no back stack entry.
                    fragmentManager.beginTransaction()
                            .replace(R.id.fragment_container, new PlayerFragment(), TAG_PLAYER)
                            .commit();
                }
                break;

            case FAVOURITES:
                if (current instanceof FavouritesFragment) {
                    return;
                }
                final FragmentTransaction transaction = fragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, new FavouritesFragment(), TAG_FAVOURITES);
                // With an empty container, as when starting on favourites, no entry is added, so
                // back leaves the activity instead of showing an empty container.
                if (current != null) {
                    transaction.addToBackStack(null);
                }
                transaction.commit();
                break;
        }
    }

}
