/*
 * Opens the alternate product detail screen for product identity "1" and waits for its title and
 * unit price. A count of 11 is refused with a toast naming the maximum of 10, and after one tap on
 * minus the buy button starts the notice screen with identity "1", 10 units and the 1000.0 unit
 * price.
 */
package com.ralterex.run.product;

import static com.ralterex.run.main.OldUser.text;
import static com.ralterex.run.main.OldUser.toastAfter;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.main.OldUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The alternate product detail screen of the older version (issue 12, job 6). */
@RunWith(RobolectricTestRunner.class)
public class RunProductDetailNewActivityTest {

	@Test
	public void showsTheProductAndBuysWithinItsLimit() throws Exception {
		OldUser.signedIn(0, 0);
		// The activation flag is set to Y before the screen is built, so the screen reads it at
		// start.
		OldUser.prefs().edit().putString("_ACTIVATE_STATUS", "Y").commit();
		RunProductDetailNewActivity a = Robolectric.buildActivity(RunProductDetailNewActivity.class,
				new Intent().putExtra("identity", "1")).setup().get();
		Wait.until(() -> "步步盈万能型保险 ¥1000元/份".equals(text(a, R.id.tv_product_title, R.id.tv_product_each)));
		((TextView) a.findViewById(R.id.tv_product_number)).setText("11");
		assertEquals("产品最大购买数量为10", toastAfter(a, R.id.tv_product_buy));
		// One tap on minus takes 11 down to 10, the largest count accepted.
		a.findViewById(R.id.tv_product_cut).performClick();
		a.findViewById(R.id.tv_product_buy).performClick();
		Intent inform = shadowOf(a).getNextStartedActivity();
		assertEquals(RunProductInformActivity.class.getName(), inform.getComponent().getClassName());
		assertEquals("1 10 1000.0", inform.getStringExtra("identity") + " " + inform.getIntExtra("product_num", 0)
				+ " " + inform.getDoubleExtra("product_unit_price", 0));
	}
}
