/*
 * Turns a track into share text: its non-empty subtitle and title are collected in that order,
 * joined with " - ", and followed by the app name in parentheses. Only the application context is
 * kept, so reading the string resource does not hold on to the caller's context.
 */
package ru.vellanix.apps.ultima.providers.sharedtext;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.model.entity.Track;
import ru.vellanix.core.util.Assertions;

/**
 * Shares "Artist - Title (app name)"; missing parts are left out, so a track without artist and
 * title gives the app name alone.
 */
public final class UltimaSharedTextProvider implements SharedTextProvider {

    private final Context mContext;

    public UltimaSharedTextProvider(@NonNull Context context) {
        Assertions.throwIfNull(context);
        mContext = context.getApplicationContext();
    }

    @Override
    public String getText(@NonNull Track track) {
        Assertions.throwIfNull(track);
        final String appName = mContext.getString(R.string.app_name);
        final List<String> parts = new ArrayList<>();
        // For example, subtitle "A" and title "B" give "A - B (name)", and an empty subtitle with
        // title "B" gives "B (name)".
        if (!TextUtils.isEmpty(track.getSubtitle())) {
            parts.add(track.getSubtitle());
        }
        if (!TextUtils.isEmpty(track.getTitle())) {
            parts.add(track.getTitle());
        }
        return parts.isEmpty() ? appName : TextUtils.join(" - ", parts) + " (" + appName + ")";
    }

}
