package app.files.ui.tabs;

import android.database.Cursor;
import android.widget.ImageView;

import app.files.ui.HiddenFoldersFragment;

import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.plus.videos.VideosHiddenActivity;

import java.io.File;

/**
 * The Videos tab: the vault's video folders. It shares the Images tab's code and differs only in
 * the kind, the folder queries, the screen it opens and the thumbnails.
 */
public class VideosFragment extends HiddenFoldersFragment {

    @Override
    protected String getKind() {
        return "Videos";
    }

    @Override
    protected Cursor getFolders() {
        return database.getVideoFolders();
    }

    @Override
    protected void insertFolder(String name, String password) {
        database.insertVideoFolder(name, password);
    }

    @Override
    protected String getColumnPrefix() {
        return "FoldersTableVideos";
    }

    @Override
    protected Class<?> getHiddenActivity() {
        return VideosHiddenActivity.class;
    }

    @Override
    protected int getFolderItemLayout() {
        return R.layout.plus_fragment_videos_folder_list_items;
    }

    @Override
    protected int getPlaceholder() {
        return R.drawable.ic_video_placeholder;
    }

    /**
     * Glide draws a frame of the video file, as the device video folders do.
     */
    @Override
    protected void loadThumbnail(String fileName, ImageView imageView1) {
        com.bumptech.glide.Glide.with(imageView1.getContext()).load(new File(fileName)).centerCrop()
                .error(R.drawable.ic_video_placeholder)
                .into(imageView1);
    }
}
