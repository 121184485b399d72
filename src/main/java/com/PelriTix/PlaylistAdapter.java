/*
 * Adapts a Playlist to a RecyclerView. The row count and row contents come from the playlist
 * field, and setPlaylist can swap it and redraw every row. Each ViewHolder registers itself as its
 * row's click and context-menu listener. It forwards the adapter position to the two listener
 * interfaces passed to the constructor. Attaching the adapter also adds a divider decoration,
 * which the holders answer through DividerAware.
 */
package com.PelriTix;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (title in text1, description in text2). A click plays
 * the row; a long press opens the row's context menu, which the TrackMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface TrackClickListener {
        void onItemClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // All rows are redrawn because the new list may differ in size and order from the old one.
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null if there is none. */
    public Object getItem(int position) {
        // A null playlist or an invalid index gives null, so callers can check the result before
        // casting it to AudioItem.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as zero rows, so the list shows empty instead of failing.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addItemDecoration(
                new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // No null check is needed here, because binding happens only for positions below
        // getItemCount, which is zero when there is no playlist.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.DividerAware, View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            // The layout named by rowLayoutRes must supply text1 and text2 for the title and
            // description.
            title = (TextView) view.findViewById(android.R.id.text1);
            description = (TextView) view.findViewById(android.R.id.text2);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        /** Every row is set off from the row before it. */
        @Override
        public boolean isDividerVisible() {
            return true;
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can return NO_POSITION (-1) while a change is pending, and the
            // activity's onItemClick drops negative indexes.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener checks that the position is a valid index before adding menu entries.
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
