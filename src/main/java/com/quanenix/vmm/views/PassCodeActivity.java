/*
 * A four-digit lock screen that either sets a new passcode or unlocks the app, chosen by the
 * shared isLocked flag on Global. onCreate picks the mode: when unlocked and a passcode is already
 * saved in UserPreferences, it goes straight to ProjectListActivity; otherwise the screen runs
 * set-up. Each number-pad tap runs onClickNumPad, which builds up strPasscode and fills one
 * indicator per digit. Four digits are then compared with the first entry (set-up) or the stored
 * passcode (unlock). Timers of 200 ms let the result message show before the screen closes or the
 * indicators reset.
 */
package com.quanenix.vmm.views;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanenix.vmm.R;
import com.quanenix.vmm.application.GlobalState;
import com.quanenix.vmm.data.UserPreferences;
import com.quanenix.vmm.global.Global;

public class PassCodeActivity extends AppCompatActivity {

    /**
     * Digits typed in the current round. After a successful match it stays at four digits, so
     * later taps are ignored until the activity finishes.
     */
    private String strPasscode = "";
    /**
     * In set-up mode, holds the first four-digit entry while the user types it again. Empty means
     * the first round is still in progress.
     */
    private String strPasscodeEntered = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode);

        // Unlocked means set-up mode, unless a passcode already exists.
        if (!Global.getInstance().isLocked) {
            checkPasscodeExistence();
        } else {
            TextView lblInstruction = (TextView) findViewById(R.id.lblInstruction);
            lblInstruction.setTextColor(ContextCompat.getColor(this, R.color.yellow_text_color));
            lblInstruction.setText("Enter passcode Now");
        }
        overridePendingTransition(R.anim.inrighttoleft, R.anim.outrighttoleft);
    }

    /**
     * Bound to each number-pad button; the button's label text is what gets appended.
     */
    public void onClickNumPad(View v) {
        Button btnNumPad = (Button) findViewById(v.getId());

        final String strNumberEntered = btnNumPad.getText().toString();
        final TextView lblInstruction = (TextView) findViewById(R.id.lblInstruction);

        final ImageView imgRadio1 = (ImageView) findViewById(R.id.imgRadio1);
        final ImageView imgRadio2 = (ImageView) findViewById(R.id.imgRadio2);
        final ImageView imgRadio3 = (ImageView) findViewById(R.id.imgRadio3);
        final ImageView imgRadio4 = (ImageView) findViewById(R.id.imgRadio4);

        final ImageView[] imgRadioArray = {imgRadio1, imgRadio2, imgRadio3, imgRadio4};


        if (strPasscode.length() < 4) {
            strPasscode = strPasscode.concat(strNumberEntered);
            // The indicator index follows the entry length, e.g. the third digit makes the length
            // 3 and fills index 2, imgRadio3.
            imgRadioArray[strPasscode.length() - 1].setImageResource(R.drawable.circle_btn_small_fill);

            if (strPasscode.length() == 4) {

                // Reached on every attempt in unlock mode, and on the first round of set-up.
                if (strPasscodeEntered.length() == 0) {
                    if (!Global.getInstance().isLocked) {
                        strPasscodeEntered = strPasscode;
                        strPasscode = "";
                        lblInstruction.setTextColor(ContextCompat.getColor(this, R.color.yellow_text_color));
                        lblInstruction.setText("Reconfirm passcode.");
                    } else {

                        // On a match the lock flag is cleared, and strPasscode keeps its four
                        // digits so the pad does nothing during the delay.
                        if (strPasscode.equalsIgnoreCase(UserPreferences.getInstance().getPasscode())) {
                            Log.d("Passcode", "Passcode Matches");

                            lblInstruction.setTextColor(ContextCompat.getColor(this, R.color.green_text_color));
                            lblInstruction.setText("Passcode is correct.");

                            Global.getInstance().isLocked = false;
                            // The delay lets the green message show; the timer in GlobalState is
                            // reset before this screen closes.
                            new CountDownTimer(200, 200) {

                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    GlobalState.getInstance().resetTimer();
                                    PassCodeActivity.this.finish();
                                }
                            }.start();
                        } else {
                            // A wrong code clears the entry so the user can retry at once.
                            strPasscodeEntered = "";
                            strPasscode = "";
                            lblInstruction.setTextColor(ContextCompat.getColor(this, R.color.red_text_color));
                            lblInstruction.setText("Passcode is incorrect.");
                        }
                    }
                } else if (strPasscode.length() == 4 && strPasscodeEntered.length() == 4) {

                    if (strPasscodeEntered.equalsIgnoreCase(strPasscode)) {
                        lblInstruction.setTextColor(ContextCompat.getColor(this, R.color.green_text_color));
                        lblInstruction.setText("Passcode Set.");

                        // The passcode is saved only after both entries agree.
                        UserPreferences.getInstance().setPasscode(strPasscodeEntered);

                        new CountDownTimer(200, 200) {

                            public void onTick(long millisUntilFinished) {
                            }

                            public void onFinish() {
                                PassCodeActivity.this.finish();
                                //pass to the Project list activity
                                Intent intent = new Intent(PassCodeActivity.this, ProjectListActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.inlefttoright, R.anim.outlefttoright);
                            }
                        }.start();
                    } else {
                        // A mismatch restarts set-up from the first entry, not just the
                        // confirmation.
                        strPasscodeEntered = "";
                        strPasscode = "";
                        lblInstruction.setTextColor(ContextCompat.getColor(this, R.color.red_text_color));
                        lblInstruction.setText("Set Passcode Now.");
                    }
                }

                // clear the entry indicators after a short delay; digits already typed in the next
                // round keep theirs, and four held digits (a success) clear all
                new CountDownTimer(200, 200) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        // The start index is read when the timer fires, not when it was scheduled,
                        // so it reflects any digits typed during the delay.
                        for (int i = strPasscode.length() % 4; i < imgRadioArray.length; i++)
                            imgRadioArray[i].setImageResource(R.drawable.circle_btn_small_empty);
                    }
                }.start();
            }
        }
    }

    public void checkPasscodeExistence() {
        // A stored non-empty passcode means set-up is already done, so this screen closes and
        // opens the project list instead.
        if (!UserPreferences.getInstance().getPasscode().isEmpty()) {
            finish();

            try {
                //Move to the project list activity

                Intent intent = new Intent(PassCodeActivity.this, ProjectListActivity.class);
                startActivity(intent);
            } catch (Exception e) {
                // A failure to open the project list is only logged; this activity has already
                // been told to finish.
                Log.d("Error at Passcode : ", "Passcode to ProjectList");
                e.printStackTrace();
            }


            overridePendingTransition(R.anim.inlefttoright, R.anim.outlefttoright);
        }
    }

}
