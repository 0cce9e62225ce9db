/*
 * Shows the player screen: background artwork, the playlist, a play button and a pager of
 * pro-feature cards. In onCreate it builds the player component with a module holding this
 * fragment, injects the model, colorization helper and presenter, and registers the model and
 * presenter as lifecycle observers. Views are bound in onViewCreated and released in
 * onDestroyView. The instance is retained, so everything tied to views is attached and detached on
 * each view cycle. The presenter updates the screen through the PlayerContract.View methods, and
 * taps on buttons, menu items and playlist rows are forwarded back to it. Each onResume switches
 * between the pro and non-pro layouts using the purchase controller.
 */
package ru.vellanix.apps.ultima.screen.player;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.AnyRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import javax.inject.Inject;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.UltimaApplication;
import ru.vellanix.apps.ultima.providers.art.ArtUri;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistAdapter;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistItem;
import ru.vellanix.apps.ultima.screen.subscription.ui.PurchaseSubscriptionActivity;
import ru.vellanix.apps.ultima.widget.multiinset.MultiInsetConstraintLayout;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.LifecycleHelper;

public final class PlayerFragment extends Fragment implements PlayerContract.View {

    /**
     * This is the farthest distance, in rows, that the list animates when items arrive at the top.
     * Longer insertions jump first.
     */
    private static final int MAX_PLAYLIST_ITEMS_FOR_SMOOTH_SCROLL = 20;
    /**
     * This is the minimum image width, in dp, at which the toolbar shows the app name. It is
     * converted to pixels at each layout change.
     */
    private static final int MIN_TOOLBAR_WIDTH_FOR_TITLE_DP = 360;

    @Inject
    ColorizationHelper mColorizationHelper;
    @Inject
    PlayerContract.Model mModel;
    @BindView(R.id.bottom_gradient)
    AppCompatImageView mBottomGradient;
    @BindView(R.id.image)
    SimpleDraweeView mImage;
    @BindView(R.id.play_button)
    FloatingActionButton mPlayButton;
    @BindView(R.id.playlist_recycler_view)
    RecyclerView mPlaylistRecyclerView;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.top_gradient)
    AppCompatImageView mTopGradient;
    @BindView(R.id.pro_features_blurredView)
    View proFeaturesBlurredView;
    @BindView(R.id.constraintLayout)
    MultiInsetConstraintLayout constraintLayout;
    @BindView(R.id.pro_features_layout)
    View proFeaturesLayout;

    @BindView(R.id.pro_features_slider)
    ViewPager viewPager;

    @BindView(R.id.action_button)
    TextView actionButton;
    /**
     * The adapter is created once with the fragment. Because the instance is retained, it outlives
     * each view and is reattached in onViewCreated.
     */
    private final PlaylistAdapter mPlaylistAdapter = new PlaylistAdapter();
    /**
     * This field is set through the injected setPresenter method during onCreate, so it is null
     * before that point.
     */
    PlayerContract.Presenter mPresenter;
    CustomPagerAdapter mAdapter;
    /**
     * Forwards the action and favourite buttons on playlist rows to the presenter. Each item is
     * checked with Assertions.throwIfNull before it is passed on.
     */
    private final PlaylistAdapter.InteractionListener mPlaylistAdapterListener = new PlaylistAdapter.InteractionListener() {
        @Override
        public void onActionsButtonClick(PlaylistItem item) {
            Assertions.throwIfNull(item);
            mPresenter.onPlaylistItemActionsButtonClick(item);
        }
        @Override
        public void onFavouriteButtonClick(PlaylistItem item) {
            Assertions.throwIfNull(item);
            mPresenter.onPlaylistItemFavouriteButtonClick(item);
        }
    };
    /**
     * Keeps the newest entries in view when items are inserted at the top, but only if the user is
     * already looking at the top of the list.
     */
    private final RecyclerView.AdapterDataObserver mPlaylistAdapterObserver = new RecyclerView.AdapterDataObserver() {

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            // The cast holds because onViewCreated always installs a LinearLayoutManager.
            final int firstVisibleItemPosition = ((LinearLayoutManager) mPlaylistRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            // NO_POSITION means nothing is laid out yet, for example when the list is empty, so
            // there is nothing to scroll.
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                return;
            }
            final boolean currentItemVisible = firstVisibleItemPosition == 0;
            if (currentItemVisible) {
                // Jump close to the top first so the smooth scroll stays short for long insertions
                if (positionStart == 0) {
                    // Example: with 50 items inserted at position 0, the list first jumps to row
                    // 20 and then animates to row 0, so the animation covers 20 rows. With 5 items
                    // it only animates.
                    if (itemCount > MAX_PLAYLIST_ITEMS_FOR_SMOOTH_SCROLL) {
                        mPlaylistRecyclerView.scrollToPosition(MAX_PLAYLIST_ITEMS_FOR_SMOOTH_SCROLL);
                    }
                    mPlaylistRecyclerView.smoothScrollToPosition(0);
                }
            }
        }
    };

    /**
     * Width is computed from the new bounds. The listener returns early when the width is
     * unchanged or not positive, so the title is only recomputed on a real resize.
     */
    private final View.OnLayoutChangeListener mOnImageLayoutChangeListener =
            (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
        final int width = right - left;
        if (width == oldRight - oldLeft || width <= 0) {
            return;
        }
        // Example: at density 3.0 the threshold is 360 × 3 = 1080 px. An image 1080 px wide shows
        // the title, while one 1000 px wide clears it.
        if (width >= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_TOOLBAR_WIDTH_FOR_TITLE_DP,
                getResources().getDisplayMetrics())) {
            mToolbar.setTitle(R.string.app_name);
        } else {
            mToolbar.setTitle(null);
        }
    };

    private Unbinder mUnbinder;

    /**
     * setRetainInstance(true) keeps this object across configuration changes. As a result,
     * onCreate and injection run once while views are rebuilt, which is why onDestroyView must
     * drop every view reference.
     */
    public PlayerFragment() {
        super();
        setRetainInstance(true);
    }

    /**
     * Shows the pro overlay and its blurred backdrop, then moves the play button by editing a
     * ConstraintSet cloned from the current layout. A resource flag chooses between two
     * placements: centred on the image's bottom edge (bias 0.5), or pinned to the bottom of the
     * layout above the navigation bar.
     */
    private void disablePROMode() {
        proFeaturesLayout.setVisibility(View.VISIBLE);
        proFeaturesBlurredView.setVisibility(View.VISIBLE);
        if (getResources().getBoolean(R.bool.PLAY_BUTTON_CENTERED_ON_PROVERSION_DISABLED)) {

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);
            constraintSet.connect(R.id.play_button, ConstraintSet.BOTTOM,
                    R.id.image,
                    ConstraintSet.BOTTOM,
                    0);
            constraintSet.setHorizontalBias(R.id.play_button, 0.5f);
            constraintSet.applyTo(constraintLayout);

        } else {
            // Example: at density 3.0 the margin is 48 px. With a 126 px navigation bar, the
            // button sits 174 px above the layout bottom.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    getResources().getDisplayMetrics());
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);
            constraintSet.connect(R.id.play_button, ConstraintSet.BOTTOM,
                    R.id.constraintLayout,
                    ConstraintSet.BOTTOM,
                    margin + getSoftButtonsBarHeight());
            constraintSet.applyTo(constraintLayout);

        }
    }

    /**
     * Hides the overlay and attaches the button to the image's bottom edge. Bias 1f pushes it
     * fully to the end side.
     */
    private void enablePROMode() {
        proFeaturesLayout.setVisibility(View.GONE);
        proFeaturesBlurredView.setVisibility(View.GONE);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        constraintSet.connect(R.id.play_button, ConstraintSet.BOTTOM,
                R.id.image,
                ConstraintSet.BOTTOM,
                0);
        constraintSet.setHorizontalBias(R.id.play_button, 1f);
        constraintSet.applyTo(constraintLayout);
    }

    /**
     * getMetrics reports the usable height and getRealMetrics the full display height, and their
     * difference is taken as the navigation bar height. Example: real 2340 and usable 2214 give
     * 126. The method returns 0 below API 17, where getRealMetrics does not exist, and also when
     * the two heights match. It needs an attached activity.
     */
    private int getSoftButtonsBarHeight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int usableHeight = metrics.heightPixels;
            getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;
            if (realHeight > usableHeight)
                return realHeight - usableHeight;
        }
        return 0;
    }

    /**
     * Assembles an android.resource URI from the package, type and entry names of resId. An
     * unknown id throws Resources.NotFoundException from the name lookups.
     */
    public static final Uri getUriToResource(@NonNull Context context, @AnyRes int resId) throws Resources.NotFoundException {
        /** Return a Resource URI on success */
        Resources res = context.getResources();
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + res.getResourcePackageName(resId)
                + '/' + res.getResourceTypeName(resId)
                + '/' + res.getResourceEntryName(resId));
    }

    @Override
    public PlayerContract.Presenter getPresenter() {
        return mPresenter;
    }

    /**
     * Opens links[position] with ACTION_VIEW, so position must be a valid index into links.
     */
    private void openUrl(String[] links, String title, int position) {

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(links[position]));
        startActivity(browserIntent);
    }

    /**
     * Both the label and the URL come from string resources. The intent is started only when the
     * label is non-empty, which is the same condition onViewCreated uses to keep the button
     * visible.
     */
    @OnClick(R.id.action_button)
    void onActionButtonClick() {

        String btnTitle = getString(R.string.ACTION_BUTTON_TITLE);
        Uri btnUrl = Uri.parse(getString(R.string.ACTION_BUTTON_URL));
        if (btnTitle != null && !btnTitle.isEmpty() && btnUrl != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, btnUrl));
        }
    }

    /**
     * This runs after onViewCreated, so mToolbar is already bound. It becomes the action bar only
     * when the host is an AppCompatActivity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).setSupportActionBar(mToolbar);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is passed as both module arguments. Injection must come before the next
        // line, or null model and presenter references would be registered.
        DaggerPlayerComponent.builder()
                .playerModule(new PlayerModule(this, this))
                .build()
                .inject(this);

        LifecycleHelper.addObservers(this, mModel, mPresenter);
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.player2, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_player2, container, false);
    }

    @Override
    public void onDestroyView() {
        // The adapter survives the view, so its listener and observer are removed here. This stops
        // them from reaching a destroyed RecyclerView or presenter callbacks from a dead view.
        // These calls come before unbind, which clears the bound view fields they use.
        mColorizationHelper.onDestroyView();
        mPlaylistAdapter.setInteractionListener(null);
        mPlaylistAdapter.unregisterAdapterDataObserver(mPlaylistAdapterObserver);
        mPlaylistRecyclerView.setAdapter(null);
        mImage.removeOnLayoutChangeListener(mOnImageLayoutChangeListener);

        mUnbinder.unbind();
        mUnbinder = null;

        super.onDestroyView();
    }

    @OnClick(R.id.gopro_button)
    void onGoProButtonClick() {
        startActivity(new Intent(getActivity(), PurchaseSubscriptionActivity.class));
    }

    /**
     * The info item opens a fixed address stored Base64-encoded and then falls through to return
     * false. Share and favourite reach the presenter and return true only when pro is enabled.
     * Without pro, any other item shows a toast instead.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.info) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            byte[] data = Base64.decode("aHR0cHM6Ly90Lm1lL2FsZXhzdHJhbm5pa2xpdGU=", Base64.DEFAULT);
            browserIntent = browserIntent.setData(Uri.parse(new String(data)));
            getContext().startActivity(browserIntent);
        } else {
            if (UltimaApplication.getPurchaseController().isPROVersionEnabled()) {
                switch (item.getItemId()) {
                    case R.id.share:
                        mPresenter.onShareButtonClick();
                        return true;
                    case R.id.favourite: {
                        mPresenter.onFavourites();
                        return true;
                    }
                }
            } else {
                Toast.makeText(getContext(), R.string.PRO_FEATURE_TOAST_WARNING, Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }

    @OnClick(R.id.play_button)
    void onPlayButtonClick() {
        mPresenter.onPlayButtonClick();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The colorization helper gets the menu first, before the info item's visibility is
        // adjusted.
        mColorizationHelper.onPrepareOptionsMenu(menu);

        // The info item is made visible only when the station links titles array is empty.
        if (getResources().getStringArray(R.array.station_info_links_titles).length == 0) {
            menu.findItem(R.id.info).setVisible(true);
        }
    }

    /**
     * Pro status is re-read on every resume, so the layout updates when the user returns from the
     * subscription screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (UltimaApplication.getPurchaseController().isPROVersionEnabled()) {
            enablePROMode();
        } else {
            disablePROMode();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requests a fresh insets pass so the multi-inset layout receives window insets for the
        // new view.
        ViewCompat.requestApplyInsets(view);
        // Binding must come first, because every following line reads bound views.
        mUnbinder = ButterKnife.bind(this, view);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mPlaylistRecyclerView.setLayoutManager(layoutManager);
        mPlaylistRecyclerView.setAdapter(mPlaylistAdapter);
        // The observer and listener registered here are the ones onDestroyView removes, which
        // keeps each view cycle balanced.
        mPlaylistAdapter.registerAdapterDataObserver(mPlaylistAdapterObserver);
        mPlaylistAdapter.setInteractionListener(mPlaylistAdapterListener);

        mColorizationHelper.onViewCreated(getContext(), getActivity().getWindow(), mImage, mTopGradient, mBottomGradient, null,
                mPlaylistRecyclerView, mPlaylistAdapter, mToolbar);
        mImage.addOnLayoutChangeListener(mOnImageLayoutChangeListener);

        // A new pager adapter is created per view, backed by the activity context.
        mAdapter = new CustomPagerAdapter(getActivity());
        viewPager.setAdapter(mAdapter);
        String btnTitle = getString(R.string.ACTION_BUTTON_TITLE);
        Uri btnUrl = Uri.parse(getString(R.string.ACTION_BUTTON_URL));
        if (btnTitle != null && !btnTitle.isEmpty() && btnUrl != null) {

            actionButton.setText(btnTitle);
        } else {
            actionButton.setVisibility(View.GONE);
        }


    }

    @Override
    public void setBackgroundImageUri(ArtUri artUri) {
        // A null artwork is replaced by an ArtUri that returns the placeholder drawable's resource
        // URI for every index. It calls getContext when asked, so it needs the fragment to be
        // attached at that time.
        if (artUri == null) {
            artUri = new ArtUri() {
                @Override
                public Uri getUri(int index) {
                    return getUriToResource(getContext(), R.drawable.vc_song_art_placeholder_rasterized);
                }
            };
            mColorizationHelper.setArtUri(artUri);

        } else {
            mColorizationHelper.setArtUri(artUri);
        }
    }

    @Override
    public void setPlaylistItems(List<PlaylistItem> items) {
        // Inserting items at the top triggers the adapter observer, which may scroll the list back
        // to the top.
        mPlaylistAdapter.setItems(items);
    }

    @Inject
    @Override
    public void setPresenter(PlayerContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void showPausedState() {
        // The play button's activated flag represents playback state: false while paused, true
        // while playing.
        mPlayButton.setActivated(false);
    }

    @Override
    public void showPlayingState() {
        mPlayButton.setActivated(true);
    }
    /**
     * Shows one page per CustomPagerEnum constant, six in all. Each page's view is also its key,
     * which is why isViewFromObject compares by identity and destroyItem removes the object as a
     * View.
     */
    public class CustomPagerAdapter extends PagerAdapter {

        private Context mContext;

        public CustomPagerAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return CustomPagerEnum.values().length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position runs from 0 to getCount() - 1 and indexes the enum constants in declaration
            // order.
            CustomPagerEnum customPagerEnum = CustomPagerEnum.values()[position];
            return mContext.getString(customPagerEnum.getTitleResId());
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            CustomPagerEnum customPagerEnum = CustomPagerEnum.values()[position];
            LayoutInflater inflater = LayoutInflater.from(mContext);
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.item_profeature, container, false);
            ImageView icon = layout.findViewById(R.id.feature_icon);
            TextView title = layout.findViewById(R.id.feature_title);
            TextView description = layout.findViewById(R.id.feature_description);
            icon.setImageResource(customPagerEnum.getIconResId());
            // Title and description are read through the enclosing fragment's getString, not
            // mContext. The title is upper-cased in the default locale.
            title.setText(getString(customPagerEnum.getTitleResId()).toUpperCase());
            description.setText(getString(customPagerEnum.getDescriptionResId()));
            container.addView(layout);
            return layout;
        }

    }

    /**
     * Declaration order sets the page order. FEATURE2 and FEATURE5 share the same icon.
     */
    public enum CustomPagerEnum {

        FEATURE1(R.drawable.feature_hq, R.string.PRO_FEATURE_TITLE1, R.string.PRO_FEATURE_DESCRIPTION1),
        FEATURE2(R.drawable.feature_design, R.string.PRO_FEATURE_TITLE2, R.string.PRO_FEATURE_DESCRIPTION2),
        FEATURE3(R.drawable.feature_palette, R.string.PRO_FEATURE_TITLE3, R.string.PRO_FEATURE_DESCRIPTION3),
        FEATURE4(R.drawable.feature_favorites, R.string.PRO_FEATURE_TITLE4, R.string.PRO_FEATURE_DESCRIPTION4),
        FEATURE5(R.drawable.feature_design, R.string.PRO_FEATURE_TITLE5, R.string.PRO_FEATURE_DESCRIPTION5),
        FEATURE6(R.drawable.feature_music, R.string.PRO_FEATURE_TITLE6, R.string.PRO_FEATURE_DESCRIPTION6);

        @DrawableRes
        private int mIconResId;
        @StringRes
        private int mTitleResId;
        @StringRes
        private int mDescriptionResId;

        CustomPagerEnum(@DrawableRes int iconResId, @StringRes int titleResId, @StringRes int descriptionResId) {
            this.mIconResId = iconResId;
            this.mTitleResId = titleResId;
            this.mDescriptionResId = descriptionResId;
        }

        @StringRes
        public int getDescriptionResId() {
            return mDescriptionResId;
        }

        @DrawableRes
        public int getIconResId() {
            return mIconResId;
        }

        @StringRes
        public int getTitleResId() {
            return mTitleResId;
        }
    }

}
