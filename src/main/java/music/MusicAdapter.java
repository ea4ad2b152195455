package music;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendatec.sweetalk.R;

import java.util.ArrayList;

/**
 * List of the music on offer: a row's play button plays (or stops) a preview of the piece, a tap on
 * the row picks it. One preview plays at a time.
 */
public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.Holder> {

    /** A piece picked by a tap on its row. */
    public interface Listener {
        void onMusicClick(MusicModel model);
    }

    private final Context context;
    private ArrayList<MusicModel> items;
    private final Listener listener;
    private MediaPlayer player;
    /** The piece whose preview plays now, or null. */
    private MusicModel playing;

    public MusicAdapter(Context context, ArrayList<MusicModel> items, Listener listener) {
        this.context = context;
        this.items = items == null ? new ArrayList<MusicModel>() : items;
        this.listener = listener;
    }

    /** Shows this list instead (a search's matches or the whole list). */
    public void setItems(ArrayList<MusicModel> items) {
        this.items = items == null ? new ArrayList<MusicModel>() : items;
        notifyDataSetChanged();
    }

    /** Before the list is filtered again: the preview stops, since its row may leave the list. */
    public void resetFilter() {
        stopPreview();
    }

    /** The screen closes: the preview player is let go. */
    public void release() {
        stopPreview();
    }

    private void stopPreview() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
            player = null;
        }
        if (playing != null) {
            playing = null;
            notifyDataSetChanged();
        }
    }

    private void togglePreview(MusicModel model) {
        boolean same = model == playing;
        stopPreview();
        if (same || TextUtils.isEmpty(model.url)) {
            return;
        }
        player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build());
            player.setDataSource(model.url);
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnCompletionListener(mp -> stopPreview());
            player.prepareAsync();
            playing = model;
        } catch (Exception e) {
            player.release();
            player = null;
        }
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_music, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final MusicModel model = items.get(position);
        holder.nameTextView.setText(model.name);
        holder.singerTextView.setText(model.singer);
        holder.playImageView.setVisibility(model.clickable ? View.VISIBLE : View.INVISIBLE);
        holder.playImageView.setSelected(model == playing);
        holder.playImageView.setOnClickListener(v -> togglePreview(model));
        holder.itemView.setOnClickListener(v -> {
            stopPreview();
            if (listener != null) {
                listener.onMusicClick(model);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final TextView nameTextView;
        final TextView singerTextView;
        final ImageView playImageView;

        Holder(View itemView) {
            super(itemView);
            nameTextView = itemView.findViewById(R.id.musicNameTV);
            singerTextView = itemView.findViewById(R.id.musicSingerTV);
            playImageView = itemView.findViewById(R.id.musicPlayIV);
        }
    }
}
