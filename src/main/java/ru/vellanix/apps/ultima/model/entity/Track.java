package ru.vellanix.apps.ultima.model.entity;

import android.support.v4.media.MediaMetadataCompat;

import androidx.annotation.NonNull;

import lombok.Builder;
import lombok.Value;

import ru.vellanix.apps.ultima.player.MusicContentHelper;
import ru.vellanix.apps.ultima.providers.art.ArtUri;
import ru.vellanix.core.util.Assertions;

/**
 * A track shown on screen: title, artist as subtitle, the media id it came from and its art, if
 * found.
 */
@Value
@Builder(toBuilder = true)
public class Track {

    /**
     * Marks "no track"; compared by identity.
     */
    public static final Track NO_TRACK = Track.builder().build();

    /**
     * Every field may be null. Lombok's equals makes any all-null Track equal to NO_TRACK, which
     * is why NO_TRACK is compared by identity.
     */
    String mediaId;
    String title;
    String subtitle;
    /**
     * Null until art is found, then set through toBuilder.
     */
    ArtUri imageUri;

    /**
     * Title, artist and media id of the metadata; no art yet.
     */
    public static Track fromMediaMetadata(@NonNull MediaMetadataCompat metadata) {
        // Fails on null metadata before any field is read.
        Assertions.throwIfNull(metadata);
        return Track.builder()
                .mediaId(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                .title(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                .subtitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
                .build();
    }

    /**
     * Decided from the media id alone, which is null for NO_TRACK.
     */
    public boolean isLive() {
        return MusicContentHelper.isLive(mediaId);
    }

}
