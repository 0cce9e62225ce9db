/*
 * Binds views of an inflated layout into a PlayerFragment's fields and wires three buttons to the
 * fragment's click handlers: play, action and go-pro. The constructor does all lookups at once,
 * and any missing view or wrong view type aborts the binding. unbind reverses it by clearing every
 * bound field and removing the click listeners. It may be called only once per binding.
 */
package ru.vellanix.apps.ultima.screen.player;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.widget.multiinset.MultiInsetConstraintLayout;

public final class PlayerFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound; set to null by unbind so a second unbind can be detected.
   */
  private PlayerFragment target;

  /**
   * Kept only so unbind can remove the listener; the view is also cast into the fragment's
   * mPlayButton field.
   */
  private View playButtonView;

  private View actionButtonView;

  /**
   * The go-pro button has no fragment field, so this reference is the only handle used to detach
   * its listener.
   */
  private View goProButtonView;

  public PlayerFragment_ViewBinding(final PlayerFragment target, View source) {
    this.target = target;

    // Utils.findRequiredViewAsType throws when the id is not found or the view is not of the given
    // class, with the quoted text naming the field in the message.
    target.constraintLayout = Utils.findRequiredViewAsType(source, R.id.constraintLayout, "field 'constraintLayout'", MultiInsetConstraintLayout.class);
    View view;
    // One lookup serves both the field and the click handler, and the description string covers
    // both for the error message.
    view = Utils.findRequiredView(source, R.id.play_button, "field 'mPlayButton' and method 'onPlayButtonClick'");
    target.mPlayButton = Utils.castView(view, R.id.play_button, "field 'mPlayButton'", FloatingActionButton.class);
    playButtonView = view;
    // DebouncingOnClickListener drops a click that arrives right after another, so a double tap
    // reaches onPlayButtonClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPlayButtonClick();
      }
    });
    target.mPlaylistRecyclerView = Utils.findRequiredViewAsType(source, R.id.playlist_recycler_view, "field 'mPlaylistRecyclerView'", RecyclerView.class);
    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", SimpleDraweeView.class);
    target.mBottomGradient = Utils.findRequiredViewAsType(source, R.id.bottom_gradient, "field 'mBottomGradient'", AppCompatImageView.class);
    target.mTopGradient = Utils.findRequiredViewAsType(source, R.id.top_gradient, "field 'mTopGradient'", AppCompatImageView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.pro_features_slider, "field 'viewPager'", ViewPager.class);
    // These two are bound as plain View, with no cast.
    target.proFeaturesLayout = Utils.findRequiredView(source, R.id.pro_features_layout, "field 'proFeaturesLayout'");
    target.proFeaturesBlurredView = Utils.findRequiredView(source, R.id.pro_features_blurredView, "field 'proFeaturesBlurredView'");
    view = Utils.findRequiredView(source, R.id.action_button, "field 'actionButton' and method 'onActionButtonClick'");
    target.actionButton = Utils.castView(view, R.id.action_button, "field 'actionButton'", TextView.class);
    actionButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionButtonClick();
      }
    });
    // Only the click handler is bound here; the view is not stored on the fragment.
    view = Utils.findRequiredView(source, R.id.gopro_button, "method 'onGoProButtonClick'");
    goProButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGoProButtonClick();
      }
    });
  }

  @Override
  public void unbind() {
    PlayerFragment target = this.target;
    // A second call finds target already null and throws, rather than silently clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The field is cleared before the views so the guard above holds even if a later step throws.
    this.target = null;

    target.constraintLayout = null;
    target.mPlayButton = null;
    target.mPlaylistRecyclerView = null;
    target.mImage = null;
    target.mBottomGradient = null;
    target.mTopGradient = null;
    target.mToolbar = null;
    target.viewPager = null;
    target.proFeaturesLayout = null;
    target.proFeaturesBlurredView = null;
    target.actionButton = null;

    // The anonymous listeners capture the fragment, so removing them stops the button views from
    // keeping it reachable.
    playButtonView.setOnClickListener(null);
    playButtonView = null;
    actionButtonView.setOnClickListener(null);
    actionButtonView = null;
    goProButtonView.setOnClickListener(null);
    goProButtonView = null;
  }
}
