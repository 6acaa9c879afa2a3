/*
 * A clock screen that doubles as PIN entry. It first shows running hour, minute and second hands;
 * a tap on the center point switches to pin mode, resets the hands and lets the user drag the hour
 * and minute hands to pick digits. The drag listeners write those digits into two text views. A
 * second tap joins the two texts into a four-character PIN and checks it against the stored
 * password, or opens the security-question screen for one reserved value. Theme and background
 * come from shared preferences in onCreate, and the theme is set before the layout is inflated.
 */
package com.ixlevik.clockplus.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import com.ixlevik.clockplus.activities.clock.ClocksHands;
import com.ixlevik.clockplus.utils.AppUtils;

public class ClockActivity extends AppCompatActivity {
    /**
     * Written on every hour-hand touch event and read in the same event's angle calculation.
     */
    private float pivotX;
    private float pivotY;
    private ClocksHands hourHand;
    /**
     * Shows the hour picked in pin mode; its text becomes the first two characters of the PIN.
     */
    private TextView hourText;
    /**
     * Kept from loadHands so that both reset paths reuse the same drawables.
     */
    private Drawable hourDrawable;
    /**
     * Set in onCreate when the launching intent carries DATA equal to from_service; a correct PIN
     * then only closes this screen instead of also opening MainActivity.
     */
    private boolean fromService = false;
    /**
     * Hour text followed by minute text, so 03 and 15 give 0315; it is rebuilt on each center tap
     * in pin mode.
     */
    private String enteredPin = "";
    private float touchX;
    private float touchY;
    private ClocksHands minuteHand;
    /**
     * Shows the minute picked in pin mode; its text becomes the last two characters of the PIN.
     */
    private TextView minuteText;
    private Drawable minuteDrawable;
    private ClocksHands secondHand;
    /**
     * False while the clock runs normally; the first center tap sets it, and the drag listeners
     * only move hands while it is true.
     */
    private boolean pinMode = false;
    /**
     * Preference index selecting one of 25 theme styles, numbered 0 to 24.
     */
    private int themeIndex;

    /**
     * Both listeners return true for every event, so they keep receiving MOVE and UP after DOWN.
     * Event coordinates are in the hand's own rotated frame, which is why each computed angle is
     * added to the current rotation rather than used as an absolute position.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initTouchListeners() {
        // ویرایش تنظیم زمان (ساعت)
        hourHand.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Touch point and pivot are stored before the switch so the MOVE case can compute
                // the angle from them.
                touchX = event.getX();
                touchY = event.getY();

                pivotX = view.getPivotX();
                pivotY = view.getPivotY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // On release, the hour hand snaps to the nearest multiple of 30 degrees,
                        // one per hour: 40 becomes 30 and 50 becomes 60. Anything above 345
                        // becomes 360, the same position as 0, and exactly 0 is left as it is.
                        if (pinMode) {// حالت پین فعال است
                            float hourRotation = view.getRotation();
                            if (hourRotation > 0 && hourRotation <= 15) {
                                hourHand.setRotation(0);
                            }
                            if (hourRotation > 15 && hourRotation <= 30) {
                                hourHand.setRotation(30);
                            }
                            if (hourRotation > 30 && hourRotation <= 45) {
                                hourHand.setRotation(30);
                            }
                            if (hourRotation > 45 && hourRotation <= 60) {
                                hourHand.setRotation(60);
                            }
                            if (hourRotation > 60 && hourRotation <= 75) {
                                hourHand.setRotation(60);
                            }
                            if (hourRotation > 75 && hourRotation <= 90) {
                                hourHand.setRotation(90);
                            }
                            if (hourRotation > 90 && hourRotation <= 105) {
                                hourHand.setRotation(90);
                            }
                            if (hourRotation > 105 && hourRotation <= 120) {
                                hourHand.setRotation(120);
                            }
                            if (hourRotation > 120 && hourRotation <= 135) {
                                hourHand.setRotation(120);
                            }
                            if (hourRotation > 135 && hourRotation <= 150) {
                                hourHand.setRotation(150);
                            }
                            if (hourRotation > 150 && hourRotation <= 165) {
                                hourHand.setRotation(150);
                            }
                            if (hourRotation > 165 && hourRotation <= 180) {
                                hourHand.setRotation(180);
                            }
                            if (hourRotation > 180 && hourRotation <= 195) {
                                hourHand.setRotation(180);
                            }
                            if (hourRotation > 195 && hourRotation <= 210) {
                                hourHand.setRotation(210);
                            }
                            if (hourRotation > 210 && hourRotation <= 225) {
                                hourHand.setRotation(210);
                            }
                            if (hourRotation > 225 && hourRotation <= 240) {
                                hourHand.setRotation(240);
                            }
                            if (hourRotation > 240 && hourRotation <= 255) {
                                hourHand.setRotation(240);
                            }
                            if (hourRotation > 255 && hourRotation <= 270) {
                                hourHand.setRotation(270);
                            }
                            if (hourRotation > 270 && hourRotation <= 285) {
                                hourHand.setRotation(270);
                            }
                            if (hourRotation > 285 && hourRotation <= 300) {
                                hourHand.setRotation(300);
                            }
                            if (hourRotation > 300 && hourRotation <= 315) {
                                hourHand.setRotation(300);
                            }
                            if (hourRotation > 315 && hourRotation <= 330) {
                                hourHand.setRotation(330);
                            }
                            if (hourRotation > 330 && hourRotation <= 345) {
                                hourHand.setRotation(330);
                            }
                            if (hourRotation > 345 && hourRotation <= 360) {
                                hourHand.setRotation(360);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (pinMode) { // حالت پین فعال است
                            // calculateAngle yields -270 to 90; negative values are shifted up by
                            // 360 so the step lies in 0 to 359, and the modulo keeps the new
                            // rotation below 360.
                            int angle = calculateAngle(pivotX, pivotY, touchX, touchY);//Get user rotate angle
                            if (angle < 0) angle += 360;
                            view.setRotation((view.getRotation() + angle) % 360);
                            float hourRotation = view.getRotation();
                            // Each 30-degree sector around an hour mark shows that hour, matching
                            // the snap on release. For example, 100 degrees falls in 90 to 105 and
                            // shows 03, while 350 shows 00 because 360 and 0 are the same mark.
                            // Only hours 00 to 11 can be picked.
                            if (hourRotation >= 0 && hourRotation <= 15) {
                                hourText.setText("00");
                            }
                            if (hourRotation > 15 && hourRotation <= 30) {
                                hourText.setText("01");
                            }
                            if (hourRotation > 30 && hourRotation <= 45) {
                                hourText.setText("01");
                            }
                            if (hourRotation > 45 && hourRotation <= 60) {
                                hourText.setText("02");
                            }
                            if (hourRotation > 60 && hourRotation <= 75) {
                                hourText.setText("02");
                            }
                            if (hourRotation > 75 && hourRotation <= 90) {
                                hourText.setText("03");
                            }
                            if (hourRotation > 90 && hourRotation <= 105) {
                                hourText.setText("03");
                            }
                            if (hourRotation > 105 && hourRotation <= 120) {
                                hourText.setText("04");
                            }
                            if (hourRotation > 120 && hourRotation <= 135) {
                                hourText.setText("04");
                            }
                            if (hourRotation > 135 && hourRotation <= 150) {
                                hourText.setText("05");
                            }
                            if (hourRotation > 150 && hourRotation <= 165) {
                                hourText.setText("05");
                            }
                            if (hourRotation > 165 && hourRotation <= 180) {
                                hourText.setText("06");
                            }
                            if (hourRotation > 180 && hourRotation <= 195) {
                                hourText.setText("06");
                            }
                            if (hourRotation > 195 && hourRotation <= 210) {
                                hourText.setText("07");
                            }
                            if (hourRotation > 210 && hourRotation <= 225) {
                                hourText.setText("07");
                            }
                            if (hourRotation > 225 && hourRotation <= 240) {
                                hourText.setText("08");
                            }
                            if (hourRotation > 240 && hourRotation <= 255) {
                                hourText.setText("08");
                            }
                            if (hourRotation > 255 && hourRotation <= 270) {
                                hourText.setText("09");
                            }
                            if (hourRotation > 270 && hourRotation <= 285) {
                                hourText.setText("09");
                            }
                            if (hourRotation > 285 && hourRotation <= 300) {
                                hourText.setText("10");
                            }
                            if (hourRotation > 300 && hourRotation <= 315) {
                                hourText.setText("10");
                            }
                            if (hourRotation > 315 && hourRotation <= 330) {
                                hourText.setText("11");
                            }
                            if (hourRotation > 330 && hourRotation <= 345) {
                                hourText.setText("11");
                            }
                            if (hourRotation > 345 && hourRotation <= 360) {
                                hourText.setText("00");
                            }
                        }
                        break;
                }
                return true;
            }
        });

        // ویرایش دقیقه
        minuteHand.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Unlike the hour hand, this listener keeps pivot and touch point in locals and
                // never snaps on release, so any of 60 minute positions can be chosen.
                float x = event.getX();
                float y = event.getY();

                float viewPivotX = view.getPivotX();
                float viewPivotY = view.getPivotY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setRotation(view.getRotation());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (pinMode) { // حالت پین فعال است
                            float angle = calculateAngle(viewPivotX, viewPivotY, x, y);//Get user rotate angle
                            if (angle < 0) angle += 360;

                            view.setRotation((view.getRotation() + angle) % 360);

                            // Rotation is scaled to 0 to 59 and zero-padded to two digits; for
                            // example, 95.5 degrees gives (int) 5730, and 5730 / 360 = 15.
                            int minuteIndex = (int) (view.getRotation() * 60) / 360;
                            String minuteStr = minuteIndex < 10 ? "0" + minuteIndex : String.valueOf(minuteIndex);
                            minuteText.setText(minuteStr);
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Compares the entered digits with the password kept in the same preferences file as the theme
     * settings. On a match the screen closes, first opening MainActivity unless launched from the
     * service. On a mismatch a toast is shown and the hands return to the pin-mode start so entry
     * can begin again.
     */
    private void verifyPin() {
        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        if (enteredPin.equals(preferences.getString("password", ""))) {
            if (!fromService) {
                startActivity(new Intent(this, MainActivity.class));
            }
            finish();
        } else {
            // رمز عبور اشتباه وارد شده؛ پیام خطا نمایش داده و ساعت بازنشانی می‌شود
            Toast.makeText(this, getString(R.string.strWrongPINPleaseTryAgain), Toast.LENGTH_SHORT).show();
            resetClocks();
        }
    }

    // Angle of the touch point around the pivot, shifted by 90 degrees
    private int calculateAngle(float pivotX, float pivotY, float touchX, float touchY) {
        // Converts atan2 of the pivot-minus-touch vector to degrees, subtracts 90 and truncates to
        // int. With screen y growing downward, a touch straight above the pivot gives 90 - 90 = 0,
        // one to the right gives 180 - 90 = 90, and one below gives -90 - 90 = -180, which callers
        // shift to 180.
        return (int) Math.toDegrees(Math.atan2(pivotY - touchY, pivotX - touchX)) - 90;
    }

    /**
     * Repeats the first center-tap steps: hides the second hand, calls both hands' reset methods
     * with the drawables kept by loadHands, and sets both texts to 00, leaving pin mode on.
     */
    private void resetClocks() {
        pinMode = true;
        minuteHand.resetMinuteHand(minuteDrawable);
        secondHand.setVisibility(View.GONE);
        hourHand.resetHourHand(hourDrawable);
        hourText.setText("00");
        minuteText.setText("00");
    }

    private void applyTheme() {
        // Must run before setContentView so the chosen style applies to the inflated layout; an
        // index outside 0 to 24 calls no setTheme, and the activity keeps its declared theme.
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
     * Loads the three hand drawables and starts each hand with them; the hour and minute hands
     * also receive their text views. loadHands must run before either reset path, since the resets
     * use the hour and minute drawables stored here.
     */
    public void loadHands() {
        minuteDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.clock_hand_minute, null);
        Drawable secondDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.clock_hand_second, null);
        hourDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.clock_hand_hour, null);

        // The second hand is made visible again here because pin mode hides it.
        secondHand.setVisibility(View.VISIBLE);
        minuteHand.startMinuteHand(10, minuteDrawable, minuteText);
        secondHand.startSecondHand(10, secondDrawable);
        hourHand.startHourHand(10, hourDrawable, hourText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        // Read before any view exists because the theme has to be chosen before the layout is
        // inflated.
        themeIndex = preferences.getInt("pref_selected_app_number", 0);
        applyTheme();

        AppUtils.setupActivity(this);
        setContentView(R.layout.activity_clock);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Only the exact string from_service marks a service launch; a missing bundle or extra
        // leaves fromService false.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String data = bundle.getString("DATA");
            if (data != null) {
                if (data.equals("from_service")) {
                    fromService = true;
                }
            }
        }

        ConstraintLayout layMain = findViewById(R.id.layMain);

        // Background uses the stored app color, or colorPrimary when none is saved, passed through
        // AppUtils.adjustColor with the factor 3.8.
        layMain.setBackgroundColor(AppUtils.adjustColor(
                preferences.getInt("pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary)), 3.8f
        ));

        // These lookups have to come before loadHands and initTouchListeners, which use the hand
        // and text fields.
        minuteHand = findViewById(R.id.min1);
        secondHand = findViewById(R.id.sec);
        hourHand = findViewById(R.id.hour);
        hourText = findViewById(R.id.hourtext);
        minuteText = findViewById(R.id.mintext);
        ClockCenterPoint clockCenter = findViewById(R.id.clockcenter);

        loadHands();

        // رویداد کلیک لمسی روی تجهیزات ساعت
        clockCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap enters pin mode by the same steps that resetClocks performs.
                if (!pinMode) { // اگر حالت پین فعال نباشد
                    pinMode = true;
                    minuteHand.resetMinuteHand(minuteDrawable);
                    secondHand.setVisibility(View.GONE);
                    hourHand.resetHourHand(hourDrawable);
                    hourText.setText("00");
                    minuteText.setText("00");
                } else {
                    // فقط ساعت و دقیقه در حالت پین
                    String hour = (String) hourText.getText();
                    String minute = (String) minuteText.getText();
                    enteredPin = hour + minute;

                    // رمز فراموش شده
                    if (enteredPin.equals("1010")) {
                        startActivity(new Intent(ClockActivity.this, SecurityQuestionForgetActivity.class));
                    } else {
                        verifyPin();
                    }
                }
            }
        });

        // Listeners are attached last, after every hand field is set; they only move hands once
        // pinMode is true.
        initTouchListeners();
    }
}
