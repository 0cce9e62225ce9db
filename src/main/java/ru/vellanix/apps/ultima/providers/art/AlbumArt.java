/*
 * Immutable value pairing an image's source uri with two bitmaps made from it, a larger art image
 * and a small icon, with field-by-field equality, hashing and a text form.
 */
package ru.vellanix.apps.ultima.providers.art;

import android.graphics.Bitmap;
import android.net.Uri;

public final class AlbumArt {
    private final Uri uri;
    private final Bitmap art;
    private final Bitmap icon;

    public AlbumArt(Uri uri, Bitmap art, Bitmap icon) {
        this.uri = uri;
        this.art = art;
        this.icon = icon;
    }

    @Override
    public boolean equals(final Object o) {
        // The three fields are compared in turn. Two nulls count as equal, a null and a non-null
        // do not, and the first mismatch returns false.
        if (o == this) return true;
        if (!(o instanceof AlbumArt)) return false;
        final AlbumArt other = (AlbumArt) o;
        final Object this$uri = this.getUri();
        final Object other$uri = other.getUri();
        if (this$uri == null ? other$uri != null : !this$uri.equals(other$uri)) return false;
        final Object this$art = this.getArt();
        final Object other$art = other.getArt();
        if (this$art == null ? other$art != null : !this$art.equals(other$art)) return false;
        final Object this$icon = this.getIcon();
        final Object other$icon = other.getIcon();
        if (this$icon == null ? other$icon != null : !this$icon.equals(other$icon)) return false;
        return true;
    }

    public Bitmap getArt() {
        return this.art;
    }

    public Bitmap getIcon() {
        return this.icon;
    }

    public Uri getUri() {
        return this.uri;
    }

    @Override
    public int hashCode() {
        // Each field folds in as result*59 plus its hash, or 43 for null. With all three null that
        // gives ((1*59+43)*59+43)*59+43 = 357642. Equal objects hash alike because the same fields
        // are used.
        final int PRIME = 59;
        int result = 1;
        final Object $uri = this.getUri();
        result = result * PRIME + ($uri == null ? 43 : $uri.hashCode());
        final Object $art = this.getArt();
        result = result * PRIME + ($art == null ? 43 : $art.hashCode());
        final Object $icon = this.getIcon();
        result = result * PRIME + ($icon == null ? 43 : $icon.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "AlbumArt(uri=" + this.getUri() + ", art=" + this.getArt() + ", icon=" + this.getIcon() + ")";
    }
}
