/*
 * Two bitmap helpers: one reads an image already decoded in Fresco's bitmap memory cache and
 * returns a bitmap of its own without loading anything, the other resizes a bitmap to fit a
 * bounding box while keeping its aspect ratio.
 */
package ru.vellanix.apps.ultima.utils;

import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

public final class BitmapUtils {

    private BitmapUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    @CheckResult
    public static @Nullable Bitmap getBitmapFromCache(@NonNull final ImageRequest request) {
        final ImagePipeline imagePipeline = Fresco.getImagePipeline();
        // Only the bitmap cache is consulted, so getResult gives null when nothing is cached for
        // the request and the method returns null; a cached image that is not a CloseableBitmap
        // also gives null.
        final DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchImageFromBitmapCache(request, null);
        CloseableReference<CloseableImage> closeableReference = null;
        try {
            Bitmap bitmap = null;
            closeableReference = dataSource.getResult();
            final CloseableImage result = closeableReference != null ? closeableReference.get() : null;
            if (result instanceof CloseableBitmap) {
                final CloseableBitmap closeableBitmap = (CloseableBitmap) result;
                /*
                 * The underlying bitmap belongs to the cached image, so a separate bitmap is taken before the
                 * reference is closed.
                 */
                bitmap = Bitmap.createBitmap(closeableBitmap.getUnderlyingBitmap());
            }
            return bitmap;
        } finally {
            // The reference and the data source are closed on every path, including when getResult
            // or the copy throws.
            CloseableReference.closeSafely(closeableReference);
            dataSource.close();
        }
    }

    @NonNull
    @CheckResult
    public static Bitmap scaleBitmap(@NonNull final Bitmap bitmap, final int maxWidth, final int maxHeight) {
        // The smaller ratio makes the result fit inside maxWidth by maxHeight with the aspect
        // ratio kept, and it also enlarges bitmaps smaller than the box. Example: 400x200 into
        // 100x100 gives ratios 0.25 and 0.5, scale 0.25, result 100x50. Sizes are truncated, so
        // 1000x5 into 100x100 gives 100x0, which createScaledBitmap rejects, as it does a zero
        // maxWidth or maxHeight. Passing false samples pixels without filtering.
        final float scaleX = (float) maxWidth / bitmap.getWidth();
        final float scaleY = (float) maxHeight / bitmap.getHeight();
        final float scale = Math.min(scaleX, scaleY);

        return Bitmap.createScaledBitmap(bitmap,
                                        (int) (bitmap.getWidth() * scale),
                                        (int) (bitmap.getHeight() * scale),
                                        false);
    }
}
