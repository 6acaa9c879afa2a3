/*
 * Shows the folders that hold hidden files of one kind (images by default) as a grid of square
 * cells, and lets the user create, rename, delete and move folder contents through dialogs. Every
 * change goes through DatabaseHelper and is followed by loadFolders, which rebuilds the folders
 * list from the database and refreshes the grid; onResume calls it too. onCreateView must run
 * first, because it creates the database helper, reads the preferences and accent colour, and
 * computes the column width the grid adapter uses. Tapping a cell opens the hidden activity for
 * that folder, and its menu button opens a dialog that leads to the rename, delete and move
 * dialogs. When the pro purchase flag is not set, a Unity Ads banner is shown at the bottom.
 */
package app.files.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.files.model.FolderItem;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.plus.images.ImagesHiddenActivity;
import com.ixlevik.clockplus.utils.AppUtils;
import com.ixlevik.clockplus.utils.DatabaseHelper;
import com.squareup.picasso.Picasso;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.io.File;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

public class HiddenFoldersFragment extends Fragment {

    /**
     * Created in onCreateView; every query and update in this class goes through it, so it must
     * exist before any dialog or loadFolders runs.
     */
    protected DatabaseHelper database;

    /**
     * Set only when the banner path runs; BannerListener switches its visibility once the load
     * finishes.
     */
    private RelativeLayout adContainer;

    private GridView gridView1;
    /**
     * Side length of a cell in pixels; 100 is used only until onCreateView replaces it with a
     * value derived from the screen width.
     */
    private int columnWidth = 100;
    /**
     * Replaced by a new list on each loadFolders call; the grid's click handlers and the move
     * dialog index into it, so it must match what the grid currently shows.
     */
    private ArrayList<FolderItem> folders = new ArrayList<>();

    private SharedPreferences preferences;
    /**
     * Accent colour from the preferences, falling back to colorPrimary; applied to dialog titles,
     * dialog buttons and the add button.
     */
    private int appColor;

    /**
     * The kind of hidden file this tab lists, as stored in the database. The methods below hold
     * what differs between the Images tab and the Videos tab, which overrides them.
     */
    protected String getKind() {
        return "Images";
    }

    /**
     * loadFolders reads the ID and name columns of this cursor by getColumnPrefix, while
     * showFolderMenu uses only its row count.
     */
    protected Cursor getFolders() {
        return database.getImageFolders();
    }

    /**
     * The password passed in is whatever the "password" preference holds when the folder is
     * created.
     */
    protected void insertFolder(String name, String password) {
        database.insertImageFolder(name, password);
    }

    /**
     * Prefix of the column aliases that getFolders returns.
     */
    protected String getColumnPrefix() {
        // Joined with a suffix to form column names, e.g. "FoldersTableImages" + "Name" gives
        // "FoldersTableImagesName".
        return "FoldersTableImages";
    }

    /**
     * Started with the folder name in the FOLDER_NAME extra when a cell or its name is tapped.
     */
    protected Class<?> getHiddenActivity() {
        return ImagesHiddenActivity.class;
    }

    protected int getFolderItemLayout() {
        return R.layout.plus_fragment_images_folder_list_items;
    }

    protected int getPlaceholder() {
        return R.drawable.ic_image_placeholder;
    }

    /**
     * Picasso decodes the file, scales it to 256 by 256 and crops the centre, so each thumbnail is
     * small whatever the size of the source image.
     */
    protected void loadThumbnail(String fileName, ImageView imageView1) {
        Picasso.get().load(new File(fileName)).resize(256, 256)
                .centerCrop()
                .into(imageView1);
    }

    /**
     * Grid adapter over folders; its click handlers find their row through the position tag rather
     * than through getItem.
     */
    private BaseAdapter folderAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates only when no recycled view is passed in; a reused view keeps its old
            // listeners until they are replaced further down.
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) requireActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(
                        getFolderItemLayout(), parent,
                        false);
            }

            // Make each grid cell square
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            params.width = columnWidth;
            params.height = columnWidth;
            convertView.setLayoutParams(params);

            TextView textViewFolderName = (TextView) convertView.findViewById(R.id.textViewFolderName);
            TextView textViewFolderItemCount = (TextView) convertView.findViewById(R.id.textViewFolderItemCount);
            ImageView imageViewMenu = (ImageView) convertView.findViewById(R.id.imageViewMenu);
            imageViewMenu.setImageResource(R.mipmap.ic_more_vert_white_24dp);
            ImageView imageView1 = (ImageView) convertView.findViewById(R.id.imageView1);

            // The position is stored on the cell, the name and the menu button, so the handlers,
            // which read v.getTag at click time, resolve the row this view shows now even after
            // recycling.
            convertView.setTag(position);
            textViewFolderName.setTag(position);
            imageViewMenu.setTag(position);

            textViewFolderName.setText(folders.get(position).getName());
            textViewFolderItemCount.setText(folders.get(position).getCount());

            // Thumbnail errors are caught and logged, so one bad row does not stop the rest of the
            // grid from drawing.
            try {

                String fileName = folders.get(position).getNewName();

                // loadFolders stores an empty path for folders with no hidden files, and those
                // show the placeholder.
                if (!(fileName.equals(""))) {

                    loadThumbnail(fileName, imageView1);

                } else {
                    imageView1.setImageResource(getPlaceholder());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            textViewFolderName.setText(folders.get(position).getName());

            imageViewMenu.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Both id and name are looked up when the button is clicked, not when the view
                    // is bound.
                    final String folderId = folders.get(
                            Integer.parseInt(v.getTag().toString())).getId();
                    final String folderName = folders
                            .get(Integer.parseInt(v.getTag().toString()))
                            .getName();

                    showFolderMenu(folderId, folderName);

                }
            });

            // The cell and its name label both open the hidden activity for the tapped folder.
            convertView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(requireActivity(),
                            getHiddenActivity());
                    intent.putExtra("FOLDER_NAME", folders.get(
                            Integer.parseInt(v.getTag().toString())).getName());
                    requireActivity().startActivity(intent);

                }
            });

            textViewFolderName.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(requireActivity(),
                            getHiddenActivity());
                    intent.putExtra("FOLDER_NAME", folders.get(
                            Integer.parseInt(v.getTag().toString())).getName());
                    requireActivity().startActivity(intent);

                }
            });

            return convertView;
        }

    };

    /**
     * Builds the options dialog for one folder; which actions it offers depends on counts queried
     * when it opens, not on the cached folders list.
     */
    private void showFolderMenu(final String folderId, final String folderName) {

        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_folder_menu);

        if (dialog.getWindow() != null) {
            // Full screen width, with the height fitting the content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setText(folderName);
        textViewTitle.setBackgroundColor(appColor);
        LinearLayout layRename = (LinearLayout) dialog.findViewById(R.id.layRename);
        LinearLayout layDelete = (LinearLayout) dialog.findViewById(R.id.layDelete);
        LinearLayout layMove = (LinearLayout) dialog.findViewById(R.id.layMove);

        // The cursor is needed only for its count and is closed straight away.
        Cursor folders = getFolders();

        if (folders != null) {

            // The last remaining folder can be neither deleted nor moved
            if (folders.getCount() == 1) {
                layDelete.setVisibility(View.GONE);
                layMove.setVisibility(View.GONE);
            }
            folders.close();
        }

        // Moving needs files to move, so a folder with no hidden files of this kind hides the move
        // option.
        Cursor files = database.getHiddenFiles(folderName, getKind());

        if (files != null) {

            if (files.getCount() == 0) {
                layMove.setVisibility(View.GONE);
            }
            files.close();
        }

        layRename.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Passing the current id and name opens the name dialog in rename mode.
                showNewFolderDialog(folderId, folderName);
                dialog.dismiss();

            }
        });

        layDelete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                showDeleteFolderDialog(folderId, folderName);
                dialog.dismiss();

            }
        });

        layMove.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                showMoveToDialog(folderName);
                dialog.dismiss();

            }
        });

        dialog.show();

    }

    /**
     * Serves two cases: an empty folderId creates a folder, any other folderId renames that
     * folder, with name being its current name. The field is prefilled with name and the cursor
     * placed after its last character.
     */
    private void showNewFolderDialog(final String folderId, final String name) {

        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_new_folder);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        final EditText editTextFolderName = (EditText) dialog.findViewById(R.id.editTextFolderName);
        LinearLayout layCancel = (LinearLayout) dialog.findViewById(R.id.layCancel);
        LinearLayout layCreate = (LinearLayout) dialog.findViewById(R.id.layCreate);

        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setBackgroundColor(appColor);
        TextView textViewCreate = (TextView) dialog.findViewById(R.id.textViewCreate);
        TextView textViewCancel = (TextView) dialog.findViewById(R.id.textViewCancel);
        textViewCreate.setTextColor(appColor);
        textViewCancel.setTextColor(appColor);

        editTextFolderName.setText(name);
        editTextFolderName.setSelection(name.length());

        // An empty name keeps the layout's own title; any other name marks the dialog as a rename.
        if (!(name.equals(""))) {
            textViewTitle.setText(getString(R.string.strRename));
        }

        layCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        layCreate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                String folderName = editTextFolderName.getText().toString();

                // Checks run in order: blank name, then a name database.folderExists reports, then
                // the write. Each failure shows a toast and leaves the dialog open for another
                // try.
                if (folderName.equals("")) {

                    Toast.makeText(requireActivity(),
                            getString(R.string.strFolderNameCanNotBeBlank),
                            Toast.LENGTH_SHORT).show();

                } else if (database.folderExists(folderName)) {

                    Toast.makeText(
                            requireActivity(),
                            getString(R.string.strFolderNameAlreadyExists),
                            Toast.LENGTH_SHORT).show();

                } else {

                    // Create path: insert the folder row, then reload the grid so the new cell
                    // appears.
                    if (folderId.equals("")) {

                        String password = preferences.getString("password", "");
                        insertFolder(folderName, password);

                        loadFolders();
                        dialog.dismiss();
                    } else {

                        if (!(folderId.equals(""))) {

                            // Runs with the old name before the folder row is renamed, given old
                            // name, new name and kind, the same call the move dialog uses to shift
                            // files between folders.
                            database.updateFolderFiles(name, folderName, getKind());

                            database.renameFolder(folderId, folderName);

                            loadFolders();
                            dialog.dismiss();
                        }
                    }
                }
            }
        });

        dialog.show();

    }

    /**
     * Walks every hidden file of this kind in the folder, deleting the file from storage and then
     * its database row only when File.delete returned true; a file that could not be deleted keeps
     * its row. Runs on the background thread of DeleteFolderTask.
     */
    private void deleteHiddenFiles(String folderName) {

        Cursor images = database.getHiddenFiles(folderName, getKind());

        if (images != null) {

            if (images.moveToFirst()) {

                do {

                    String newName = images.getString(images.getColumnIndex("HiddenFilesNewName"));

                    File file = new File(newName);
                    boolean deleted = file.delete();

                    if (deleted) {

                        database.deleteHiddenFile(newName);
                    }

                } while (images.moveToNext());
            }
            images.close();
        }

    }

    /**
     * Asks for confirmation; only the positive button starts DeleteFolderTask, and the negative
     * button just closes the dialog.
     */
    private void showDeleteFolderDialog(final String folderId, final String folderName) {

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(getString(R.string.strDeleteFolder));
        builder.setMessage(getString(R.string.strDeleteFolderText));
        builder.setPositiveButton(getString(R.string.strDelete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Name first, then id, in the order doInBackground reads them.
                new DeleteFolderTask().execute(folderName, folderId);
            }
        });
        builder.setNegativeButton(android.R.string.no,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int whichButton) {

                    }
                });
        builder.show();

    }

    /**
     * Deletes off the main thread behind a progress dialog that cannot be cancelled, then reloads
     * the grid on the main thread once done.
     */
    private class DeleteFolderTask extends
            AsyncTask<String, String, Boolean> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(requireActivity());
            progressDialog.setTitle(getString(R.string.strDeleting));
            progressDialog.setMessage(getString(R.string.strPleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        // args[0] is the folder name, args[1] the folder id
        @Override
        protected Boolean doInBackground(String... args) {
            // Files are handled first, while the folder name still finds them through
            // getHiddenFiles, then the folder row itself is removed.
            deleteHiddenFiles(args[0]);

            database.deleteFolder(args[1]);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Dismisses only a dialog that exists and is still showing.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            loadFolders();
        }
    }

    /**
     * Treats large and extra-large screen layouts as tablets; the size bits are masked out of
     * screenLayout before the comparison. For example, a large layout returns true and
     * onCreateView uses 4 columns.
     */
    private boolean isTablet(Context context) {

        boolean isTablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE;
        boolean isSmallTablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE;
        return (isTablet || isSmallTablet);
    }

    /**
     * Cleared when each move dialog opens; an empty string means no target chosen.
     */
    private String selectedFolder = "";
    /**
     * Names offered as move targets; rebuilt each time the move dialog opens and read by
     * folderNameAdapter.
     */
    private ArrayList<String> folderNames = new ArrayList<>();

    /**
     * Lists every other folder as a target; the tapped one is kept in selectedFolder, and Move
     * hands this folder's files of the current kind to it.
     */
    private void showMoveToDialog(final String folderName) {

        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_move_to);

        ListView listView1 = (ListView) dialog.findViewById(R.id.listView1);
        LinearLayout layCancel = (LinearLayout) dialog.findViewById(R.id.layCancel);
        LinearLayout layMove = (LinearLayout) dialog.findViewById(R.id.layMove);

        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setBackgroundColor(appColor);
        TextView textViewMove = (TextView) dialog.findViewById(R.id.textViewMove);
        TextView textViewCancel = (TextView) dialog.findViewById(R.id.textViewCancel);
        textViewMove.setTextColor(appColor);
        textViewCancel.setTextColor(appColor);

        selectedFolder = "";
        folderNames = new ArrayList<>();
        // Excludes the source folder by name: with folders A, B and C, opening the dialog on B
        // lists A and C.
        for (int i = 0; i < folders.size(); i++) {

            if (!(folders.get(i).getName().equals(folderName))) {
                folderNames.add(folders.get(i).getName());
            }
        }
        listView1.setAdapter(folderNameAdapter);
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                // Redrawing the list after a tap checks only the radio button whose name equals
                // selectedFolder.
                selectedFolder = folderNames.get(position);
                folderNameAdapter.notifyDataSetChanged();
            }
        });
        layCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
        layMove.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // With nothing chosen yet, a toast asks for a folder and the dialog stays open.
                if (selectedFolder.equals("")) {

                    Toast.makeText(
                            requireActivity(),
                            getString(R.string.strPleaseSelectAFolderFirst),
                            Toast.LENGTH_SHORT).show();

                } else {

                    // Only the files are passed to the chosen folder; this method does not remove
                    // the source folder row.
                    database.updateFolderFiles(folderName, selectedFolder, getKind());
                    loadFolders();
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Adapter for the move targets; each row's radio button is set from selectedFolder rather than
     * from its own state, so recycled rows show the right check.
     */
    private BaseAdapter folderNameAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return folderNames.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.dialog_move_to_list_items, parent, false);
            }

            TextView folderName = (TextView) convertView.findViewById(R.id.textView6);
            RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.radioButton);

            folderName.setText(folderNames.get(position));

            if (folderNames.get(position).equals(selectedFolder)) {

                radioButton.setChecked(true);
            } else {

                radioButton.setChecked(false);
            }
            return convertView;
        }
    };

    /**
     * Rebuilds folders from the database, one FolderItem per folder row holding its id, name,
     * thumbnail path and file count as a string. A folder with no files, or whose file cursor is
     * null, gets an empty path and count "0". The adapter is set on the first load and only
     * notified after that.
     */
    private void loadFolders() {

        folders = new ArrayList<>();
        Cursor folderCursor = getFolders();

        if (folderCursor != null) {

            if (folderCursor.moveToFirst()) {

                do {

                    // The integer id is read by its prefixed column name, e.g.
                    // FoldersTableImagesColumnID, and kept as a string.
                    String folderId = String.valueOf(folderCursor.getInt(folderCursor.getColumnIndex(getColumnPrefix() + "ColumnID")));

                    String folderName = folderCursor.getString(folderCursor
                            .getColumnIndex(getColumnPrefix() + "Name"));

                    Cursor hiddenFiles = database.getHiddenFiles(folderName, getKind());

                    if (hiddenFiles != null) {

                        // The last hidden image serves as the folder thumbnail
                        if (hiddenFiles.moveToLast()) {

                            String fileName = hiddenFiles.getString(hiddenFiles.getColumnIndex("HiddenFilesNewName"));
                            // The count is taken from the same cursor, so a folder with 3 hidden
                            // files shows "3" and its last file as the thumbnail.
                            String hiddenFilesCount = String.valueOf(hiddenFiles.getCount());

                            folders.add(new FolderItem(folderId, folderName, fileName, hiddenFilesCount));
                        } else {

                            folders.add(new FolderItem(folderId, folderName, "", "0"));
                        }
                        hiddenFiles.close();
                    } else {

                        folders.add(new FolderItem(folderId, folderName, "", "0"));
                    }

                } while (folderCursor.moveToNext());
            }
            folderCursor.close();
        }

        // The first call attaches the adapter; later calls keep it and only refresh it, because it
        // reads the folders field directly.
        if (gridView1.getAdapter() == null) {

            gridView1.setAdapter(folderAdapter);
        } else {

            folderAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume picks up changes made while the fragment was not visible.
        loadFolders();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without a container no view is built.
        if (container == null) {
            return null;
        }

        RelativeLayout view = (RelativeLayout) inflater.inflate(
                R.layout.plus_fragment_images, container, false);

        gridView1 = (GridView) view.findViewById(R.id.gridView1);
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);

        // The helper and preferences are set up here, before any listener or loadFolders call can
        // use them.
        database = new DatabaseHelper(requireActivity());

        preferences = requireActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        appColor = preferences.getInt("pref_selected_app_color", ContextCompat.getColor(requireActivity(), R.color.colorPrimary));

        // A single state set applies appColor as the add button tint.
        fab.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{0}}, new int[]{appColor}));

        int columns;

        if (isTablet(requireActivity())) {
            columns = 4;
        } else {
            columns = 2;
        }

        // Split the screen width into equal columns with 10dp spacing
        columnWidth = ((ApplicationOwnGallery.displaySize.x - ((columns + 1) *
                ApplicationOwnGallery.dpToPx(10.0F))) / columns);
        gridView1.setColumnWidth(columnWidth);

        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // An empty id and name open the dialog in create mode.
                showNewFolderDialog("", "");
            }
        });

        // The banner is set up only when the pro purchase flag is false or has never been stored.
        if (!(AppUtils.getBooleanPref(requireActivity(), "pref_pro_app_purchased", false))) {

            adContainer = (RelativeLayout) view.findViewById(R.id.mAdViewUnity);

            UnityAds.initialize(requireActivity(),
                    "YOUR_UNITY_GAME_ID",
                    null,
                    false,
                    true);

            BannerListener bannerListener = new BannerListener();
            // A standard 320 by 50 banner is added to the container right after its load starts;
            // its visibility is then left to BannerListener.
            BannerView bottomBanner = new BannerView(requireActivity(), "Banner_Android", new UnityBannerSize(320, 50));
            bottomBanner.setListener(bannerListener);
            bottomBanner.load();
            adContainer.addView(bottomBanner);
        }

        return view;

    }



    /**
     * Shows the container when a banner loads and hides it when loading fails, logging both;
     * clicks and leaving the app need no handling here.
     */
    private class BannerListener implements BannerView.IListener {

        @Override
        public void onBannerLoaded(BannerView bannerAdView) {
            adContainer.setVisibility(View.VISIBLE);
            Log.d("Unity Ads", "Banner loaded");
        }

        @Override
        public void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo) {
            Log.d("Unity Ads", "Banner load failed Error: " + errorInfo);
            adContainer.setVisibility(View.GONE);
        }

        @Override
        public void onBannerLeftApplication(BannerView bannerView) { }

        @Override
        public void onBannerClick(BannerView bannerView) { }
    }

}
