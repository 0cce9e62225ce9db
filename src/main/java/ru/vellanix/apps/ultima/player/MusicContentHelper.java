/*
 * Static helpers for the media ids, browser items and metadata used by the playback service. The
 * live stream's metadata is cached in a static field and rebuilt whenever the stream URI changes,
 * and that URI is chosen by the purchase state. The other helpers find queue indexes by media id,
 * test for the live id, format ids for audio items, and split "artist - title" strings into
 * metadata.
 */
package ru.vellanix.apps.ultima.player;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.UltimaApplication;
import ru.vellanix.apps.ultima.model.entity.Audio;

public final class MusicContentHelper {

    public static final String MEDIA_ID_ROOT = "ID_ROOT";
    public static final String MEDIA_ID_LIVE = "ID_LIVE_STREAM";
    public static final String MEDIA_ID_PLAYED_SONGS_LAST_HOUR = "ID_PLAYED_SONGS_LAST_HOUR";

    public static final String MEDIA_ID_AUDIO_PREFIX = "ID_AUDIO";

    /**
     * Fields are prefix, id, artist and title joined by underscores. For example, id 42, artist X
     * and title Y give "ID_AUDIO_42_X_Y".
     */
    private static final String MEDIA_ID_AUDIO_FORMAT = "%s_%d_%s_%s";

    /**
     * Initialised at class load through getMediaMetadataLive. The field is still null at that
     * moment, so the first metadata is built immediately, and the purchase controller must already
     * be reachable.
     */
    private static MediaMetadataCompat MEDIA_METADATA_LIVE = getMediaMetadataLive();

    private MusicContentHelper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static final MediaBrowserCompat.MediaItem getMediaItemLive() {
        MediaMetadataCompat metadata = getMediaMetadataLive();
        MediaDescriptionCompat description = metadata.getDescription();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    public static final MediaMetadataCompat getMediaMetadataLive() {
        // The cache is rebuilt when it is empty or when its URI no longer equals the current
        // stream. Switching PRO on or off therefore produces new metadata on the next call.
        if (MEDIA_METADATA_LIVE == null || !MEDIA_METADATA_LIVE.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)
                .equals(getStream())) {
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, MEDIA_ID_LIVE);
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, getStream());
            MEDIA_METADATA_LIVE = builder.build();
        }
        return MEDIA_METADATA_LIVE;
    }

    public static MediaBrowserCompat.MediaItem createLiveMediaItemForBrowser(Context context) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        // Unlike the live metadata, this browser item carries a localised title as well as the id
        // and URI.
        builder.setMediaId(MEDIA_ID_LIVE)
                .setMediaUri(Uri.parse(getStream()))
                .setTitle(context.getString(R.string.live_stream_title));
        return new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    public static String createMediaId(Audio audio) {
        return String.format(Locale.ENGLISH, MEDIA_ID_AUDIO_FORMAT, MEDIA_ID_AUDIO_PREFIX,
                audio.getId(), audio.getArtist(), audio.getTitle());
    }

    public static MediaBrowserCompat.MediaItem createPlayedSongsLastHourItemForBrowser(Context context) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.setMediaId(MEDIA_ID_PLAYED_SONGS_LAST_HOUR);
        builder.setTitle(context.getString(R.string.played_songs_last_hour_title));
        return new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    public static int findQueueItemIndex(List<MediaSessionCompat.QueueItem> queue, String mediaId) {
        // Linear scan that returns the first matching index, or -1. TextUtils.equals treats two
        // null ids as equal.
        for (int i = 0, size = queue.size(); i < size; i++) {
            MediaSessionCompat.QueueItem item = queue.get(i);
            if (TextUtils.equals(item.getDescription().getMediaId(), mediaId)) {
                return i;
            }
        }
        return -1;
    }

    public static String getMediaId(MediaControllerCompat controller) {
        final String res;
        if (controller != null && controller.getMetadata() != null) {
            // Yields null when there is no controller or no metadata.
            res = controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        } else {
            res = null;
        }
        return res;
    }

    private static String getStream() {
        // The stream URI depends on whether the PRO version is enabled, and getMediaMetadataLive
        // compares against this value.
        return UltimaApplication.getPurchaseController().isPROVersionEnabled() ?
                "http://radio.example/prime" : "http://radio.example/live";
    }

    public static boolean isLive(MediaBrowserCompat.MediaItem item) {
        return item != null && isLive(item.getMediaId());
    }

    public static boolean isLive(MediaSessionCompat.QueueItem item) {
        return item != null && isLive(item.getDescription().getMediaId());
    }

    public static boolean isLive(String mediaId) {
        return MEDIA_ID_LIVE.equals(mediaId);
    }

    public static MediaMetadataCompat parseTitleMetadata(String mediaId, Uri audioUri, String audioTitle) {

        class ParseHelper {

            private void parseTitle(MediaMetadataCompat.Builder builder, String title) {
                // Splits on a space, a hyphen and a space. "Artist - Song" gives artist "Artist"
                // and title "Song". "A - B - C" keeps A as the artist and B as the title and drops
                // C. A string without the separator becomes the title unchanged.
                String[] parts = title.split("[ ]\\-[ ]");
                if (parts.length > 1) {
                    // contains artist
                    String artist = parts[0];
                    String audioTitle = parts[1];
                    builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, artist)
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, audioTitle);
                } else {
                    builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
                }
            }
        }

        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        ParseHelper parseHelper = new ParseHelper();
        // Null or empty titles set no title or artist keys. The media id is always set, and the
        // URI only when it is non-null.
        if (!TextUtils.isEmpty(audioTitle)) {
            parseHelper.parseTitle(builder, audioTitle);
        }
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId);
        if (audioUri != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, String.valueOf(audioUri));
        }
        return builder.build();
    }

}
