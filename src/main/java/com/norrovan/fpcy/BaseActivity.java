/*
 * Base activity that lets subclasses ask the user to confirm before the current activity closes.
 */
package com.norrovan.fpcy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class BaseActivity extends Activity {
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Builds and shows the confirmation dialog at once; only the positive button calls finish,
	 * which closes this activity alone.
	 */
	protected void doExit(){
		new AlertDialog.Builder(this).setTitle("提示").setMessage("确定要退出发票查验客户端吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setNeutralButton("取消",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();

	}
}
