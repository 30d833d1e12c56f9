/*
 * Signs a user in through the shared OldUser helper, builds the person hub and waits until its
 * three figures arrive from the stub server, which must have served them over HTTPS. A click on
 * the assets row is then followed into the asset screen, whose totals and two list rows are
 * checked against the same amounts. Finally the hub's back button must finish the hub without
 * starting any other screen.
 */
package com.ralterex.run.person;

import static com.ralterex.run.main.OldUser.next;
import static com.ralterex.run.main.OldUser.open;
import static com.ralterex.run.main.OldUser.row;
import static com.ralterex.run.main.OldUser.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.main.OldUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

import stubserver.StubServer;

/** The older person hub and its asset list (issue 12, job 4). */
@RunWith(RobolectricTestRunner.class)
public class PersonMainActivityTest {

	@Test
	public void theHubShowsTheFiguresOpensTheAssetsAndItsBackButtonOnlyGoesBack() throws Exception {
		OldUser.signedIn(6000, 1.25);
		PersonMainActivity hub = Robolectric.buildActivity(PersonMainActivity.class).setup().get();
		// Wait.until polls because the figures load asynchronously; the expected string holds the
		// three views in the order given, separated by spaces.
		Wait.until(() -> "10001.25 1.25 1.25".equals(text(hub, R.id.tv_person_assets, R.id.tv_person_profit_today,
				R.id.tv_person_profit_all)));
		assertTrue(StubServer.overHttps("Client/MyCenterManage/MyCenterInfo"));

		hub.findViewById(R.id.lin_assets).performClick();
		PersonAssetsActivity assets = open(hub, PersonAssetsActivity.class);
		// The asset screen loads its own copy of the figures, so it gets its own wait before the
		// list is read.
		Wait.until(() -> "10001.25 1.25".equals(text(assets, R.id.tv_assets_total, R.id.tv_assets_now)));
		assertTrue(StubServer.overHttps("Client/MyCenterManage/getCenterMoneyList"));
		ListView list = (ListView) assets.findViewById(R.id.lv_assets);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("步数收益 +1.25 " + LocalDate.now(), row(list, 0, R.id.tv_person_title) + " "
				+ row(list, 0, R.id.tv_person_money) + " " + row(list, 0, R.id.tv_person_date));
		// This second row's 10000.00 plus the first row's 1.25 gives the 10001.25 total shown on
		// both screens.
		assertEquals("10000.00", row(list, 1, R.id.tv_person_money));

		hub.findViewById(R.id.img_back).performClick();
		assertTrue(hub.isFinishing());
		// A null next activity shows that the back button only finishes the hub.
		assertNull(next(hub));
	}
}
