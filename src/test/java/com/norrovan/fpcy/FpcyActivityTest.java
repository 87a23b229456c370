package com.norrovan.fpcy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FpcyActivityTest {

	private FpcyActivity start() throws Exception {
		return (FpcyActivity) FpcyStart.launch();
	}

	static boolean hidden(View view) {
		return view.getLayoutParams().width == 0 && view.getLayoutParams().height == 0;
	}

	@Test
	public void launcherOpensTheFormWithItsTitleBarAndOptionalFieldsHidden() throws Exception {
		FpcyActivity activity = start();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.back_button).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.edit_button).getVisibility());
		assertEquals("所属地区：", ((TextView) activity.findViewById(R.id.dq)).getText().toString());
		for (int id : new int[] { R.id.EditTextFPMM, R.id.EditTextFPJE, R.id.EditTextKPRQ, R.id.EditTextSWDJH,
				R.id.EditTextNSRSBH, R.id.EditTextKPDW, R.id.EditTextFKFMC, R.id.EditTextKPJE, R.id.EditTextCXM,
				R.id.EditTextTXM, R.id.EditTextCaptchaValue, R.id.ImageViewCaptcha, R.id.dqxz, R.id.FPLBtxt }) {
			assertTrue(hidden(activity.findViewById(id)));
		}
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.spinnerDQ).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.FPLBspinner).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnGetCaptcha).getVisibility());
	}

	@Test
	public void backButtonAsksBeforeExit() throws Exception {
		FpcyActivity activity = start();
		activity.findViewById(R.id.back_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出发票查验客户端吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.back_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuOpensTheAboutScreenWithoutTitle() throws Exception {
		FpcyActivity activity = start();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("关于", menu.getItem(0).getTitle().toString());
		shadowOf(activity).clickMenuItem(menu.getItem(0).getItemId());
		Intent next = shadowOf(activity).getNextStartedActivity();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
		assertTrue(about.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(about.getString(R.string.about_title), ((TextView) about.findViewById(R.id.about_title)).getText().toString());
		assertEquals(about.getString(R.string.about_content), ((TextView) about.findViewById(R.id.about_content)).getText().toString());
	}
}
