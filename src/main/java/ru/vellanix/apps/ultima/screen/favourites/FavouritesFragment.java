/*
 * Builds its own component in onCreate, which injects the model and presenter and registers them
 * as lifecycle observers. It then wires the views in onViewCreated, so that button and row clicks
 * reach the presenter. The presenter calls back through the View methods, which update the header
 * and play button and switch among the list, the empty message and the progress view. View
 * references are cleared in onDestroyView, while the injected objects, the adapter and its
 * listener live as long as the fragment.
 */
package ru.vellanix.apps.ultima.screen.favourites;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.providers.art.ArtUri;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistAdapter;
import ru.vellanix.apps.ultima.screen.playlist.PlaylistItem;
import ru.vellanix.core.util.LifecycleHelper;

/**
 * Favourites screen: the current track with play and actions buttons over the list of favourite
 * songs, newest first. Shows progress until the first list arrives and a message when it is empty.
 */
public final class FavouritesFragment extends Fragment implements FavouritesContract.View {

    /**
     * Assigned directly by the component's inject, so these fields are not private and stay null
     * until onCreate has run.
     */
    @Inject
    FavouritesContract.Model mModel;
    @Inject
    FavouritesContract.Presenter mPresenter;

    /**
     * Created once per fragment, so the same adapter is set on every RecyclerView that a recreated
     * view brings.
     */
    private final PlaylistAdapter mPlaylistAdapter = new PlaylistAdapter();
    private final PlaylistAdapter.InteractionListener mPlaylistAdapterListener = new PlaylistAdapter.InteractionListener() {
        @Override
        public void onFavouriteButtonClick(PlaylistItem item) {
            mPresenter.onPlaylistItemFavouriteButtonClick(item);
        }

        @Override
        public void onActionsButtonClick(PlaylistItem item) {
            mPresenter.onPlaylistItemActionsButtonClick(item);
        }
    };

    /**
     * Valid only between onViewCreated and onDestroyView. The View methods dereference them, so
     * those methods must not be called outside that window.
     */
    private SimpleDraweeView mImage;
    private TextView mTitle;
    private TextView mSubtitle;
    private View mPlayButton;
    private View mActionsButton;
    private RecyclerView mRecyclerView;
    private View mEmptyView;
    private View mProgressView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The component is not kept; only the model and presenter it injected stay with the
        // fragment.
        DaggerFavouritesComponent.builder()
                .favouritesModule(new FavouritesModule(this, this))
                .build()
                .inject(this);
        // The model is registered too: nothing else starts it. It goes first, so it is started
        // before the presenter subscribes to it.
        LifecycleHelper.addObservers(this, mModel, mPresenter);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_favourites, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mImage = view.findViewById(R.id.favourites_image);
        mTitle = view.findViewById(R.id.favourites_title);
        mSubtitle = view.findViewById(R.id.favourites_subtitle);
        mPlayButton = view.findViewById(R.id.favourites_play_button);
        mActionsButton = view.findViewById(R.id.favourites_actions_button);
        mRecyclerView = view.findViewById(R.id.favourites_recycler_view);
        mEmptyView = view.findViewById(R.id.favourites_empty);
        mProgressView = view.findViewById(R.id.favourites_progress);

        mPlayButton.setOnClickListener(v -> mPresenter.onPlayButtonClick());
        mActionsButton.setOnClickListener(v -> mPresenter.onActionsButtonClick());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mPlaylistAdapter);
        mPlaylistAdapter.setInteractionListener(mPlaylistAdapterListener);
    }

    @Override
    public void onDestroyView() {
        // The adapter outlives the view: detach it and its listener from the views going away.
        mPlaylistAdapter.setInteractionListener(null);
        // RecyclerView registers itself as an observer of its adapter, so clearing the adapter
        // lets the old list be released.
        mRecyclerView.setAdapter(null);
        mPlayButton.setOnClickListener(null);
        mActionsButton.setOnClickListener(null);
        mImage = null;
        mTitle = mSubtitle = null;
        mPlayButton = mActionsButton = null;
        mRecyclerView = null;
        mEmptyView = mProgressView = null;
        super.onDestroyView();
    }

    @Override
    public void setCurrentTrack(@Nullable String title, @Nullable String subtitle, @Nullable ArtUri image) {
        mTitle.setText(title);
        mSubtitle.setText(subtitle);
        // The pixel size comes from a dimension resource so that the ArtUri can build a uri for
        // that size; a null ArtUri hands the view a null uri.
        mImage.setImageURI(image == null
                ? null
                : image.getUri(getResources().getDimensionPixelSize(R.dimen.playlist_image_size)));
    }

    @Override
    public void showPlayingState() {
        // Playing is shown only through the activated flag, which showPausedState clears.
        mPlayButton.setActivated(true);
    }

    @Override
    public void showPausedState() {
        mPlayButton.setActivated(false);
    }

    @Override
    public void showNoPlaylistItems() {
        // The adapter is emptied too, so the hidden list drops its previous items.
        mPlaylistAdapter.setItems(Collections.emptyList());
        showOnly(mEmptyView);
    }

    @Override
    public void showPlaylistItems(List<PlaylistItem> items) {
        mPlaylistAdapter.setItems(items);
        showOnly(mRecyclerView);
    }

    @Override
    public void showProgress() {
        // Only visibility changes here; the adapter keeps whatever items it had.
        showOnly(mProgressView);
    }

    /**
     * Of the list, the empty message and the progress, shows the given one and hides the others.
     */
    private void showOnly(View view) {
        // Compares by identity, so any view other than these three hides all of them.
        mRecyclerView.setVisibility(view == mRecyclerView ? View.VISIBLE : View.GONE);
        mEmptyView.setVisibility(view == mEmptyView ? View.VISIBLE : View.GONE);
        mProgressView.setVisibility(view == mProgressView ? View.VISIBLE : View.GONE);
    }
}
