/*
 * Immutable value for one aired song: artist, title, duration and start time, where -1 marks an
 * unknown long. equals and hashCode cover all four fields, which lets the model skip repeated
 * results and the repository round-trip the song through Gson. toMediaMetadataBuilder turns it
 * into MediaMetadataCompat. It adds duration, year, date and the live media id only when they are
 * known.
 */
package ru.vellanix.apps.ultima.providers.livebroadcastsong;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.vellanix.apps.ultima.player.MusicContentHelper;

final class Song {

    static final long UNKNOWN_DURATION = -1;
    /**
     * Matches the model's -1 sentinel, which toTrack writes for the duration and for a missing
     * timestamp.
     */
    static final long UNKNOWN_TIME = -1;

    private final String artist;
    private final String title;
    private final long duration;
    private final long playedAt;

    public Song(final String artist, final String title, final long duration, final long playedAt) {
        this.artist = artist;
        this.title = title;
        this.duration = duration;
        this.playedAt = playedAt;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Song)) {
            return false;
        }
        final Song other = (Song) o;
        final Object this$artist = this.getArtist();
        final Object other$artist = other.getArtist();
        //noinspection SimplifiableIfStatement
        if (this$artist == null ? other$artist != null : !this$artist.equals(other$artist)) {
            return false;
        }
        final Object this$title = this.getTitle();
        final Object other$title = other.getTitle();
        //noinspection SimplifiableIfStatement
        if (this$title == null ? other$title != null : !this$title.equals(other$title)) {
            return false;
        }
        if (this.getDuration() != other.getDuration()) {
            return false;
        }
        return this.getPlayedAt() == other.getPlayedAt();
    }

    public String getArtist() {
        return this.artist;
    }

    public long getDuration() {
        return this.duration;
    }

    public long getPlayedAt() {
        return this.playedAt;
    }

    public String getTitle() {
        return this.title;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $artist = this.getArtist();
        result = result * PRIME + ($artist == null ? 43 : $artist.hashCode());
        final Object $title = this.getTitle();
        result = result * PRIME + ($title == null ? 43 : $title.hashCode());
        final long $duration = this.getDuration();
        // Folds the long's high half into its low half. An unknown duration of -1 gives
        // 0xFFFFFFFF00000000, which contributes 0 after the int cast.
        result = result * PRIME + (int) ($duration >>> 32 ^ $duration);
        final long $playedAt = this.getPlayedAt();
        result = result * PRIME + (int) ($playedAt >>> 32 ^ $playedAt);
        return result;
    }

    public MediaMetadataCompat.Builder toMediaMetadataBuilder() {
        final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        if (duration != UNKNOWN_DURATION) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        }
        if (playedAt != UNKNOWN_TIME) {
            // Calendar and SimpleDateFormat use the device's default time zone, so the year and
            // the date string are local time, and the pattern carries no zone suffix.
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(playedAt);
            builder.putLong(MediaMetadataCompat.METADATA_KEY_YEAR, calendar.get(Calendar.YEAR))
                    .putString(MediaMetadataCompat.METADATA_KEY_DATE,
                            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(playedAt));
        }
        final MediaBrowserCompat.MediaItem liveMediaItem = MusicContentHelper.getMediaItemLive();
        // The media id and URI are added only when the live item lookup returns an item. A null
        // URI is stored as null.
        if (liveMediaItem != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, liveMediaItem.getMediaId())
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
                            liveMediaItem.getDescription().getMediaUri() == null ? null
                                    : String.valueOf(liveMediaItem.getDescription().getMediaUri()));
        }
        return builder;
    }

    @Override
    public String toString() {
        return "Song(artist=" + this.getArtist() + ", title=" + this.getTitle() + ", duration=" + this.getDuration() + ", playedAt=" + this.getPlayedAt() + ")";
    }
}
