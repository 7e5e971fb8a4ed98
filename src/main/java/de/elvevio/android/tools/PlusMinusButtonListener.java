package de.elvevio.android.tools;

import android.widget.EditText;

/**
 * Adds delta to the number in the field. Text that is no number counts as 0.
 */
public class PlusMinusButtonListener implements Runnable {

	private final int delta;
	private final EditText field;

	public PlusMinusButtonListener(int delta, EditText field) {
		this.delta = delta;
		this.field = field;
	}

	@Override
	public void run() {
		int value;
		try {
			value = Integer.parseInt(field.getText().toString().trim());
		} catch (NumberFormatException e) {
			value = 0;
		}
		field.setText(Integer.toString(value + delta));
	}
}
