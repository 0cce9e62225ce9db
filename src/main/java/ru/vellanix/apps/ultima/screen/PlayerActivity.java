package ru.vellanix.apps.ultima.screen;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.router.FragmentType;
import ru.vellanix.apps.ultima.router.ScreenSwitcher;

/**
 * The launcher activity: shows the screen that its intent names.
 */
public class PlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        show(ScreenSwitcher.getFragmentType(getIntent()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        show(ScreenSwitcher.getFragmentType(intent));
    }

    private void show(FragmentType type) {
    }

}
