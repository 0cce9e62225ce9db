/*
 * Robolectric tests of small app helpers: AppRecyclerView's data-change listener,
 * FragmentTransactionWrapper, the font text views, Compat's colour lookups, BitmapUtils scaling,
 * the alpha property in AnimationUtils and TintHelper's colours. Each test builds its own objects
 * on mContext, which wraps the application in MainActivityTheme so theme attributes resolve.
 */
package ru.vellanix.apps.ultima.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.screen.player.TintHelper;

/** The app's helpers. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Themed so attributes such as colorAccent resolve, and so the views built here take the app
     * theme.
     */
    private final Context mContext = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.MainActivityTheme);

    /**
     * An adapter with no items and blank views, used only to fire change notifications.
     */
    static final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 0;
        }
    }

    @Test
    public void appRecyclerViewReportsAdapterSwapsAndDataChanges() {
        final AppRecyclerView view = new AppRecyclerView(mContext);
        final List<RecyclerView.Adapter> heard = new ArrayList<>();
        // Each report is stored as the adapter it came from, so the test can check both how many
        // arrived and their source.
        view.setOnDataSetChangedListener(heard::add);
        final Adapter first = new Adapter();
        final Adapter second = new Adapter();
        view.setAdapter(first);
        first.notifyItemInserted(0);
        first.notifyItemRangeChanged(0, 1);
        view.swapAdapter(second, true);
        // Notifications from both adapters follow the swap; index 4 must come from second, so the
        // last reports are tied to the new adapter.
        first.notifyItemRemoved(0);
        second.notifyItemRemoved(0);
        second.notifyDataSetChanged();
        assertEquals(5, heard.size());
        assertSame(first, heard.get(1));
        assertSame(second, heard.get(4));
    }

    @Test
    public void fragmentTransactionWrapperForwardsOnlyConfiguration() {
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        final FragmentTransactionWrapper wrapper = new FragmentTransactionWrapper(transaction);
        // Configuration calls pass through and return the wrapped transaction itself.
        assertSame(transaction, wrapper.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out));
        try {
            wrapper.add(new Fragment(), "tag");
            fail();
        } catch (UnsupportedOperationException expected) {
            // adding, removing and committing stay with the owner of the transaction
        }
    }

    @Test
    public void fontViewsTakeTheAppearancesFont() {
        for (TextView view : new TextView[]{new FontTextView(mContext), new FontButton(mContext)}) {
            // A serif face is set first, so a typeface change by the appearance can be detected.
            view.setTypeface(Typeface.SERIF);
            view.setTextAppearance(mContext, android.R.style.TextAppearance_Material_Title);
            // Applying the text appearance must replace the serif face on both view types.
            assertNotEquals(Typeface.SERIF, view.getTypeface());
        }
    }

    @Test
    public void compatReadsThemeColoursAndDrawableColours() {
        // The theme's colorAccent, as an ARGB int with full alpha.
        assertEquals(0xFFFF4081, Compat.getColorFromAttribute(mContext, R.attr.colorAccent));
        try {
            Compat.getColorFromAttribute(mContext, android.R.attr.colorForegroundInverse + 0x7000);
            fail();
        } catch (Resources.NotFoundException expected) {
            // the theme has no such attribute
        }
        assertEquals(Color.RED, Compat.getColorFromDrawable(new ColorDrawable(Color.RED)));
        // A GradientDrawable with no colour set gives transparent rather than failing.
        assertEquals(Color.TRANSPARENT, Compat.getColorFromDrawable(new GradientDrawable()));
    }

    @Test
    public void bitmapsScaleIntoTheBoxKeepingTheirShape() {
        // A 200x100 bitmap in a 50x50 box scales by the smaller ratio, min(50/200, 50/100) = 0.25,
        // giving 50x25.
        final Bitmap scaled = BitmapUtils.scaleBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), 50, 50);
        assertEquals(50, scaled.getWidth());
        assertEquals(25, scaled.getHeight());
    }

    @Test
    public void alphaPropertyAndTintColours() {
        final View view = new View(mContext);
        // The property writes and reads the view's own alpha, so both sides must see the same
        // 0.25.
        AnimationUtils.VIEW_PROPERTY_ALPHA.set(view, 0.25f);
        assertEquals(0.25f, view.getAlpha(), 0f);
        assertEquals(0.25f, AnimationUtils.VIEW_PROPERTY_ALPHA.get(view), 0f);

        // Only the alpha channel of the tint results is asserted, and it depends on whether the
        // base colour is white or black.
        assertEquals(51, Color.alpha(TintHelper.buttonBackgroundColor(Color.WHITE)));
        assertEquals(31, Color.alpha(TintHelper.buttonBackgroundColor(Color.BLACK)));
        assertEquals(137, Color.alpha(TintHelper.buttonIconColor(Color.BLACK)));
        assertEquals(Color.WHITE, TintHelper.primaryTextColor(Color.WHITE));
        assertEquals(221, Color.alpha(TintHelper.primaryTextColor(Color.BLACK)));
    }

}
