/*
 * Splash screen that first checks the app's signing info against one fixed value. On a mismatch it
 * blocks startup with a dialog offering download and uninstall. Otherwise it starts UUID
 * initialization, and the UUID callbacks are turned into handler messages. On success the app
 * opens MainActivity, and on failure it shows an error dialog that closes the app. While no UUID
 * exists yet, a looping dot animation runs on the same handler until onDestroy clears it.
 */
package com.iflytek.xiri.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.vaf.mobie.UUID;
import com.iflytek.xiri.mobile.util.MyUtil;

public class Welcome extends Activity {

	private TextView mDots_tv;
	private LinearLayout mInit_ll;
	private LinearLayout mMainView = null;
	private Dialog mSignIsError;
	private int mCurrCount = 0;
	/**
	 * Three HTML frames of the loading dots, each drawing a different dot larger; message 3 steps
	 * through them.
	 */
	private String[] dotsStrings = {
			"<font color='#FFFFFF'>.<small><small>..</font>",
			"<font color='#FFFFFF'><small><small>.<big><big>.<small><small>.</font>",
			"<font color='#FFFFFF'><small><small>..<big><big>.</font>" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/*
		 * Remove Title Bar And Set is Fullscreen
		 */
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.welcome);

		mMainView = (LinearLayout) findViewById(R.id.welcome_main_view);
		mInit_ll = (LinearLayout) findViewById(R.id.init_ll);
		mDots_tv = (TextView) findViewById(R.id.dynamic_dots);
		mDots_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		// On a mismatch the layout is replaced and a non-cancelable dialog is shown. It either
		// opens the download page and starts uninstalling this package, or just closes; neither
		// path reaches MainActivity.
		if (!checkSign()) {
			// 若签名不同，显示安装版本信息 
			setContentView(R.layout.before_start);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("您安装的星河遥控是非官方版本，请卸载并下载安装官方版本。");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							Intent openDownLoad = new Intent();
							openDownLoad.setAction(Intent.ACTION_VIEW);
							openDownLoad
									.setData(Uri
											.parse("http://download.example/mobileassistor/download/ "));
							startActivity(openDownLoad);
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_DELETE);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setData(Uri
									.parse("package:com.iflytek.xiri.mobile"));
							startActivity(intent);
							finish();
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
						}
					});
			mSignIsError = builder.create();
			mSignIsError.setCancelable(false);
			mSignIsError.show();
			
		} else {
			// Callbacks are forwarded as messages so the UI work runs on the main thread. onOK
			// leads to message 1 after 200 ms, and onError sends message 2 at once.
			UUID.init(this, new UUID.UUIDListener() {
				@Override
				public void onOK() {
					mHandler.postDelayed(new Runnable() {
						public void run() {
							mHandler.sendMessage(mHandler.obtainMessage(1));
						}
					}, 200);
				}

				@Override
				public void onError() {
					mHandler.sendMessage(mHandler.obtainMessage(2));
				}
			});
			// When no UUID is stored yet, the progress row is shown with frame 0. The animation
			// loop then starts with frame 1 after 400 ms.
			if (TextUtils.isEmpty(UUID.getUUID())) {
				mInit_ll.setVisibility(View.VISIBLE);
				mDots_tv.setText(Html.fromHtml(dotsStrings[0]));
				mCurrCount = 1;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mHandler.sendMessage(mHandler.obtainMessage(3));
					}
				}, 400);
			}
		}

	}
	/**
	 * Only an exact match with the fixed string passes. A null result from MyUtil fails, since
	 * equals is called on the literal.
	 */
	private boolean checkSign() {
		String sign = MyUtil.getSignedInfo(this, getPackageName());
		
		if ("3082022d30820196a003020102020450a0f2fe300d06092a864886f70d0101050500305b310e300c060355040613057878787878310d300b0603550408130478787878310e300c0603550407130568656665693110300e060355040a130769666c7974656b310b3009060355040b1302636f310b3009060355040313026c79301e170d3132313131323133303034365a170d3337313130363133303034365a305b310e300c060355040613057878787878310d300b0603550408130478787878310e300c0603550407130568656665693110300e060355040a130769666c7974656b310b3009060355040b1302636f310b3009060355040313026c7930819f300d06092a864886f70d010101050003818d003081890281810082f63180ca9b6c8a51d461dcaf3b08a502830a8b7bd93934db2b02be5400129a09eabf481a09c0a66ad5d40753875d533c06602118f44ba769d9d3041042cc9e0440977dc8456978f722970313ea2432d02340ad26db73a6846e1f44c2e8fbbbfaff155f93c7fc186e000418747ccc03f646d49caa87146a793d112bebc2782b0203010001300d06092a864886f70d0101050500038181006ac34a5885c9449b882598ce745e4282618d7cf6de6545d09f1932a5d54f272f0b70200bcc0d1b1604da46864b5cc79867f7aa880483d78cf5bbbdde6319fbafc4f5757f7d84d9014751dc03180d0548a2334abb8dab119d529b34a3cd450ffbb23643aa86e4e6cb6e947c698b673ac2f8faa35254882b6a6c3a294f302c81c6"
				.equals(sign)) {
			return true;
		}
		return false;
	}
	/**
	 * Message 1 opens MainActivity and closes this screen. Message 2 shows the init-failure
	 * dialog. Message 3 advances the dots and reschedules itself.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Intent intent = new Intent(Welcome.this, MainActivity.class);
				startActivity(intent);
				finish();
			} else if (msg.what == 2) {
				final Dialog dialog = new Dialog(Welcome.this,
						R.style.updatedialog);
				dialog.setContentView(R.layout.dialog_init_fail_tip);
				Button btn = (Button) dialog.findViewById(R.id.finish_btn);
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
				// Any dismissal also finishes the activity. This includes Back, since only outside
				// touches are disabled.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface arg0) {
						finish();
					}
				});
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} else if (msg.what == 3) {
				// Trace: onCreate shows frame 0 and sets the count to 1, so the frames run 1, then
				// 2, then the count reaches 3 and wraps to 0. The result is the cycle 0, 1, 2
				// every 400 ms.
				mDots_tv.setText(Html.fromHtml(dotsStrings[mCurrCount]));
				mCurrCount++;
				if (2 < mCurrCount) {
					mCurrCount = 0;
				}
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mHandler.sendMessage(mHandler.obtainMessage(3));
					}
				}, 400);
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed, so the splash cannot be left while initialization or the signature
		// dialog is showing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the dot animation and any pending message with the activity.
		mHandler.removeCallbacksAndMessages(null);
		// 清除背景设置
		mMainView.setBackgroundDrawable(null);
	}

}
