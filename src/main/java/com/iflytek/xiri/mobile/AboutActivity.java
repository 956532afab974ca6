/*
 * Sets up the about screen, which shows the app version, goes back, checks for updates, and opens
 * a hidden version and channel dialog after a fast run of taps on the about text. Taps on the
 * about text, back button, update button and dialog dismiss button all go to the one onClick
 * switch. The update manager is made only when a networked update tap first needs it, and is
 * released on back key, pause and destroy. Volume keys are sent on through RemoteVAF instead of
 * being handled here.
 */
package com.iflytek.xiri.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.vaf.mobie.MyLog;
import com.iflytek.vaf.mobie.RemoteVAF;
import com.iflytek.xiri.mobile.update.UpdateManager;
import com.iflytek.xiri.mobile.util.MyToast;
import com.iflytek.xiri.mobile.util.MyUtil;

public class AboutActivity extends Activity implements View.OnClickListener {
	/**
	 * Null until the first update tap while online, then reused, so every release site checks for
	 * null first.
	 */
	private UpdateManager mUpdateManager;

	public static final String TAG = "AboutActivity";
	// 点击显示隐藏按钮相关设置
	private long mPreTime = 0;
	/**
	 * With the post-increment test below, the first tap only resets the count, the next six each
	 * raise it by one, and the eighth fast tap (count 6 >= 6) opens the dialog.
	 */
	public static final int CLICK_NUMBER = 6;
	public static final int TOUCH_TIME_INTERVAL = 500;
	public static final Double DIALOG_WIDTH_COEFFICIENT = 0.9;
	private int mClickCount = 0;
	private Dialog mDialog = null;

	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This handler is the default for every thread in the process, not just this activity's.
		Thread.setDefaultUncaughtExceptionHandler(MyLog.getInstance());
		this.setContentView(R.layout.activity_about);
		// Built once and filled again each time it opens, so onDestroy can always dismiss it.
		mDialog = new Dialog(this, R.style.updatedialog);
		TextView version = (TextView) this.findViewById(R.id.about_version);
		version.setText(MyUtil.getAppVersionName(getApplicationContext()));
		this.findViewById(R.id.about_back).setOnClickListener(this);
		this.findViewById(R.id.btnUpdate).setOnClickListener(this);
		this.findViewById(R.id.about_tv).setOnClickListener(this);
	}

	private void cearteDialog() {
		// 获取屏幕宽度
		DisplayMetrics dm = new DisplayMetrics();
		// Screen width is read here so the dialog width can be taken from it after showing.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDialog.setContentView(R.layout.window_version_info);
		TextView textIniVercode = (TextView) mDialog.findViewById(R.id.mobile_initial_vercode);
		// Each of the four labels is a fixed prefix plus a value from MyUtil: first and current
		// version code, first and current channel.
		textIniVercode.setText("\u521d\u59cb\u7248\u672c\u53f7\uff1a" + MyUtil.getFirstVersion(this));
		TextView textCurVercode = (TextView) mDialog.findViewById(R.id.mobile_current_vercode);
		textCurVercode.setText("\u5f53\u524d\u7248\u672c\u53f7\uff1a" + MyUtil.getCurrVersion(this));
		TextView textIniChannel = (TextView) mDialog.findViewById(R.id.mobile_initial_channel);
		textIniChannel.setText("\u521d\u59cb\u6e20\u9053\u53f7\uff1a" + MyUtil.getFirstChannel(this));
		TextView textCurChannel = (TextView) mDialog.findViewById(R.id.mobile_current_channel);
		textCurChannel.setText("\u5f53\u524d\u6e20\u9053\u53f7\uff1a" + MyUtil.getChannel(this));
		
		Button button = (Button) mDialog.findViewById(R.id.dismiss_btn);
		button.setOnClickListener(this);

		mDialog.show();
		WindowManager.LayoutParams para = mDialog.getWindow().getAttributes();
		// For example, a 1080-pixel-wide screen gives 1080 * 0.9 = 972 pixels, and the int cast
		// drops any fraction.
		para.width = (int) (dm.widthPixels * DIALOG_WIDTH_COEFFICIENT);
		para.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mDialog.getWindow().setAttributes(para);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.about_tv:
			long time = System.currentTimeMillis();
			if(time - mPreTime < TOUCH_TIME_INTERVAL) {
				if(mClickCount++ >= CLICK_NUMBER) {
					cearteDialog();
					// Reset after opening, so reopening needs a full fresh run of fast taps.
					mClickCount = 0;
				}
			} else {
				// Any gap of 500 ms or more restarts the count, so the run must be unbroken.
				mClickCount = 0;
			}
			mPreTime = time;
			break;
		case R.id.about_back:
			finish();
			break;
		case R.id.btnUpdate:
			if (MyUtil.isNetConnected(this)) {
				if (mUpdateManager == null) {
					mUpdateManager = new UpdateManager(
							this,
							getApplicationContext());
				}
				// Runs the check on the same manager each time; with no network a toast shows
				// instead and nothing is made.
				mUpdateManager.checkUpdate(true);
			} else {
				MyToast.show(this, "\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5", Toast.LENGTH_LONG,
						true);
			}
			break;
		case R.id.dismiss_btn:
			mDialog.dismiss();
			break;
		default:
			break;	
		}
	}
	/**
	 * 此方法继承父类,点击返回键时,若升级窗口显示,则点击返回键销毁升级窗口
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are passed on and then consumed by returning true, so the default volume
		// handling is skipped.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			MyLog.d(TAG, "onKeyDown  KEYCODE_VOLUME_DOWN");
			RemoteVAF.sendKey(KeyEvent.KEYCODE_VOLUME_DOWN);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			MyLog.d(TAG, "onKeyDown  KEYCODE_VOLUME_UP");
			RemoteVAF.sendKey(KeyEvent.KEYCODE_VOLUME_UP);
		} else {
			// The update manager is released before default back handling closes the activity.
			if (keyCode == KeyEvent.KEYCODE_BACK && mUpdateManager != null) {
				mUpdateManager.release();
			}
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 销毁已经显示出来的升级窗口
		if (mUpdateManager != null) {
			mUpdateManager.release();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDialog.dismiss();

		if (mUpdateManager != null) {
			mUpdateManager.release();
		}
	}

}
