/*
 * Lets the user change the stored security question and answer. onCreate reads the theme index and
 * color from the "preferences" file and applies the theme before inflating the layout. It then
 * enables the Up button and fills both fields with the stored question and answer. The save button
 * writes both values back and closes the screen, but only when the answer is not empty; the
 * question may be left blank. The Up button closes the screen without saving.
 */
package com.ixlevik.clockplus.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.utils.AppUtils;

public class SecurityQuestionChangeActivity extends BaseActivity {

    EditText questionInput;
    EditText answerInput;
    SharedPreferences preferences;
    /**
     * Theme index and button color, both read once in onCreate.
     */
    int appNumber;
    int appColor;

    /**
     * Values 0 to 24 select a style, and any other value keeps the current theme; it is called
     * before setContentView so that the layout uses the chosen style.
     */
    private void applyTheme() {
        if (appNumber == 0) {
            setTheme(R.style.AppThemeForAll);
        }
        if (appNumber == 1) {
            setTheme(R.style.AppThemeForAll1);
        }
        if (appNumber == 2) {
            setTheme(R.style.AppThemeForAll2);
        }
        if (appNumber == 3) {
            setTheme(R.style.AppThemeForAll3);
        }
        if (appNumber == 4) {
            setTheme(R.style.AppThemeForAll4);
        }
        if (appNumber == 5) {
            setTheme(R.style.AppThemeForAll5);
        }
        if (appNumber == 6) {
            setTheme(R.style.AppThemeForAll6);
        }
        if (appNumber == 7) {
            setTheme(R.style.AppThemeForAll7);
        }
        if (appNumber == 8) {
            setTheme(R.style.AppThemeForAll8);
        }
        if (appNumber == 9) {
            setTheme(R.style.AppThemeForAll9);
        }
        if (appNumber == 10) {
            setTheme(R.style.AppThemeForAll10);
        }
        if (appNumber == 11) {
            setTheme(R.style.AppThemeForAll11);
        }
        if (appNumber == 12) {
            setTheme(R.style.AppThemeForAll12);
        }
        if (appNumber == 13) {
            setTheme(R.style.AppThemeForAll13);
        }
        if (appNumber == 14) {
            setTheme(R.style.AppThemeForAll14);
        }
        if (appNumber == 15) {
            setTheme(R.style.AppThemeForAll15);
        }
        if (appNumber == 16) {
            setTheme(R.style.AppThemeForAll16);
        }
        if (appNumber == 17) {
            setTheme(R.style.AppThemeForAll17);
        }
        if (appNumber == 18) {
            setTheme(R.style.AppThemeForAll18);
        }
        if (appNumber == 19) {
            setTheme(R.style.AppThemeForAll19);
        }
        if (appNumber == 20) {
            setTheme(R.style.AppThemeForAll20);
        }
        if (appNumber == 21) {
            setTheme(R.style.AppThemeForAll21);
        }
        if (appNumber == 22) {
            setTheme(R.style.AppThemeForAll22);
        }
        if (appNumber == 23) {
            setTheme(R.style.AppThemeForAll23);
        }
        if (appNumber == 24) {
            setTheme(R.style.AppThemeForAll24);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get preferences which stores data about application state
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);

        appNumber = preferences.getInt("pref_selected_app_number", 0);
        // Falls back to colorPrimary when no color has been stored.
        appColor = preferences.getInt("pref_selected_app_color",
                ContextCompat.getColor(this, R.color.colorPrimary));

        applyTheme();

        AppUtils.setupActivity(this);
        setContentView(R.layout.activity_security_question);

        // Display Up button in the action bar
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.strChangeSecurityQuestion));

        questionInput = (EditText) findViewById(R.id.editText1);
        answerInput = (EditText) findViewById(R.id.editText2);

        // The save button, with id TextView02 in the layout; it takes appColor as its background.
        Button addQuestionButton = (Button) findViewById(R.id.TextView02);
        addQuestionButton.setBackgroundColor(appColor);

        addQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String question = questionInput.getText().toString();
                String answer = answerInput.getText().toString();
                // Only the answer is checked; an empty question is saved as it is.
                if(!answer.equals("")) {
                    // Opens the same "preferences" file that onCreate read, and apply writes in
                    // the background, so finish does not wait for the disk.
                    SharedPreferences.Editor editor = getSharedPreferences("preferences", MODE_PRIVATE).edit();
                    editor.putString("question", question);
                    editor.putString("answer", answer);
                    editor.apply();
                    finish();
                } else {
                    // With a blank answer nothing is saved and the screen stays open.
                    Toast.makeText(SecurityQuestionChangeActivity.this, getString(R.string.strAnswerMustNotBeBlank), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Retrieve current question from the application preferences and set to UI text fields
        questionInput.setText(preferences.getString("question", ""));
        // A question or answer that was never stored shows as empty text.
        answerInput.setText(preferences.getString("answer", ""));
    }

    /**
     * Up closes the screen without saving; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Check to see which item was being clicked and perform appropriate action
        switch (item.getItemId()) {
            // Respond to the action bar's Up button
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
