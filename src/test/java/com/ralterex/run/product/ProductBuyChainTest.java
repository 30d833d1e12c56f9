/*
 * Walks one insurance purchase through the product, notice, form, confirm and payment screens,
 * building each from the intent the previous one started for a result and checking the validation
 * toasts on the way. The order must be stored on the stub server as waiting for payment, stay so
 * after an unpaid attempt, and become paid once billing reports success. The payment result 3 is
 * then handed up the chain by hand. A second test refuses an order with the server's limit message
 * and asks a signed-out user to log in; the billing switch is shared state and is reset after each
 * test.
 */
package com.ralterex.run.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralterex.run.Money;
import com.ralterex.run.R;
import com.ralterex.run.Wait;
import com.ralterex.run.util.Common;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The insurance buy chain: product, notices, policyholder form, order, payment screen. */
@RunWith(RobolectricTestRunner.class)
public class ProductBuyChainTest {

	/**
	 * Money's billing switch outlives a test, so it is set back to unpaid for the next one.
	 */
	@After
	public void unpaid() throws Exception {
		Money.billingPaid(false);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Builds the screen the activity started for a result. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// Reads the next activity started for a result, so this fails if the screen started its
		// successor without one.
		Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	private static void clickAndToast(Activity a, int id, String toast) throws Exception {
		// Clearing earlier toasts makes the wait below return only on the toast this click
		// produces.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFilledFormOrdersTheProductUnpaidAndPayingItReturns3UpTheChain() throws Exception {
		// Keeps the signed-in user's record, where the created order is looked up later.
		Map<String, Object> u = Money.user(true);
		RunProductDetailActivity detail = Robolectric.buildActivity(RunProductDetailActivity.class).setup().get();
		Wait.until(() -> text(detail, R.id.tv_product_title).equals("步步盈万能型保险"));
		assertEquals("¥1000元/份", text(detail, R.id.tv_product_each));
		// One tap on add raises the count from 1 to 2, the product_num checked on the next screen.
		detail.findViewById(R.id.tv_product_add).performClick();
		detail.findViewById(R.id.tv_product_buy).performClick();

		RunProductInformActivity inform = next(detail, RunProductInformActivity.class);
		assertEquals(2, inform.getIntent().getIntExtra("product_num", 0));
		assertEquals(1000.0, inform.getIntent().getDoubleExtra("product_unit_price", 0), 0);
		Wait.until(() -> text(inform, R.id.tv_inform_2).startsWith("　　健康声明："));
		// Neither notice box is ticked, so the first refusal concerns the lower notice content.
		clickAndToast(inform, R.id.tv_product_next, "请勾选页面下方告知内容!");
		inform.findViewById(R.id.rlin_inform_4).performClick();
		Intent doc = shadowOf(inform).getNextStartedActivityForResult().intent;
		assertEquals(ProductWebActivity.class.getName(), doc.getComponent().getClassName());
		// This notice row opens a web document started for a result, identified by 14.
		assertEquals(14, doc.getIntExtra("identity", 0));
		((CheckBox) inform.findViewById(R.id.cbox_inform_1)).setChecked(true);
		// With only the first box ticked, the refusal moves on to the health declaration.
		clickAndToast(inform, R.id.tv_product_next, "请勾选页面下方健康声明!");
		((CheckBox) inform.findViewById(R.id.cbox_inform_2)).setChecked(true);
		inform.findViewById(R.id.tv_product_next).performClick();

		RunProductOrderFillinActivity form = next(inform, RunProductOrderFillinActivity.class);
		// The form checks its fields in order, so each fix reveals the next refusal: name, ID
		// number, ID format, phone, email.
		clickAndToast(form, R.id.tv_product_next, "请输入投保人姓名");
		type(form, R.id.edit_order_name, "李芳");
		((RadioButton) form.findViewById(R.id.rb_order_female)).setChecked(true);
		clickAndToast(form, R.id.tv_product_next, "请输入投保人身份证号码");
		type(form, R.id.edit_order_idcard, "110105194912310021");
		// This ID number is refused while the same number ending in x is accepted below.
		clickAndToast(form, R.id.tv_product_next, "身份证号码格式不正确");
		type(form, R.id.edit_order_idcard, "11010519491231002x");
		type(form, R.id.edit_order_phone, "1380000000");
		// Ten digits are refused; the eleven-digit number below passes.
		clickAndToast(form, R.id.tv_product_next, "手机号码格式不正确");
		type(form, R.id.edit_order_phone, "13800000000");
		type(form, R.id.edit_order_email, "lifang@");
		clickAndToast(form, R.id.tv_product_next, "邮箱格式不正确");
		type(form, R.id.edit_order_email, "lifang@example.com");
		form.findViewById(R.id.tv_product_next).performClick();

		RunProductOrderConfirmActivity confirm = next(form, RunProductOrderConfirmActivity.class);
		assertEquals("女", text(confirm, R.id.tv_order_sex));
		// The lower-case x is shown upper-cased, and the birthday comes from the ID's digits
		// 19491231.
		assertEquals("11010519491231002X", text(confirm, R.id.tv_order_idcard));
		assertEquals("1949-12-31", text(confirm, R.id.tv_order_birthday));
		// Two units at 1000.0 give 2000.0.
		assertEquals("2000.0", text(confirm, R.id.tv_product_money));
		confirm.findViewById(R.id.tv_product_buy).performClick();
		// The order is created on the server first, so the payment screen starts asynchronously.
		Wait.until(() -> shadowOf(confirm).peekNextStartedActivityForResult() != null);
		Intent pay = shadowOf(confirm).getNextStartedActivityForResult().intent;
		assertEquals(RunProductBuyActivity.class.getName(), pay.getComponent().getClassName());
		String orderId = pay.getStringExtra("OrderId");
		// The order id has 17 characters and the value is formatted with two decimals.
		assertEquals(17, orderId.length());
		assertEquals("2000.00", pay.getStringExtra("value"));
		Map<String, Object> order = Money.order(u, orderId);
		assertEquals("waitpay", order.get("status"));
		// The female radio button is stored as F.
		assertEquals("F", order.get("sex"));
		assertEquals("13800000000", order.get("contact_tel"));

		RunProductBuyActivity unpaid = Robolectric.buildActivity(RunProductBuyActivity.class, pay).setup().get();
		unpaid.findViewById(R.id.tv_product_pay).performClick();
		Wait.until(unpaid::isFinishing);
		// Without paid billing the payment screen still finishes, but without result code 3 and
		// with the order still waiting.
		assertNotEquals(3, shadowOf(unpaid).getResultCode());
		assertEquals("支付未完成，订单仍为待支付", ShadowToast.getTextOfLatestToast());
		assertEquals("waitpay", Money.order(u, orderId).get("status"));

		// A new payment screen from the same intent now sees billing succeed.
		Money.billingPaid(true);
		RunProductBuyActivity buy = Robolectric.buildActivity(RunProductBuyActivity.class, pay).setup().get();
		assertEquals(orderId, text(buy, R.id.tv_buy_order_id));
		buy.findViewById(R.id.tv_product_pay).performClick();
		Wait.until(buy::isFinishing);
		assertEquals(3, shadowOf(buy).getResultCode());
		assertEquals("payok", Money.order(u, orderId).get("status"));

		// Each screen gets code 3 for the intent it started, finishes with code 3, and its own
		// intent is what the next screen up started.
		Activity[] chain = {confirm, form, inform, detail};
		Intent started = pay;
		for (Activity a : chain) {
			shadowOf(a).receiveResult(started, 3, null);
			assertTrue(a.isFinishing());
			assertEquals(3, shadowOf(a).getResultCode());
			started = a.getIntent();
		}
	}

	@Test
	public void theOrderIsRefusedWithTheServersMessageAndASignedOutUserIsAskedToLogIn() throws Exception {
		// The confirm screen is built directly with the form's extras, skipping the earlier
		// screens.
		Money.user(true);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RunProductOrderConfirmActivity.class)
				.putExtra("user_name", "李芳").putExtra("user_sex", "女").putExtra("user_idcard", "11010519491231002X")
				.putExtra("user_phone", "13800000000").putExtra("user_email", "lifang@example.com")
				.putExtra("product_title", "步步盈万能型保险").putExtra("product_unit_price", 29.9)
				.putExtra("product_num", 9).putExtra("product_period", "1年");
		RunProductOrderConfirmActivity confirm = Robolectric.buildActivity(RunProductOrderConfirmActivity.class, i).setup().get();
		// 9 units at 29.9 give 269.1 for both price and total.
		assertEquals("269.1 269.1", text(confirm, R.id.tv_product_price) + " " + text(confirm, R.id.tv_product_money));
		// The server's purchase-limit refusal is shown as a toast and no payment screen starts.
		clickAndToast(confirm, R.id.tv_product_buy, "每人限购10份，您还可购买8份");
		assertNull(shadowOf(confirm).getNextStartedActivity());

		// A token the server does not know makes the next order attempt bring up the login dialog
		// instead.
		Common.getSharedPreferences(confirm).edit().putString("_USER_TOKEN", "nobody").commit();
		confirm.findViewById(R.id.tv_product_buy).performClick();
		Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_login_toast) != null);
		assertEquals("请先登录", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_login_toast)).getText().toString());
	}
}
