/*
 * Lets the user hide or restore the app's launcher entry by disabling or re-enabling the
 * NavigationActivity component through PackageManager. The choice is stored as the string "true"
 * or "false" under pref_hide_app in the "preferences" file. onCreate reads the stored theme index
 * and color before inflating the layout. It then restores the switch from the stored string and
 * only afterwards attaches the listener. A text link opens the system app-details screen for this
 * package, and unless the pro-purchase flag is set, a Unity banner is loaded into a container
 * whose visibility BannerListener sets.
 */
package com.ixlevik.clockplus.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.utils.AppUtils;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

public class HideAppIconActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Kept as a field so the switch listener can write pref_hide_app to the same preferences file
     * that onCreate read from.
     */
    SharedPreferences preferences;
    /**
     * Theme index from 0 to 24 that applyTheme matches; any other value leaves the activity's
     * default theme in place.
     */
    int selectedAppNumber;
    /**
     * Accent color applied to the heading text; it falls back to colorPrimary when nothing is
     * stored.
     */
    int selectedAppColor;
    /**
     * Assigned only when ads are shown; BannerListener reads it to show or hide the ad area.
     */
    private RelativeLayout adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        selectedAppNumber = preferences.getInt("pref_selected_app_number", 0);
        selectedAppColor = preferences.getInt("pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));
        // The theme has to be set before setContentView, because setTheme only affects views
        // inflated after it.
        applyTheme();
        AppUtils.setupActivity(HideAppIconActivity.this);
        setContentView(R.layout.activity_hide_app_icon);

        // Show the Up button in the action bar.
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.strHideAppIcon));

        TextView textViewTryManageSpace = findViewById(R.id.textViewTryManageSpace);
        textViewTryManageSpace.setOnClickListener(this);

        TextView textViewHideApp = findViewById(R.id.textViewHideApp);
        textViewHideApp.setTextColor(selectedAppColor);

        SwitchCompat switchHideApp = findViewById(R.id.SwitchHideApp);
        // The state is stored as a string; any value other than exactly "false" or "true" leaves
        // the switch in its layout default.
        String value = preferences.getString("pref_hide_app", "false");
        if(value.equals("false")) {
            switchHideApp.setChecked(false);
        }
        else if(value.equals("true")) {
            switchHideApp.setChecked(true);
        }

        // The listener is attached after setChecked, so restoring the saved state does not itself
        // disable or enable the component.
        switchHideApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    // The component is disabled with DONT_KILL_APP, so the running process and
                    // this screen stay alive while the launcher entry disappears.
                    hideLauncherIcon();
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("pref_hide_app", "true");
                    editor.apply();
                }
                else {
                    // This builds the same fully qualified class name as hideLauncherIcon, so both
                    // branches toggle one component.
                    enableComponent(getPackageName() + ".activities.NavigationActivity");
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("pref_hide_app", "false");
                    editor.apply();
                }
            }
        });

        //Unity ads
        if(!AppUtils.getBooleanPref(HideAppIconActivity.this, "pref_pro_app_purchased", false)) {
            adContainer = findViewById(R.id.mAdViewUnity);

            UnityAds.initialize(this, "YOUR_UNITY_GAME_ID", null, false, true);
            // Start loading banner ad
            BannerListener bannerListener = new BannerListener();
            // A fixed 320 by 50 banner is requested; it is added to the container right away, and
            // the listener later decides whether the container is shown.
            BannerView bottomBanner = new BannerView(this, "Banner_Android", new UnityBannerSize(320, 50));
            bottomBanner.setListener(bannerListener);
            bottomBanner.load();
            adContainer.addView(bottomBanner);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // This ID represents the Home or Up button.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Disables the NavigationActivity component by package name plus class name, which removes its
     * launcher entry while the app keeps running.
     */
    private void hideLauncherIcon() {
        PackageManager packageManager = getPackageManager();
        ComponentName componentName = new ComponentName(getPackageName(), getPackageName() + ".activities.NavigationActivity");

        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Expects a fully qualified class name inside this package, and sets the component's state to
     * explicitly enabled.
     */
    private void enableComponent(String component) {
        PackageManager packageManager = getPackageManager();
        ComponentName componentName = new ComponentName(this, component);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Maps the stored index onto one of 25 styles through independent checks; at most one check
     * can match. For example, 7 selects AppThemeForAll7, while 25 or -1 matches none.
     */
    private void applyTheme() {

        if(selectedAppNumber == 0)
            this.setTheme(R.style.AppThemeForAll);
        if(selectedAppNumber == 1)
            this.setTheme(R.style.AppThemeForAll1);
        if(selectedAppNumber == 2)
            this.setTheme(R.style.AppThemeForAll2);
        if(selectedAppNumber == 3)
            this.setTheme(R.style.AppThemeForAll3);
        if(selectedAppNumber == 4)
            this.setTheme(R.style.AppThemeForAll4);
        if(selectedAppNumber == 5)
            this.setTheme(R.style.AppThemeForAll5);
        if(selectedAppNumber == 6)
            this.setTheme(R.style.AppThemeForAll6);
        if(selectedAppNumber == 7)
            this.setTheme(R.style.AppThemeForAll7);
        if(selectedAppNumber == 8)
            this.setTheme(R.style.AppThemeForAll8);
        if(selectedAppNumber == 9)
            this.setTheme(R.style.AppThemeForAll9);
        if(selectedAppNumber == 10)
            this.setTheme(R.style.AppThemeForAll10);
        if(selectedAppNumber == 11)
            this.setTheme(R.style.AppThemeForAll11);
        if(selectedAppNumber == 12)
            this.setTheme(R.style.AppThemeForAll12);
        if(selectedAppNumber == 13)
            this.setTheme(R.style.AppThemeForAll13);
        if(selectedAppNumber == 14)
            this.setTheme(R.style.AppThemeForAll14);
        if(selectedAppNumber == 15)
            this.setTheme(R.style.AppThemeForAll15);
        if(selectedAppNumber == 16)
            this.setTheme(R.style.AppThemeForAll16);
        if(selectedAppNumber == 17)
            this.setTheme(R.style.AppThemeForAll17);
        if(selectedAppNumber == 18)
            this.setTheme(R.style.AppThemeForAll18);
        if(selectedAppNumber == 19)
            this.setTheme(R.style.AppThemeForAll19);
        if(selectedAppNumber == 20)
            this.setTheme(R.style.AppThemeForAll20);
        if(selectedAppNumber == 21)
            this.setTheme(R.style.AppThemeForAll21);
        if(selectedAppNumber == 22)
            this.setTheme(R.style.AppThemeForAll22);
        if(selectedAppNumber == 23)
            this.setTheme(R.style.AppThemeForAll23);
        if(selectedAppNumber == 24)
            this.setTheme(R.style.AppThemeForAll24);
    }

    /**
     * Reacts to banner outcomes by toggling adContainer; clicks and leaving the app are ignored.
     */
    private class BannerListener implements BannerView.IListener {

        public void onBannerLoaded(BannerView bannerView) {
            adContainer.setVisibility(View.VISIBLE);
            Log.d("Unity Ads", "Banner loaded");
        }

        public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo) {
            Log.d("Unity Ads", "Banner load failed Error: " + errorInfo);
            // GONE removes the ad area from the layout, so no empty 50-pixel gap is left behind.
            adContainer.setVisibility(View.GONE);
        }

        public void onBannerClick(BannerView bannerView) {
        }

        public void onBannerLeftApplication(BannerView bannerView) {
        }
    }

    @Override
    public void onClick(View v) {
        // Opens the system details page for this package, then finishes, so returning from
        // settings does not land back here.
        if(v.getId() == R.id.textViewTryManageSpace) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
            finish();
        }
    }

    /**
     * Only defers to the default behaviour, which finishes this activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
