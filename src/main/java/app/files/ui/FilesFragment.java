/*
 * Shows the folders of hidden files stored in the database and lets the user create, rename,
 * delete and move folder contents through dialogs. reloadFolders rebuilds the folders list from
 * the folder table plus one file query per folder, and folderAdapter draws that list; each dialog
 * that changes data calls reloadFolders afterwards. The move dialog shares the folderNames and
 * selectedFolder fields with moveAdapter. Folder deletion runs in DeleteFolderTask off the UI
 * thread. database and listView are assigned in onCreateView, so onResume, the dialogs and
 * reloadFolders need the view to have been built first.
 */
package app.files.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.plus.files.Activity_File_Hidden;
import com.ixlevik.clockplus.utils.AppUtils;
import com.ixlevik.clockplus.utils.DatabaseHelper;
import app.files.model.FolderItem;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.io.File;
import java.util.ArrayList;

public class FilesFragment extends Fragment {

    private DatabaseHelper database;
    private ListView listView;
    private int accentColor;
    private RelativeLayout adContainer;
    /**
     * reloadFolders replaces this list with a new one; the adapter reads the field on every call,
     * so it sees the new list once notified.
     */
    private ArrayList<FolderItem> folders = new ArrayList<FolderItem>();
    /**
     * Draws one row per folder; getItem and getItemId carry no data, so click handling works from
     * the position tags set in getView.
     */
    private BaseAdapter folderAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return folders.size();
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // A recycled row is reused as it is; every field is reset below, so no value from its
            // previous position remains.
            if (view == null) {
                LayoutInflater layoutInflater = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.plus_fragment_files_list_items, parent, false);
            }

            TextView name = view.findViewById(R.id.textViewFolderName);
            TextView cnt = view.findViewById(R.id.textViewFolderItemCount);
            ImageView menu = view.findViewById(R.id.imageViewMenu);
            menu.setImageResource(R.mipmap.ic_more_vert_white_24dp);
            menu.setColorFilter(ContextCompat.getColor(requireContext(), R.color.textColorGrey));

            ImageView image = view.findViewById(R.id.imageViewCoverImage);
            image.setImageResource(R.drawable.ic_file_folder);
            image.setColorFilter(accentColor);

            // The position is stored on each clickable view so the listeners read the row's
            // current index at click time rather than capturing it.
            view.setTag(position);
            name.setTag(position);
            menu.setTag(position);

            name.setText(folders.get(position).getName());
            cnt.setVisibility(View.VISIBLE);
            // The stored count string is joined with a space and the localized files label, so a
            // count of "3" shows as 3 followed by that label.
            cnt.setText(folders.get(position).getCount().concat(" ").concat(getString(R.string.strFiles)));
            name.setText(folders.get(position).getName());

            menu.setOnClickListener(v -> {
                // Both the id and the name are passed on, because renaming and deleting act on the
                // id while the file queries work by folder name.
                showFolderMenu(folders.get((Integer) v.getTag()).getId(),
                        folders.get((Integer) v.getTag()).getName());
            });

            view.setOnClickListener(v -> {
                // Tapping the row or the name opens the same hidden-files screen, with the folder
                // name passed under the FOLDER_NAME key.
                Intent intent = new Intent(requireContext(), Activity_File_Hidden.class);
                intent.putExtra("FOLDER_NAME", folders.get((Integer) v.getTag()).getName());
                requireContext().startActivity(intent);
            });

            name.setOnClickListener(v -> {
                Intent intent = new Intent(requireContext(), Activity_File_Hidden.class);
                intent.putExtra("FOLDER_NAME", folders.get((Integer) v.getTag()).getName());
                requireContext().startActivity(intent);
            });

            return view;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    };
    /**
     * Name of the target folder picked in the move dialog; an empty string means nothing is picked
     * yet.
     */
    private String selectedFolder = "";
    /**
     * Candidate target folders for a move, rebuilt by showMoveDialog each time it opens.
     */
    private ArrayList<String> folderNames = new ArrayList<String>();
    /**
     * Draws the move targets as a single-choice list; a row's radio button is checked only when
     * its name equals selectedFolder.
     */
    private BaseAdapter moveAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return folderNames.size();
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.dialog_move_to_list_items, parent, false);
            }
            TextView name = convertView.findViewById(R.id.textView6);
            RadioButton radio = convertView.findViewById(R.id.radioButton);

            name.setText(folderNames.get(position));

            if (folderNames.get(position).equals(selectedFolder)) {
                radio.setChecked(true);
            } else {
                radio.setChecked(false);
            }

            return convertView;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    };

    /**
     * Opens the per-folder menu and hides the options that cannot apply before any of them can be
     * tapped.
     */
    private void showFolderMenu(final String folderIdentifier, final String folderName) {
        final Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_folder_menu);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView textViewTitle = dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setText(folderName);
        textViewTitle.setBackgroundColor(accentColor);
        LinearLayout layRename = dialog.findViewById(R.id.layRename);
        LinearLayout layDelete = dialog.findViewById(R.id.layDelete);
        LinearLayout layMove = dialog.findViewById(R.id.layMove);

        Cursor cursor = database.getFileFolders();
        if (cursor != null) {
            // When the folder table has exactly one row, delete and move are hidden, so the last
            // folder can't be removed and a move would have no target.
            if (cursor.getCount() == 1) {
                layDelete.setVisibility(View.GONE);
                layMove.setVisibility(View.GONE);
            }

            cursor.close();
        }

        /* hide the move option when the folder holds no files */
        Cursor filesCursor = database.getHiddenFiles(folderName, "Files");

        // A null cursor leaves the move option visible.
        if (filesCursor != null) {
            if (filesCursor.getCount() == 0) {
                layMove.setVisibility(View.GONE);
            }
            filesCursor.close();
        }

        // Each option opens its follow-up dialog first and then dismisses this menu.
        layRename.setOnClickListener((v) -> {
            showNewFolderDialog(folderIdentifier, folderName);
            dialog.dismiss();
        });

        layDelete.setOnClickListener((v) -> {
            confirmDeleteFolder(folderIdentifier, folderName);
            dialog.dismiss();
        });

        layMove.setOnClickListener((v) -> {
            showMoveDialog(folderName);
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Serves both creation and renaming: an empty folderId means create, any other value means
     * rename the folder with that id.
     */
    private void showNewFolderDialog(final String folderId, final String folderName) {
        final Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_new_folder);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        EditText txt = dialog.findViewById(R.id.editTextFolderName);
        LinearLayout layCancel = dialog.findViewById(R.id.layCancel);
        LinearLayout layCreate = dialog.findViewById(R.id.layCreate);

        TextView textViewTitle = dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setBackgroundColor(accentColor);
        TextView textViewCreate = dialog.findViewById(R.id.textViewCreate);
        TextView textViewCancel = dialog.findViewById(R.id.textViewCancel);

        textViewCreate.setTextColor(accentColor);
        textViewCancel.setTextColor(accentColor);

        txt.setText(folderName);
        // Places the cursor after the prefilled name; for a new folder the name is empty and the
        // cursor sits at position 0.
        txt.setSelection(folderName.length());

        // The default title is kept for creation and switched to the rename title only when an
        // existing name was passed in.
        if (!folderName.equals("")) {
            textViewTitle.setText(getString(R.string.strRename));
        }

        layCancel.setOnClickListener((v) -> dialog.dismiss());

        layCreate.setOnClickListener((v) -> {
            String newFolderName = txt.getText().toString();

            // On a blank or existing name a toast is shown and the dialog stays open so the user
            // can correct the text.
            if (newFolderName.equals("")) {
                Toast.makeText(requireContext(), getString(R.string.strFolderNameCanNotBeBlank), Toast.LENGTH_SHORT).show();
            } else if (database.folderExists(newFolderName)) {
                Toast.makeText(requireContext(), getString(R.string.strFolderNameAlreadyExists), Toast.LENGTH_SHORT).show();
            } else {
                // A new folder is inserted together with the stored password preference, with an
                // empty string used when none is saved.
                if (folderId.equals("")) {
                    /* create folder */
                    database.insertFileFolder(newFolderName, AppUtils.getStringPref(requireContext(), "password", ""));
                    reloadFolders();
                    dialog.dismiss();
                } else {
                    /* rename folder */
                    database.updateFolderFiles(folderName, newFolderName, "Files");
                    // The files are moved to the new name before the folder row is renamed by id,
                    // since files are looked up by folder name and would otherwise stay under the
                    // old one.
                    database.renameFolder(folderId, newFolderName);
                    reloadFolders();
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * Removes every hidden file of the folder from disk, reading the on-disk path from the
     * HiddenFilesNewName column.
     */
    private void deleteFolderFiles(final String sourceFolderName) {
        Cursor cursor = database.getHiddenFiles(sourceFolderName, "Files");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    final String hiddenPath = cursor.getString(cursor.getColumnIndex("HiddenFilesNewName"));
                    final File file = new File(hiddenPath);
                    // The database row is deleted only when the file itself was deleted, so a file
                    // that fails to delete keeps its record.
                    if (file.delete()) {
                        database.deleteHiddenFile(hiddenPath);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Asks for confirmation, then hands the deletion to DeleteFolderTask; the negative button just
     * closes the dialog.
     */
    private void confirmDeleteFolder(final String folderId, final String folderName) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(requireContext());
        mBuilder.setTitle(getString(R.string.strDeleteFolder));
        mBuilder.setMessage(getString(R.string.strDeleteFolderText));
        mBuilder.setPositiveButton(getString(R.string.strDelete), (dialog, which) -> {
            // first delete files in directory
            // this will also delete files from the database
            // then delete the folder from the database
            String[] stringArray = new String[2];
            // The order is fixed: index 0 is the name used to find the files, index 1 the id used
            // to delete the folder row.
            stringArray[0] = folderName;
            stringArray[1] = folderId;

            new DeleteFolderTask().execute(stringArray);
        });
        mBuilder.setNegativeButton(android.R.string.no, (dialog, which) -> {
            //Do nothing
        });

        mBuilder.show();
    }

    /**
     * Lets the user move all files of folderName into one other folder chosen from the current
     * list.
     */
    private void showMoveDialog(final String folderName) {
        final Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_move_to);

        ListView listView1 = dialog.findViewById(R.id.listView1);
        LinearLayout layCancel = dialog.findViewById(R.id.layCancel);
        LinearLayout layMove = dialog.findViewById(R.id.layMove);

        TextView textViewTitle = dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setBackgroundColor(accentColor);
        TextView textViewMove = dialog.findViewById(R.id.textViewMove);
        TextView textViewCancel = dialog.findViewById(R.id.textViewCancel);

        textViewMove.setTextColor(accentColor);
        textViewCancel.setTextColor(accentColor);

        //get folder names
        folderNames = new ArrayList<>();
        // The previous choice is cleared each time, so a folder picked in an earlier move can't be
        // applied unnoticed.
        selectedFolder = "";
        // Every folder except the source is offered, so files can't be moved into the folder they
        // are already in.
        for (int i = 0; i < folders.size(); i++) {
            if (!folders.get(i).getName().equals(folderName)) {
                folderNames.add(folders.get(i).getName());
            }
        }

        listView1.setAdapter(moveAdapter);

        // A tap records the chosen name and redraws the list so only that row's radio button shows
        // as checked.
        listView1.setOnItemClickListener((parent, view, position, id) -> {
            selectedFolder = folderNames.get(position);
            moveAdapter.notifyDataSetChanged();
        });

        layCancel.setOnClickListener((v) -> dialog.dismiss());

        layMove.setOnClickListener((v) -> {
            // Without a selection a toast is shown and the dialog stays open; otherwise every file
            // of the source folder is re-pointed to the target.
            if (selectedFolder.equals("")) {
                Toast.makeText(requireContext(), getString(R.string.strPleaseSelectAFolderFirst), Toast.LENGTH_SHORT).show();
            } else {
                database.updateFolderFiles(folderName, selectedFolder, "Files");
                reloadFolders();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Rebuilds the folder list from the database and shows it on listView, attaching the adapter
     * on the first call and notifying it after that.
     */
    private void reloadFolders() {
        folders = new ArrayList<FolderItem>();

        Cursor cursor = database.getFileFolders();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // The numeric folder id is turned into a string to match FolderItem, which
                    // stores every field as text.
                    String id = String.valueOf(cursor.getInt(cursor.getColumnIndex("FoldersTableFilesColumnID")));
                    String name = cursor.getString(cursor.getColumnIndex("FoldersTableFilesName"));

                    Cursor filesCursor = database.getHiddenFiles(name, "Files");

                    if (filesCursor != null) {
                        // moveToLast picks the last file row for newName and also shows whether
                        // the folder has any files; with three files, count is "3" and newName
                        // comes from the third row.
                        if (filesCursor.moveToLast()) {
                            String newName = filesCursor.getString(filesCursor.getColumnIndex("HiddenFilesNewName"));
                            String count = String.valueOf(filesCursor.getCount());
                            folders.add(new FolderItem(id, name, newName, count));
                        } else {
                            // An empty result and a null cursor both give an item with an empty
                            // newName and a count of "0".
                            folders.add(new FolderItem(id, name, "", "0"));
                        }
                        filesCursor.close();
                    } else {
                        folders.add(new FolderItem(id, name, "", "0"));
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        if (listView.getAdapter() == null) {
            listView.setAdapter(folderAdapter);
        } else {
            folderAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reloading on every resume picks up changes made on other screens, such as files hidden or
     * removed in the hidden-files screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadFolders();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is created, and database and listView stay unassigned.
        if (container == null) {
            return null;
        }

        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.plus_fragment_files, container, false);

        // The helper is created here, before any reload or dialog can use it.
        database = new DatabaseHelper(requireContext());

        listView = rootView.findViewById(R.id.listView1);
        FloatingActionButton btnAddFolder = rootView.findViewById(R.id.fab);
        // The accent color comes from a saved preference and falls back to the colorPrimary
        // resource when none is stored.
        accentColor = AppUtils.getIntPref(requireContext(), "pref_selected_app_color", ContextCompat.getColor(requireContext(), R.color.colorPrimary));
        // The single entry in the state list gives the button's background tint the accent color.
        btnAddFolder.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{0}}, new int[]{accentColor}));
        btnAddFolder.setOnClickListener((v) -> {
            showNewFolderDialog("", "");
        });

        // The banner is built only with a network and when the pro purchase flag is not set.
        // Otherwise adContainer stays null.
        if (AppUtils.isNetworkAvailable(requireContext())) {
            if (!AppUtils.getBooleanPref(requireContext(), "pref_pro_app_purchased", false)) {
                adContainer = rootView.findViewById(R.id.mAdViewUnity);

                UnityAds.initialize(requireActivity(), "YOUR_UNITY_GAME_ID", null, false, true);

                BannerListener androidBannerListener = new BannerListener();
                // Builds a 320 by 50 banner, sets the listener that shows or hides the container,
                // starts loading and adds the banner to the container.
                BannerView androidBannerView = new BannerView(requireActivity(), "Banner_Android", new UnityBannerSize(320, 50));
                androidBannerView.setListener(androidBannerListener);
                androidBannerView.load();
                adContainer.addView(androidBannerView);
            }
        }

        return rootView;
    }

    /**
     * Deletes a folder's files and then its row on a background thread, blocking the screen with a
     * progress dialog meanwhile.
     */
    private class DeleteFolderTask extends AsyncTask<String, String, Boolean> {

        ProgressDialog progressDialog;

        /**
         * Expects the name at index 0 and the id at index 1 as set in confirmDeleteFolder; the
         * files go first and the result is always true.
         */
        @Override
        protected Boolean doInBackground(String... param) {
            deleteFolderFiles(param[0]);

            database.deleteFolder(param[1]);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            reloadFolders();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(requireContext());
            progressDialog.setTitle(getString(R.string.strDeleting));
            progressDialog.setMessage(getString(R.string.strPleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Shows the ad container once the banner loads and hides it when loading fails; clicks and
     * leaving the app are ignored.
     */
    private class BannerListener implements BannerView.IListener {
        @Override
        public void onBannerLoaded(BannerView bannerView) {
            adContainer.setVisibility(View.VISIBLE);
            Log.d("Unity Ads", "Banner loaded");
        }

        @Override
        public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo) {
            Log.d("Unity Ads", "Banner load failed Error: " + errorInfo);
            adContainer.setVisibility(View.GONE);
        }

        @Override
        public void onBannerClick(BannerView bannerView) {
        }

        @Override
        public void onBannerLeftApplication(BannerView bannerView) {
        }
    }
}
