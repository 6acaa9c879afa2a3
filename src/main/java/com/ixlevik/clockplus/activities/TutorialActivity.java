package com.ixlevik.clockplus.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.utils.AppUtils;

/**
 * Shown once, on the first launch after a language is chosen: it tells how the PIN is entered on
 * the clock. Continue goes back through NavigationActivity, which then routes to PIN setup.
 */
public class TutorialActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupActivity(this);
        setContentView(R.layout.activity_tutorial);

        Button continueButton = findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TutorialActivity.this, NavigationActivity.class));
                finish();
            }
        });
    }
}
