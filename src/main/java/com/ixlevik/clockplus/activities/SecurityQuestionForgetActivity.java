/*
 * Lets a user who forgot their PIN get back in, either by answering the stored security question
 * or by a fingerprint match. onCreate reads the theme index, button color and saved question from
 * the "preferences" SharedPreferences, applies the theme before inflating the layout, shows the
 * question read-only and builds the fingerprint helper. Tapping the button compares the typed
 * answer with the stored one; a match shows the stored PIN and closes the screen on Done. A
 * successful fingerprint instead opens PINChangeActivity. The lifecycle callbacks all forward to
 * the helper, so it must be built in onCreate before they run.
 */
package com.ixlevik.clockplus.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.utils.AppUtils;

public class SecurityQuestionForgetActivity extends BaseActivity
        implements
        com.pro100svitlo.fingerprintAuthHelper.FahListener{

    /**
     * questionField shows the saved question; answerField takes the user's attempt, which is
     * checked against the "answer" preference.
     */
    EditText questionField, answerField;
    SharedPreferences preferences;
    private com.pro100svitlo.fingerprintAuthHelper.FingerprintAuthHelper fingerprintHelper;
    int themeNumber, themeColor;

    private void checkAnswer(String answer){
        // Both sides are lower-cased, so the match ignores case: typed "Paris" and stored "paris"
        // both become "paris" and pass. The stored answer defaults to "", so with no saved answer
        // an empty entry matches.
        if(answer.toLowerCase().equals( preferences.getString("answer","").toLowerCase())){
            new AlertDialog.Builder(SecurityQuestionForgetActivity.this)
                    .setTitle(getString(R.string.strPIN))
                    .setMessage(getString(R.string.strYourPINIs)+" "+preferences.getString("password",""))
                    .setPositiveButton(getString(R.string.strDone), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }})
                    .show();
            // Runs only on a match; it hides the soft keyboard tied to the answer field's window.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(answerField.getWindowToken(), 0);
        }else {
            // On a mismatch the OK handler is empty, so the dialog just dismisses and the typed
            // answer stays in the field for another try.
            new AlertDialog.Builder(SecurityQuestionForgetActivity.this)
                    .setTitle(getString(R.string.strPIN))
                    .setMessage(getString(R.string.strAnswerNotMatchPleaseTryAgain))
                    .setNegativeButton(getString(R.string.strOk), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }})
                    .show();
        }
    }
    /**
     * Reached only from a successful fingerprint. This activity is not finished here, so it stays
     * on the back stack under PINChangeActivity.
     */
    private void openPinChangeActivity() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(answerField.getWindowToken(), 0);
        Intent intent = new Intent(this, PINChangeActivity.class);
        // The boolean extra FROM_RESET_PASSWORD=true is added to the intent before starting
        // PINChangeActivity.
        intent.putExtra("FROM_RESET_PASSWORD", true);
        startActivity(intent);
    }

    /**
     * Maps stored indexes 0 through 24 to the matching AppThemeForAll style; any other value
     * matches no branch and leaves the current theme. It must run before setContentView, because
     * setTheme only affects views inflated afterwards.
     */
    private void applyTheme() {
        if (themeNumber == 0) {
            setTheme(R.style.AppThemeForAll);
        }
        if (themeNumber == 1) {
            setTheme(R.style.AppThemeForAll1);
        }
        if (themeNumber == 2) {
            setTheme(R.style.AppThemeForAll2);
        }
        if (themeNumber == 3) {
            setTheme(R.style.AppThemeForAll3);
        }
        if (themeNumber == 4) {
            setTheme(R.style.AppThemeForAll4);
        }
        if (themeNumber == 5) {
            setTheme(R.style.AppThemeForAll5);
        }
        if (themeNumber == 6) {
            setTheme(R.style.AppThemeForAll6);
        }
        if (themeNumber == 7) {
            setTheme(R.style.AppThemeForAll7);
        }
        if (themeNumber == 8) {
            setTheme(R.style.AppThemeForAll8);
        }
        if (themeNumber == 9) {
            setTheme(R.style.AppThemeForAll9);
        }
        if (themeNumber == 10) {
            setTheme(R.style.AppThemeForAll10);
        }
        if (themeNumber == 11) {
            setTheme(R.style.AppThemeForAll11);
        }
        if (themeNumber == 12) {
            setTheme(R.style.AppThemeForAll12);
        }
        if (themeNumber == 13) {
            setTheme(R.style.AppThemeForAll13);
        }
        if (themeNumber == 14) {
            setTheme(R.style.AppThemeForAll14);
        }
        if (themeNumber == 15) {
            setTheme(R.style.AppThemeForAll15);
        }
        if (themeNumber == 16) {
            setTheme(R.style.AppThemeForAll16);
        }
        if (themeNumber == 17) {
            setTheme(R.style.AppThemeForAll17);
        }
        if (themeNumber == 18) {
            setTheme(R.style.AppThemeForAll18);
        }
        if (themeNumber == 19) {
            setTheme(R.style.AppThemeForAll19);
        }
        if (themeNumber == 20) {
            setTheme(R.style.AppThemeForAll20);
        }
        if (themeNumber == 21) {
            setTheme(R.style.AppThemeForAll21);
        }
        if (themeNumber == 22) {
            setTheme(R.style.AppThemeForAll22);
        }
        if (themeNumber == 23) {
            setTheme(R.style.AppThemeForAll23);
        }
        if (themeNumber == 24) {
            setTheme(R.style.AppThemeForAll24);
        }
    }

    /**
     * Builds the helper with this activity as its FahListener, so results arrive in
     * onFingerprintListening and onFingerprintStatus. The try timeout is 90000 ms, which is 90
     * seconds.
     */
    private void startFingerprintAuth() {

        com.pro100svitlo.fingerprintAuthHelper.FingerprintAuthHelper.Builder helperBuilder = new com.pro100svitlo.fingerprintAuthHelper.FingerprintAuthHelper.Builder(this, this);
        helperBuilder.setTryTimeOut(90000L);
        helperBuilder.setKeyName(MainActivity.class.getSimpleName());
        helperBuilder.setLoggingEnable(true);
        fingerprintHelper = helperBuilder.build();
        // When the hardware is not enabled or the user cannot listen, listening is stopped right
        // after the helper is built.
        if(!fingerprintHelper.isHardwareEnable() || !fingerprintHelper.canListenByUser()){
            fingerprintHelper.stopListening();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        // With no saved choice, index 0 and the colorPrimary resource are used.
        themeNumber = preferences.getInt("pref_selected_app_number", 0);
        themeColor = preferences.getInt("pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));

        applyTheme();
        AppUtils.setupActivity(SecurityQuestionForgetActivity.this);
        setContentView(R.layout.activity_security_question);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.strForgetPassword));

        questionField = (EditText) findViewById(R.id.editText1);
        answerField =  (EditText) findViewById(R.id.editText2);
        // Not focusable, so the question is shown but cannot be edited here.
        questionField.setFocusable(false);

        Button saveButton = (Button) findViewById(R.id.TextView02);
        // The button takes the saved theme color so it matches the style chosen in applyTheme.
        saveButton.setBackgroundColor(themeColor);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String answer = answerField.getText().toString();

                checkAnswer(answer);
            }
        });
        //Load saved settings
        questionField.setText(preferences.getString("question",""));

        TextView titleText = (TextView) findViewById(R.id.textView1);
        TextView promptText = (TextView) findViewById(R.id.TextView03);
        titleText.setText(getString(R.string.strResetPIN));
        promptText.setText(getString(R.string.strPleaseAnswerYourSecurityQuestion));

        // Called last in onCreate; the lifecycle overrides below use fingerprintHelper and rely on
        // it already being set.
        startFingerprintAuth();

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in onCreate closes the screen and returns to the previous one.
        if (id == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        fingerprintHelper.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listening starts on every resume and is stopped again in onStop, so the sensor is only
        // watched while the screen is showing.
        fingerprintHelper.startListening();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        fingerprintHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        fingerprintHelper.stopListening();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        fingerprintHelper.onDestroy();
    }

    @Override
    public void onFingerprintListening(boolean listening, long milliseconds) {

    }

    @Override
    public void onFingerprintStatus(boolean isSuccess, int reason, CharSequence errString) {
        // Only a success acts; failures, their reason code and errString are ignored, so the
        // answer field remains the fallback.
        if (isSuccess){
            openPinChangeActivity();
        }

    }
}
