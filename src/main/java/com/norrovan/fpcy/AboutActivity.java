/*
 * Shows the about screen as a full-window layout with no title bar.
 */
package com.norrovan.fpcy;

import android.os.Bundle;
import android.view.Window;

public class AboutActivity extends BaseActivity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because requesting a window feature after the content
		// is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.about);
	}
}
