/*
 * Lets the user choose the app language from a fixed list. Two parallel lists hold display names
 * and codes, and they share indices. Clicking a row only changes the in-memory selection and
 * redraws the list, where a check mark appears on the row whose code matches. Pressing Continue
 * writes both the name and the code to preferences, starts NavigationActivity and clears the
 * task's activities. The stored theme index is applied before the layout is inflated, as in the
 * other screens.
 */
package com.ixlevik.clockplus.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.utils.AppUtils;

import java.util.ArrayList;

public class LanguageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Parallel lists: the name at index i belongs to the code at index i. populateLanguages
     * replaces both lists before the adapter or the click handler reads them.
     */
    private ArrayList<String> languageNames = new ArrayList<>();
    private ArrayList<String> languageCodes = new ArrayList<>();
    private ListView languageList;
    /**
     * The current pick, first loaded from preferences (English and "en" by default). It stays in
     * memory until Continue saves it.
     */
    private String selectedLanguageName;
    private String selectedLanguageCode;
    int selectedAppNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPref = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        selectedAppNumber = sharedPref.getInt("pref_selected_app_number", 0);
        applyTheme();
        AppUtils.setupActivity(LanguageActivity.this);
        setContentView(R.layout.activity_language);

        // Show the Up button in the action bar.
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.strSelectLanguage));

        languageList = findViewById(R.id.listViewLanguage);
        selectedLanguageName = AppUtils.getStringPref(this, "pref_selected_language", getString(R.string.english));
        selectedLanguageCode = AppUtils.getStringPref(this, "pref_selected_language_code", "en");

        // This must run before any row click, because the click handler indexes both lists; it
        // also attaches the adapter.
        populateLanguages();
        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is used directly as the index into both lists; tapping row 3,
                // for example, selects the French name and "fr".
                selectedLanguageName = languageNames.get(position);
                selectedLanguageCode = languageCodes.get(position);
                // Forces getView on the visible rows so the check mark moves to the new row.
                languageAdapter.notifyDataSetChanged();
            }
        });
        Button button = findViewById(R.id.btnContinue);
        // The button takes the stored accent color, with the same colorPrimary fallback as the
        // other screens.
        button.setBackgroundColor(sharedPref.getInt("pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary)));
        button.setOnClickListener(this);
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
     * Initialised when the activity is constructed, but it reads languageNames at call time, so it
     * sees the lists that populateLanguages creates. getItem and getItemId are not used by the
     * click handler, which works from the position.
     */
    BaseAdapter languageAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return languageNames.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call without reusing convertView, which the
            // SuppressLint annotation allows.
            View view = LayoutInflater.from(LanguageActivity.this).inflate(R.layout.activity_language_list_items, parent, false);
            TextView textViewLanguageTitle = view.findViewById(R.id.textViewLanguage);
            ImageView imageViewSelectedLanguage = view.findViewById(R.id.imageViewSelected);
            imageViewSelectedLanguage.setColorFilter(ContextCompat.getColor(LanguageActivity.this, R.color.textColorOrange));
            textViewLanguageTitle.setText(languageNames.get(position));
            // The match is by code, not by name, because the names come from getString and depend
            // on the current locale, while the code is stable. So "en" still marks English after
            // the interface language changes.
            if(selectedLanguageCode.equals(languageCodes.get(position))) {
                imageViewSelectedLanguage.setVisibility(View.VISIBLE);
            }
            else {
                imageViewSelectedLanguage.setVisibility(View.GONE);
            }
            return view;
        }
    };

    private void populateLanguages() {
        languageNames = new ArrayList<>();
        // Thirteen entries: English alone, and each other language with its native name in
        // parentheses.
        languageNames.add(getString(R.string.english));//0
        languageNames.add(getString(R.string.portuguese) + " (" + getString(R.string.portuguesePortuguese) + ")");
        languageNames.add(getString(R.string.spanish) + " (" + getString(R.string.spanishSpanish) + ")");
        languageNames.add(getString(R.string.french) + " (" + getString(R.string.frenchFrench) + ")");
        languageNames.add(getString(R.string.russian) + " (" + getString(R.string.russianRussian) + ")");
        languageNames.add(getString(R.string.chinese) + " (" + getString(R.string.chineseChinese) + ")");
        languageNames.add(getString(R.string.hindi) + " (" + getString(R.string.hindiHindi) + ")");
        languageNames.add(getString(R.string.german) + " (" + getString(R.string.germanGerman) + ")");
        languageNames.add(getString(R.string.japanese) + " (" + getString(R.string.japaneseJapanese) + ")");
        languageNames.add(getString(R.string.italian) + " (" + getString(R.string.italianItalian) + ")");
        languageNames.add(getString(R.string.turkish) + " (" + getString(R.string.turkishTurkish) + ")");
        languageNames.add(getString(R.string.dutch) + " (" + getString(R.string.dutchDutch) + ")");
        languageNames.add(getString(R.string.polish) + " (" + getString(R.string.polishPolish) + ")");

        languageCodes = new ArrayList<>();
        // Must stay in the same order as the names above; adding a language means appending to
        // both lists at the same position.
        languageCodes.add("en");
        languageCodes.add("pt");
        languageCodes.add("es");
        languageCodes.add("fr");
        languageCodes.add("ru");
        languageCodes.add("zh");
        languageCodes.add("hi");
        languageCodes.add("de");
        languageCodes.add("ja");
        languageCodes.add("it");
        languageCodes.add("tr");
        languageCodes.add("nl");
        languageCodes.add("pl");

        // The adapter is set only after both lists are filled, so getCount and getView never index
        // a list that is too short.
        languageList.setAdapter(languageAdapter);
    }

    /**
     * Same index-to-style mapping as in HideAppIconActivity; unknown indexes keep the default
     * theme.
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

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btnContinue) {
            // Both values are saved together, so NavigationActivity later finds a non-empty code
            // and moves past language selection.
            AppUtils.setStringPref(LanguageActivity.this, "pref_selected_language", selectedLanguageName);
            AppUtils.setStringPref(LanguageActivity.this, "pref_selected_language_code", selectedLanguageCode);

            Intent intent = new Intent(LanguageActivity.this, NavigationActivity.class);
            startActivity(intent);
            // finishAffinity closes this activity and the ones beneath it in the task, so Back
            // cannot return to the picker. On older versions only this screen is finished.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                finishAffinity();
            } else {
                finish();
            }
        }
    }
}
