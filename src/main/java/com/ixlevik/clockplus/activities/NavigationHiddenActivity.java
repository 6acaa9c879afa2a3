/*
 * Applies the same password, question and clock routing as NavigationActivity, but skips the
 * language and tutorial checks, then finishes itself.
 */
package com.ixlevik.clockplus.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.utils.AppUtils;

public class NavigationHiddenActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupActivity(this);
        setContentView(R.layout.activity_navigation);

        SharedPreferences sharedPref = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String password = sharedPref.getString("password", "");
        String question = sharedPref.getString("question" , "");
        // The password is checked first, so question setup is reached only after a password has
        // been stored.
        if (password.equals("")) {
            Intent pinSetupIntent = new Intent(this, PINSetupActivity.class);
            startActivity(pinSetupIntent);
        }
        else {
            if(question.equals("")) {
                Intent questionSetupIntent = new Intent(this, SecurityQuestionSetupActivity.class);
                startActivity(questionSetupIntent);
            }
            else {
                Intent loginIntent = new Intent(this, ClockActivity.class);
                startActivity(loginIntent);
            }
        }
        finish();
    }
}
