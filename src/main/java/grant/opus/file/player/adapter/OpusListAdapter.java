/*
 * Binds absolute paths to single-TextView rows and, on a tap, starts OldOpusPlayerActivity with
 * the path and a position as extras. The position comes from the file cache rather than from the
 * adapter's own list, because that list may be a search-filtered subset. When no cache exists, -1
 * is sent as the position.
 */
package grant.opus.file.player.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import grant.opus.file.player.OldOpusPlayerActivity;
import grant.opus.file.player.R;
import grant.opus.file.player.utility.FileUtility;

import java.util.ArrayList;

/**
 * One row a path, showing the file name. Tapping a row plays it, with its index in the cached
 * list so that next and previous follow the whole list.
 */
public class OpusListAdapter extends RecyclerView.Adapter<OpusListAdapter.ViewHolder> {

    private final Activity activity;
    private ArrayList<String> files;

    public OpusListAdapter(Activity activity, ArrayList<String> files) {
        this.activity = activity;
        this.files = files;
    }

    /**
     * Only swaps the reference; the RecyclerView redraws only after the caller notifies it.
     */
    public void setFiles(ArrayList<String> files) {
        this.files = files;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder((TextView) LayoutInflater.from(activity).inflate(R.layout.row_opus_file, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final String path = files.get(position);
        // Keeps the text after the last slash, e.g. "/x/A.opus" gives "A.opus"; a path with no
        // slash gives lastIndexOf -1 and is shown whole.
        holder.name.setText(path.substring(path.lastIndexOf("/") + 1));
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> cached_files = FileUtility.getCachedFiles(activity);
                Intent intent = new Intent(activity, OldOpusPlayerActivity.class);
                intent.putExtra(OldOpusPlayerActivity.KEY_AUDIO_PATH, path);
                // indexOf gives -1 for a path missing from the cache, the same as having no cache;
                // a filter showing only "Voice.opus" still sends 1 when that file is second in the
                // cache.
                intent.putExtra(OldOpusPlayerActivity.KEY_AUDIO_TRACK_POSITION, cached_files == null ? -1 : cached_files.indexOf(path));
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return files == null ? 0 : files.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(TextView name) {
            super(name);
            this.name = name;
        }
    }
}
