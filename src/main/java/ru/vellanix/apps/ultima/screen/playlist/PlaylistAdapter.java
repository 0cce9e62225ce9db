/*
 * Feeds playlist entries into a RecyclerView and sends row button clicks to one outside listener.
 * Each row holder is bound with its item, the shared color scheme and one internal listener, which
 * turns a clicked holder back into its item by adapter position. Setting a new scheme notifies
 * every row so holders re-tint, and recycling a holder detaches its listener.
 */
package ru.vellanix.apps.ultima.screen.playlist;

import android.graphics.Color;
import android.util.Log;
import android.view.ViewGroup;

import androidx.core.util.ObjectsCompat;

import ru.vellanix.apps.ultima.screen.player.colorscheme.ColorScheme;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.widget.recyclerview.SimpleListAdapter;

public final class PlaylistAdapter extends SimpleListAdapter<PlaylistItem, PlaylistItemViewHolder> {

  private ColorScheme mColorScheme = new ColorScheme(Color.WHITE, Color.BLACK);
  private InteractionListener mInteractionListener;
  private final PlaylistItemViewHolder.Listener mListener = new PlaylistItemViewHolder.Listener() {
    @Override
    public void onFavouriteButtonClick(PlaylistItemViewHolder viewHolder) {
      Assertions.throwIfNull(viewHolder);
      int position = viewHolder.getAdapterPosition();
      // getAdapterPosition is -1 while a holder is being removed or the data awaits layout, so the
      // range check drops such clicks instead of reading a wrong item; a null outside listener
      // drops them too.
      if (mInteractionListener != null && position >= 0 && position < getItemCount()) {
        mInteractionListener.onFavouriteButtonClick(getItem(position));
      }
    }

    @Override
    public void onActionsButtonClick(PlaylistItemViewHolder viewHolder) {
      Assertions.throwIfNull(viewHolder);
      int position = viewHolder.getAdapterPosition();
      if (mInteractionListener != null && position >= 0 && position < getItemCount()) {
        Log.d("PLAYLISY", "onActionsButtonClick");
        mInteractionListener.onActionsButtonClick(getItem(position));
      }
    }
  };

  public PlaylistAdapter() {
    super(true);
    // Ids come from the played-song id, so two entries with the same id in one list would confuse
    // RecyclerView's row tracking.
    setHasStableIds(true);
  }

  @Override
  protected boolean areItemsSame(PlaylistItem item1, PlaylistItem item2) {
    return item1.getId() == item2.getId();
  }

  @Override
  public long getItemId(int position) {
    return getItem(position).getId();
  }

  @Override
  protected void onBindViewHolder(PlaylistItemViewHolder holder, PlaylistItem item, int position) {
    holder.bind(item, mColorScheme, mListener);
  }

  @Override
  public PlaylistItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new PlaylistItemViewHolder(parent);
  }

  @Override
  public void onViewRecycled(PlaylistItemViewHolder holder) {
    super.onViewRecycled(holder);
    // A recycled holder reports no clicks until it is bound again.
    holder.unbind();
  }

  public void setColorScheme(ColorScheme colorScheme) {
    Assertions.throwIfNull(colorScheme);
    // An equal scheme posts no change notifications.
    if (!ObjectsCompat.equals(mColorScheme, colorScheme)) {
      mColorScheme = colorScheme;
      for (int i = 0, count = getItemCount(); i < count; ++i) {
        // The scheme goes along as the payload; each holder's bind re-tints only when it differs
        // from the scheme it last applied.
        notifyItemChanged(i, colorScheme);
      }
    }
  }

  public void setInteractionListener(InteractionListener interactionListener) {
    mInteractionListener = interactionListener;
  }

  public interface InteractionListener {
    void onFavouriteButtonClick(PlaylistItem playlistItem);
    void onActionsButtonClick(PlaylistItem playlistItem);
  }
}
