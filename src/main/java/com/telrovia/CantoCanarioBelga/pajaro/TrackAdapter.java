/*
 * Adapts a Playlist to a RecyclerView. The row count and the row contents come from the playlist
 * given to the constructor or to setPlaylist. Each bind compares the row with the playlist's
 * current index to choose the background and whether the state label shows. Taps and context-menu
 * requests go to the two listeners with the holder's adapter position at the moment of the event,
 * so a row that has moved still reports its present index. The highlight colour is read from
 * resources once, at construction.
 */
package com.telrovia.CantoCanarioBelga.pajaro;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, a row each with its title and description. The current track's row
 * is highlighted and shows the list's playback state. A tap plays a row; a long press opens its
 * context menu, which the screen fills.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {

    /**
     * Receives the playlist index of the tapped row.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    /**
     * Called while the long-pressed row builds its context menu, so the listener adds items to
     * menu for that index.
     */
    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int currentRowColor;
    /**
     * May be null; the list then shows no rows and getItem returns null.
     */
    private Playlist playlist;

    public TrackAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.currentRowColor = ContextCompat.getColor(context, R.color.current_row);
        this.playlist = playlist;
    }

    /**
     * Redraws every row, because the new list can differ in length and in its current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at the position, or null.
     */
    public Object getItem(int position) {
        // Null comes back only when no playlist is set; an out-of-range position is left to
        // Playlist.getItem.
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder, not in each bind. They read the position when
        // the event happens, because a recycled holder shows different rows over time.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Binding assumes a playlist is set, which holds whenever getItemCount has reported rows.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Both branches set the background and the label visibility because holders are reused.
        // Without the else branch, a row that was once current would keep its highlight and label.
        // Colour 0 is fully transparent.
        if (playlist.isCurrentIndex(position)) {
            holder.itemView.setBackgroundColor(currentRowColor);
            holder.state.setText(playlist.playbackState.name());
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.itemView.setBackgroundColor(0);
            holder.state.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the three text views once per holder, so binding does not search the layout again.
     */
    static final class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (TextView) itemView.findViewById(R.id.row_state);
        }
    }
}
