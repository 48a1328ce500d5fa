/*
 * Inflates a DatePicker with OK and cancel buttons into a white vertical layout and reports the
 * outcome through one callback. The date is read from the picker only when OK is pressed. The
 * listener must be set before either button is tapped, since both handlers call it directly.
 */
package com.quarivik.collection.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.quarivik.collection.R;

/**
 * Birthday picker used as dialog content. Confirm hands the listener {year, month, day} (month
 * and day two digits, e.g. {"1990", "05", "03"}); cancel hands it null. The caller closes the
 * dialog.
 */
public class BirthdayView extends LinearLayout {
	private DatePicker picker;
	private ChooseDissListener chooseDissListener;

	public BirthdayView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		inflate(context, R.layout.view_birthday_picker, this);
		picker = (DatePicker) findViewById(R.id.birthday_picker);
		findViewById(R.id.birthday_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// DatePicker months run 0 to 11, hence the + 1: June 7 reads month 5, day 7 and
				// becomes "06", "07".
				chooseDissListener.getChooesString(new String[] { "" + picker.getYear(),
						String.format("%02d", picker.getMonth() + 1),
						String.format("%02d", picker.getDayOfMonth()) });
			}
		});
		findViewById(R.id.birthday_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chooseDissListener.getChooesString(null);
			}
		});
	}

	public void setChooseDissListener(ChooseDissListener chooseDissListener) {
		this.chooseDissListener = chooseDissListener;
	}

	public interface ChooseDissListener {
		void getChooesString(String[] st);
	}
}
