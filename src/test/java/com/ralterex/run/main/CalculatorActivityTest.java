/*
 * Checks the income calculator against the stub server. Once the step rules arrive, moving the
 * seek bar sets the steps and the rate, and editing the amount recomputes the income.
 */
package com.ralterex.run.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The income calculator: the rate from the server's step rules, the income from the amount. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest {

	@Test
	public void theStepsGiveTheRateOfTheRulesAndTheAmountTheIncome() throws Exception {
		Wait.server();
		CalculatorActivity a = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
		TextView steps = (TextView) a.findViewById(R.id.tv_calculator_step);
		TextView rate = (TextView) a.findViewById(R.id.tv_calculator_rate);
		TextView income = (TextView) a.findViewById(R.id.tv_calculator_income);
		EditText amount = (EditText) a.findViewById(R.id.tv_price);
		SeekBar bar = (SeekBar) a.findViewById(R.id.seekBar_step);
		// The rate reads 0.00% until the rules are loaded, so the test waits for it to change
		// before checking anything.
		Wait.until(() -> !rate.getText().toString().equals("0.00%"));
		assertEquals("10000", steps.getText().toString());
		assertEquals("6.00%", rate.getText().toString());
		assertEquals("164.38", income.getText().toString());

		// Steps are the progress times 100, so 75 gives 7500, which falls under the 5.00% rule.
		bar.setProgress(75);
		assertEquals("7500", steps.getText().toString());
		assertEquals("5.00%", rate.getText().toString());
		bar.setProgress(250);
		assertEquals("8.00%", rate.getText().toString());

		// Clicking the edit icon enables the amount field.
		a.findViewById(R.id.img_update).performClick();
		assertTrue(amount.isEnabled());
		amount.setText("20000");
		// Matches amount × rate in percent / 365, with the 8.00% left by the bar: 20000 × 8 / 365
		// = 438.36.
		assertEquals("438.36", income.getText().toString());
		// An empty amount resets both the rate and the income to zero instead of failing.
		amount.setText("");
		assertEquals("0.00%", rate.getText().toString());
		assertEquals("0.00", income.getText().toString());
	}
}
