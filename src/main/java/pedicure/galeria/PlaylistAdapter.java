/*
 * Shows each track as one padded text row with its title, bold and prefixed with a play mark when
 * its position equals the playlist's current index. Row taps and long-press context menus go to
 * the two listeners with the row's adapter position. The mark is worked out at bind time, so after
 * the current index changes the adapter must be notified for rows to redraw. setPlaylist redraws
 * all rows.
 */
package pedicure.galeria;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** A row per track, its title, with a mark on the current track. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface PlaylistAdapterListener {
        void onTrackSelected(int position);
    }

    public interface PlaylistContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static final String CURRENT_MARK = "\u25B6 ";

    private final Context context;
    private final PlaylistAdapterListener listener;
    private final PlaylistContextMenuListener contextMenuListener;
    public Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistAdapterListener listener,
                           PlaylistContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.listener = listener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is zero, so no row is bound.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(context);
        // 16 dp in pixels: at density 2 this is 32 px on every side.
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new TrackHolder(row);
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = position == playlist.getCurrentIndex();
        // A missing item shows an empty title; the current row reads as the mark, then the title.
        holder.row.setText((current ? CURRENT_MARK : "") + (item != null ? item.title : ""));
        holder.row.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView row;

        TrackHolder(TextView row) {
            super(row);
            this.row = row;
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row's position is
            // pending; it is passed on as it is.
            listener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
