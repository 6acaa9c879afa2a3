/*
 * Drives the settings screen. It applies the saved theme before inflating the layout and routes
 * the row taps through one click handler. Depending on the row, it opens other screens, an about
 * dialog, an email chooser, a web page or the device-admin prompts. The restore path does the most
 * work: loadHiddenFiles fills two parallel lists from the database, scanOrphanFiles collects
 * on-disk files whose paths are absent from those lists, and a confirmation dialog starts
 * RestoreTask. RestoreTask moves or copies each file back into a visible folder and reports
 * throttled progress. These lists are shared activity state, so the load must precede the scan,
 * and both must precede the task.
 */
package com.ixlevik.clockplus.activities;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.utils.AdminReceiver;
import com.ixlevik.clockplus.utils.AppUtils;
import com.ixlevik.clockplus.utils.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Implements OnClickListener itself, so one switch in onClick serves all eight rows registered in
 * onCreate.
 */
public class SettingsActivity extends BaseActivity implements OnClickListener {


    /**
     * Shows the device-admin state. onResume sets it from the stored device_admin flag, and the
     * click handler flips it before calling toggleDeviceAdmin.
     */
    private SwitchCompat deviceAdminSwitch;
    private TextView selectedLanguageView;
    private SharedPreferences prefs;
    /**
     * themeIndex selects one of 25 styles in applyTheme, and themeColor tints section headers and
     * dialog buttons; onCreate reads both once.
     */
    private int themeIndex, themeColor;
    /**
     * hiddenNewNames and hiddenOldNames are parallel: entry i of each comes from the same database
     * row, and RestoreTask pairs them by index. orphanFilePaths holds on-disk files with no
     * matching row. All three are replaced with new lists rather than cleared when refilled.
     */
    private ArrayList<String> hiddenNewNames = new ArrayList<>(), hiddenOldNames = new ArrayList<>(), orphanFilePaths = new ArrayList<>();
    private DatabaseHelper hiddenFilesDb;


    /**
     * Asks for confirmation before enabling device admin. Only the move button checks the switch
     * and starts the request; cancel leaves the switch unchecked.
     */
    private void showDeviceAdminDialog() {

        int color = prefs.getInt("pref_selected_app_color", getResources().getColor(R.color.colorPrimary));
        final Dialog dialog;
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_device_admin_permission);

        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setBackgroundColor(color);

        TextView textViewCancel = (TextView) dialog.findViewById(R.id.textViewCancel);
        TextView textViewMove = (TextView) dialog.findViewById(R.id.textViewMove);

        textViewCancel.setTextColor(color);
        textViewMove.setTextColor(color);

        textViewCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        textViewMove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch is checked before the system screen reports a result; onResume later
                // resets it from the stored device_admin flag.
                deviceAdminSwitch.setChecked(true);
                toggleDeviceAdmin();
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Acts on the real admin state reported by DevicePolicyManager, not on the switch. If the
     * receiver is not an active admin, it launches the system activation screen with an
     * explanation; otherwise it removes the admin at once. A null service does nothing.
     */
    private void toggleDeviceAdmin() {
        ComponentName mAdminComponent = new ComponentName(this, AdminReceiver.class);
        DevicePolicyManager devicePolicy = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (devicePolicy != null) {
            if (!devicePolicy.isAdminActive(mAdminComponent)) {
                // 1. Cria a intenção de pedir Administrador
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mAdminComponent);

                // 2. Adiciona uma explicação útil para o usuário
                String explanation = getString(R.string.strPrevent) + " " + getResources().getString(R.string.app_name) + " " + getString(R.string.strFromBeingUninstalledByUnauthorizedUsers);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explanation);

                // 3. Inicia a activity
                startActivity(intent);

            } else {
                // Se já é admin, desativa
                DevicePolicyManager devicePolicy2;
                ComponentName mAdminComponent2 = new ComponentName(this, AdminReceiver.class);
                devicePolicy2 = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                if (devicePolicy2 != null) {
                    // Deactivation takes effect immediately with no user prompt, unlike
                    // activation, which goes through the system screen.
                    devicePolicy2.removeActiveAdmin(mAdminComponent2);
                }
            }
        }
    }


    /**
     * Must run after setContentView, because it looks up the three section headers in the inflated
     * layout.
     */
    private void applyTextColors() {

        TextView textViewSecurity = (TextView) findViewById(R.id.textViewSecurity);
        TextView textViewRestore = (TextView) findViewById(R.id.textViewRestore);
        TextView textViewOther = (TextView) findViewById(R.id.textViewOther);

        textViewSecurity.setTextColor(themeColor);
        textViewRestore.setTextColor(themeColor);
        textViewOther.setTextColor(themeColor);

    }

    /**
     * Relies on loadHiddenFiles having filled hiddenNewNames first, because a file counts as an
     * orphan only when its absolute path is not among those names. It scans the fixed hidden
     * folder under external storage and then, if pref_ext_storage_path is set, that folder too.
     */
    private void scanOrphanFiles() {
        orphanFilePaths = new ArrayList<>();
        String hidDir = Environment.getExternalStorageDirectory() + "/.clockplus/.clockplus_DoNotDelete/.file";
        String extHidDir = prefs.getString("pref_ext_storage_path", "");
        File file = new File(hidDir).getAbsoluteFile();
        // list() returns null when the path is not a readable directory, and in that case the loop
        // is skipped.
        if (file.list() != null) {
            for (String name : file.list()
                    ) {
                File toMove = new File(hidDir + "/" + name);
                // Matching is exact string equality on absolute paths.
                if (toMove.exists())
                    if (!hiddenNewNames.contains(toMove.getAbsolutePath()))
                        orphanFilePaths.add(toMove.getAbsolutePath());
            }
        }
        // A null or empty extra path skips the second scan.
        if (!(extHidDir == null || extHidDir.equals(""))) {
            file = new File(extHidDir).getAbsoluteFile();
            String[] extNames = file.list();
            if (extNames != null) {
                for (String name : extNames
                        ) {
                    File toMove = new File(extHidDir + "/" + name);
                    if (toMove.exists())
                        if (!hiddenNewNames.contains(toMove.getAbsolutePath()))
                            orphanFilePaths.add(toMove.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Picks the extension for orphan files, which have no stored original name. Only the header is
     * parsed, so the check reads no pixel data.
     */
    private boolean isImageFile(String path) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Deixa a biblioteca analisar o cabeçalho sem gastar recursos
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Verifica se 'outWidth' e 'outHeight' foram encontrados (não são -1)
        // Se for -1, a biblioteca não encontrou cabeçalho de imagem
        return (options.outWidth != -1 && options.outHeight != -1);


    }

    /**
     * Rebuilds the two parallel lists from the Images, Videos and Files categories, in that order.
     * Both names of each row are appended together, so the indexes stay aligned. A null or empty
     * cursor adds nothing for its category.
     */
    private void loadHiddenFiles() {
        hiddenNewNames = new ArrayList<>();
        hiddenOldNames = new ArrayList<>();
        Cursor cursor;
        cursor = hiddenFilesDb.getHiddenFiles("Images");
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String newName = cursor.getString(cursor.getColumnIndex("HiddenFilesNewName"));
                String oldName = cursor.getString(cursor.getColumnIndex("HiddenFilesOldName"));
                hiddenNewNames.add(newName);
                hiddenOldNames.add(oldName);
            } while (cursor.moveToNext());
        }
        // Each cursor is closed before the variable is reused for the next category.
        if (cursor != null) cursor.close();
        cursor = hiddenFilesDb.getHiddenFiles("Videos");
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String newName = cursor.getString(cursor.getColumnIndex("HiddenFilesNewName"));
                String oldName = cursor.getString(cursor.getColumnIndex("HiddenFilesOldName"));
                hiddenNewNames.add(newName);
                hiddenOldNames.add(oldName);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        cursor = hiddenFilesDb.getHiddenFiles("Files");
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String newName = cursor.getString(cursor.getColumnIndex("HiddenFilesNewName"));
                String oldName = cursor.getString(cursor.getColumnIndex("HiddenFilesOldName"));
                hiddenNewNames.add(newName);
                hiddenOldNames.add(oldName);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
    }


    /**
     * Must run before setContentView so the chosen style applies to the inflated views. Indexes 0
     * to 24 map to matching styles, and any other value leaves the theme unchanged.
     */
    private void applyTheme() {
        if ((themeIndex == 0)) {
            setTheme(R.style.AppThemeForAll);
        }
        if ((themeIndex == 1)) {
            setTheme(R.style.AppThemeForAll1);
        }
        if ((themeIndex == 2)) {
            setTheme(R.style.AppThemeForAll2);
        }
        if ((themeIndex == 3)) {
            setTheme(R.style.AppThemeForAll3);
        }
        if ((themeIndex == 4)) {
            setTheme(R.style.AppThemeForAll4);
        }
        if ((themeIndex == 5)) {
            setTheme(R.style.AppThemeForAll5);
        }
        if ((themeIndex == 6)) {
            setTheme(R.style.AppThemeForAll6);
        }
        if ((themeIndex == 7)) {
            setTheme(R.style.AppThemeForAll7);
        }
        if ((themeIndex == 8)) {
            setTheme(R.style.AppThemeForAll8);
        }
        if ((themeIndex == 9)) {
            setTheme(R.style.AppThemeForAll9);
        }
        if ((themeIndex == 10)) {
            setTheme(R.style.AppThemeForAll10);
        }
        if ((themeIndex == 11)) {
            setTheme(R.style.AppThemeForAll11);
        }
        if ((themeIndex == 12)) {
            setTheme(R.style.AppThemeForAll12);
        }
        if ((themeIndex == 13)) {
            setTheme(R.style.AppThemeForAll13);
        }
        if ((themeIndex == 14)) {
            setTheme(R.style.AppThemeForAll14);
        }
        if ((themeIndex == 15)) {
            setTheme(R.style.AppThemeForAll15);
        }
        if ((themeIndex == 16)) {
            setTheme(R.style.AppThemeForAll16);
        }
        if ((themeIndex == 17)) {
            setTheme(R.style.AppThemeForAll17);
        }
        if ((themeIndex == 18)) {
            setTheme(R.style.AppThemeForAll18);
        }
        if ((themeIndex == 19)) {
            setTheme(R.style.AppThemeForAll19);
        }
        if ((themeIndex == 20)) {
            setTheme(R.style.AppThemeForAll20);
        }
        if ((themeIndex == 21)) {
            setTheme(R.style.AppThemeForAll21);
        }
        if ((themeIndex == 22)) {
            setTheme(R.style.AppThemeForAll22);
        }
        if ((themeIndex == 23)) {
            setTheme(R.style.AppThemeForAll23);
        }
        if ((themeIndex == 24)) {
            setTheme(R.style.AppThemeForAll24);
        }
    }

    @Override
    public void onClick(View v) {

        // Dispatches on the tapped row's id; ids not listed fall through and do nothing.
        switch (v.getId()) {
            case R.id.layAbout:
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_about);

                TextView textViewAppVersion = (TextView) dialog.findViewById(R.id.textViewAppVersion);
                // The about dialog's OK label uses the theme color and simply dismisses the
                // dialog.
                textViewAppVersion.setText("1.0.8");
                TextView textViewOk = (TextView) dialog.findViewById(R.id.textView2);
                textViewOk.setTextColor(themeColor);
                textViewOk.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();

                break;
            case R.id.layChangePIN:
                startActivity(new Intent(this, PINChangeActivity.class));
                break;
            case R.id.layDeviceAdmin:
                // Here a checked switch means the user is turning admin off, so it unchecks the
                // switch and calls toggleDeviceAdmin, which removes the admin if active. An
                // unchecked switch goes through the confirmation dialog first.
                if (deviceAdminSwitch.isChecked()) {
                    deviceAdminSwitch.setChecked(false);
                    toggleDeviceAdmin();
                } else {
                    showDeviceAdminDialog();
                }
                break;
            case R.id.layFeedback:

                // ACTION_SENDTO with a mailto URI limits the handlers to mail apps. The subject
                // names the app and the body starts empty.
                Intent intent = new Intent(Intent.ACTION_SENDTO);

                intent.setData(Uri.fromParts(
                        "mailto", getResources().getString(R.string.feedbackEmailID), null));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Mail to " + getResources().getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, "");

                startActivity(Intent.createChooser(intent,"Send email..."));
                break;
            case R.id.layLanguage:

                startActivity(new Intent(this, LanguageActivity.class));

                break;
            case R.id.layPrivacyPolicy:
                // Opens the privacy policy page in whichever app handles web links.
                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/index.php/User/PrivacyPolicy"));
                startActivity(intent1);

                break;
            case R.id.layQuestions:
                startActivity(new Intent(this, SecurityQuestionChangeActivity.class));

                break;
            case R.id.layRestore:

                // The order matters, because scanOrphanFiles filters against the names
                // loadHiddenFiles has just read.
                loadHiddenFiles();
                scanOrphanFiles();

                // If nothing is tracked and nothing is orphaned, only an info dialog appears.
                // Otherwise the title sums both lists (4 rows plus 2 orphans reads 6), and Yes
                // starts the restore.
                if (hiddenNewNames.size() == 0 && orphanFilePaths.size() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(this.getString(R.string.strNoHiddenFilesFound));
                    builder.setNegativeButton(this.getString(R.string.strOk), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle((hiddenNewNames.size() + orphanFilePaths.size()) + " " + this.getString(R.string.strFilesFound));
                    builder.setMessage(this.getString(R.string.strAreYouSureYouWantToRestoreAllFiles));
                    builder.setPositiveButton(this.getString(R.string.strYes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A new task is created on each confirmation, since an AsyncTask
                            // instance can be executed only once.
                            new RestoreTask().execute();
                        }
                    });
                    builder.setNegativeButton(this.getString(R.string.strNo), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();

                }

                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme prefs are read first because applyTheme has to run before setContentView; view
        // binding and listener setup come after the inflate.
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        themeIndex = prefs.getInt("pref_selected_app_number", 0);
        themeColor = prefs.getInt("pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));

        applyTheme();
        AppUtils.setupActivity(this);

        setContentView(R.layout.activity_settings);


        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(this.getString(R.string.strSettings));

        // This helper serves loadHiddenFiles on the UI thread, while RestoreTask creates its own.
        hiddenFilesDb = new DatabaseHelper(this);
        prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);

        // Binding stuff

        selectedLanguageView = (TextView) findViewById(R.id.textViewSelectedLanguage);

        deviceAdminSwitch = (SwitchCompat) findViewById(R.id.SwitchDeviceAdmin);

        TextView textViewAppVersion = (TextView) findViewById(R.id.textViewAppVersion);
        textViewAppVersion.setText("1.0.8");

        LinearLayout layChangePIN = (LinearLayout) findViewById(R.id.layChangePIN),
                layQuestions = (LinearLayout) findViewById(R.id.layQuestions),
                layRestore = (LinearLayout) findViewById(R.id.layRestore),
                layFeedback = (LinearLayout) findViewById(R.id.layFeedback),
                layPrivacyPolicy = (LinearLayout) findViewById(R.id.layPrivacyPolicy),
                layAbout = (LinearLayout) findViewById(R.id.layAbout),
                layDeviceAdmin = (LinearLayout) findViewById(R.id.layDeviceAdmin),
                layLanguage = (LinearLayout) findViewById(R.id.layLanguage);

        // Setting on clicks

        layChangePIN.setOnClickListener(this);
        layQuestions.setOnClickListener(this);
        layRestore.setOnClickListener(this);
        layFeedback.setOnClickListener(this);
        layPrivacyPolicy.setOnClickListener(this);
        layAbout.setOnClickListener(this);
        layDeviceAdmin.setOnClickListener(this);
        layLanguage.setOnClickListener(this);

        applyTextColors();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // The action-bar up arrow closes this screen instead of navigating to a parent.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Refreshes values that other screens can change while this one is paused. These are the
        // language label and the admin switch, which follows the stored device_admin flag rather
        // than querying DevicePolicyManager.
        super.onResume();

        selectedLanguageView.setText(AppUtils.getStringPref(this, "pref_selected_language", getString(R.string.english)));

        if (!AppUtils.getBooleanPref(this, "device_admin", false))
            deviceAdminSwitch.setChecked(false);
        else deviceAdminSwitch.setChecked(true);

    }

    /**
     * Runs the restore in stages. onPreExecute builds the dialog and totals the sizes on the UI
     * thread, doInBackground moves the files on a worker thread, and onProgressUpdate and
     * onPostExecute update the UI thread. Progress travels as three strings: current file number,
     * total bytes and bytes done.
     */
    private class RestoreTask extends AsyncTask<String, String, Boolean> {
        Dialog dialog;
        TextView titleView, subTextView, numberView;
        /**
         * Shadows the activity's helper; it is created in onPreExecute and used from the worker
         * thread.
         */
        DatabaseHelper hiddenFilesDb;
        DonutProgress progressDonut;
        /**
         * totalBytes is fixed in onPreExecute, and downloadedBytes grows as files are moved or
         * copied; their ratio drives the donut.
         */
        long totalBytes = 0, downloadedBytes = 0;
        /**
         * Holds the time of the last progress publish during a copy, so copies send at most about
         * one update per half second.
         */
        long lastProgressTime = 0;
        @Override
        protected Boolean doInBackground(String... strings) {
            // Tracked files go back under names that getNewFileName derives from their stored
            // original names, inside the clockplus folder at the external storage root.
            for (int i = 0; i < hiddenNewNames.size(); i++) {
                String source = hiddenNewNames.get(i);
                String destination = Environment.getExternalStorageDirectory() + "/clockplus";
                new File(destination).mkdirs();
                String newName = destination + "/" + AppUtils.getNewFileName(hiddenOldNames.get(i));
                // Mode 0 renames the file in place, and mode 1 copies it byte by byte, then
                // deletes the source. Any other mode leaves both the file and its row untouched.
                int storageMode = AppUtils.getStorageType(SettingsActivity.this, source);
                if (storageMode == 0) {
                    // On a rename, the whole file counts as done before the rename runs, and
                    // progress is published once for that file.
                    downloadedBytes += new File(source).length();
                    publishProgress(String.valueOf((i + 1)), String.valueOf(totalBytes), String.valueOf(downloadedBytes));
                    // The media scan and row removal happen only if the rename succeeds; a failed
                    // rename keeps the file hidden and its row in place.
                    if (new File(source).renameTo(new File(newName))) {
                        AppUtils.scanMediaFile(SettingsActivity.this, newName);
                        hiddenFilesDb.deleteHiddenFile(source);
                    }
                } else {
                    if (storageMode == 1) {
                        try (InputStream is = new FileInputStream(source);
                             OutputStream os = new FileOutputStream(newName)) {
                            int length;
                            // Uses an 8 KB buffer; a read returning 0 or -1 ends the loop.
                            byte[] buffer = new byte[8192];
                            while ((length = is.read(buffer)) > 0) {
                                os.write(buffer, 0, length);
                                downloadedBytes += length;
                                long curTime = System.currentTimeMillis();
                                // With fast reads, only the first chunk after each gap of more
                                // than 500 ms publishes (for example at 0 ms and 501 ms, but not
                                // at 300 ms). The first chunk always publishes, because
                                // lastProgressTime starts at 0.
                                if (curTime - lastProgressTime > 500) {
                                    lastProgressTime = curTime;
                                    publishProgress(String.valueOf((i + 1)), String.valueOf(totalBytes), String.valueOf(downloadedBytes));
                                }
                            }
                            // Streams are closed before the source is deleted, and by the try on
                            // an IOException. The source is deleted and its row removed only after
                            // the whole copy finished without an IOException.
                            is.close();
                            os.close();
                            new File(source).delete();
                            hiddenFilesDb.deleteHiddenFile(source);
                        } catch (IOException e) {
                            e.printStackTrace();

                        }

                    }
                }

            }
            // Orphans have no stored original name, so the new name is derived from their current
            // path. The extension is chosen by content: a decodable image header gives .jpg, and
            // anything else gives .mp4.
            for (int i = 0; i < orphanFilePaths.size(); i++) {
                String source = orphanFilePaths.get(i);
                String destination = Environment.getExternalStorageDirectory() + "/clockplus";
                Log.d("FOLDER", String.valueOf( new File(destination).mkdirs()));
                String newName = destination + "/" + AppUtils.getNewFileName(orphanFilePaths.get(i));
                if (isImageFile(source))
                    newName = newName + ".jpg";
                else newName = newName + ".mp4";
                int storageMode = AppUtils.getStorageType(SettingsActivity.this, source);
                if (storageMode == 0) {
                    downloadedBytes += new File(source).length();
                    // Numbering continues after the tracked files, so with 3 tracked files the
                    // first orphan is reported as file 4.
                    publishProgress(String.valueOf((hiddenNewNames.size() + i + 1)), String.valueOf(totalBytes), String.valueOf(downloadedBytes));
                    if (new File(source).renameTo(new File(newName))) {
                        AppUtils.scanMediaFile(SettingsActivity.this, newName);
                        hiddenFilesDb.deleteHiddenFile(source);
                    }
                } else {
                    if (storageMode == 1) {
                        try (InputStream is = new FileInputStream(source);
                             OutputStream os = new FileOutputStream(newName)) {
                            int length;
                            byte[] buffer = new byte[8192];
                            while ((length = is.read(buffer)) > 0) {
                                os.write(buffer, 0, length);
                                downloadedBytes += length;
                                long curTime = System.currentTimeMillis();
                                if (curTime - lastProgressTime > 500) {
                                    lastProgressTime = curTime;
                                    publishProgress(String.valueOf((hiddenNewNames.size() + i + 1)), String.valueOf(totalBytes), String.valueOf(downloadedBytes));
                                }
                            }
                            is.close();
                            os.close();
                            boolean del = new File(source).delete();
                            Log.d("FILE DELETED STATUS", String.valueOf(del));
                            hiddenFilesDb.deleteHiddenFile(source);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }

            }
            // Always returns true; individual failures show only in the log.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Clears the two tracked-name lists and swaps the progress dialog for a completion
            // message. The message names pref_int_storage_name plus /clockplus as the destination.
            hiddenNewNames = new ArrayList<>();
            hiddenOldNames = new ArrayList<>();
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
            String toShow = prefs.getString("pref_int_storage_name", "") +"/clockplus";
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setMessage(SettingsActivity.this.getString(R.string.strRestoreComplete) + " " + toShow + ".");
            builder.setNegativeButton(SettingsActivity.this.getString(R.string.strOk), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();

        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            try {
                String progress = values[0];
                String total = AppUtils.formatFileSize(Long.parseLong(values[1]));
                String downloaded = AppUtils.formatFileSize(Long.parseLong(values[2]));
                // The percentage is bytes done times 100 divided by the total, using integer
                // division, so 3,000,000 of 12,000,000 gives 25. A zero total throws
                // ArithmeticException, which the catch absorbs, leaving the views as they were.
                long percentage = (Long.parseLong(values[2]) * 100 / Long.parseLong(values[1]));
                progressDonut.setProgress((int) percentage);
                subTextView.setText(downloaded + "/" + total);
                // The denominator counts tracked and orphan files together.
                numberView.setText(progress + "/" + (hiddenNewNames.size() + orphanFilePaths.size()));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // Sums the sizes of all sources before any file moves, so the percentage has a fixed
            // base; a missing file adds 0, because File.length returns 0 for it. The dialog is not
            // cancelable, so back presses and outside taps cannot close it mid-restore.
            hiddenFilesDb = new DatabaseHelper(SettingsActivity.this);
            dialog = new Dialog(SettingsActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_progress_dialog_custom);
            dialog.setCancelable(false);
            progressDonut = (DonutProgress) dialog.findViewById(R.id.donut_progress);
            titleView = (TextView) dialog.findViewById(R.id.textViewTitle);
            titleView.setText(SettingsActivity.this.getString(R.string.strDecrypting));
            subTextView = (TextView) dialog.findViewById(R.id.textViewSubText);
            numberView = (TextView) dialog.findViewById(R.id.textViewNumberOfFiles);
            totalBytes = 0;

            for (int i = 0; i < hiddenNewNames.size(); i++)
                totalBytes += new File(hiddenNewNames.get(i)).length();
            for (int i = 0; i < orphanFilePaths.size(); i++)
                totalBytes += new File(orphanFilePaths.get(i)).length();
            progressDonut.setMax(100);
            subTextView.setText("0" + "/" + AppUtils.formatFileSize(totalBytes));
            // The counter starts at file 1 to match the first update doInBackground sends.
            numberView.setText("1" + "/" + (hiddenNewNames.size() + orphanFilePaths.size()));
            progressDonut.setProgress(0);
            dialog.show();
        }

    }

}
