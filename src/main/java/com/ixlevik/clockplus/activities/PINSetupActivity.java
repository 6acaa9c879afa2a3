/*
 * Walks the user through choosing a four-digit PIN by dragging the hour and minute hands of a
 * clock face and tapping its center. onCreate applies the stored theme and color and starts the
 * hands through initHands. After a short delay resetHands switches into entry mode, where the
 * touch listeners turn each hand's rotation into the two-digit hour and minute texts. Tapping the
 * center reads those texts as HHMM: the first tap stores the value in enteredPin, and the second
 * must match it before the PIN is saved and the next screen opened. pinEntryMode and enteredPin
 * are the shared state that gates drags and tells a first entry from a confirmation.
 */
package com.ixlevik.clockplus.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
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

public class PINSetupActivity extends AppCompatActivity {
    private ClocksHandsNonMovable secondHand;
    private ClocksHandsNonMovable minuteHand;
    private ClocksHandsNonMovable hourHand;
    private Drawable minuteDrawable;
    private Drawable hourDrawable;
    private TextView hourText;
    private TextView minuteText;
    /**
     * Last touch point and pivot of the hour hand, written on every hour-hand event; the
     * minute-hand listener uses locals of the same names instead.
     */
    private float touchX;
    private float touchY;
    private float pivotX;
    private float pivotY;

    /**
     * Theme index read from preferences in onCreate; applyTheme maps 0 to 24 to a style.
     */
    private int appNumber;

    /**
     * False until resetHands or the first center tap; while false, drags on either hand change
     * nothing.
     */
    private boolean pinEntryMode = false;

    /**
     * Empty while waiting for the first entry; otherwise holds the first HHMM value that the
     * second tap must repeat.
     */
    private String enteredPin = "";

    private TextView informationText;

    /**
     * Attaches drag handling to the hour and minute hands. On ACTION_MOVE both listeners rotate
     * the hand by the angle from calculateAngle and write its value into hourText or minuteText,
     * which the center click later reads as the PIN.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupHandListeners() {
        hourHand.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View hand, MotionEvent event) {
                touchX = event.getX();
                touchY = event.getY();
                pivotX = hand.getPivotX();
                pivotY = hand.getPivotY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE: {
                        if (pinEntryMode) {
                            // The touch point is relative to the hand view, so the angle is an
                            // offset from where the hand already points; one +360 moves the (-270,
                            // 90] range of calculateAngle into [0, 360).
                            int angle = calculateAngle(pivotX, pivotY, touchX, touchY);
                            if (angle < 0) {
                                angle += 360;
                            }
                            // The modulo keeps the rotation in [0, 360), which the band checks
                            // below rely on; for example, a hand at 330 dragged by 60 ends at 30.
                            hand.setRotation((hand.getRotation() + angle) % 360);

                            float handRotation = hand.getRotation();

                            // Each hour owns a 30-degree band centered on a multiple of 30: (15,
                            // 45] is 01, (45, 75] is 02, and so on, with 0 to 15 and (345, 360]
                            // both shown as 00. A rotation of 100 falls in (90, 105] and shows 03,
                            // so only 00 to 11 can appear.
                            if (handRotation >= 0 && handRotation <= 15) {
                                hourText.setText("00");
                            }
                            if (handRotation > 15 && handRotation <= 30) {
                                hourText.setText("01");
                            }
                            if (handRotation > 30 && handRotation <= 45) {
                                hourText.setText("01");
                            }
                            if (handRotation > 45 && handRotation <= 60) {
                                hourText.setText("02");
                            }
                            if (handRotation > 60 && handRotation <= 75) {
                                hourText.setText("02");
                            }
                            if (handRotation > 75 && handRotation <= 90) {
                                hourText.setText("03");
                            }
                            if (handRotation > 90 && handRotation <= 105) {
                                hourText.setText("03");
                            }
                            if (handRotation > 105 && handRotation <= 120) {
                                hourText.setText("04");
                            }
                            if (handRotation > 120 && handRotation <= 135) {
                                hourText.setText("04");
                            }
                            if (handRotation > 135 && handRotation <= 150) {
                                hourText.setText("05");
                            }
                            if (handRotation > 150 && handRotation <= 165) {
                                hourText.setText("05");
                            }
                            if (handRotation > 165 && handRotation <= 180) {
                                hourText.setText("06");
                            }
                            if (handRotation > 180 && handRotation <= 195) {
                                hourText.setText("06");
                            }
                            if (handRotation > 195 && handRotation <= 210) {
                                hourText.setText("07");
                            }
                            if (handRotation > 210 && handRotation <= 225) {
                                hourText.setText("07");
                            }
                            if (handRotation > 225 && handRotation <= 240) {
                                hourText.setText("08");
                            }
                            if (handRotation > 240 && handRotation <= 255) {
                                hourText.setText("08");
                            }
                            if (handRotation > 255 && handRotation <= 270) {
                                hourText.setText("09");
                            }
                            if (handRotation > 270 && handRotation <= 285) {
                                hourText.setText("09");
                            }
                            if (handRotation > 285 && handRotation <= 300) {
                                hourText.setText("10");
                            }
                            if (handRotation > 300 && handRotation <= 315) {
                                hourText.setText("10");
                            }
                            if (handRotation > 315 && handRotation <= 330) {
                                hourText.setText("11");
                            }
                            if (handRotation > 330 && handRotation <= 345) {
                                hourText.setText("11");
                            }
                            if (handRotation > 345 && handRotation <= 360) {
                                hourText.setText("00");
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        if (pinEntryMode) {
                            // On release the hour hand snaps to the center of its band, using the
                            // same limits as the move case, so the hand and the displayed hour
                            // agree; 100 snaps to 90, matching 03.
                            float handRotation = hand.getRotation();

                            // A rotation of exactly 0 matches no band and is left as it is.
                            if (handRotation > 0 && handRotation <= 15) {
                                hourHand.setRotation(0);
                            }
                            if (handRotation > 15 && handRotation <= 30) {
                                hourHand.setRotation(30);
                            }
                            if (handRotation > 30 && handRotation <= 45) {
                                hourHand.setRotation(30);
                            }
                            if (handRotation > 45 && handRotation <= 60) {
                                hourHand.setRotation(60);
                            }
                            if (handRotation > 60 && handRotation <= 75) {
                                hourHand.setRotation(60);
                            }
                            if (handRotation > 75 && handRotation <= 90) {
                                hourHand.setRotation(90);
                            }
                            if (handRotation > 90 && handRotation <= 105) {
                                hourHand.setRotation(90);
                            }
                            if (handRotation > 105 && handRotation <= 120) {
                                hourHand.setRotation(120);
                            }
                            if (handRotation > 120 && handRotation <= 135) {
                                hourHand.setRotation(120);
                            }
                            if (handRotation > 135 && handRotation <= 150) {
                                hourHand.setRotation(150);
                            }
                            if (handRotation > 150 && handRotation <= 165) {
                                hourHand.setRotation(150);
                            }
                            if (handRotation > 165 && handRotation <= 180) {
                                hourHand.setRotation(180);
                            }
                            if (handRotation > 180 && handRotation <= 195) {
                                hourHand.setRotation(180);
                            }
                            if (handRotation > 195 && handRotation <= 210) {
                                hourHand.setRotation(210);
                            }
                            if (handRotation > 210 && handRotation <= 225) {
                                hourHand.setRotation(210);
                            }
                            if (handRotation > 225 && handRotation <= 240) {
                                hourHand.setRotation(240);
                            }
                            if (handRotation > 240 && handRotation <= 255) {
                                hourHand.setRotation(240);
                            }
                            if (handRotation > 255 && handRotation <= 270) {
                                hourHand.setRotation(270);
                            }
                            if (handRotation > 270 && handRotation <= 285) {
                                hourHand.setRotation(270);
                            }
                            if (handRotation > 285 && handRotation <= 300) {
                                hourHand.setRotation(300);
                            }
                            if (handRotation > 300 && handRotation <= 315) {
                                hourHand.setRotation(300);
                            }
                            if (handRotation > 315 && handRotation <= 330) {
                                hourHand.setRotation(330);
                            }
                            if (handRotation > 330 && handRotation <= 345) {
                                hourHand.setRotation(330);
                            }
                            // The last band snaps to 360, which draws the same as 0 and matches
                            // the 00 shown for it.
                            if (handRotation > 345 && handRotation <= 360) {
                                hourHand.setRotation(360);
                            }
                        }
                        break;
                    }
                }
                // Returning true consumes every event, including ACTION_DOWN, so the hand keeps
                // receiving the MOVE and UP events of the gesture.
                return true;
            }
        });
        minuteHand.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View hand, MotionEvent event) {
                // These locals shadow the fields, so this listener leaves the shared touch and
                // pivot fields untouched.
                float touchX = event.getX();
                float touchY = event.getY();
                float pivotX = hand.getPivotX();
                float pivotY = hand.getPivotY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        hand.setRotation(hand.getRotation());
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        if (pinEntryMode) {
                            // Same angle calculation as for the hour hand, but the minute hand is
                            // never snapped, so any rotation is kept.
                            float angle = calculateAngle(pivotX, pivotY, touchX, touchY);
                            if (angle < 0) {
                                angle += 360;
                            }
                            angle = (hand.getRotation() + angle) % 360;
                            hand.setRotation(angle);

                            // The cast applies to rotation * 60 before the integer division, which
                            // truncates to a whole minute: 93.5 degrees gives 5610 / 360 = 15.
                            // Because the rotation stays below 360, the result is 0 to 59.
                            int minutes = ((int) (hand.getRotation() * 60) / 360);
                            String minutesString = "";
                            // Pads single digits so the text always has two characters, keeping
                            // the PIN at four digits.
                            if (minutes < 10) {
                                minutesString = "0" + minutes;
                            } else {
                                minutesString = String.valueOf(minutes);
                            }

                            minuteText.setText(minutesString);
                        }
                        break;
                    }
                }
                return true;
            }
        });
    }

    // Angle in degrees of the line from the touch point to the pivot, shifted by -90
    private int calculateAngle(float pivotX, float pivotY, float touchX, float touchY) {
        // dx and dy point from the touch to the pivot. With a pivot at (50, 100), a touch at (50,
        // 0) gives atan2(100, 0) = 90, so 0; a touch at (150, 100) gives 180, so 90; a touch at
        // (-50, 100) gives -90. The result lies in (-270, 90], and the cast drops fractions of a
        // degree.
        float dx = pivotX - touchX;
        float dy = pivotY - touchY;
        return (int) Math.toDegrees(Math.atan2(dy, dx)) - 90;
    }

    /**
     * Enters PIN entry mode: puts both hands back through their reset methods, removes the second
     * hand from the layout and shows 00 in both texts. It runs after the startup delay, after a
     * first entry and after a mismatch.
     */
    private void resetHands() {
        pinEntryMode = true;

        minuteHand.resetMinuteHand(minuteDrawable);
        secondHand.setVisibility(View.GONE);
        hourHand.resetHourHand(hourDrawable);

        hourText.setText("00");
        minuteText.setText("00");
    }

    /**
     * Picks one of 25 styles by appNumber; any other value leaves the current theme. It must run
     * before setContentView so that the inflated layout uses the chosen style.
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

    /**
     * Loads the three hand drawables and starts each hand with one; the minute and hour hands also
     * get their text views. The second hand is started although invisible, and the minute and hour
     * drawables stay in fields for the later resets.
     */
    public void initHands() {
        Resources res = getResources();
        minuteDrawable = ResourcesCompat.getDrawable(res, R.drawable.clock_hand_minute, null);
        Drawable secondDrawable = ResourcesCompat.getDrawable(res, R.drawable.clock_hand_second, null);
        hourDrawable = ResourcesCompat.getDrawable(res, R.drawable.clock_hand_hour, null);

        secondHand.setVisibility(View.INVISIBLE);

        minuteHand.startMinuteHand(10L, minuteDrawable, minuteText);
        secondHand.startSecondHand(10L, secondDrawable);
        hourHand.startHourHand(10L, hourDrawable, hourText);
    }

    /**
     * Order matters here: the theme is set before AppUtils.setupActivity and setContentView, and
     * the views are looked up before initHands and the listeners use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get preferences which stores data about application state
        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        appNumber = preferences.getInt("pref_selected_app_number", 0);
        applyTheme();
        AppUtils.setupActivity(this);
        setContentView(R.layout.activity_clock_pin_setup);
        setTitle(getString(R.string.strSetupYourPIN));

        ConstraintLayout mainLayout = (ConstraintLayout) findViewById(R.id.layMain);
        // The background is the stored app color, or colorPrimary if none is stored, passed
        // through AppUtils.adjustColor with factor 3.8.
        mainLayout.setBackgroundColor(AppUtils.adjustColor(preferences.getInt("pref_selected_app_color",
                ContextCompat.getColor(PINSetupActivity.this, R.color.colorPrimary)), 3.8f));

        informationText = (TextView) findViewById(R.id.textViewInformation);

        minuteHand = (ClocksHandsNonMovable) findViewById(R.id.min1);
        secondHand = (ClocksHandsNonMovable) findViewById(R.id.sec);
        hourHand = (ClocksHandsNonMovable) findViewById(R.id.hour);

        hourText = (TextView) findViewById(R.id.hourtext);
        minuteText = (TextView) findViewById(R.id.mintext);

        ClockCenterPoint clockCenter = (ClockCenterPoint) findViewById(R.id.clockcenter);

        initHands();

        // The center point acts as the confirm button for each step of the two-entry flow.
        clockCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the delayed reset has run does the same work as resetHands, so
                // entry can start at once.
                if (!pinEntryMode) {
                    pinEntryMode = true;

                    minuteHand.resetMinuteHand(minuteDrawable);
                    secondHand.setVisibility(View.GONE);
                    hourHand.resetHourHand(hourDrawable);

                    hourText.setText("00");
                    minuteText.setText("00");
                } else {
                    String currentHours = (String) hourText.getText();
                    String currentMinutes = (String) minuteText.getText();
                    // First entry: keep the HHMM value unless it is one of the two refused values.
                    if (enteredPin.equals("")) {

                        String hours = (String) hourText.getText();
                        String minutes = (String) minuteText.getText();
                        enteredPin = hours + minutes;
                        // 0000 and 1010 are refused, and enteredPin is cleared so that the next
                        // tap counts as a first entry again.
                        if(enteredPin.equals("0000")) {
                            informationText.setText(getString(R.string.strYouCanNotSet0000AsPIN));
                            enteredPin = "";
                        } else if (enteredPin.equals("1010")) {
                            // Reuses the 0000 message, replacing 00:00 with 10:10 in its text.
                            informationText.setText(getString(R.string.strYouCanNotSet0000AsPIN).replace("00:00", "10:10"));
                            enteredPin = "";
                        } else {
                            // The value is kept, and the user is prompted for the confirming
                            // entry.
                            informationText.setText(getString(R.string.strSetupPINInformation2));
                        }
                        // The hands go back to 00 whether or not the value was accepted.
                        resetHands();
                    } else if (enteredPin.equals(currentHours + currentMinutes)) {
                        // Save PIN to the preferences
                        AppUtils.setStringPref(PINSetupActivity.this,
                                "password", enteredPin);

                        // The PIN was entered the same way twice and is now saved. If no security
                        // question is stored yet, the user goes on to set one up; otherwise they
                        // go to the clock.
                        String question = AppUtils.getStringPref(PINSetupActivity.this,
                                "question", "");
                        if (question.equals("")) {
                            startActivity(new Intent(PINSetupActivity.this, SecurityQuestionSetupActivity.class));
                        } else {
                            startActivity(new Intent(PINSetupActivity.this, ClockActivity.class));
                        }
                        // finishAffinity closes this activity and those below it in the task, so
                        // Back from the next screen does not return here.
                        finishAffinity();
                    } else {
                        // Mismatch: the first entry is discarded and the flow restarts from its
                        // first step.
                        enteredPin = "";
                        Toast.makeText(PINSetupActivity.this, getString(R.string.strPINNotMatchPleaseTryAgain),
                                Toast.LENGTH_SHORT).show();
                        informationText.setText(getString(R.string.strSetupPINInformation));
                        resetHands();
                    }
                }
            }
        });

        setupHandListeners();

        // After 200 ms on the main thread the hands are reset and entry mode starts; until then
        // the hands run as initHands started them and drags are ignored.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resetHands();
            }
        }, 200L);
    }
}
