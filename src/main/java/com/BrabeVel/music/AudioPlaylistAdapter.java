/*
 * Shows each playlist item as a row inflated from audio_playlist_item, with the row of the current
 * item drawn activated. The adapter draws whatever playlist it holds, which updatePlaylist can
 * swap at any time. Each ViewHolder registers itself as its row's click and context-menu listener
 * and passes the row's position to the listeners given at construction.
 */
package com.BrabeVel.music;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, with its title and description. A tap and a long press are handed
 * to the listeners with the row's position.
 */
public class AudioPlaylistAdapter extends RecyclerView.Adapter<AudioPlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    public Playlist playlist;
    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;

    public AudioPlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void updatePlaylist(Playlist playlist) {
        // Swaps in the playlist and redraws every row, since no finer change is known.
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows as an empty list.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null item leaves blank text rather than failing the bind.
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item != null ? item.title : "");
        holder.descriptionView.setText(item != null ? item.description : "");
        // Only the playlist's current item is activated, so after the current index moves its old
        // and new rows show the change once they are rebound.
        holder.itemView.setActivated(playlist.isCurrentItemIndex(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.item_title);
            descriptionView = itemView.findViewById(R.id.item_description);
            // The position is read when the event fires, so a row moved since it was bound still
            // reports its current place.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // Either listener may be null; while a row's removal is pending,
                // getAdapterPosition gives NO_POSITION (-1), which is passed on as is.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
