/*
 * Lets the user set a security question and answer, reusing the layout of the forget screen. The
 * save button writes both under the keys "question" and "answer" in the "preferences"
 * SharedPreferences, which SecurityQuestionForgetActivity reads back. Saving requires a non-empty
 * answer; afterwards MainActivity is started and this screen finishes.
 */
package com.ixlevik.clockplus.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.utils.AppUtils;

public class SecurityQuestionSetupActivity extends BaseActivity {

    EditText questionField, answerField;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setupActivity(SecurityQuestionSetupActivity.this);
        setContentView(R.layout.activity_security_question);
        setTitle(getString(R.string.strSetupSecurityQuestion));

        questionField = findViewById(R.id.editText1);
        answerField = findViewById(R.id.editText2);

        Button saveButton = findViewById(R.id.TextView02);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String question = questionField.getText().toString();
                String answer = answerField.getText().toString();

                // Only the answer is checked, so a blank question is still saved. A
                // whitespace-only answer such as " " is not equal to "" and passes.
                if(!answer.equals("")) {
                    // Save question and answer to SharedPreferences.
                    SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("question", question);
                    editor.putString("answer", answer);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so MainActivity and the forget screen see the new values right
                    // away.
                    editor.apply();

                    Intent intent = new Intent(SecurityQuestionSetupActivity.this,
                            MainActivity.class);
                    startActivity(intent);

                    // Finishing removes this screen from the back stack, so Back from MainActivity
                    // does not return to setup.
                    finish();
                } else
                {
                    Toast.makeText(SecurityQuestionSetupActivity.this,
                            getString(R.string.strAnswerMustNotBeBlank),Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
