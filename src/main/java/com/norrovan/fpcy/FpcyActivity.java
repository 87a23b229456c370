/*
 * Drives a single form screen. When edtFPDM loses focus, its 12-character value is posted to the
 * GetDQInfo endpoint, and the JSON reply decides which input fields, which of the region and FPLB
 * spinners, and whether the captcha row are shown. Queries and captcha fetches run on worker
 * threads. These store their results in the shared reString and bitmap fields, then post a message
 * to handler, which hides the progress dialog and shows the outcome on the UI thread. The chosen
 * region and FPLB value live in currentItem and FPLB and go out with every request. On creation it
 * also compares the installed versionCode with a server version list, and can download a newer
 * package and open the installer.
 */
package com.norrovan.fpcy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norrovan.fpcy.util.NetUtil;
import com.norrovan.fpcy.util.Network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FpcyActivity extends Activity {

	private TextView txtDQ;
	private TextView txtQY;
	private TextView txtFPLB;
	
	private Button btnGetCaptcha;
	private Button btnQuery;
	private Button btnRest;
	private ImageButton imageButton;

	private EditText edtFPDM;
	private EditText edtFPHM;
	private EditText edtFPMM;
	private EditText edtFPJE;
	private EditText edtKPRQ;
	private EditText edtSWDJH;
	
	private EditText edtNSRSBH;
	
	private EditText edtKPDW;
	private EditText edtFKFMC;
	private EditText edtKPJE;
	private EditText edtCXM;
	private EditText edtTXM;
	private EditText edtCaptcha;

	private ImageView viewCaptcha;

	private Spinner spinner;
	private ArrayAdapter<String> adapter;

	private Spinner FPLBspinner;
	private ArrayAdapter<String> FPLBadapter;

	/**
	 * Message.what codes that tell handler which worker finished; each worker puts its status in
	 * arg1, with 1 meaning success and -1 meaning failure.
	 */
	private static final int GET_IMAGE_MESSAGE = 1;
	private static final int FPCY_MESSAGE = 2;
	
	/**
	 * One progress dialog shared by the query and captcha flows; handler hides it when either
	 * worker reports back.
	 */
	private ProgressDialog dialog;

	/** 创建下拉列表 **/
	public void createSpinner() {

		// Starts empty; setElementVisable later fills it from the comma-separated "regions" value
		// of a GetDQInfo reply, so this adapter must exist before that method runs.
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // 设置样式
		spinner.setAdapter(adapter);

		// 选择监听
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Remembering the region here matters because CheckInvoice and getCaptcha both
				// send currentItem as the "region" parameter.
				currentItem = adapter.getItem(position);

				// Asks GetDQInfo again with the same code plus the chosen region, so the reply can
				// show a different set of fields for that region.
				JSONObject jsonObject = getDqInfo(edtFPDM.getText().toString().trim(),currentItem);
				if (jsonObject != null) {
					// Flag 1 tells setElementVisable not to refill the region adapter, which would
					// otherwise fire this listener again.
					setElementVisable(jsonObject,1);
					parent.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

	}

	/** 创建发票类别下拉列表 **/
	public void createFPLBSpinner() {

		// Filled by setElementVisable from the "fplb" value of a GetDQInfo reply; empty until
		// then.
		FPLBadapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);

		FPLBadapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // 设置样式
		FPLBspinner.setAdapter(FPLBadapter);

		// 选择监听
		FPLBspinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The chosen value is sent as the "fplb" parameter of CheckInvoice; restElement
				// and the edtFPDM focus listener set it back to "".
				FPLB = FPLBadapter.getItem(position);
				parent.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The custom title feature must be requested before setContentView, or the window rejects
		// it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.fpcy);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.titlebar);
		ImageButton editButton = (ImageButton) findViewById(R.id.edit_button);
		editButton.setVisibility(View.INVISIBLE);
		// The return value is not kept here; NetUtil.doPost and getCaptchaImg are the calls that
		// later send requests.
		NetUtil.getHttpClient();		

		btnQuery = (Button) findViewById(R.id.btnQuery);
		btnGetCaptcha = (Button) findViewById(R.id.btnGetCaptcha);
		btnRest = (Button) findViewById(R.id.btnRest);
		imageButton = (ImageButton) findViewById(R.id.back_button);

		edtFPDM = (EditText) findViewById(R.id.EditTextFPDM);
		edtFPHM = (EditText) findViewById(R.id.EditTextFPHM);
		spinner = (Spinner) findViewById(R.id.spinnerDQ);

		edtFPMM = (EditText) findViewById(R.id.EditTextFPMM);
		edtFPJE = (EditText) findViewById(R.id.EditTextFPJE);
		edtKPRQ = (EditText) findViewById(R.id.EditTextKPRQ);
		edtSWDJH = (EditText) findViewById(R.id.EditTextSWDJH);
		edtNSRSBH = (EditText) findViewById(R.id.EditTextNSRSBH);
		edtKPDW = (EditText) findViewById(R.id.EditTextKPDW);
		edtFKFMC = (EditText) findViewById(R.id.EditTextFKFMC);
		edtKPJE = (EditText) findViewById(R.id.EditTextKPJE);
		edtCXM = (EditText) findViewById(R.id.EditTextCXM);
		edtTXM = (EditText) findViewById(R.id.EditTextTXM);
		edtCaptcha = (EditText) findViewById(R.id.EditTextCaptchaValue);
		viewCaptcha = (ImageView) findViewById(R.id.ImageViewCaptcha);

		txtDQ = (TextView) findViewById(R.id.dq);
		txtQY = (TextView) findViewById(R.id.dqxz);
		txtFPLB = (TextView) findViewById(R.id.FPLBtxt);
		FPLBspinner = (Spinner) findViewById(R.id.FPLBspinner);

		// Cancelable, so the user can back out of a slow request; the worker still posts its
		// message, and handler then calls hide.
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		
		// 加载下拉列表
		createSpinner();
		createFPLBSpinner();
		
		// 重置界面元素
		restElement(0);
		
		txtDQ.setText("所属地区：");
		edtFPDM.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The lookup runs only when focus leaves, so a partly typed code is never sent.
				EditText clickEditText = (EditText) v;
				if (!hasFocus) {
					// A new code cancels any region or FPLB choice made for the previous code.
					currentItem = "";
					FPLB = "";
					String text = clickEditText.getText().toString().trim();
					// The length check counts characters only; for example, "12345678901" (11
					// characters) shows the error and sends nothing.
					if (text.length() != 12) {
						dialogbox("发票代码应该为12为数字！");
					} else {
						
						// An empty region asks for the code's default region; getDqInfo has
						// already shown a message and reset the form if it returns null.
						JSONObject jsonObject = getDqInfo(text,"");
						if (jsonObject != null) {
							try {
								txtDQ.setText("所属地区："
										+ jsonObject.getString("dqmc"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The earlier edtFPHM value is cleared because the field layout may
							// change for the new code.
							edtFPHM.setText("");
							setElementVisable(jsonObject,0);
						}
					}
				}
			}

		});

		imageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(FpcyActivity.this)
						.setTitle("提示")
						.setMessage("确定要退出发票查验客户端吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// 退出程序
										finish();
									}
								})
						.setNeutralButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();
			}
		});
		
		btnQuery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				
				String fpdm = edtFPDM.getText().toString().trim();
				// validate shows its own message on failure, so nothing more is needed when it
				// returns false.
				if (validate(fpdm)) {
					dialog.setMessage("正在查询验证...");
					dialog.show();
					// The request runs off the UI thread; its result reaches handler through
					// reString and an FPCY_MESSAGE whose arg1 holds the status.
					new Thread() {
						public void run() {
							String url="";
							// Stays -1 unless doPost returns a non-empty string, so an exception
							// and an empty reply are reported the same way.
							int status = -1;
							try {
								List<NameValuePair> params = new ArrayList<NameValuePair>();
								String fpdm = edtFPDM.getText().toString();
								String fphm = edtFPHM.getText().toString();
								String fpmm = edtFPMM.getText().toString();
								String fpje = edtFPJE.getText().toString();
								String kprq = edtKPRQ.getText().toString();
								String swdjh = edtSWDJH.getText().toString();
								String nsrsbh = edtNSRSBH.getText().toString();
								String kpdw = edtKPDW.getText().toString();
								String fkfmc = edtFKFMC.getText().toString();
								String kpje = edtKPJE.getText().toString();
								String cxm = edtCXM.getText().toString();
								String txm = edtTXM.getText().toString();
								String yzm = edtCaptcha.getText().toString();
								url = urlString
										+ "CheckInvoice";
								params.add(new BasicNameValuePair("dm", fpdm));
								params.add(new BasicNameValuePair("hm", fphm));
								params.add(new BasicNameValuePair("mm", fpmm));
								params.add(new BasicNameValuePair("fpje", fpje));
								params.add(new BasicNameValuePair("kprq", kprq));
								// The edtSWDJH value goes out under the key "nsrnbm", not under a
								// key spelled after the field.
								params.add(new BasicNameValuePair("nsrnbm", swdjh));
								params.add(new BasicNameValuePair("nsrsbh", nsrsbh));
								params.add(new BasicNameValuePair("kpdw", kpdw));
								params.add(new BasicNameValuePair("fkfmc", fkfmc));
								params.add(new BasicNameValuePair("kpje", kpje));
								params.add(new BasicNameValuePair("fpcxm", cxm));
								params.add(new BasicNameValuePair("yzm", yzm));
								params.add(new BasicNameValuePair("txm", txm));
								// Both of these are "" unless a spinner choice has been made for
								// the current code.
								params.add(new BasicNameValuePair("region", currentItem));
								params.add(new BasicNameValuePair("fplb", FPLB));

								reString = NetUtil.doPost(url, params);

								// 请求失败时doPost返回空串
								if (reString.length() > 0) status = 1;

							} catch (Exception e) {
								e.printStackTrace();
							}

							Message msg_listData = new Message();
							msg_listData.what = FPCY_MESSAGE;
							msg_listData.arg1 = status;
							handler.sendMessage(msg_listData);

						}
					}.start();
				}
				
			}
		});
		
		btnGetCaptcha.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the untrimmed edtFPDM text, unlike the focus listener, which trims it.
				getCaptcha(edtFPDM.getText().toString(),currentItem);
				
			}
		});
		
		btnRest.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A full reset in mode 0 also clears currentItem and FPLB, so the next code starts
				// with no region.
				restElement(0);
			}
		});
		

		autoUpdate();
	}
	
	/**
	 * Fetches a new captcha image on a worker thread and hands it to handler through the bitmap
	 * field and a GET_IMAGE_MESSAGE.
	 */
	private void getCaptcha(String fpdm,String region) {
		dialog.setMessage("正在获取验证码...");
		dialog.show();
		
		
		new Thread() {
			public void run() {	
				int status = -1;
				try {
					 
			    	bitmap = NetUtil.getCaptchaImg(fpdm,region);
					// Reached only if getCaptchaImg does not throw; the image is shown only when
					// arg1 is 1.
					status = 1; 
					
				} catch (Exception e) {
					e.printStackTrace();
				}
					
				Message msg_listData = new Message();
				msg_listData.what = GET_IMAGE_MESSAGE;
				msg_listData.arg1 = status;
				handler.sendMessage(msg_listData);

			}
		}.start();
	}
	

	
	/**
	 * Created on the main thread, so its handleMessage runs there and may touch views that the
	 * worker threads must not.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case FPCY_MESSAGE:
				JSONObject jsonObject = null;
				// On success the text starts empty and is built from the reply; on failure it
				// stays as the error text, since jsonObject stays null.
				String result = msg.arg1 > 0 ? "" : "查询验证失败！"; 
				try {
					if (msg.arg1 > 0) jsonObject = new JSONObject(reString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				JSONArray jsonResult = null;
				try {
					if (jsonObject != null) {
						// The messages are read from returnObject.result; if either key is
						// missing, jsonResult stays null and the dialog shows only the starting
						// text, which is empty on success.
						jsonResult = jsonObject.getJSONObject("returnObject").getJSONArray("result");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

                if (jsonResult != null) {
                	int len = jsonResult.length();
                	for (int i=0;i<len;i++){
        				try {
							// Each entry ends with "\n\r"; for ["a","b"] the dialog shows
							// "a\n\rb\n\r".
							result = result + jsonResult.getString(i)+"\n\r";
						} catch (JSONException e) {
							e.printStackTrace();
						}
                     }
                }				
				
				dialog.hide();
				dialogbox(result);
				
				
				break;
				
			case GET_IMAGE_MESSAGE:
				dialog.hide();
				if (msg.arg1 > 0) {
					// bitmap was written by the getCaptcha worker before it sent this message, so
					// the image shown is the one just fetched.
					viewCaptcha.setImageBitmap(bitmap);
				}else{
					new AlertDialog.Builder(FpcyActivity.this)
							.setTitle("提示")
							.setMessage("获取验证码图片失败！")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
										}
									}).show();
				}
				break;
						
			}
			super.handleMessage(msg);
		}
	};
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only one item is added, which is why onOptionsItemSelected does not check which item was
		// chosen.
		menu.add(R.string.menu_about);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item opens AboutActivity.
		startActivity(new Intent(this, AboutActivity.class));
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing here removes the progress dialog when the activity leaves the foreground; a
		// later message from a worker only calls hide on it.
		if (dialog != null) {
	        dialog.dismiss();
	    } 
	}

	/**
	 * Shows or collapses each optional field from the comma-separated "element" string. Entries 2
	 * to 14 each control one field and entries 0 and 1 are not read. flag is 1 when called from
	 * the region spinner and 0 when called from the edtFPDM focus listener.
	 */
	private void setElementVisable(JSONObject json,int flag) {

		String page = null;
		String regions = null;
		String fplbString = null;
		
		try {
			page = json.getString("element");
			regions = json.getString("regions");
			fplbString = json.getString("fplb");		
		} catch (JSONException e1) {
			e1.printStackTrace();
		}		
		
		// For example, "1,1,0,1,0,0,0,0,0,0,1,0,0,1,0" shows the edtFPJE field, the captcha row
		// and the region spinner, and collapses the other optional fields.
		String[] pageList = page.split(",");

		// 发票密码
		if ("0".endsWith(pageList[2])) {
			edtFPMM
					.setLayoutParams(new LinearLayout.LayoutParams(
							0, 0, 1.0f));
			edtFPMM.setFocusableInTouchMode(false);
			edtFPMM.setFocusable(false);
		} else {
			// FILL_PARENT width with WRAP_CONTENT height brings back a normal one-line field; the
			// same pair is used for every field shown below.
			edtFPMM
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT,
							1.0f));
			edtFPMM.setFocusableInTouchMode(true);
			edtFPMM.setFocusable(true);
		}

		// 发票金额
		if ("0".endsWith(pageList[3])) {
			edtFPJE
					.setLayoutParams(new LinearLayout.LayoutParams(
							0, 0, 1.0f));
			edtFPJE.setFocusableInTouchMode(false);
			edtFPJE.setFocusable(false);
		} else {
			edtFPJE
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT,
							1.0f));
			edtFPJE.setFocusableInTouchMode(true);
			edtFPJE.setFocusable(true);
		}

		// 开票日期
		if ("0".endsWith(pageList[4])) {
			edtKPRQ
					.setLayoutParams(new LinearLayout.LayoutParams(
							0, 0, 1.0f));
			edtKPRQ.setFocusableInTouchMode(false);
			edtKPRQ.setFocusable(false);
		} else {
			edtKPRQ
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT,
							1.0f));
			edtKPRQ.setFocusableInTouchMode(true);
			edtKPRQ.setFocusable(true);
		}

		// 税务登记号
		if ("0".endsWith(pageList[5])) {
			edtSWDJH
					.setLayoutParams(new LinearLayout.LayoutParams(
							0, 0, 1.0f));
			edtSWDJH.setFocusableInTouchMode(false);
			edtSWDJH.setFocusable(false);
		} else {
			edtSWDJH
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT,
							1.0f));
			edtSWDJH.setFocusableInTouchMode(true);
			edtSWDJH.setFocusable(true);
		}
		
		// 纳税人识别号
		if ("0".endsWith(pageList[6])) {
			edtNSRSBH
					.setLayoutParams(new LinearLayout.LayoutParams(
							0, 0, 1.0f));
			edtNSRSBH.setFocusableInTouchMode(false);
			edtNSRSBH.setFocusable(false);
		} else {
			edtNSRSBH
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT,
							1.0f));
			edtNSRSBH.setFocusableInTouchMode(true);
			edtNSRSBH.setFocusable(true);
		}

		// 开票单位
		if ("0".endsWith(pageList[7])) {
			edtKPDW
					.setLayoutParams(new LinearLayout.LayoutParams(
							0, 0, 1.0f));
			edtKPDW.setFocusableInTouchMode(false);
			edtKPDW.setFocusable(false);
		} else {
			edtKPDW
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT,
							1.0f));
			edtKPDW.setFocusableInTouchMode(true);
			edtKPDW.setFocusable(true);
		}

		// 付款方名称
		if ("0".endsWith(pageList[8])) {
			edtFKFMC
					.setLayoutParams(new LinearLayout.LayoutParams(
							0, 0, 1.0f));
			edtFKFMC.setFocusableInTouchMode(false);
			edtFKFMC.setFocusable(false);
		} else {
			edtFKFMC
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT,
							1.0f));
			edtFKFMC.setFocusableInTouchMode(true);
			edtFKFMC.setFocusable(true);
		}

		// 开票金额
		if ("0".endsWith(pageList[9])) {
			edtKPJE
					.setLayoutParams(new LinearLayout.LayoutParams(
							0, 0, 1.0f));
			edtKPJE.setFocusableInTouchMode(false);
			edtKPJE.setFocusable(false);
		} else {
			edtKPJE
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT,
							1.0f));
			edtKPJE.setFocusableInTouchMode(true);
			edtKPJE.setFocusable(true);
		}

		// 验证码
		if ("0".endsWith(pageList[10])) {
			// Hiding the button and shrinking the image and input to zero removes the whole
			// captcha row.
			btnGetCaptcha.setVisibility(View.INVISIBLE);
			
			edtCaptcha
					.setLayoutParams(new LinearLayout.LayoutParams(
							0, 0, 1.0f));
			viewCaptcha.setLayoutParams(new LinearLayout.LayoutParams(
							0, 0, 1.0f));
			edtCaptcha.setFocusableInTouchMode(false);
			edtCaptcha.setFocusable(false);
		} else {
			btnGetCaptcha.setVisibility(View.VISIBLE);
			edtCaptcha
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT,
							1.0f));
			// Sets the captcha image to a fixed 180x30 size, and FIT_XY stretches the server image
			// to fill it whatever its size.
			viewCaptcha.setLayoutParams(new LinearLayout.LayoutParams(
					180,
					30, 1.0f));
			edtCaptcha.setFocusableInTouchMode(true);
			edtCaptcha.setFocusable(true);
			
            viewCaptcha.setScaleType(ScaleType.FIT_XY);
            
			try {
				// Unlike the getCaptcha button, this fetch runs on the calling thread and sets the
				// image straight away, without going through handler.
				bitmap = NetUtil.getCaptchaImg(
										edtFPDM.getText().toString().trim(),
										currentItem);
			} catch (Exception e) {
				e.printStackTrace();
				dialogbox("获取验证码出错！");
			}
		
			viewCaptcha.setImageBitmap(bitmap);
		}

		if ("0".endsWith(pageList[11])) {
			edtCXM
					.setLayoutParams(new LinearLayout.LayoutParams(
							0, 0, 1.0f));
			edtCXM.setFocusableInTouchMode(false);
			edtCXM.setFocusable(false);
		} else {
			edtCXM
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT,
							1.0f));
			edtCXM.setFocusableInTouchMode(true);
			edtCXM.setFocusable(true);
		}
		
		if ("0".endsWith(pageList[12])) {
			edtTXM
					.setLayoutParams(new LinearLayout.LayoutParams(
							0, 0, 1.0f));
			edtTXM.setFocusableInTouchMode(false);
			edtTXM.setFocusable(false);
		} else {
			edtTXM
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT,
							1.0f));
			edtTXM.setFocusableInTouchMode(true);
			edtTXM.setFocusable(true);
		}

		// 地区
		if ("0".endsWith(pageList[13])) {
			// When the region spinner itself triggered this call, it stays as it is even if the
			// new reply hides the region entry, so the user can still change the choice.
			if (flag != 1) {
				txtQY
						.setLayoutParams(new LinearLayout.LayoutParams(
								0, 0, 1.0f));
				spinner
						.setLayoutParams(new LinearLayout.LayoutParams(
								0, 0, 1.0f));
				spinner.setFocusableInTouchMode(false);
				spinner.setFocusable(false);
				spinner.setVisibility(View.INVISIBLE);				
			}
		} else {
			txtQY
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT,
							1.0f));
			spinner
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT,
							1.0f));

			spinner.setVisibility(View.VISIBLE);			

			// 下拉列表自己选中的地区（flag为1）不再重置列表，否则重置又会触发选择
			if (regions != null && flag != 1) {
				String[] region = regions.split(",");
				ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner
						.getAdapter();
				adapter.clear();
				for (int i = 0; i < region.length; i++) {
					adapter.add(region[i]);
				}
				spinner.setAdapter(adapter);

			}
			spinner.setFocusableInTouchMode(true);
			spinner.setFocusable(true);
		}

		// 发票类别
		if ("0".endsWith(pageList[14])) {
			txtFPLB
					.setLayoutParams(new LinearLayout.LayoutParams(
							0, 0, 1.0f));
			FPLBspinner
					.setLayoutParams(new LinearLayout.LayoutParams(
							0, 0, 1.0f));
			FPLBspinner.setFocusableInTouchMode(false);
			FPLBspinner.setFocusable(false);
			FPLBspinner.setVisibility(View.INVISIBLE);
		} else {
			txtFPLB
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT,
							1.0f));
			FPLBspinner
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT,
							1.0f));
			FPLBspinner.setVisibility(View.VISIBLE);

			// The FPLB list is refilled every time, unlike the region list, since this spinner's
			// listener only stores the choice and makes no request.
			if (fplbString != null) {
				String[] fplbs = fplbString.split(",");
				ArrayAdapter<String> FPLBadapter = (ArrayAdapter<String>) FPLBspinner
						.getAdapter();
				FPLBadapter.clear();
				for (int i = 0; i < fplbs.length; i++) {
					FPLBadapter.add(fplbs[i]);
				}
				FPLBspinner.setAdapter(FPLBadapter);
			}
			FPLBspinner.setFocusableInTouchMode(true);
			FPLBspinner.setFocusable(true);
		}
		
	}
	
	/**
	 * Mode 0 is a full reset that also hides the region spinner and clears currentItem. Mode 1
	 * keeps the region spinner and currentItem, so the user can pick another region after a failed
	 * lookup. Both modes clear every text field, including edtFPDM.
	 */
	private void restElement(int mode) {
		txtDQ.setText("所属地区：");
		
		edtFPDM.setText("");
		edtFPHM.setText("");
		edtFPMM.setText("");
		edtFPJE.setText("");
		edtKPRQ.setText("");
		edtSWDJH.setText("");
		edtNSRSBH.setText("");
		edtKPDW.setText("");
		edtFKFMC.setText("");
		edtKPJE.setText("");
		edtCXM.setText("");
		edtTXM.setText("");
		edtCaptcha.setText("");
		
		edtFPMM
				.setLayoutParams(new LinearLayout.LayoutParams(0, 0,
						1.0f));
		edtFPJE
				.setLayoutParams(new LinearLayout.LayoutParams(0, 0,
						1.0f));
		edtKPRQ
				.setLayoutParams(new LinearLayout.LayoutParams(0, 0,
						1.0f));
		edtSWDJH
				.setLayoutParams(new LinearLayout.LayoutParams(0, 0,
						1.0f));
		edtNSRSBH
		.setLayoutParams(new LinearLayout.LayoutParams(0, 0,
				1.0f));
		edtKPDW
				.setLayoutParams(new LinearLayout.LayoutParams(0, 0,
						1.0f));
		edtFKFMC
				.setLayoutParams(new LinearLayout.LayoutParams(0, 0,
						1.0f));
		edtKPJE
				.setLayoutParams(new LinearLayout.LayoutParams(0, 0,
						1.0f));
		edtCXM
				.setLayoutParams(new LinearLayout.LayoutParams(0, 0,
						1.0f));
		edtTXM
				.setLayoutParams(new LinearLayout.LayoutParams(0, 0,
						1.0f));
		edtCaptcha
				.setLayoutParams(new LinearLayout.LayoutParams(0, 0,
						1.0f));

		btnGetCaptcha.setVisibility(View.INVISIBLE);
		viewCaptcha
				.setLayoutParams(new LinearLayout.LayoutParams(0, 0,
						1.0f));
		if (mode == 0) {
			// Must be cleared together with the hidden spinner, or the next CheckInvoice would
			// send a region the user can no longer see.
			currentItem = "";
			txtQY.setLayoutParams(new LinearLayout.LayoutParams(
					0, 0, 1.0f));
			spinner.setLayoutParams(new LinearLayout.LayoutParams(
					0, 0, 1.0f));
			spinner.setVisibility(View.INVISIBLE);
			spinner.setFocusableInTouchMode(false);
			spinner.setFocusable(false);
		}
		
		// The FPLB spinner is always hidden and FPLB cleared, whatever the mode, because each
		// GetDQInfo reply brings its own FPLB list.
		FPLB="";
		txtFPLB.setLayoutParams(new LinearLayout.LayoutParams(
				0, 0, 1.0f));
		FPLBspinner.setLayoutParams(new LinearLayout.LayoutParams(
				0, 0, 1.0f));
		FPLBspinner.setVisibility(View.INVISIBLE);
		FPLBspinner.setFocusableInTouchMode(false);
		FPLBspinner.setFocusable(false);
	}

	/**
	 * Returns true only when the given code has 12 characters, GetDQInfo accepts it, the untrimmed
	 * edtFPDM text has 12 characters and edtFPHM has 8. Each failure shows its own message.
	 */
	private boolean validate(String fpdm) {
		//判断发票代码
		boolean result = false;
		if (fpdm.length() != 12) {
			dialogbox("发票代码应该为12位数字！");
		}else{
			
			// This makes a network call on the calling thread, and a null result means getDqInfo
			// has already shown a message and reset the form.
			JSONObject json = getDqInfo(fpdm,"");
			if (json == null) {
				dialogbox("该地区还没有开通发票查验！");
			}else{
				// Rechecked without trimming, so a code with a trailing space passes the first
				// check but fails here.
				if(edtFPDM.getText().length() != 12){
					dialogbox("发票代码必须为12位！");
					edtFPDM.requestFocus();
				}else if(edtFPHM.getText().length() != 8){
					dialogbox("发票号码必须为8位！");
					edtFPHM.requestFocus();
				}else{
					result = true;
				}
			}
		}
		
		return result;
	}
	
	private void dialogbox(String message){
		
		new AlertDialog.Builder(FpcyActivity.this)
		.setTitle("提示信息")
		.setMessage(message)
		.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						
					}
				}).show();
		
	}
	
	/**
	 * Posts fpdm and region to GetDQInfo and returns the parsed reply, or null. A literal "null"
	 * reply or text that is not valid JSON is handled the same way: a message is shown and the
	 * form is reset.
	 */
	private JSONObject getDqInfo(String fpdm,String region) {
		
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		String url = urlString + "GetDQInfo";
		param.add(new BasicNameValuePair("fpdm", fpdm));
		param.add(new BasicNameValuePair("region", region));
		
		JSONObject json=null;
		
		String s = NetUtil.doPost(url, param);
		
		
		// doPost is expected to return text; the literal "null" is how the server says the code's
		// region has no service.
		if(s.equals("null")){
			dialogbox("该发票代码所在地区没有开通！");
			// With an empty region the whole form is reset (mode 0); with a region chosen, mode 1
			// keeps the region spinner so another region can be tried.
			if (region.equals("")) restElement(0);
			else restElement(1);
			// restElement cleared edtFPDM, so the code the user typed is put back.
			edtFPDM.setText(fpdm);
			
		}else{

			try {
				json = new JSONObject(s);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (json == null) {
				dialogbox("该发票代码所在地区没有开通！");
				if (region.equals("")) restElement(0);
				else restElement(1);
				edtFPDM.setText(fpdm);
			}
		}
		return json;
	}

	String urlString = "http://invoice.example/fpcy/";
	/**
	 * Region chosen in the region spinner; "" means none, and it is sent as-is in that case.
	 */
	private String currentItem="";
	private String FPLB="";
	/**
	 * Written by the CheckInvoice worker thread and read by handler after the FPCY_MESSAGE
	 * arrives.
	 */
	private String reString;
	/**
	 * Set by getCaptcha's worker or by setElementVisable, and shown by viewCaptcha.
	 */
	private Bitmap bitmap;
    //自动版本更新
	public ProgressDialog pBar;
	Config config;
	/**
	 * Created on the main thread so that down can post from the download thread back to the UI
	 * thread.
	 */
	private Handler mhandler=new Handler();
	/**
	 * Server version values filled in by getServerVerCode; newVerCode stays 0 if the server list
	 * is empty.
	 */
	private int newVerCode =0;
	private String newVerName ="";
	
	/**
	 * Runs from onCreate on the calling thread. It shows an update prompt only when the server's
	 * verCode is greater than the installed versionCode, and shows a toast when it is not newer. A
	 * failed fetch or parse shows nothing.
	 */
	public void autoUpdate(){
			
		config = new Config();
		
		if (getServerVerCode()) {
			int vercode = config.getVerCode();
			if(newVerCode > vercode){
				doNewVersionUpdate();
			}else{
				notNewVersionShow();
			}
		}
	}
	
	/**
	 * Not static, because getVerCode and getVerName call the enclosing activity's
	 * getPackageManager.
	 */
	class Config{
		
		private static final String TAG = "Config";
			
		//安装包名称
		public static final String PACKAGE = "com.norrovan.fpcy";
	    //检查版本服务器
		public static final String UPDATE_SERVER = "http://update.example/";
		//更新文件名称
		public static final String UPDATE_APKNAME = "andriod-fpcy.apk";
		//更新包安装文件名
		public static final String UPDATE_SAVENAME = "andriod-fpcy_update.apk";
		//更新版本文件
		public static final String UPDATE_VERJSON = "fpcy.json";
		
		public int getVerCode() {
			int verCode = -1;
			try {
				// Returns -1 if the package is not found, which any server verCode of 0 or more
				// counts as older.
				verCode = getPackageManager().getPackageInfo(PACKAGE, 0).versionCode;
			} catch (NameNotFoundException e) {
				Log.e(TAG, e.getMessage());
			}
			return verCode;
		}
		
		public String getVerName() {
			String verName = "";
			try {
				verName = getPackageManager().getPackageInfo(PACKAGE, 0).versionName;
			} catch (NameNotFoundException e) {
				Log.e(TAG, e.getMessage());
			}
			return verName;
		}	  	
	}


	/**
	 * Reads the first object of the JSON array from the version file into newVerCode and
	 * newVerName. Returns false if the fetch or array parse throws, or if verCode is not an
	 * integer. An empty array still returns true and leaves both fields as they were.
	 */
	public boolean getServerVerCode() {
		boolean result = false;
		try {
			String verjson = Network.getInstance().getContent(
					Config.UPDATE_SERVER + Config.UPDATE_VERJSON);

			JSONArray array = new JSONArray(verjson);
			if (array.length() > 0) {
				JSONObject obj = array.getJSONObject(0);
				try {
					newVerCode = Integer.parseInt(obj.getString("verCode"));
					newVerName = obj.getString("verName");
				} catch (Exception e) {
					// A bad verCode resets both fields and returns false, so autoUpdate shows no
					// prompt and no toast.
					newVerCode = -1;
					newVerName = "";
					return result;
				}
			}
			result = true;

		} catch (Exception e) {

		}
		return result;
	}
	
	private void doNewVersionUpdate() {
		
		Dialog dialog = new AlertDialog.Builder(FpcyActivity.this)
		.setTitle("软件更新")
		.setMessage("发现新版本，是否更新？")
		// 设置内容
		.setPositiveButton("更新",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// The progress dialog is built here but shown by downFile, which also
						// hides it again later through down.
						pBar = new ProgressDialog(FpcyActivity.this);    //进度条，在下载的时候用
						pBar.setTitle("正在下载");
						pBar.setMessage("请稍候...");
						pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						downFile(Config.UPDATE_SERVER + Config.UPDATE_APKNAME);
						
					}
				})
		.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int whichButton) {
					}
				}).create();// 创建
		// 显示对话框
		dialog.show();
	}
	
	/**
	 * Streams the file in 1024-byte chunks to UPDATE_SAVENAME on external storage on a worker
	 * thread, then calls down. Any ClientProtocolException or IOException only logs a stack trace,
	 * so pBar stays showing.
	 */
	void downFile(final String url) { 
		pBar.show();   
		new Thread(){    
			public void run() {     
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if(is!=null){
						// Each download writes over the same file name, which is the path update
						// later opens.
						File file = new File(Environment.getExternalStorageDirectory(),Config.UPDATE_SAVENAME);
						fileOutputStream = new FileOutputStream(file);
						
						byte[] b = new byte[1024];
						int j = 0;
						while( (j = is.read(b))!=-1){
							fileOutputStream.write(b,0,j);
						}
						is.close();
					}	
					fileOutputStream.flush();
					if(fileOutputStream != null){
						fileOutputStream.close();
					}
					// Called from the worker thread; down moves the UI work onto the main thread.
					down();		
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}  
			}.start();     
	}
	
	void down() {
	        // Posting through mhandler is needed because pBar and startActivity must be touched
	        // from the UI thread.
	        mhandler.post(new Runnable() {
	            @Override
	            public void run() {
	                pBar.cancel();
	                update();
	            }
	        });
	    }
	    
	 /**
	  * Opens the downloaded file with the package-archive MIME type, so the system installer
	  * handles it; the path must match the one downFile wrote.
	  */
	 void update() {
	       Intent intent = new Intent(Intent.ACTION_VIEW);
	       intent.setDataAndType(Uri.fromFile(new File(Environment
	       .getExternalStorageDirectory(), Config.UPDATE_SAVENAME)), "application/vnd.android.package-archive");
	       startActivity(intent);
	 } 
	    
	private void notNewVersionShow() {		
		Toast.makeText(getApplicationContext(), "已经是最新版,不需要升级",
				Toast.LENGTH_LONG).show();		
	}

}
