/*
 * Routes the launch to the right first screen and then closes itself. It checks, in order: a
 * missing language code leads to LanguageActivity; the first-launch flag leads to
 * TutorialActivity; an empty stored password leads to PINSetupActivity; an empty security question
 * leads to SecurityQuestionSetupActivity. If all are set, it opens ClockActivity.
 */
package com.ixlevik.clockplus.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.utils.AppUtils;

public class NavigationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupActivity(this);
        setContentView(R.layout.activity_navigation);

        // An empty default means no language was ever saved, which LanguageActivity's Continue
        // button fixes.
        String selectedLanguage = AppUtils.getStringPref(this, "pref_selected_language_code", "");
        if(selectedLanguage.equals("")) {
            Intent intent = new Intent(this, LanguageActivity.class);
            startActivity(intent);
        }
        else {
            boolean isFirstTime = AppUtils.getBooleanPref(NavigationActivity.this, "pref_first_app_launch", true);
            if(isFirstTime) {
                // The flag is cleared before the tutorial starts, so the next launch goes straight
                // to the PIN and question checks.
                AppUtils.setBooleanPref(NavigationActivity.this, "pref_first_app_launch", false);

                Intent intent = new Intent(NavigationActivity.this, TutorialActivity.class);
                startActivity(intent);
            } else {
                SharedPreferences sharedPref = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
                String password = sharedPref.getString("password", "");
                String question = sharedPref.getString("question", "");
                if (password.equals("")) {
                    Intent pinSetupIntent = new Intent(this, PINSetupActivity.class);
                    startActivity(pinSetupIntent);
                } else {
                    if(question.equals("")) {
                        Intent questionSetupIntent = new Intent(this, SecurityQuestionSetupActivity.class);
                        startActivity(questionSetupIntent);
                    }
                    else {
                        Intent loginIntent = new Intent(this, ClockActivity.class);
                        startActivity(loginIntent);
                    }
                }
            }
        }
        // Runs on every branch, so this routing screen never stays on the back stack.
        finish();
    }
}
