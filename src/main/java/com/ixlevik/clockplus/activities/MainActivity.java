/*
 * Main screen: it applies the saved theme before inflating the layout, then wires a navigation
 * drawer and a three-tab pager (images, videos, files) and makes sure storage folders and default
 * database folder rows exist. Storage setup runs only after the write permission is granted, and
 * on newer systems it also offers an all-files-access prompt. A one-time pro upgrade goes through
 * the billing client: the purchase result sets a boolean preference that unlocks the backup
 * entries and hides the upgrade item. For users without pro, an ad SDK is initialised on one
 * launch in five, and it shows an interstitial once one is ready. Shared state is the
 * "preferences" file, appColor, the theme dialog and the billing client.
 */
package com.ixlevik.clockplus.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import app.files.ui.FilesFragment;
import app.files.ui.HiddenFoldersFragment;
import app.files.ui.tabs.VideosFragment;
import app.files.ui.tabs.SectionsPagerAdapter;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.utils.AppUtils;
import com.ixlevik.clockplus.utils.CircularImageView;
import com.ixlevik.clockplus.utils.DatabaseHelper;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {
    /**
     * Theme style number read from "pref_selected_app_number" in onCreate, 0 to 24, matching the
     * cases in applyTheme and the positions in appColors; any other value leaves the activity on
     * its manifest theme, because the switch has no default.
     */
    private int themeIndex;
    /**
     * Selected primary color, used to tint the drawer header, tabs, menu icon and dialog widgets;
     * the swatch adapter compares each entry against it to decide where the check mark goes.
     */
    private int appColor;
    private DrawerLayout drawerLayout;
    /**
     * Assigned in setupDrawerClicks, so hideUpgradeViews can only run after that method has
     * executed.
     */
    private View upgradeDivider;
    private LinearLayout upgradeLayout;
    /**
     * Set to true in showInterstitialAd and not reset in this class, so later ready callbacks on
     * the same activity instance don't start another interstitial.
     */
    private boolean adShowing = false;
    /**
     * Holds the theme color dialog so the swatch click handler can dismiss it; the other dialogs
     * use local variables of the same name, which shadow this field.
     */
    private Dialog dialog;

    private DatabaseHelper fileDatabase;
    private NavigationView navigationView;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private SharedPreferences preferences;
    /**
     * Parallel lists filled by initThemeColors: index i in both lists and the stored theme number
     * all describe the same theme. They stay empty until the color dialog is first opened, so the
     * adapter reports zero items before then.
     */
    ArrayList<Integer> appColors = new ArrayList<>();
    ArrayList<Integer> appColorsDark = new ArrayList<>();

    /**
     * Grid adapter for the theme color picker: one swatch per entry of appColors, with a check
     * mark on the current color. Tapping a swatch saves the choice and recreates the activity.
     */
    private BaseAdapter colorAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return appColors.size();
        }

        @Override
        public Object getItem(int position) {
            // Only getView is used by the grid here, so item objects and ids are not needed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {

            final LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
            final View colorListItem = layoutInflater.inflate(R.layout.dialog_theme_color_list_items, null);
            final CircularImageView viewColor = colorListItem.findViewById(R.id.viewColor1);
            final ImageView imageView = colorListItem.findViewById(R.id.ImageViewColor1);
            // The position is stored as the view's tag so the shared click listener can tell which
            // swatch was tapped.
            colorListItem.setTag(i);

            viewColor.setImageDrawable(new ColorDrawable(appColors.get(i)));
            // appColors.get(i) unboxes to int here, so this compares color values and not Integer
            // references.
            if (appColors.get(i) == appColor) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }

            // GridView Item Click Listener
            colorListItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPreferences.Editor editor = preferences.edit();
                    // The color, its dark variant and the index are written together; onCreate
                    // reads the index back as themeIndex and the color as appColor, so all three
                    // must refer to the same position.
                    editor.putInt("pref_selected_app_color", appColors.get((Integer) view.getTag()));
                    editor.putInt("pref_selected_app_color_dark", appColorsDark.get((Integer) view.getTag()));
                    editor.putInt("pref_selected_app_number", (Integer) view.getTag());
                    // apply() updates the in-memory preferences at once, so the onCreate triggered
                    // by recreate() below already reads the new values even if the disk write
                    // hasn't finished.
                    editor.apply();

                    // Dismissing first keeps the dialog from staying attached to the window that
                    // recreate() is about to destroy.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // Rebuilds the activity, so onCreate runs applyTheme with the new index before
                    // any view is inflated again.
                    recreate();
                }
            });
            return colorListItem;
        }
    };

    /**
     * From API 23 on, the write permission is requested at runtime with request code 101, and the
     * folders are created only once it is granted (here or in onRequestPermissionsResult). Below
     * API 23 the permission is granted at install time, so folders are created directly and no
     * all-files prompt is shown.
     */
    private void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
            } else {
                createStorageFolders();
                requestAllFilesAccess();
            }
        } else {
            createStorageFolders();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 101: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createStorageFolders();
                    requestAllFilesAccess();
                } else {
                    // On denial only a toast appears; no folders are made until a later onCreate
                    // asks again.
                    Toast.makeText(this, getString(R.string.strWriteExternalStoragePermissionIsNecessaryForApp), Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Prompts only on Android 11 and above, and only while the app is not yet the external storage
     * manager. "Proceed" opens the system settings page with request code 102, and
     * onActivityResult then retries createStorageFolders whatever the user chose there.
     */
    private void requestAllFilesAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.strAllFileAccessPermission));
            builder.setMessage(getString(R.string.strAllFileAccessPermissionDescription));
            builder.setPositiveButton(getString(R.string.strProceed), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    final Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    // The package URI points the settings screen at this app's own toggle instead
                    // of the full list of apps.
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivityForResult(intent, 102);
                }
            });
            // "Not now" just closes the dialog; the prompt comes back on the next launch that
            // reaches this method.
            builder.setNegativeButton(getString(R.string.strNotNow), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            builder.show();
        }
    }

    /**
     * Needs setContentView to have run, since the header is looked up in the inflated layout.
     */
    private void setDrawerHeaderColor() {
        RelativeLayout relativeLayout = findViewById(R.id.layDrawerHeader);
        relativeLayout.setBackgroundColor(appColor);
    }

    /**
     * Must run before setContentView, because a theme set after inflation no longer affects the
     * views already created. Case i selects AppTheme{i}, and case 0 is the plain AppTheme, keeping
     * style numbers aligned with the color lists.
     */
    private void applyTheme() {
        switch (themeIndex) {
            case 0:
                setTheme(R.style.AppTheme);
                break;
            case 1:
                setTheme(R.style.AppTheme1);
                break;
            case 2:
                setTheme(R.style.AppTheme2);
                break;
            case 3:
                setTheme(R.style.AppTheme3);
                break;
            case 4:
                setTheme(R.style.AppTheme4);
                break;
            case 5:
                setTheme(R.style.AppTheme5);
                break;
            case 6:
                setTheme(R.style.AppTheme6);
                break;
            case 7:
                setTheme(R.style.AppTheme7);
                break;
            case 8:
                setTheme(R.style.AppTheme8);
                break;
            case 9:
                setTheme(R.style.AppTheme9);
                break;
            case 10:
                setTheme(R.style.AppTheme10);
                break;
            case 11:
                setTheme(R.style.AppTheme11);
                break;
            case 12:
                setTheme(R.style.AppTheme12);
                break;
            case 13:
                setTheme(R.style.AppTheme13);
                break;
            case 14:
                setTheme(R.style.AppTheme14);
                break;
            case 15:
                setTheme(R.style.AppTheme15);
                break;
            case 16:
                setTheme(R.style.AppTheme16);
                break;
            case 17:
                setTheme(R.style.AppTheme17);
                break;
            case 18:
                setTheme(R.style.AppTheme18);
                break;
            case 19:
                setTheme(R.style.AppTheme19);
                break;
            case 20:
                setTheme(R.style.AppTheme20);
                break;
            case 21:
                setTheme(R.style.AppTheme21);
                break;
            case 22:
                setTheme(R.style.AppTheme22);
                break;
            case 23:
                setTheme(R.style.AppTheme23);
                break;
            case 24:
                setTheme(R.style.AppTheme24);
                break;
        }
    }

    /**
     * Tints each drawer icon with its own fixed color, except the app color icon, which takes the
     * user's appColor; every label gets the same semi-dark text color.
     */
    private void applyMenuColors() {
        ImageView imageView1 = findViewById(R.id.imageViewHome);
        ImageView imageView3 = findViewById(R.id.imageViewSettingsD);
        ImageView imageView4 = findViewById(R.id.imageViewAppColor);
        ImageView imageView5 = findViewById(R.id.imageViewHideIcon);
        ImageView imageView6 = findViewById(R.id.imageViewAbout);
        ImageView imageView7 = findViewById(R.id.imageViewShare);
        ImageView imageView8 = findViewById(R.id.imageViewRate);
        ImageView imageView10 = findViewById(R.id.imageViewUpgradeToPro);

        TextView textView11 = findViewById(R.id.textViewHome);
        TextView textView16 = findViewById(R.id.textViewBackupDrive);
        TextView textView16B = findViewById(R.id.textViewBackupDropbox);
        TextView textView17 = findViewById(R.id.textViewSettings);
        TextView textView18 = findViewById(R.id.textViewAppColor);
        TextView textView19 = findViewById(R.id.textViewHideIcon);
        TextView textView20 = findViewById(R.id.textViewAbout);
        TextView textView21 = findViewById(R.id.textViewShare);
        TextView textView22 = findViewById(R.id.textViewRate);
        TextView textView23 = findViewById(R.id.textViewMore);
        TextView textView25 = findViewById(R.id.textViewUpgradeToPro);
        final int color = ContextCompat.getColor(this, R.color.textColorSemiDark);

        imageView1.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon1));
        imageView4.setColorFilter(appColor);
        imageView5.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon2));
        imageView3.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon3));
        imageView6.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon4));
        imageView7.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon5));
        imageView8.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon6));
        imageView10.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon7));

        textView11.setTextColor(color);
        textView16.setTextColor(color);
        textView16B.setTextColor(color);
        textView17.setTextColor(color);
        textView18.setTextColor(color);
        textView19.setTextColor(color);
        textView20.setTextColor(color);
        textView21.setTextColor(color);
        textView22.setTextColor(color);
        textView23.setTextColor(color);
        textView25.setTextColor(color);
    }

    /**
     * Maps a billing response code to UI feedback. ITEM_ALREADY_OWNED restores pro locally: it
     * sets the flag, shows a toast and hides the upgrade item. The listed service and availability
     * errors show a failure toast. Any other code, such as OK or USER_CANCELED, does nothing here;
     * the result of a successful flow arrives later in purchaseUpdateListener.
     */
    private void handlePurchaseResponse(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                AppUtils.setBooleanPref(MainActivity.this, "pref_pro_app_purchased", true);
                AppUtils.showToast(MainActivity.this, getString(R.string.strPurchaseRestored));
                hideUpgradeViews();
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                AppUtils.showToast(MainActivity.this, getString(R.string.strFailedToPurchaseData));
                break;
        }
    }

    /**
     * Removes both the upgrade row and its divider from the drawer; the backup entries unlock
     * through the preference and not through these views.
     */
    private void hideUpgradeViews() {
        upgradeLayout.setVisibility(View.GONE);
        upgradeDivider.setVisibility(View.GONE);
    }

    /**
     * The local dialog shadows the field, so opening this never replaces the theme dialog
     * referenced by the swatch adapter.
     */
    private void showUpgradeDialog() {
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_upgrade_to_pro);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        LinearLayout linearLayout = dialog.findViewById(R.id.layRoundBorder);
        TextView textViewUpgrade = dialog.findViewById(R.id.buttonUpgrade);
        ImageView imageView = dialog.findViewById(R.id.imageViewHalfCircle);
        // SRC_ATOP keeps the drawable's shape and alpha and replaces its color with appColor.
        imageView.getBackground().setColorFilter(appColor, PorterDuff.Mode.SRC_ATOP);

        TextView textView = dialog.findViewById(R.id.textViewUpgradeToProTag);
        textView.setTextColor(appColor);

        linearLayout.getBackground().setColorFilter(appColor, PorterDuff.Mode.SRC_ATOP);
        textViewUpgrade.getBackground().setColorFilter(appColor, PorterDuff.Mode.SRC_ATOP);
        textView.setTextColor(appColor);

        textViewUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When offline, the dialog stays open with a toast. When online, each tap builds a
                // new billing client and starts the purchase sequence.
                if (AppUtils.isNetworkAvailable(MainActivity.this)) {
                    startBillingConnection();
                    dialog.dismiss();
                } else {
                    AppUtils.showToast(MainActivity.this, getString(R.string.strInterConnOffline));
                }
            }
        });
        dialog.show();
    }

    /**
     * Launch counter for the rating prompt. Counts 0 to 8 are incremented and stored; at 9 the
     * counter resets and the dialog shows only if the choice is still "LATER". Trace from a fresh
     * install: launch 1 stores 1, launch 9 stores 9, launch 10 reads 9, resets it to 0 and shows
     * the dialog. After "NEVER" or "RATED" the count stays at 9 and the prompt does not return.
     * Closing the dialog without choosing leaves "LATER", so the cycle repeats every ten launches.
     */
    private void maybeShowRateDialog() {
        String value = AppUtils.getStringPref(MainActivity.this, "rate_app", "LATER");
        int count = AppUtils.getIntPref(MainActivity.this, "rate_app_count", 0);
        if (count < 9) {
            count++;
            AppUtils.setIntPref(MainActivity.this, "rate_app_count", count);
        } else {
            if (value.equals("LATER")) {
                AppUtils.setIntPref(MainActivity.this, "rate_app_count", 0);
                showRateDialog();
            }
        }
    }

    private void shareApp() {
        String shareBody;

        // Four string resources joined by single spaces form the shared message.
        shareBody = getString(R.string.strInstall) + " "
                + getResources().getString(R.string.app_name) + " "
                + getString(R.string.strThisAppCanHide) + " "
                + getString(R.string.strPlayStoreLink);

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        // The chooser lets the user pick any app that accepts plain-text sends.
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.strShareVia)));
    }

    /**
     * Rating dialog. Up to 3 stars leads to the feedback dialog; above 3 marks the app as rated
     * and opens the store link. It is reached both from the launch counter and directly from the
     * drawer's Rate entry.
     */
    private void showRateDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate_app);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        final TextView tVtitle, tVdescription, tVNever;
        final RatingBar ratingBar;
        final Button btnRate;

        tVtitle = dialog.findViewById(R.id.textViewTitle);
        tVdescription = dialog.findViewById(R.id.textViewDescription);
        ratingBar = dialog.findViewById(R.id.ratingBar1);
        btnRate = dialog.findViewById(R.id.btnRate);
        tVNever = dialog.findViewById(R.id.textViewNever);

        btnRate.setBackgroundColor(appColor);

        tVNever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "NEVER" stops maybeShowRateDialog from prompting again; the drawer's Rate entry
                // still opens this dialog directly.
                AppUtils.setStringPref(MainActivity.this, "rate_app", "NEVER");
                dialog.dismiss();
            }
        });

        // The title and description switch between two texts as the user drags, with 3 stars or
        // fewer picking the first pair.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (rating <= 3) {
                    tVtitle.setText(getString(R.string.strRateDialogTitle1));
                    tVdescription.setText(getString(R.string.strRateDialogDescription1));
                } else {
                    tVtitle.setText(getString(R.string.strRateDialogTitle2));
                    tVdescription.setText(getString(R.string.strRateDialogDescription2));
                }
            }
        });

        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The cast truncates, so 3.5 stars becomes 3 and goes to feedback, while 4.0 goes
                // to the store.
                int rating = (int) ratingBar.getRating();

                if (rating <= 3) {
                    showFeedbackDialog();
                } else {
                    AppUtils.setStringPref(MainActivity.this, "rate_app", "RATED");
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getResources().getString(R.string.strPlayStoreLink))));
                }
            }
        });
        dialog.show();
    }

    /**
     * Builds app folders and records storage roots. Entry 0 of the app-specific dirs is the
     * primary volume; removing the app suffix from "/storage/emulated/0/Android/data/<pkg>/files"
     * leaves "/storage/emulated/0", which is saved as the internal root. A second entry, when
     * present, is another volume, and hidden folders are created there too. Any exception ends the
     * method silently, and folders created before it remain.
     */
    private void createStorageFolders() {
        try {
            File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(this, null);
            SharedPreferences.Editor sharedPreferencesEdit = preferences.edit();
            sharedPreferencesEdit.putString("pref_int_storage_name",
                    externalFilesDirs[0].getAbsolutePath().replace("/Android/data/" + getPackageName() + "/files", ""));
            sharedPreferencesEdit.apply();

            // Only a device reporting more than one app-specific directory gets folders on the
            // second volume.
            if (externalFilesDirs.length > 1) {
                String newFolder = "/.clockplus_DoNotDelete";
                String extPath = externalFilesDirs[1].getAbsolutePath() + newFolder;
                File myNewFolder = new File(extPath);
                // mkdir creates a single level, so this parent must exist before the ".file" child
                // below.
                if (!myNewFolder.exists()) {
                    Log.d("CREATE_FOLDER_", String.valueOf(myNewFolder.mkdir()));
                }

                String newFolder1 = "/.clockplus_DoNotDelete/.file";
                String extPath1 = externalFilesDirs[1].getAbsolutePath() + newFolder1;
                File myNewFolder1 = new File(extPath1);
                if (!myNewFolder1.exists()) {
                    // Both preferences are written only when ".file" is newly created; if it
                    // already existed from an earlier run, the stored values stay as they were.
                    if (myNewFolder1.mkdir()) {
                        SharedPreferences.Editor sharedPreferencesEdit1 = preferences.edit();
                        // Removing the app suffix and the folder names leaves the volume root, for
                        // example
                        // "/storage/sdcard1/Android/data/<pkg>/files/.clockplus_DoNotDelete/.file"
                        // becomes "/storage/sdcard1".
                        sharedPreferencesEdit1.putString("pref_ext_storage_name", extPath1.replace("/Android/data/" + getPackageName() + "/files" + newFolder1, ""));
                        sharedPreferencesEdit1.putString("pref_ext_storage_path", extPath1);
                        sharedPreferencesEdit1.apply();
                    }
                }
            }

            // These four folders sit at the top of shared storage. They are created parent first,
            // since each mkdir call makes only one level and would fail if ".clockplus" did not
            // exist yet.
            File directory1 = new File(Environment.getExternalStorageDirectory() + "/.clockplus");
            if (!directory1.exists()) {
                Log.d("CREATE_FOLDER_", String.valueOf(directory1.mkdir()));
            }

            File directory = new File(Environment.getExternalStorageDirectory() + "/clockplus");
            if (!directory.exists()) {
                Log.d("CREATE_FOLDER_", String.valueOf(directory.mkdir()));
            }

            File directory2 = new File(Environment.getExternalStorageDirectory() + "/.clockplus/.clockplus_DoNotDelete");
            if (!directory2.exists()) {
                Log.d("CREATE_FOLDER_", String.valueOf(directory2.mkdir()));
            }

            File directory3 = new File(Environment.getExternalStorageDirectory() + "/.clockplus/.clockplus_DoNotDelete/.file");
            if (!directory3.exists()) {
                Log.d("CREATE_FOLDER_", String.valueOf(directory3.mkdir()));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Assigns the shared dialog field that the swatch click handler dismisses. The color lists are
     * filled before the adapter is attached, so the grid sees all 25 entries.
     */
    private void showThemeColorDialog() {
        dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_theme_color);

        final GridView gridView = dialog.findViewById(R.id.gridViewAppColor);
        initThemeColors();
        gridView.setAdapter(colorAdapter);
        dialog.show();
    }

    /**
     * Feedback dialog opened after a low rating. The submitted text goes to an email intent
     * addressed to the feedback address from resources.
     */
    private void showFeedbackDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_feedback_suggestions);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        final TextView submit, notNow;
        final EditText editText;

        submit = dialog.findViewById(R.id.textViewSubmit);
        notNow = dialog.findViewById(R.id.textViewNotNow);
        editText = dialog.findViewById(R.id.editTextFeedback);

        // Submit starts enabled; the watcher below greys and disables it whenever the text becomes
        // empty and restores it as soon as text returns.
        submit.setTextColor(appColor);
        notNow.setTextColor(appColor);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() > 0) {
                    submit.setTextColor(appColor);
                    submit.setClickable(true);
                    submit.setEnabled(true);
                } else {
                    submit.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.textColorGrey));
                    submit.setClickable(false);
                    submit.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String feedback = editText.getText().toString();
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", getResources().getString(R.string.feedbackEmailID), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Mail to " + getResources().getString(R.string.app_name));
                emailIntent.putExtra(Intent.EXTRA_TEXT, feedback);
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
                // The dialog closes after the chooser starts, so returning to the app shows the
                // main screen.
                dialog.dismiss();
            }
        });

        notNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Rebuilds both lists from scratch on each call, so repeated dialog openings never duplicate
     * entries. Pair k (0 to 24) is colorPrimary{k} and colorPrimaryDark{k}, with no suffix for k =
     * 0, which matches AppTheme{k} in applyTheme. The adapter reads the fields through the
     * activity, so it sees the new lists.
     */
    private void initThemeColors() {
        appColors = new ArrayList<>();
        appColorsDark = new ArrayList<>();

        appColors.add(ContextCompat.getColor(this, R.color.colorPrimary));
        appColorsDark.add(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        appColors.add(ContextCompat.getColor(this, R.color.colorPrimary1));
        appColorsDark.add(ContextCompat.getColor(this, R.color.colorPrimaryDark1));

        appColors.add(ContextCompat.getColor(this, R.color.colorPrimary2));
        appColorsDark.add(ContextCompat.getColor(this, R.color.colorPrimaryDark2));

        appColors.add(ContextCompat.getColor(this, R.color.colorPrimary3));
        appColorsDark.add(ContextCompat.getColor(this, R.color.colorPrimaryDark3));

        appColors.add(ContextCompat.getColor(this, R.color.colorPrimary4));
        appColorsDark.add(ContextCompat.getColor(this, R.color.colorPrimaryDark4));

        appColors.add(ContextCompat.getColor(this, R.color.colorPrimary5));
        appColorsDark.add(ContextCompat.getColor(this, R.color.colorPrimaryDark5));

        appColors.add(ContextCompat.getColor(this, R.color.colorPrimary6));
        appColorsDark.add(ContextCompat.getColor(this, R.color.colorPrimaryDark6));

        appColors.add(ContextCompat.getColor(this, R.color.colorPrimary7));
        appColorsDark.add(ContextCompat.getColor(this, R.color.colorPrimaryDark7));

        appColors.add(ContextCompat.getColor(this, R.color.colorPrimary8));
        appColorsDark.add(ContextCompat.getColor(this, R.color.colorPrimaryDark8));

        appColors.add(ContextCompat.getColor(this, R.color.colorPrimary9));
        appColorsDark.add(ContextCompat.getColor(this, R.color.colorPrimaryDark9));

        appColors.add(ContextCompat.getColor(this, R.color.colorPrimary10));
        appColorsDark.add(ContextCompat.getColor(this, R.color.colorPrimaryDark10));

        appColors.add(ContextCompat.getColor(this, R.color.colorPrimary11));
        appColorsDark.add(ContextCompat.getColor(this, R.color.colorPrimaryDark11));

        appColors.add(ContextCompat.getColor(this, R.color.colorPrimary12));
        appColorsDark.add(ContextCompat.getColor(this, R.color.colorPrimaryDark12));

        appColors.add(ContextCompat.getColor(this, R.color.colorPrimary13));
        appColorsDark.add(ContextCompat.getColor(this, R.color.colorPrimaryDark13));

        appColors.add(ContextCompat.getColor(this, R.color.colorPrimary14));
        appColorsDark.add(ContextCompat.getColor(this, R.color.colorPrimaryDark14));

        appColors.add(ContextCompat.getColor(this, R.color.colorPrimary15));
        appColorsDark.add(ContextCompat.getColor(this, R.color.colorPrimaryDark15));

        appColors.add(ContextCompat.getColor(this, R.color.colorPrimary16));
        appColorsDark.add(ContextCompat.getColor(this, R.color.colorPrimaryDark16));

        appColors.add(ContextCompat.getColor(this, R.color.colorPrimary17));
        appColorsDark.add(ContextCompat.getColor(this, R.color.colorPrimaryDark17));

        appColors.add(ContextCompat.getColor(this, R.color.colorPrimary18));
        appColorsDark.add(ContextCompat.getColor(this, R.color.colorPrimaryDark18));

        appColors.add(ContextCompat.getColor(this, R.color.colorPrimary19));
        appColorsDark.add(ContextCompat.getColor(this, R.color.colorPrimaryDark19));

        appColors.add(ContextCompat.getColor(this, R.color.colorPrimary20));
        appColorsDark.add(ContextCompat.getColor(this, R.color.colorPrimaryDark20));

        appColors.add(ContextCompat.getColor(this, R.color.colorPrimary21));
        appColorsDark.add(ContextCompat.getColor(this, R.color.colorPrimaryDark21));

        appColors.add(ContextCompat.getColor(this, R.color.colorPrimary22));
        appColorsDark.add(ContextCompat.getColor(this, R.color.colorPrimaryDark22));

        appColors.add(ContextCompat.getColor(this, R.color.colorPrimary23));
        appColorsDark.add(ContextCompat.getColor(this, R.color.colorPrimaryDark23));

        appColors.add(ContextCompat.getColor(this, R.color.colorPrimary24));
        appColorsDark.add(ContextCompat.getColor(this, R.color.colorPrimaryDark24));
    }

    /**
     * Attaches a handler to every drawer entry, and each handler closes the drawer first. The two
     * backup entries read the pro flag at click time, so a purchase made in this session unlocks
     * them without a restart. It also sets the upgrade fields that hideUpgradeViews relies on.
     */
    private void setupDrawerClicks() {
        LinearLayout layHome = findViewById(R.id.layHome);
        LinearLayout layBackupDrive = findViewById(R.id.layBackupDrive);
        LinearLayout layBackupDropbox = findViewById(R.id.layBackupDropbox);
        LinearLayout laySettings = findViewById(R.id.laySettings);
        LinearLayout layAbout = findViewById(R.id.layAbout);
        LinearLayout layShare = findViewById(R.id.layShare);
        LinearLayout layRate = findViewById(R.id.layRate);
        LinearLayout layMore = findViewById(R.id.layMore);
        LinearLayout layAppColor = findViewById(R.id.layAppColor);
        LinearLayout layHideIcon = findViewById(R.id.layHideIcon);
        upgradeLayout = findViewById(R.id.layUpgradeToPro);
        upgradeDivider = findViewById(R.id.viewUpgradeToPro);

        layHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.closeDrawer(navigationView);
            }
        });

        layBackupDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(navigationView);
                if (AppUtils.getBooleanPref(MainActivity.this, "pref_pro_app_purchased", false)) {
                    Intent intent = new Intent(MainActivity.this, BackupDriveActivity.class);
                    startActivity(intent);
                } else {
                    showUpgradeDialog();
                }
            }
        });

        layBackupDropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(navigationView);
                if (AppUtils.getBooleanPref(MainActivity.this, "pref_pro_app_purchased", false)) {
                    Intent intent = new Intent(MainActivity.this, BackupDropboxActivity.class);
                    startActivity(intent);
                } else {
                    showUpgradeDialog();
                }
            }
        });

        laySettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.closeDrawer(navigationView);

                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        layAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.closeDrawer(navigationView);

                // Each tap builds a fresh About dialog, tinted with appColor, whose link text only
                // closes it.
                final Dialog dialog = new Dialog(MainActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_about);

                TextView textViewVersion = dialog.findViewById(R.id.textViewAppVersion);
                textViewVersion.setText("1.0.8");

                TextView textView = dialog.findViewById(R.id.textView2);
                textView.setTextColor(appColor);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        layShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.closeDrawer(navigationView);
                shareApp();
            }
        });

        layRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.closeDrawer(navigationView);
                showRateDialog();
            }
        });

        layMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.closeDrawer(navigationView);
                try {
                    // The market: scheme opens the store app's publisher search; if no activity
                    // handles it, the same publisher page opens as a web URL instead.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://search?q=pub:" + getString(R.string.dev_pub_account))));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/developer?id="
                                    + getString(R.string.dev_pub_account))));
                }
            }
        });

        layAppColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.closeDrawer(navigationView);

                showThemeColorDialog();
            }
        });

        // Starts the screen for hiding the launcher icon; there is no pro check on this entry.
        layHideIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(navigationView);

                Intent intent = new Intent(MainActivity.this, HideAppIconActivity.class);
                startActivity(intent);

            }
        });

        upgradeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(navigationView);

                showUpgradeDialog();
            }
        });
    }

    /**
     * Request 102 comes from the all-files-access settings page; folder creation is retried
     * whatever the user chose, and it fails silently if access is still missing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 102) {
            createStorageFolders();
        }
    }

    /**
     * The listener is added before initialise, so the ready callback that triggers the
     * interstitial is not missed; the last argument turns test mode off.
     */
    private void initUnityAds() {
        UnityAds.addListener(new UnityAdsListener());
        UnityAds.initialize(this, "YOUR_UNITY_GAME_ID", false);
    }

    /**
     * Order matters: preferences, theme and color are read before setContentView so the style
     * applies. Views and the database helper must exist before the header, menu and click setup.
     * setupDrawerClicks must precede hideUpgradeViews. ensureDefaultFolders needs fileDatabase and
     * preferences already set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        themeIndex = preferences.getInt("pref_selected_app_number", 0);
        // The fallback colorPrimary matches index 0, the default themeIndex, so a fresh install
        // has a consistent theme and color.
        appColor = preferences.getInt("pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));
        applyTheme();
        AppUtils.setupActivity(this);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.app_name));
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar,
                R.string.strNavigationDraweOpen,
                R.string.strNavigationDraweClose);
        drawerLayout.addDrawerListener(toggle);
        // Syncs the toolbar's drawer icon with the drawer's current open or closed state.
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        fileDatabase = new DatabaseHelper(this);

        setDrawerHeaderColor();
        checkStoragePermission();
        applyMenuColors();
        setupDrawerClicks();

        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tablayout);
        tabLayout.setBackgroundColor(appColor);

        ensureDefaultFolders();

        setupViewPager();
        maybeShowRateDialog();

        // Uses upgradeLayout and upgradeDivider, which setupDrawerClicks assigned above.
        if (AppUtils.getBooleanPref(MainActivity.this, "pref_pro_app_purchased", false)) {
            hideUpgradeViews();
        }

        // Ad counter for users without pro. Counts 0 to 3 are incremented; at 4 the counter resets
        // and ads are initialised. Trace: launches with stored 0, 1, 2 and 3 show nothing, and the
        // fifth launch reads 4, stores 0 and loads an interstitial.
        if (!AppUtils.getBooleanPref(MainActivity.this, "pref_pro_app_purchased", false)) {
            int count = AppUtils.getIntPref(MainActivity.this, "pref_interstitial_ads_count", 0);
            if (count == 4) {
                AppUtils.setIntPref(MainActivity.this, "pref_interstitial_ads_count", 0);
                initUnityAds();
            } else {
                AppUtils.setIntPref(MainActivity.this, "pref_interstitial_ads_count", count + 1);
            }
        }
    }

    /**
     * For each of the three folder tables, inserts one default folder when the table is empty,
     * tagged with the stored "password" value or "" if none. A null cursor skips the check for
     * that table, and each cursor is closed after use.
     */
    private void  ensureDefaultFolders() {
        Cursor imageFolderCursor = fileDatabase.getImageFolders();
        if (imageFolderCursor != null && imageFolderCursor.getCount() == 0) {
            fileDatabase.insertImageFolder(getString(R.string.strMyImages), preferences.getString("password", ""));
        }
        if (imageFolderCursor != null) {
            imageFolderCursor.close();
        }

        Cursor videoFolderCursor = fileDatabase.getVideoFolders();
        if (videoFolderCursor != null) {
            if (videoFolderCursor.getCount() == 0) {
                fileDatabase.insertVideoFolder(getString(R.string.strMyVideos), preferences.getString("password", ""));
            }
            videoFolderCursor.close();
        }

        Cursor fileFolderCursor = fileDatabase.getFileFolders();
        if (fileFolderCursor != null) {
            if (fileFolderCursor.getCount() == 0) {
                fileDatabase.insertFileFolder(getString(R.string.strMyFiles), preferences.getString("password", ""));
            }
            fileFolderCursor.close();
        }
    }

    /**
     * Tab order is images, videos, files. setupWithViewPager takes the tab titles from the titles
     * given to the adapter.
     */
    private void setupViewPager() {
        SectionsPagerAdapter adapter = new SectionsPagerAdapter(super.getSupportFragmentManager());
        adapter.addFragment(new HiddenFoldersFragment(), getString(R.string.strImages));
        adapter.addFragment(new VideosFragment(), getString(R.string.strVideos));
        adapter.addFragment(new FilesFragment(), "Files");

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Created in startBillingConnection and used by launchPurchaseFlow and handlePurchase; it
     * stays null until the user starts an upgrade, and purchase callbacks arrive only through the
     * listener attached to it.
     */
    private BillingClient billingClient;

    /**
     * The billing library requires pending purchases to be enabled before build. Connecting is
     * asynchronous: the purchase flow starts only when setup reports OK, and other setup codes end
     * silently. A disconnect shows the failure toast.
     */
    private void startBillingConnection() {
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.setListener(purchaseUpdateListener);
        builder.enablePendingPurchases();
        billingClient = builder.build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    launchPurchaseFlow();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                AppUtils.showToast(MainActivity.this, getString(R.string.strFailedToPurchaseData));
            }
        });
    }

    /**
     * Queries details for the single in-app product id and launches the purchase screen for the
     * matching entry. The immediate result of launchBillingFlow goes to handlePurchaseResponse;
     * the final outcome arrives in purchaseUpdateListener. A null details list, as on a query
     * error, does nothing.
     */
    private void launchPurchaseFlow() {
        List<String> skuList = new ArrayList<>();
        skuList.add("clock_plus_pro_upgrade");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        if (skuDetails.getSku().equals("clock_plus_pro_upgrade")) {
                            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                            builder.setSkuDetails(skuDetails);
                            BillingFlowParams purchaseParams = builder.build();
                            int responseCode = billingClient.launchBillingFlow(MainActivity.this, purchaseParams).getResponseCode();
                            handlePurchaseResponse(responseCode);
                        }
                    }
                }
            }
        });
    }

    /**
     * Final purchase outcome. OK with a list unlocks through handlePurchase for each purchase; a
     * cancel shows a toast; already owned restores pro; every other code shows the failure toast.
     */
    private PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                AppUtils.showToast(MainActivity.this, getString(R.string.strPurchaseCancelled));
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                handlePurchaseResponse(billingResult.getResponseCode());
            } else {
                AppUtils.showToast(MainActivity.this, getString(R.string.strFailedToPurchaseData));
            }
        }
    };

    /**
     * Only PURCHASED unlocks, so a pending purchase leaves the flag unset. Play refunds purchases
     * that are not acknowledged within three days, which is why the acknowledgement is sent here
     * when it is missing.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            AppUtils.setBooleanPref(MainActivity.this, "pref_pro_app_purchased", true);
            hideUpgradeViews();

            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                builder.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams acParams = builder.build();
                billingClient.acknowledgePurchase(acParams, acknowledgeListener);
            }
        }
    }

    /**
     * Only logs; the result code is not checked, and the local pro flag was already set before the
     * call.
     */
    AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            Log.d("IN_APP", "Purchase acknowledged!");
        }
    };

    /**
     * Back first closes an open drawer, and only leaves the screen when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /* BEGIN INTERSTITIAL ADS INIT */
    private class UnityAdsListener implements IUnityAdsListener {
        /**
         * Any placement becoming ready triggers one show attempt; adShowing stops repeats within
         * this activity instance.
         */
        @Override
        public void onUnityAdsReady(final String s) {
            Log.d("Unity Ads", "Interstitial ready");
            if (!adShowing) {
                showInterstitialAd();
            }
        }

        @Override
        public void onUnityAdsStart(final String s) {
            Log.d("Unity Ads", "Interstitial started");
        }

        @Override
        public void onUnityAdsFinish(final String s, final UnityAds.FinishState finishState) {
            Log.d("Unity Ads", "Interstitial finished");
        }

        @Override
        public void onUnityAdsError(final UnityAds.UnityAdsError unityAdsError, final String s) {
            // Errors are only logged, so a failed load simply means no ad on this launch.
            Log.d("Unity Ads", "Interstitial error: " + s);

        }
    }

    /**
     * Shows the interstitial only if that placement is ready. The flag is set before show so
     * further ready callbacks skip showing it again.
     */
    public void showInterstitialAd() {
        if (UnityAds.isReady("Interstitial_Android")) {
            adShowing = true;
            UnityAds.show(this, "Interstitial_Android");
        }
    }
    /* END INTERSTITIAL ADS INIT*/
}
