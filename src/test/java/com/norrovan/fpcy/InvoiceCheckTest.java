package com.norrovan.fpcy;

import static com.norrovan.fpcy.FpcyActivityTest.hidden;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InvoiceCheckTest {

	private FpcyActivity activity;

	@Before
	public void open() throws Exception {
		StubServers.start();
		activity = Robolectric.setupActivity(FpcyActivity.class);
	}

	private EditText field(int id) {
		return (EditText) activity.findViewById(id);
	}

	/** Types the invoice code and leaves the field, as a user moving on to the number does. */
	private void enterCode(String code) throws Exception {
		field(R.id.EditTextFPDM).requestFocus();
		field(R.id.EditTextFPDM).setText(code);
		field(R.id.EditTextFPHM).requestFocus();
		StubServers.waitFor(() -> true);
	}

	private String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Clicks a button and waits for the answer's dialog that follows the progress dialog. */
	private String answer(int button) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		activity.findViewById(button).performClick();
		StubServers.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return message();
	}

	private String query(String number) throws Exception {
		field(R.id.EditTextFPHM).setText(number);
		return answer(R.id.btnQuery);
	}

	private Spinner spinner(int id) {
		return (Spinner) activity.findViewById(id);
	}

	@Test
	public void leavingTheCodeShowsItsRegionAndFields() throws Exception {
		enterCode("44001234567");
		assertEquals("发票代码应该为12为数字！", message());

		enterCode("440012345678");
		assertEquals("所属地区：广东省", ((TextView) activity.findViewById(R.id.dq)).getText().toString());
		assertEquals(2, spinner(R.id.spinnerDQ).getCount());
		assertEquals(View.VISIBLE, spinner(R.id.FPLBspinner).getVisibility());
		assertFalse(hidden(field(R.id.EditTextFPJE)));
		assertTrue(hidden(field(R.id.EditTextNSRSBH)));

		enterCode("330012345678");
		assertEquals("该发票代码所在地区没有开通！", message());
		assertEquals(View.INVISIBLE, spinner(R.id.spinnerDQ).getVisibility());
		assertEquals("330012345678", field(R.id.EditTextFPDM).getText().toString());
	}

	@Test
	public void subRegionShowsItsOwnFields() throws Exception {
		enterCode("440012345678");
		spinner(R.id.spinnerDQ).setSelection(1);
		StubServers.waitFor(() -> !hidden(field(R.id.EditTextNSRSBH)));
		StubServers.waitFor(() -> true);
		assertEquals("深圳市", spinner(R.id.spinnerDQ).getSelectedItem());
		assertFalse(hidden(field(R.id.EditTextNSRSBH)));
		assertTrue(hidden(field(R.id.EditTextFPJE)));
		assertEquals(View.INVISIBLE, spinner(R.id.FPLBspinner).getVisibility());
	}

	@Test
	public void chosenCategoryGoesWithTheQuery() throws Exception {
		enterCode("440012345678");
		field(R.id.EditTextFPJE).setText("100.00");
		field(R.id.EditTextKPRQ).setText("2026-11-20");
		assertEquals("发票类别不符\n\r", query("00000002"));
		spinner(R.id.FPLBspinner).setSelection(1);
		assertTrue(query("00000002").startsWith("查验结果：发票真实有效\n\r"));
	}

	@Test
	public void captchaButtonFetchesANewImage() throws Exception {
		enterCode("110012345678");
		ImageView captcha = (ImageView) activity.findViewById(R.id.ImageViewCaptcha);
		Bitmap first = ((BitmapDrawable) captcha.getDrawable()).getBitmap();
		activity.findViewById(R.id.btnGetCaptcha).performClick();
		StubServers.waitFor(() -> ((BitmapDrawable) captcha.getDrawable()).getBitmap() != first);
		assertNotSame(first, ((BitmapDrawable) captcha.getDrawable()).getBitmap());

		field(R.id.EditTextFPDM).setText("330012345678");
		assertEquals("获取验证码图片失败！", answer(R.id.btnGetCaptcha));
	}

	@Test
	public void queryShowsTheServersFindings() throws Exception {
		enterCode("440012345678");
		spinner(R.id.spinnerDQ).setSelection(1);
		StubServers.waitFor(() -> !hidden(field(R.id.EditTextNSRSBH)));
		field(R.id.EditTextSWDJH).setText("440300123456789");
		field(R.id.EditTextNSRSBH).setText("91440300MA5ABCDE1X");
		field(R.id.EditTextKPDW).setText("深圳市南山科技有限公司");
		field(R.id.EditTextFKFMC).setText("王五");
		field(R.id.EditTextKPJE).setText("2680.50");
		field(R.id.EditTextCXM).setText("8866");
		field(R.id.EditTextTXM).setText("6901234567890");
		assertEquals("查验结果：发票真实有效\n\r发票代码：440012345678\n\r发票号码：00000003\n\r开票单位：深圳市南山科技有限公司\n\r"
				+ "付款方名称：王五\n\r开票日期：2026-10-08\n\r开票金额：2680.50\n\r", query("00000003"));
		field(R.id.EditTextKPJE).setText("2680.00");
		assertEquals("开票金额不符\n\r", query("00000003"));

		field(R.id.EditTextFPHM).setText("0000003");
		activity.findViewById(R.id.btnQuery).performClick();
		assertEquals("发票号码必须为8位！", message());
		field(R.id.EditTextFPDM).setText("44001234567");
		activity.findViewById(R.id.btnQuery).performClick();
		assertEquals("发票代码应该为12位数字！", message());
		field(R.id.EditTextFPDM).setText("330012345678");
		activity.findViewById(R.id.btnQuery).performClick();
		assertEquals("该地区还没有开通发票查验！", message());

		enterCode("110012345678");
		field(R.id.EditTextFPMM).setText("20261201");
		field(R.id.EditTextCaptchaValue).setText("0000");
		assertEquals("验证码错误\n\r", query("00000001"));
	}

	@Test
	public void resetClearsAndHidesTheForm() throws Exception {
		enterCode("440012345678");
		activity.findViewById(R.id.btnRest).performClick();
		assertEquals("", field(R.id.EditTextFPDM).getText().toString());
		assertEquals("所属地区：", ((TextView) activity.findViewById(R.id.dq)).getText().toString());
		assertTrue(hidden(field(R.id.EditTextFPJE)));
		assertEquals(View.INVISIBLE, spinner(R.id.spinnerDQ).getVisibility());
		assertEquals(View.INVISIBLE, spinner(R.id.FPLBspinner).getVisibility());
	}
}
