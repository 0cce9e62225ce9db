/*
 * Immutable value for one playlist row: played-song id, title, subtitle, status text, highlight
 * and like flags, plus two lazy image sources. Equality and hashing cover the id, the three texts
 * and both flags but not the image sources, so two items that differ only in how their art is
 * loaded compare equal.
 */
package ru.vellanix.apps.ultima.screen.playlist;

import io.reactivex.Maybe;

import ru.vellanix.apps.ultima.providers.art.ArtUri;

public final class PlaylistItem {

    private final long id;
    private final String title;
    private final String subtitle;
    private final String status;
    private final boolean highlightStatus;
    /**
     * Lazy art lookup; subscribing to it may do work and fill a shared cache.
     */
    private final Maybe<ArtUri> image;
    /**
     * Reads only what an earlier image lookup stored; empty when nothing is cached for this id.
     */
    private final Maybe<ArtUri> cachedImage;
    private final boolean liked;

    public PlaylistItem(long id, String title, String subtitle, String status, boolean highlightStatus, Maybe<ArtUri> image, Maybe<ArtUri> cachedImage, boolean liked) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.status = status;
        this.highlightStatus = highlightStatus;
        this.image = image;
        this.cachedImage = cachedImage;
        this.liked = liked;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof PlaylistItem)) return false;
        final PlaylistItem other = (PlaylistItem) o;
        if (this.getId() != other.getId()) return false;
        final Object this$title = this.getTitle();
        final Object other$title = other.getTitle();
        // Null-safe: two null titles are equal, a null and a non-null title are not; subtitle and
        // status below follow the same rule.
        if (this$title == null ? other$title != null : !this$title.equals(other$title)) return false;
        final Object this$subtitle = this.getSubtitle();
        final Object other$subtitle = other.getSubtitle();
        if (this$subtitle == null ? other$subtitle != null : !this$subtitle.equals(other$subtitle)) return false;
        final Object this$status = this.getStatus();
        final Object other$status = other.getStatus();
        if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
        if (this.isHighlightStatus() != other.isHighlightStatus()) return false;
        return this.isLiked() == other.isLiked();
    }

    public Maybe<ArtUri> getCachedImage() {
        return cachedImage;
    }

    public long getId() {
        return id;
    }

    public Maybe<ArtUri> getImage() {
        return image;
    }

    public String getStatus() {
        return status;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $id = this.getId();
        // The 64-bit id is folded into an int by XORing its high and low halves; for id 5 the term
        // is 5, so result becomes 1 * 59 + 5 = 64.
        result = result * PRIME + (int) ($id >>> 32 ^ $id);
        final Object $title = this.getTitle();
        // A null string contributes 43, so null fields still move the hash.
        result = result * PRIME + ($title == null ? 43 : $title.hashCode());
        final Object $subtitle = this.getSubtitle();
        result = result * PRIME + ($subtitle == null ? 43 : $subtitle.hashCode());
        final Object $status = this.getStatus();
        result = result * PRIME + ($status == null ? 43 : $status.hashCode());
        // Booleans contribute 79 for true and 97 for false; hashing the same six fields that
        // equals compares keeps equal items at equal hashes.
        result = result * PRIME + (this.isHighlightStatus() ? 79 : 97);
        result = result * PRIME + (this.isLiked() ? 79 : 97);
        return result;
    }

    public boolean isHighlightStatus() {
        return highlightStatus;
    }

    public boolean isLiked() {
        return liked;
    }
}
