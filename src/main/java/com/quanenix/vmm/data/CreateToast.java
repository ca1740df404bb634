/*
 * Shows a toast as a side effect of construction, using a white, centred TextView on the
 * toast_background drawable with 15-pixel padding; the three-argument form sets the duration
 * first.
 */
package com.quanenix.vmm.data;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.quanenix.vmm.R;

public class CreateToast {
	public CreateToast(Context c, String m) {
		Toast toast = makeToast(c, m);
		toast.show();
	}
	public CreateToast(Context c, String m, Integer length) {
		Toast toast = makeToast(c, m);
		// The value goes to Toast.setDuration, so callers pass Toast.LENGTH_SHORT or
		// Toast.LENGTH_LONG.
		toast.setDuration(length);
		toast.show();
	}
	
	private Toast makeToast(Context c, String m) {
		TextView t = new TextView(c);
		t.setText(m);
		t.setTextColor(Color.WHITE);
		t.setGravity(Gravity.CENTER_HORIZONTAL);
		t.setBackgroundResource(R.drawable.toast_background);
		t.setPadding(15, 15, 15, 15);
		
		Toast toast = new Toast(c);
		toast.setView(t);
		
		return toast;
	}
}
