/*
 * Lets the user choose a new four-digit PIN by dragging the hour and minute hands of a clock face,
 * then tapping the centre point to confirm the time twice. onCreate reads the saved theme index
 * and colour and applies the theme before inflating the layout. It then starts the animated hands,
 * and after 200 ms calls resetHands to switch into entry mode. The touch listeners rotate the
 * hands and rewrite the hour and minute labels only while isSettingPin is true. The centre tap
 * joins the two labels into an "HHMM" string, keeps the first entry in enteredPin, and saves it
 * under "password" when a second entry matches.
 */
package com.ixlevik.clockplus.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.activities.clock.ClockCenterPoint;
import com.ixlevik.clockplus.activities.clock.ClocksHandsNonMovable;
import com.ixlevik.clockplus.utils.AppUtils;

public class PINChangeActivity extends AppCompatActivity {

    /**
     * The hour and minute hands are dragged to enter the PIN; the second hand is hidden once entry
     * mode starts.
     */
    private ClocksHandsNonMovable minuteHand, secondHand, hourHand;
    /**
     * Written by the hour-hand listener on every event and used only there; the minute listener
     * keeps its own local copies.
     */
    private float touchX, touchY, pivotX, pivotY;
    private TextView hourText, minuteText;
    /**
     * Read from preferences in onCreate; applyTheme maps 0 to 24 onto a style, and any other value
     * leaves the activity's default theme.
     */
    private int themeIndex;
    /**
     * Cached by loadHands so resetHands and the centre tap can hand the same drawables back to the
     * hands; null until loadHands has run.
     */
    private Drawable minuteDrawable;
    private Drawable hourDrawable;
    /**
     * False while the hands run their startup animation, so drags are ignored; set to true by
     * resetHands or by the first centre tap.
     */
    private boolean isSettingPin = false;
    /**
     * Empty while waiting for the first entry; after an accepted first entry it holds the
     * four-character "HHMM" string to compare against.
     */
    private String enteredPin = "";
    private TextView infoText;

    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListeners() {
        // The hand rotates in steps relative to its current direction: MotionEvent coordinates are
        // in the view's own rotated frame, so the angle from calculateAngle is added to the
        // existing rotation.
        hourHand.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int angle;
                touchX = event.getX();
                touchY = event.getY();
                pivotX = v.getPivotX();
                pivotY = v.getPivotY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        if (isSettingPin) {
                            angle = calculateAngle(pivotX, pivotY, touchX, touchY);
                            // Wraps the range of calculateAngle into 0 to 359, for example -30
                            // becomes 330.
                            if (angle < 0) {
                                angle = angle + 360;
                            }
                            float previousRotation = v.getRotation();
                            // The modulo keeps the rotation below 360: a previous 350 plus an
                            // angle of 20 gives 10.
                            v.setRotation((previousRotation + (float) angle) % 360);

                            // Each hour covers 30 degrees; show the nearest hour mark
                            float rotation = v.getRotation();
                            // Each 30-degree hour sector is split at its midpoint. For example, 40
                            // falls in 30 to 45 and shows "01", while 50 falls in 45 to 60 and
                            // shows "02". Both 0 to 15 and 345 to 360 show "00", so twelve o'clock
                            // reads as 00.
                            if (rotation >= 0 && rotation <= 15) {
                                hourText.setText("00");
                            }
                            if (rotation > 15 && rotation <= 30) {
                                hourText.setText("01");
                            }
                            if (rotation > 30 && rotation <= 45) {
                                hourText.setText("01");
                            }
                            if (rotation > 45 && rotation <= 60) {
                                hourText.setText("02");
                            }
                            if (rotation > 60 && rotation <= 75) {
                                hourText.setText("02");
                            }
                            if (rotation > 75 && rotation <= 90) {
                                hourText.setText("03");
                            }
                            if (rotation > 90 && rotation <= 105) {
                                hourText.setText("03");
                            }
                            if (rotation > 105 && rotation <= 120) {
                                hourText.setText("04");
                            }
                            if (rotation > 120 && rotation <= 135) {
                                hourText.setText("04");
                            }
                            if (rotation > 135 && rotation <= 150) {
                                hourText.setText("05");
                            }
                            if (rotation > 150 && rotation <= 165) {
                                hourText.setText("05");
                            }
                            if (rotation > 165 && rotation <= 180) {
                                hourText.setText("06");
                            }
                            if (rotation > 180 && rotation <= 195) {
                                hourText.setText("06");
                            }
                            if (rotation > 195 && rotation <= 210) {
                                hourText.setText("07");
                            }
                            if (rotation > 210 && rotation <= 225) {
                                hourText.setText("07");
                            }
                            if (rotation > 225 && rotation <= 240) {
                                hourText.setText("08");
                            }
                            if (rotation > 240 && rotation <= 255) {
                                hourText.setText("08");
                            }
                            if (rotation > 255 && rotation <= 270) {
                                hourText.setText("09");
                            }
                            if (rotation > 270 && rotation <= 285) {
                                hourText.setText("09");
                            }
                            if (rotation > 285 && rotation <= 300) {
                                hourText.setText("10");
                            }
                            if (rotation > 300 && rotation <= 315) {
                                hourText.setText("10");
                            }
                            if (rotation > 315 && rotation <= 330) {
                                hourText.setText("11");
                            }
                            if (rotation > 330 && rotation <= 345) {
                                hourText.setText("11");
                            }
                            if (rotation > 345 && rotation <= 360) {
                                hourText.setText("00");
                            }

                        }
                        break;
                    case MotionEvent.ACTION_UP:

                        // Snap the hour hand to the nearest hour mark on release
                        if (isSettingPin) {
                            // The snap ranges match the label ranges above, so the hand lands on
                            // the mark already shown: 100 snaps to 90 with the label "03". An
                            // exact 0 matches no branch but is already on the mark.
                            float rotationZ = v.getRotation();
                            if (rotationZ > 0 && rotationZ <= 15) {
                                hourHand.setRotation(0);
                            }
                            if (rotationZ > 15 && rotationZ <= 30) {
                                hourHand.setRotation(30);
                            }
                            if (rotationZ > 30 && rotationZ <= 45) {
                                hourHand.setRotation(30);
                            }
                            if (rotationZ > 45 && rotationZ <= 60) {
                                hourHand.setRotation(60);
                            }
                            if (rotationZ > 60 && rotationZ <= 75) {
                                hourHand.setRotation(60);
                            }
                            if (rotationZ > 75 && rotationZ <= 90) {
                                hourHand.setRotation(90);
                            }
                            if (rotationZ > 90 && rotationZ <= 105) {
                                hourHand.setRotation(90);
                            }
                            if (rotationZ > 105 && rotationZ <= 120) {
                                hourHand.setRotation(120);
                            }
                            if (rotationZ > 120 && rotationZ <= 135) {
                                hourHand.setRotation(120);
                            }
                            if (rotationZ > 135 && rotationZ <= 150) {
                                hourHand.setRotation(150);
                            }
                            if (rotationZ > 150 && rotationZ <= 165) {
                                hourHand.setRotation(150);
                            }
                            if (rotationZ > 165 && rotationZ <= 180) {
                                hourHand.setRotation(180);
                            }
                            if (rotationZ > 180 && rotationZ <= 195) {
                                hourHand.setRotation(180);
                            }
                            if (rotationZ > 195 && rotationZ <= 210) {
                                hourHand.setRotation(210);
                            }
                            if (rotationZ > 210 && rotationZ <= 225) {
                                hourHand.setRotation(210);
                            }
                            if (rotationZ > 225 && rotationZ <= 240) {
                                hourHand.setRotation(240);
                            }
                            if (rotationZ > 240 && rotationZ <= 255) {
                                hourHand.setRotation(240);
                            }
                            if (rotationZ > 255 && rotationZ <= 270) {
                                hourHand.setRotation(270);
                            }
                            if (rotationZ > 270 && rotationZ <= 285) {
                                hourHand.setRotation(270);
                            }
                            if (rotationZ > 285 && rotationZ <= 300) {
                                hourHand.setRotation(300);
                            }
                            if (rotationZ > 300 && rotationZ <= 315) {
                                hourHand.setRotation(300);
                            }
                            if (rotationZ > 315 && rotationZ <= 330) {
                                hourHand.setRotation(330);
                            }
                            if (rotationZ > 330 && rotationZ <= 345) {
                                hourHand.setRotation(330);
                            }
                            // Snapping to 360 looks the same as 0; the modulo on the next move
                            // brings the value back below 360.
                            if (rotationZ > 345 && rotationZ <= 360) {
                                hourHand.setRotation(360);
                            }

                        }

                        break;


                }
                // Consuming every event, including the initial DOWN, keeps MOVE and UP coming to
                // this hand. This also happens while isSettingPin is false, so touches never pass
                // through to the views beneath.
                return true;
            }
        });

        // The minute hand uses the same relative-rotation method as the hour hand but has no snap
        // on release, so the minute label follows the hand continuously.
        minuteHand.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                float x = motionEvent.getX();
                float y = motionEvent.getY();

                float midPivotX = view.getPivotX();
                float midPivotY = view.getPivotY();

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setRotation(view.getRotation());
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if(isSettingPin) {
                            // calculateAngle returns an int, so the minute hand only turns in
                            // whole-degree steps.
                            float angle = calculateAngle(midPivotX, midPivotY, x, y);
                            if (angle < 0) {
                                angle = angle + 360;
                            }
                            float previousRotation = view.getRotation();
                            view.setRotation((previousRotation + angle) % 360);

                            // Converts degrees to minutes at 6 degrees per minute. The int cast
                            // truncates: a rotation of 95 gives 5700 / 360 = 15. Because the
                            // rotation stays below 360, the result stays in 0 to 59.
                            float timeMinutes = (view.getRotation() * 60);
                            int minutes = (int) timeMinutes / 360;
                            StringBuilder showMinutes = new StringBuilder();
                            // Zero-padding keeps the label at two characters, which the "HHMM" PIN
                            // built from the labels depends on.
                            if (minutes < 10) {
                                showMinutes.append("0").append(minutes);
                                minuteText.setText(showMinutes.toString());
                            } else {
                                minuteText.setText(String.valueOf(minutes));
                            }
                        }
                        break;

                }

                return true;
            }
        });
    }

    // Angle of the touch point around the pivot in degrees, clockwise from straight up
    private int calculateAngle(float pivotX, float pivotY, float touchX, float touchY) {
        // Uses the vector from the touch to the pivot, then subtracts 90 to measure from straight
        // up. A touch directly above gives atan2(positive, 0) = 90, so 0 is returned. A touch to
        // the right gives 180 - 90 = 90. A touch to the left gives 0 - 90 = -90, which the callers
        // wrap to 270.
        double angle = Math.atan2(pivotY - touchY, pivotX - touchX);

        // The cast truncates toward zero before the subtraction, so the result lies between -270
        // and 90 whole degrees.
        return (int) Math.toDegrees(angle) - 90;
    }

    /**
     * Used by the delayed start, after an accepted first entry and after a mismatch. It switches
     * to entry mode and sets both labels back to "00".
     */
    private void resetHands() {
        isSettingPin = true;
        minuteHand.resetMinuteHand(minuteDrawable);
        // GONE removes the second hand from the layout, because it plays no part in the PIN.
        secondHand.setVisibility(View.GONE);
        hourHand.resetHourHand(hourDrawable);
        hourText.setText("00");
        minuteText.setText("00");
    }

    /**
     * Must run before setContentView so the inflated views use the chosen style; onCreate keeps
     * that order.
     */
    private void applyTheme() {
        if (themeIndex == 0) {
            setTheme(R.style.AppThemeForAll);
        }
        if (themeIndex == 1) {
            setTheme(R.style.AppThemeForAll1);
        }
        if (themeIndex == 2) {
            setTheme(R.style.AppThemeForAll2);
        }
        if (themeIndex == 3) {
            setTheme(R.style.AppThemeForAll3);
        }
        if (themeIndex == 4) {
            setTheme(R.style.AppThemeForAll4);
        }
        if (themeIndex == 5) {
            setTheme(R.style.AppThemeForAll5);
        }
        if (themeIndex == 6) {
            setTheme(R.style.AppThemeForAll6);
        }
        if (themeIndex == 7) {
            setTheme(R.style.AppThemeForAll7);
        }
        if (themeIndex == 8) {
            setTheme(R.style.AppThemeForAll8);
        }
        if (themeIndex == 9) {
            setTheme(R.style.AppThemeForAll9);
        }
        if (themeIndex == 10) {
            setTheme(R.style.AppThemeForAll10);
        }
        if (themeIndex == 11) {
            setTheme(R.style.AppThemeForAll11);
        }
        if (themeIndex == 12) {
            setTheme(R.style.AppThemeForAll12);
        }
        if (themeIndex == 13) {
            setTheme(R.style.AppThemeForAll13);
        }
        if (themeIndex == 14) {
            setTheme(R.style.AppThemeForAll14);
        }
        if (themeIndex == 15) {
            setTheme(R.style.AppThemeForAll15);
        }
        if (themeIndex == 16) {
            setTheme(R.style.AppThemeForAll16);
        }
        if (themeIndex == 17) {
            setTheme(R.style.AppThemeForAll17);
        }
        if (themeIndex == 18) {
            setTheme(R.style.AppThemeForAll18);
        }
        if (themeIndex == 19) {
            setTheme(R.style.AppThemeForAll19);
        }
        if (themeIndex == 20) {
            setTheme(R.style.AppThemeForAll20);
        }
        if (themeIndex == 21) {
            setTheme(R.style.AppThemeForAll21);
        }
        if (themeIndex == 22) {
            setTheme(R.style.AppThemeForAll22);
        }
        if (themeIndex == 23) {
            setTheme(R.style.AppThemeForAll23);
        }
        if (themeIndex == 24) {
            setTheme(R.style.AppThemeForAll24);
        }
    }

    /**
     * Must run after the hand and label views are found in onCreate. It also fills the drawable
     * fields that resetHands later passes back to the hands.
     */
    public void loadHands() {
        minuteDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.clock_hand_minute, null);
        Drawable secondDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.clock_hand_second, null);
        hourDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.clock_hand_hour, null);

        // INVISIBLE hides the second hand but keeps its space; resetHands later switches it to
        // GONE.
        secondHand.setVisibility(View.INVISIBLE);

        minuteHand.startMinuteHand(10L, minuteDrawable, minuteText);
        secondHand.startSecondHand(10L, secondDrawable);
        hourHand.startHourHand(10L, hourDrawable, hourText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme index and the background colour both come from the same private "preferences"
        // file.
        SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);

        themeIndex = prefs.getInt("pref_selected_app_number", 0);

        // The theme has to be set before AppUtils.setupActivity and setContentView so that it
        // affects the inflated layout.
        applyTheme();

        AppUtils.setupActivity(this);
        setContentView(R.layout.activity_clock_pin_setup);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.strChangePIN));
        ConstraintLayout mainLayout = findViewById(R.id.layMain);
        // When no colour was saved, the theme's colorPrimary is used as the base colour before
        // adjustment.
        mainLayout.setBackgroundColor(AppUtils.adjustColor(prefs.getInt("pref_selected_app_color", ContextCompat.getColor(PINChangeActivity.this, R.color.colorPrimary)),3.8f));
        infoText = findViewById(R.id.textViewInformation);

        minuteHand = findViewById(R.id.min1);
        secondHand = findViewById(R.id.sec);
        hourHand = findViewById(R.id.hour);
        hourText = findViewById(R.id.hourtext);
        minuteText = findViewById(R.id.mintext);
        ClockCenterPoint clockCenterPoint = findViewById(R.id.clockcenter);

        // isSettingPin is still false here, so the hands animate and any drag is ignored until
        // entry mode starts.
        loadHands();

        clockCenterPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap that arrives before the delayed resetHands has run does the same reset
                // inline and starts entry mode at once.
                if (!isSettingPin) {

                    isSettingPin = true;
                    minuteHand.resetMinuteHand(minuteDrawable);
                    secondHand.setVisibility(View.GONE);
                    hourHand.resetHourHand(hourDrawable);
                    hourText.setText("00");
                    minuteText.setText("00");

                } else {

                    String hours = (String) hourText.getText();
                    String minutes = (String) minuteText.getText();

                    // An empty enteredPin means this tap confirms the first entry rather than the
                    // repeat entry.
                    if (enteredPin.equals("")) {
                        String firstHours = (String) hourText.getText();
                        String firstMinutes = (String) minuteText.getText();
                        // The two-character labels join into four characters, for example "07" and
                        // "45" give "0745".
                        enteredPin = firstHours + firstMinutes;
                        // 00:00 and 10:10 are not accepted as PIN
                        if(enteredPin.equals("0000")){
                            enteredPin = "";
                            infoText.setText(getString(R.string.strYouCanNotSet0000AsPIN));
                        }else {
                            if(enteredPin.equals("1010")){
                                enteredPin = "";
                                // Reuses the 00:00 message by text replacement, so the string
                                // resource must contain "00:00" for the message to show 10:10.
                                infoText.setText(getString(R.string.strYouCanNotSet0000AsPIN).replace("00:00","10:10"));
                            }else {
                                // An accepted first entry keeps enteredPin and resets the hands
                                // and labels so the user can enter the same time again.
                                resetHands();
                                infoText.setText(getString(R.string.strSetupPINInformation2));
                            }
                        }
                    } else {

                        // The repeat entry must match the first one exactly. On a match, the PIN
                        // is stored under "password", MainActivity is opened, and finishAffinity
                        // closes this activity together with the activities below it that share
                        // its affinity.
                        if (enteredPin.equals(hours + minutes)) {
                            AppUtils.setStringPref(PINChangeActivity.this, "password", enteredPin);
                            startActivity(new Intent(PINChangeActivity.this, MainActivity.class));
                            finishAffinity();
                        } else {
                            // A mismatch discards the first entry, so the next tap starts over
                            // from the first step with the original instruction text.
                            enteredPin = "";
                            Toast.makeText(PINChangeActivity.this, getString(R.string.strPINNotMatchPleaseTryAgain), Toast.LENGTH_SHORT).show();
                            infoText.setText(getString(R.string.strSetupPINInformation));
                            resetHands();
                        }

                    }

                }
            }
        });

        // The listeners are attached after the views are found; until isSettingPin becomes true
        // they consume touches without moving the hands.
        setupTouchListeners();

        // Posted on the main looper so the UI changes in resetHands run on the UI thread. The 200
        // ms delay lets the hands start their animation before entry mode stops it.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resetHands();
            }
        }, 200);
    }
}
