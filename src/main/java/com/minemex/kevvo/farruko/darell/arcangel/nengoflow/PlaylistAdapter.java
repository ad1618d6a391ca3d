/*
 * Binds a Playlist to a RecyclerView: getItemCount and getItem read through the playlist field,
 * which setPlaylist may swap at any time, and onBindViewHolder styles each row from its item and
 * the playlist's isCurrent answer. Row listeners are attached once per holder in
 * onCreateViewHolder and look up the holder's position only when a tap or long press happens, then
 * pass that position to the matching listener interface. A null playlist shows as an empty list.
 */
package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a {@link Playlist}, one row each, in the screen's row layout (a TextView
 * {@code title} and a TextView {@code description}). The current track's title is bold and its
 * row activated. A tap reports the row to the ItemClickListener; a long press opens the row's
 * context menu, filled by the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * Not final, because setPlaylist replaces it; may be null, which getItemCount treats as zero
     * rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist,
                           int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist may differ in every row, so all rows are rebound rather than reporting
        // single changes.
        notifyDataSetChanged();
    }

    /** The track at position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, as RecyclerView adds
        // the row itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time rather than captured at bind time, so a row moved by an
                // insert or removal reports its present position; NO_POSITION, for a removed row
                // or a pending layout, is ignored.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    clickListener.onItemClick(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Same lookup as the click path; with no known position nothing is added to the
                // menu.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    contextMenuListener.onCreateItemContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Only reached with a non-null playlist, since a null one gives zero rows.
        boolean current = playlist.isCurrent(position);

        String title = item.title;
        // A null or empty title shows the item's uri text instead.
        if (title == null || title.length() == 0) {
            title = item.uri;
        }
        holder.title.setText(title);
        // Set on every bind, bold or normal, because a reused holder keeps the style of its
        // previous row.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : "");
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        // Also reset on every bind, so only the current track's row stays activated.
        holder.itemView.setActivated(current);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
        }
    }
}
