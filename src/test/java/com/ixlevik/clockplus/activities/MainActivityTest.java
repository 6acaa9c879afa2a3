/*
 * Robolectric tests of the vault's main screen, driven through the same "preferences" file the app
 * reads. setUp marks the app as already set up, with a language chosen, first launch over and a
 * PIN saved, and registers external storage. Each test then opens MainActivity through open or
 * openWithStorage and checks what it started, showed or saved. The tests cover the first storage
 * request and the folders, database rows and tabs that follow it, the drawer rows with and without
 * the pro purchase, the colour picker and the theme it feeds, the rate prompt and the ad counter.
 */
package com.ixlevik.clockplus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import app.files.ui.FilesFragment;
import app.files.ui.HiddenFoldersFragment;
import app.files.ui.tabs.SectionsPagerAdapter;
import app.files.ui.tabs.VideosFragment;

import com.google.android.material.tabs.TabLayout;
import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.utils.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * NATIVE graphics mode makes View.draw produce real pixels, which the colour test reads back from
 * a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Robolectric gives each test a fresh application and JUnit a fresh instance, so these two
     * fields point at that test's own app and preference file.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("preferences", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        // Registers the external storage path with Robolectric, so the folders the activity makes
        // under it can be checked with plain File calls.
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        // commit writes synchronously rather than in the background as apply does, so the values
        // are in place before any activity reads them.
        prefs.edit().putString("pref_selected_language_code", "en").putBoolean("pref_first_app_launch", false)
                .putString("password", "0315").commit();
    }

    private MainActivity open() {
        // setup() takes the activity through create, start, resume and becoming visible before it
        // is returned.
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
    }

    private MainActivity openWithStorage() {
        // Granting the write permission up front lets the activity open without its storage
        // request, unlike the first test, which answers that request by hand.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return open();
    }

    /**
     * Idles first so work posted by the click has run. The dialog returned is whichever was shown
     * last, which is an older one if this click opened none.
     */
    private Dialog click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Closes the cursor after counting so no cursor is left open on the database.
     */
    private int count(android.database.Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    @Test
    public void openingAsksForStorageThenMakesTheStoresFoldersAndTabs() {
        // Marks all-files access as refused for this package, so the activity has to ask for it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainActivity main = open();
        // With no storage permission at start, the activity's request appears in Robolectric as a
        // started activity carrying ACTION_REQUEST_PERMISSIONS.
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        // Robolectric never answers the request, so the test delivers the grant itself under
        // request code 101 and then idles to let the activity react.
        main.onRequestPermissionsResult(101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        String ext = Environment.getExternalStorageDirectory().getPath();
        assertTrue(new File(ext + "/.clockplus/.clockplus_DoNotDelete/.file").isDirectory());
        assertTrue(new File(ext + "/clockplus").isDirectory());
        // The stored root is a prefix of the app's external files dir, so it names the storage
        // volume the app writes to.
        String root = prefs.getString("pref_int_storage_name", null);
        assertTrue(app.getExternalFilesDir(null).getPath().startsWith(root));

        // After the grant, the latest dialog is the all-files prompt. Its positive button starts
        // the system screen for a result under request code 102.
        AlertDialog allFiles = (AlertDialog) ShadowDialog.getLatestDialog();
        allFiles.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult manage = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, manage.intent.getAction());
        assertEquals(102, manage.requestCode);

        // With the activity opened twice, each of the three folder tables holds exactly one row.
        open();
        DatabaseHelper db = new DatabaseHelper(app);
        assertEquals(1, count(db.getImageFolders()));
        assertEquals(1, count(db.getVideoFolders()));
        assertEquals(1, count(db.getFileFolders()));

        // Three tabs are expected. The pager gives hidden folders, videos and files in that order,
        // and tab 1 is titled "Videos" under the "en" code set in setUp.
        TabLayout tabs = main.findViewById(R.id.tablayout);
        SectionsPagerAdapter pager = (SectionsPagerAdapter) ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter();
        assertEquals(3, tabs.getTabCount());
        assertEquals("Videos", tabs.getTabAt(1).getText());
        assertTrue(pager.getItem(0) instanceof HiddenFoldersFragment);
        assertTrue(pager.getItem(1) instanceof VideosFragment);
        assertTrue(pager.getItem(2) instanceof FilesFragment);
    }

    @Test
    public void belowAndroid6TheStoresFoldersAreMadeWithoutAsking() {
        // Forces SDK_INT to 22, below the API 23 runtime permission model. The finally block
        // restores it, so an exception in open can't leave later tests on the wrong level.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            open();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(new File(Environment.getExternalStorageDirectory() + "/.clockplus/.clockplus_DoNotDelete/.file").isDirectory());
        // The "-" default can't be a path prefix, so a missing preference fails the check.
        assertTrue(app.getExternalFilesDir(null).getPath().startsWith(prefs.getString("pref_int_storage_name", "-")));
    }

    @Test
    public void drawerRowsOpenTheirScreensAndBackupsWaitForTheUpgrade() {
        // Without the pro purchase, Drive backup shows a dialog holding the upgrade button, and
        // Dropbox backup starts no activity.
        MainActivity main = openWithStorage();
        assertNotNull(click(main, R.id.layBackupDrive).findViewById(R.id.buttonUpgrade));
        click(main, R.id.layBackupDropbox);
        assertNull(shadowOf(main).getNextStartedActivity());
        click(main, R.id.laySettings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(main, R.id.layHideIcon);
        assertEquals(HideAppIconActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(main, R.id.layShare);
        // The share row starts a chooser, so the shared intent is the chooser's EXTRA_INTENT,
        // whose text must end with the store link.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(main.getString(R.string.strPlayStoreLink)));
        click(main, R.id.layMore);
        assertEquals("market", shadowOf(main).getNextStartedActivity().getData().getScheme());
        assertEquals("1.0.8", ((TextView) click(main, R.id.layAbout).findViewById(R.id.textViewAppVersion)).getText());

        // The purchase flag is read at click time: the same activity, not reopened, now starts
        // both backup screens.
        prefs.edit().putBoolean("pref_pro_app_purchased", true).commit();
        click(main, R.id.layBackupDrive);
        assertEquals(BackupDriveActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(main, R.id.layBackupDropbox);
        assertEquals(BackupDropboxActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * resolveAttribute with resolveRefs true leaves the final colour int in value.data, so this
     * returns the theme's primary colour.
     */
    private int primaryOf(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    @Test
    public void appColourIsSavedAndEveryScreenTakesItsTheme() {
        MainActivity main = openWithStorage();
        // The colour dialog's grid offers 25 swatches. Swatch 7 is inflated through the adapter
        // and then measured and laid out at 44 by 44 pixels by hand, because it is not attached to
        // a window.
        GridView grid = click(main, R.id.layAppColor).findViewById(R.id.gridViewAppColor);
        assertEquals(25, grid.getAdapter().getCount());
        View swatch = grid.getAdapter().getView(7, null, grid).findViewById(R.id.viewColor1);
        swatch.measure(View.MeasureSpec.makeMeasureSpec(44, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(44, View.MeasureSpec.EXACTLY));
        swatch.layout(0, 0, 44, 44);
        // Drawing into a bitmap shows colorPrimary7 at the centre pixel (22, 22) while the corner
        // pixel (2, 2) stays transparent, so the fill does not cover the whole square.
        Bitmap drawn = Bitmap.createBitmap(44, 44, Bitmap.Config.ARGB_8888);
        swatch.draw(new Canvas(drawn));
        assertEquals(app.getColor(R.color.colorPrimary7), drawn.getPixel(22, 22));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(2, 2));
        ((View) swatch.getParent()).performClick();
        // The click on the swatch's parent picks colour 7, and idling lets the choice be stored
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The choice is stored twice, as the colour int and as its index 7. A new MainActivity
        // takes the colour as its theme primary and as the drawer header's background.
        int colour = app.getColor(R.color.colorPrimary7);
        assertEquals(colour, prefs.getInt("pref_selected_app_color", 0));
        assertEquals(7, prefs.getInt("pref_selected_app_number", 0));
        MainActivity again = openWithStorage();
        assertEquals(colour, primaryOf(again));
        assertEquals(colour, ((ColorDrawable) again.findViewById(R.id.layDrawerHeader).getBackground()).getColor());
        View icon = again.findViewById(R.id.imageViewDrawerIcon);
        // The drawer icon must have a non-zero height and end above the top of the title.
        assertTrue(icon.getHeight() > 0 && icon.getBottom() <= again.findViewById(R.id.textViewDrawerTitle).getTop());
        // A freshly built SettingsActivity also resolves the saved colour as its primary.
        assertEquals(colour, primaryOf(Robolectric.buildActivity(SettingsActivity.class).setup().get()));
    }

    /**
     * Sets the star count on the latest dialog's rating bar and presses its rate button, idling so
     * that whatever the press opens is shown.
     */
    private void rate(MainActivity main, float stars) {
        Dialog rateDialog = ShadowDialog.getLatestDialog();
        ((RatingBar) rateDialog.findViewById(R.id.ratingBar1)).setRating(stars);
        rateDialog.findViewById(R.id.btnRate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rateAfterTenOpeningsLeadsToFeedbackOrTheStore() {
        // Starting the count at 9, opening shows the rate dialog and resets the count to 0.
        prefs.edit().putInt("rate_app_count", 9).commit();
        MainActivity main = openWithStorage();
        assertEquals(0, prefs.getInt("rate_app_count", -1));
        // Three stars lead to a feedback dialog. Submitting it starts a chooser around a mail
        // intent that carries the typed text.
        rate(main, 3);
        Dialog feedback = ShadowDialog.getLatestDialog();
        ((TextView) feedback.findViewById(R.id.editTextFeedback)).setText("More colours");
        feedback.findViewById(R.id.textViewSubmit).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("More colours", mail.getStringExtra(Intent.EXTRA_TEXT));

        // The drawer's rate row shows the dialog again. Four stars start the store link and save
        // "RATED".
        click(main, R.id.layRate);
        rate(main, 4);
        assertEquals(main.getString(R.string.strPlayStoreLink), shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals("RATED", prefs.getString("rate_app", ""));

        // Once "RATED" is stored, an opening with the count back at 9 shows no new dialog, so the
        // latest dialog is the same object as before.
        prefs.edit().putInt("rate_app_count", 9).commit();
        Dialog before = ShadowDialog.getLatestDialog();
        openWithStorage();
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void upgradeGoesToBillingWhichLeavesTheAppUnpaidWithAds() {
        // The ad count goes 4 to 0 on this opening and 0 to 1 on a later one. With the purchase
        // flag set, a further opening leaves it at 1.
        prefs.edit().putInt("pref_interstitial_ads_count", 4).commit();
        MainActivity main = openWithStorage();
        assertEquals(0, prefs.getInt("pref_interstitial_ads_count", -1));
        // Pressing upgrade while online leaves the purchase flag unset and the upgrade row
        // visible, so the app stays unpaid.
        click(main, R.id.layUpgradeToPro).findViewById(R.id.buttonUpgrade).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("pref_pro_app_purchased"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layUpgradeToPro).getVisibility());

        // A null active network makes the app see itself as offline, and upgrade then only shows
        // the offline toast.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(main, R.id.layUpgradeToPro).findViewById(R.id.buttonUpgrade).performClick();
        assertEquals(main.getString(R.string.strInterConnOffline), ShadowToast.getTextOfLatestToast());

        openWithStorage();
        assertEquals(1, prefs.getInt("pref_interstitial_ads_count", -1));
        prefs.edit().putBoolean("pref_pro_app_purchased", true).commit();
        MainActivity paid = openWithStorage();
        assertEquals(View.GONE, paid.findViewById(R.id.layUpgradeToPro).getVisibility());
        assertEquals(1, prefs.getInt("pref_interstitial_ads_count", -1));
    }
}
