/*
 * Binds a list of content items to RecyclerView rows of thumbnail and title, bolding the row whose
 * position equals the playing index fixed at construction, and reports a tapped row's position to
 * the listener. The list is held by reference and rows are read from it on bind, so the caller's
 * list contents and size drive what shows.
 */
package com.calvabex.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;

import java.util.ArrayList;

/**
 * The rows of the video strip's "more videos" popup: each video's thumbnail and title, the one
 * playing in bold. A tap chooses the video.
 */
public class HomePageMoreVideosAdapter extends RecyclerView.Adapter<HomePageMoreVideosAdapter.ViewHolder> {

    /**
     * Receives the adapter position of the tapped row, an index into the same list the adapter was
     * given.
     */
    public interface OnVideoSelectionChangedListener {
        void onNewVideoSelected(int videoIndex);
    }

    private final Context context;
    /**
     * Compared with each bound position and fixed for the adapter's life, so moving the bold to
     * another row needs a new adapter; a value outside 0 to size minus 1 bolds no row.
     */
    private final int playingIndex;
    private final ArrayList<ContentTable.ContentItem> videos;
    private final OnVideoSelectionChangedListener listener;

    public HomePageMoreVideosAdapter(Context context, int playingIndex, ArrayList<ContentTable.ContentItem> videos,
                                     OnVideoSelectionChangedListener listener) {
        this.context = context;
        this.playingIndex = playingIndex;
        this.videos = videos;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.homepage_more_videos_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ContentTable.ContentItem video = videos.get(position);
        holder.title.setText(video.getTitle());
        // Both branches set the style, so a recycled holder that was bold for the playing row is
        // reset to normal when bound to another position.
        holder.title.setTypeface(null, position == playingIndex ? Typeface.BOLD : Typeface.NORMAL);
        // Loading into the holder's ImageView replaces any earlier Glide request on that view, so
        // a recycled row does not end up with the previous video's thumbnail.
        Glide.with(context).load(video.getIconPath()).into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.moreVideoThumbnail);
            title = itemView.findViewById(R.id.moreVideoTitle);
            // The position is read at tap time rather than captured at bind, so it follows inserts
            // and removals; while an update is pending it can be RecyclerView.NO_POSITION (-1),
            // which is passed to the listener unchanged.
            itemView.setOnClickListener(v -> listener.onNewVideoSelected(getBindingAdapterPosition()));
        }
    }
}
