/*
 * Runs a phone-side TV remote: it sizes the keypad to the screen, finds TVs on the Wi-Fi network
 * with TVFinder, connects with RemoteVAF, and turns button touches into key events sent to the TV.
 * It also handles push-to-talk voice input, showing a popup whose image follows the reported
 * volume. Most UI changes go through messages on mMainHandler, and mState gates what the buttons
 * do: STATE_NO_CONN, STATE_SCANN_OK when a cached IP answered, STATE_CONNING after a list tap, and
 * STATE_CONNED after onConnected. On the first window focus, wantConn either adopts an existing
 * RemoteVAF connection, probes the cached IP for one second, or runs a full scan that opens the
 * device window and decides on a result five seconds later. Guides and tips depend on usage data
 * kept in the "guideprefs" preferences.
 */
package com.iflytek.xiri.mobile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.vaf.mobie.Collector;
import com.iflytek.vaf.mobie.MyLog;
import com.iflytek.vaf.mobie.RemoteVAF;
import com.iflytek.vaf.mobie.RemoteVAF.IVAFRecListener;
import com.iflytek.vaf.mobie.TVFinder;
import com.iflytek.vaf.mobie.TVFinder.TVInfo;
import com.iflytek.vaf.mobie.XiriPara;
import com.iflytek.xiri.mobile.adapter.DevFinderAdapter;
import com.iflytek.xiri.mobile.adapter.DevFinderAdapter.DevListItemClickListener;
import com.iflytek.xiri.mobile.guide.Guider;
import com.iflytek.xiri.mobile.guide.TipSet;
import com.iflytek.xiri.mobile.guide.TipsManager;
import com.iflytek.xiri.mobile.update.UpdateManager;
import com.iflytek.xiri.mobile.util.Constants;
import com.iflytek.xiri.mobile.util.HttpSyncTask;
import com.iflytek.xiri.mobile.util.KeyUtil;
import com.iflytek.xiri.mobile.util.MyToast;
import com.iflytek.xiri.mobile.util.MyUtil;
import com.iflytek.xiri.mobile.util.ScanService;
import com.iflytek.xiri.mobile.util.WifiChangedReceiver;
import com.iflytek.xiri.mobile.util.WifiChangedReceiver.WifiListener;
import com.iflytek.xiri.slidingmenu.lib.SlidingFragmentActivity;
import com.iflytek.xiri.slidingmenu.lib.SlidingMenu;
import com.iflytek.xiri.slidingmenu.lib.SystemSignAPKManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the remote-control content and a right-hand sliding menu supplied by
 * SlidingFragmentActivity; the menu is configured in loadSlidingMenu and its items share
 * mClickListener with the main view.
 */
public class MainActivity extends SlidingFragmentActivity {

	private static final String TAG = MainActivity.class.getSimpleName();
	private static Long testTime = new Long(0);
	/**
	 * Static usage class set by checkusage (NORMALUSE, FIRSTUSE, UPDATEUSE or WEEKNOUSE);
	 * onConnected reads FIRSTUSE to show the first-run guide after the first successful
	 * connection, then resets it to NORMALUSE so the guide appears once.
	 */
	private static int isFirst = 0;
	private final String KEY_VIBRATOR = "vibrator";
	private IMainListener mListener;
	private SoundPool mSoundPool;
	private int mMusicDown;
	private int mMusicUP;
	private LinearLayout mVoiceBg;
	private Button mMICBtn;
	private Vibrator mVibrator;
	private Button mConnBtn = null;
	private Button mShutDownBtn;
	private Button mMuteBtn;
	private MyTVInfo mCurrentTV = null;
	private TextView mTitleView = null;
	private TextView mSpeakWindowText = null;
	private TextView mDevTitleText = null;
	private TextView mDevMainTextView = null;
	private TextView mDevHelpTextView = null;
	private LinearLayout mMainView = null;
	private RelativeLayout mMasklayout2 = null;
	private View mKeyBoardView = null;
	private View mDevTitleProgress = null;
	private View mDevFindBtn = null;
	private View mDevAnimView = null;

	private View mDevWindowBG = null;

	private List<MyTVInfo> mTVList = new ArrayList<MyTVInfo>();
	private PopupWindow mSpeakWindow = null;
	private PopupWindow mDevWindow = null;
	private ImageView mDevFindingView = null;
	private ImageView mSpeakWindowImg = null;
	private long mStartTime = 0;
	/**
	 * Connection state checked by nearly every button and by mMainHandler; onConnected and
	 * MSG_CONN_DEV set STATE_CONNED, a list tap sets STATE_CONNING, a cached-IP reply sets
	 * STATE_SCANN_OK, and MSG_DISCONN_DEV or the MSG_CONN_WAIT timeout put it back to
	 * STATE_NO_CONN.
	 */
	private int mState = STATE_NO_CONN;
	/**
	 * Page index of the app list, sent to APPListActivity as "currPager" and read back from its
	 * result (result code 2) so the list reopens on the same page.
	 */
	private int mCurrPager = 0;
	/**
	 * Frames of the "recognizing" animation; MSG_VOL_WAIT steps waitCount through indexes 0 to 5
	 * every 100 ms and wraps back to 0.
	 */
	private int[] mWaitView = new int[] { R.drawable.vol_wait_1,
			R.drawable.vol_wait_2, R.drawable.vol_wait_3, R.drawable.vol_wait_4,
			R.drawable.vol_wait_5, R.drawable.vol_wait_6, };
	private KeyUtil mKeyUtil = null;
	private AlertDialog mDialog = null;
	private Dialog mVolDialog;
	private Dialog mVersionTipDialog;
	private AlertDialog.Builder mBuilder = null;
	private String mKeyEffect;
	private String mVolEffect = "VOL_PHONE";

	private IntentFilter mWifiFilter = null;// wifi状态信息的intent-filter

	/**
	 * Set when the user exits with a second Back press; showDialog checks it so the disconnect
	 * dialog is not shown on a finishing activity.
	 */
	private boolean isFinished = false;
	private boolean isConnected = false;
	/**
	 * True during the one-second window after the first Back press; MSG_EXIT, posted with a 1000
	 * ms delay, clears it.
	 */
	private boolean canExit = false;// 再按一次退出
	/**
	 * Set by mTouchListener on ACTION_DOWN and cleared on every other action; while it is set,
	 * dispatchTouchEvent consumes ACTION_MOVE.
	 */
	private boolean isTouchDown = false;
	private boolean isActivityFocused = false;
	/**
	 * True while the mic button is held; onEnd leaves the speak window open in that case, so a new
	 * utterance started before the previous recognition ended keeps its window.
	 */
	private boolean isCancelDismiss = false;
	private Guider mGuider = null;
	/**
	 * Runs guide and tip runnables on a handler of its own, so
	 * mMainHandler.removeCallbacksAndMessages(null), which only clears mMainHandler's own queue,
	 * does not cancel them.
	 */
	private Handler mGuideHandler = new Handler();
	private ListView mDevicesListView = null;
	private DevFinderAdapter mAdapter = null;
	private FrameLayout mActivityFrameLayout = null;

	private SlidingMenu mSlidingMenu;

	/**
	 * Posted 50 ms after the speak window opens and removed when it closes; it shows the next tip
	 * from mTipsManager and only logs when getNextShow returns null.
	 */
	private Runnable tiptask = new Runnable() {

		@Override
		public void run() {

			TipSet.Tip nexttip = mTipsManager.getNextShow();
			if (nexttip != null) {
				MyLog.d("test", "nexttip.tip: " + nexttip.getText());
				showTip(nexttip.getText());
			} else {
				MyLog.e("test", "nexttip == null!");
			}
		}
	};

	public MainActivity() {
	}

	/**
	 * Stores the last-use time that checkusage compares with the current time; it is written on a
	 * mic press held longer than 500 ms, whenever GuideRunnable shows a guide, and when a future
	 * time is clamped.
	 */
	private void updateLastUse(long lastuse) {

		SharedPreferences guideprefs = getApplicationContext()
				.getSharedPreferences("guideprefs", Context.MODE_PRIVATE);
		Editor editor = guideprefs.edit();
		MyLog.d("test", "updateLastUse: " + lastuse);
		editor.putLong(LAST_USE, lastuse);
		editor.commit();
	}

	// 初始化引导提示
	private void initGuider() {

		checkusage();

		mTipsManager = new TipsManager(this);

		// Refreshes the local tips on a background thread so onCreate does not block; tiptask can
		// run before this finishes and copes with a null tip.
		new Thread() {
			public void run() {
				super.run();
				mTipsManager.updateLocalTips();
			}
		}.start();
	}

	/**
	 * Sorts the launch into a usage class from the stored version code and last-use time. For
	 * example, stored version 0 gives FIRSTUSE; stored 5 with current 6 gives UPDATEUSE; the same
	 * version with the last use eight days ago exceeds 7*24*3600*1000 = 604,800,000 ms and gives
	 * WEEKNOUSE. Otherwise the result is NORMALUSE.
	 */
	private void checkusage() {

		SharedPreferences guideprefs = getApplicationContext()
				.getSharedPreferences("guideprefs", Context.MODE_PRIVATE);
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			int currentVersion = info.versionCode;
			int lastVersion = guideprefs.getInt(VERSION_KEY, 0);
			long lastuse = guideprefs.getLong(LAST_USE, 0);
			MyLog.d("test", "lastuse: " + lastuse);
			long currenttime = System.currentTimeMillis();
			// A stored time later than now, for example after the device clock was set back, is
			// clamped to now and written back.
			if (lastuse > currenttime) {
				lastuse = currenttime;
				updateLastUse(lastuse);
			}
			// A version of 0 means nothing was stored yet, so this is the first run; lastuse == 0
			// further down keeps a missing last-use time from counting as a week of non-use.
			if (lastVersion == 0) {
				isFirst = FIRSTUSE;
			} else if (currentVersion > lastVersion) {
				isFirst = UPDATEUSE;
			} else {
				if (lastuse != 0 && currenttime - lastuse > 7 * 24 * 3600 * 1000) {
					isFirst = WEEKNOUSE;
				} else {
					isFirst = NORMALUSE;
				}
			}
			MyLog.d("test", "isFirst: " + isFirst);
			// Stores the current version so the next launch compares against it; this only happens
			// when the package lookup succeeded.
			guideprefs.edit().putInt(VERSION_KEY, currentVersion).commit();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			isFirst = NORMALUSE;
		}

		// Update and idle-week guides are posted right away, while the first-use guide waits for
		// onConnected; resetting to NORMALUSE keeps onConnected from showing a second guide.
		if (isFirst == UPDATEUSE || isFirst == WEEKNOUSE) {
			mGuideHandler.postDelayed(new GuideRunnable(isFirst), 100);
			MyLog.d("test", "UPDATEUSE&WEEKNOUSE guide show");
			isFirst = NORMALUSE;
		}
	}

	/**
	 * Builds the tip mask once, with its height equal to the top of the keypad so it covers only
	 * the area above the keys. getTop returns 0 before layout, so this relies on being called from
	 * showTip after the window is laid out.
	 */
	private void initTipBackground() {
		if (mMasklayout2 == null) {
			mMasklayout2 = (RelativeLayout) findViewById(R.id.layout_mask2);
			RelativeLayout tipmask = (RelativeLayout) mMasklayout2
					.findViewById(R.id.tip_mask);
			RelativeLayout keylayout = (RelativeLayout) findViewById(R.id.layout_key_bg);
			LayoutParams params = (LayoutParams) tipmask.getLayoutParams();
			params.height = keylayout.getTop();
			tipmask.setLayoutParams(params);
			// 背景色
			tipmask.setBackgroundDrawable(new BitmapDrawable(getResources(),
					MyUtil.readBitmap(this, R.drawable.tipmask_bg)));
		}
	}

	/**
	 * Truncates long tips. With MAXTIPLENTH 18, a 25-character tip becomes its first 17 characters
	 * plus "...", and it is then shown in quotes on the mask.
	 */
	private void showTip(String text) {
		initTipBackground();
		String s = text;
		if (s.length() > MAXTIPLENTH) {
			s = text.substring(0, MAXTIPLENTH - 1) + "...";
		}
		mMasklayout2.setVisibility(View.VISIBLE);
		TextView example = (TextView) mMasklayout2
				.findViewById(R.id.example_text);
		example.setText("\"" + s + "\"");
	}

	private void dismissTip() {
		if (mMasklayout2 != null)
			mMasklayout2.setVisibility(View.GONE);
	}

	/**
	 * Order matters. initView sets mDisplayWidth, which loadSlidingMenu uses for the menu widths.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// collectSignPublicKey and initGuider run before the default uncaught-exception handler is
		// replaced, so exceptions thrown in them still go to the previous handler.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		MyLog.e(TAG, "onCreate");
		collectSignPublicKey();
		initGuider();// 初始化引导
		Thread.setDefaultUncaughtExceptionHandler(MyLog.getInstance());
		// 初始化
		initView();
		initData();

		// 设置wifi相关的过滤器
		mWifiFilter = new IntentFilter();
		// 添加接收广播列表
		mWifiFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// These actions make up the filter used by initReceiver; the receiver is registered from
		// onWindowFocusChanged, not here.
		mWifiFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		mWifiFilter.addAction("android.net.wifi.STATE_CHANGE");
		loadSlidingMenu();

		MyUtil.checkPersistence(this);
	}

	/**
	 * Puts the menu on the right, lets drags start only from the screen margin, and sizes it from
	 * the screen width. For a 1080-pixel width, the shadow is (int)(108 + 0.5) = 108 and the open
	 * menu is (int)(810 + 0.5) = 810.
	 */
	private void loadSlidingMenu() {
		mSlidingMenu = getSlidingMenu();
		mSlidingMenu.setMode(SlidingMenu.RIGHT);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		// 设置滑动阴影的宽度
		mSlidingMenu.setShadowWidth((int) (mDisplayWidth * 0.1 + 0.5));
		// 设置滑动菜单滑出后的宽度
		mSlidingMenu.setBehindWidth((int) (mDisplayWidth * 0.75 + 0.5));
		// 设置滑动的渐变
		mSlidingMenu.setFadeDegree(0.5f);
		// 设置滑动的阴影

		mSlidingMenu.setShadowDrawable(R.drawable.setting_div_v);

		mSlidingMenu.requestLayout();
		// 设置侧滑菜单界面
		setBehindContentView(R.layout.slidingmenu_behind);

		// These lookups only find the menu items because setBehindContentView has just inflated
		// the behind layout; moving them above it would give null views.
		mSlidingMenu.findViewById(R.id.silde_finddevices).setOnClickListener(
				mClickListener);
		mSlidingMenu.findViewById(R.id.silde_setting).setOnClickListener(
				mClickListener);
		mSlidingMenu.findViewById(R.id.silde_about).setOnClickListener(
				mClickListener);
		mSlidingMenu.findViewById(R.id.silde_shot).setOnClickListener(
				mClickListener);// 截屏

	}

	@Override
	protected void onResume() {
		MyLog.d(TAG, "start_log onResume");
		MyLog.e(TAG, "onResume");
		super.onResume();
		commitCollector();
		isResume = true;
		// onPause releases the key thread, so each resume starts a new one.
		mKeyUtil = new KeyUtil();
	}

	/**
	 * Makes the first focus gain of this activity instance run the update check and the first
	 * connection attempt, exactly once.
	 */
	private boolean isFirstLauncher = true;
	/**
	 * Set by onResume and consumed at the next focus gain, so the Wi-Fi receiver is registered
	 * once per resume; onPause unregisters it.
	 */
	private boolean isResume = false;

	/**
	 * 窗口获取焦点
	 * 
	 * mWifiReceiver 在恢复后获得焦点时注册
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		MyLog.e(TAG, "onWindowFocusChanged");
		if (hasFocus) {
			isActivityFocused = true;
			MyLog.d(TAG, "start_log onWindowFocusChanged " + hasFocus);
			MyLog.d(TAG, "start_log isFirstLauncher " + isFirstLauncher);
			MyLog.d(TAG, "start_log isResume " + isResume);
			if (isFirstLauncher) {
				isFirstLauncher = false;
				if (MyUtil.isNetConnected(this)) {
					mUpdateManager = new UpdateManager(this,
							getApplicationContext());
					mUpdateManager.checkUpdate(false);
				} else {
					showConnErrWindow();
				}
				// Runs even with no network; wantConn shows the connection error window itself
				// when Wi-Fi is missing, and showConnErrWindow does not show the window twice.
				wantConn(true);
			}
			
			if ( isResume ) {
				isResume = false;
				if ( !MyUtil.isWifiConnected(this) ) {
					showConnErrWindow();
				}	
				MyLog.d(TAG, "start_log initReceiver ");
				initReceiver();
			}
			
		} else {
			isActivityFocused = false;
		}
	}

	/**
	 * The parameter hides the static isFirst. When true (first focus), a failed cached-IP probe
	 * falls back to a full scan; when false (dialog retry or Wi-Fi regained), it ends at the
	 * disconnect dialog. A TV already connected in RemoteVAF is adopted directly and gets
	 * mRecListener reattached.
	 */
	private void wantConn(boolean isFirst) {
		MyLog.d(TAG, "wantConn");
		if (!MyUtil.isWifiConnected(this)) {
			showConnErrWindow();
			MyLog.d(TAG, "重连  1");
		} else {
			TVInfo tv = RemoteVAF.getConnectedTVInfo();
			if (tv != null) {
				MyLog.d(TAG, "灵犀已经连接过了！");
				mState = STATE_CONNED;
				mCurrentTV = new MyTVInfo(tv.getIp(), tv.getInfo(),
						tv.getPort(), true);
				mMainHandler.sendEmptyMessage(MSG_CONN_CHANGE_STATE);
				RemoteVAF.setListener(mRecListener);
			} else {
				MyLog.e(TAG, "灵犀未连接过！！");
				String ipStr = MyUtil.readCache(this);
				// The cached IP is the one MSG_CONN_DEV saved through MyUtil.saveIP after the last
				// successful connection.
				if (ipStr != null && !"".equals(ipStr)) {
					// Lets onChangeOne accept the probe reply; the timeout below clears it, so a
					// reply that arrives after one second is ignored.
					canTryConn = true;
					MyLog.d(TAG, "重连  3: " + ipStr);
					TVFinder.startOne(ipStr, mFinderListener);
					// After one second, the result is judged by mState, because onChangeOne sets
					// STATE_SCANN_OK and mCurrentTV when the cached TV answers.
					// removeCallbacksAndMessages(null) also drops every other pending mMainHandler
					// message and callback.
					mMainHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							MyLog.d(TAG, "重连  4");
							canTryConn = false; // 超时找不到设备，则停止搜索
							TVFinder.stop();
							mMainHandler.removeCallbacksAndMessages(null);
							if (mState == STATE_NO_CONN) {
								MyLog.d(TAG, "MSG_FIND_DEV 重连失败！启动正常连接");
								MyLog.d(TAG, "重连  5");
								if (isFirst) {
									startFindDevices();
									MyLog.d(TAG, "重连  6");
								} else {
									showDialog();
									MyLog.d(TAG, "重连  7");
								}
							} else if (mState == STATE_SCANN_OK) {
								MyLog.d(TAG, "重连  8");
								if (mCurrentTV != null) {
									MyLog.d(TAG, "重连  9");
									mMainHandler
											.sendEmptyMessage(MSG_CONN_CHANGE_STATE);
									RemoteVAF.init(MainActivity.this,
											mCurrentTV.getTVInfo(),
											mRecListener);
								}
							}
						}
					}, 1000); // 1s后检查重连结果
				} else { // 没有存储过IP
					startFindDevices();
					MyLog.d(TAG, "重连  2");
				}
			}
		}
	}

	/**
	 * Cancels any connection and closes the speak window before asking. The dialog is built once
	 * and reused; "reconnect" calls wantConn(false), so another failure comes back to this dialog
	 * instead of starting a scan.
	 */
	protected void showDialog() {
		MyLog.d(TAG, "showDialog");
		RemoteVAF.cancelConn();
		if (mSpeakWindow != null && mSpeakWindow.isShowing()) {
			mSpeakWindow.dismiss();
		}
		if (mBuilder == null) {
			mBuilder = new AlertDialog.Builder(this);
			mBuilder.setMessage("设备连接已经断开！");
			mBuilder.setTitle("提示");

			mBuilder.setPositiveButton("重新连接",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							wantConn(false);
						}
					});

			mBuilder.setNegativeButton("知道了",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			mDialog = mBuilder.create();
		}
		if (mDialog != null && !mDialog.isShowing() && !isFinished) {
			mDialog.show();
		}
	}

	@Override
	protected void onPause() {
		// Stops scanning and detaches the Wi-Fi listener before unregistering, so a late broadcast
		// does nothing. unregisterReceiver throws IllegalArgumentException when the receiver is
		// not registered, for example when focus never came back after the last resume.
		super.onPause();

		MyLog.d(TAG, "---->start_log onPause");
		TVFinder.stop();
		mWifiReceiver.setListener(null);
		try {
			unregisterReceiver(mWifiReceiver);
		} catch (IllegalArgumentException ex) {
			MyLog.e(TAG, "unregisterReceiver " + ex.toString());
		}
		if (mDevWindow != null && mDevWindow.isShowing()) {
			mDevWindow.dismiss();
		}
		mMainHandler.removeCallbacksAndMessages(null);
		// Pending handler work is cleared first, so no queued message runs against the released
		// key helper.
		mKeyUtil.release();
	}

	@Override
	protected void onDestroy() {
		// SoundPool is released here, so playKeyEffect must not run after onDestroy.
		MyLog.d(TAG, "onDestroy");
		mGuider = null;
		super.onDestroy();
		mMainHandler.removeCallbacksAndMessages(null);
		mSoundPool.release();
	}

	private void initView() {
		MyLog.e(TAG, "initView");
		// Every size below is a fraction of the screen height, rounded by adding 0.5 before the
		// int cast; with a height of 1920, the title bar is (int)(180.48 + 0.5) = 180 pixels.
		mDisplayWidth = MyUtil.getDisplayWidthPixels(this);
		mDisplayHeight = MyUtil.getDisplayHeightPixels(this);
		Log.e("initView", "mDisplayHeight = " + mDisplayHeight
				+ "  mDisplayWidth = " + mDisplayWidth);

		/**
		 * 标题栏部分
		 **/
		LinearLayout.LayoutParams tittleParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) ((mDisplayHeight * 0.094f) + 0.5f));
		findViewById(R.id.tittle_layout).setLayoutParams(tittleParams);

		RelativeLayout.LayoutParams stateParams = new RelativeLayout.LayoutParams(
				(int) ((mDisplayHeight * 0.094f) + 0.5f),
				(int) ((mDisplayHeight * 0.094f) + 0.5f));
		stateParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		findViewById(R.id.btn_state).setLayoutParams(stateParams);

		// Keeps the settings button in a 78:105 ratio to the title height; for 1920, 180.98 * 78 /
		// 105 = 134.4, which gives 134.
		RelativeLayout.LayoutParams settingParams = new RelativeLayout.LayoutParams(
				(int) (((mDisplayHeight * 0.094f) + 0.5f) * 78 / 105),
				RelativeLayout.LayoutParams.MATCH_PARENT);
		settingParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		findViewById(R.id.btn_setting).setLayoutParams(settingParams);

		// Default top margin is 2% of the height, with per-resolution overrides for 320-wide
		// screens, 1080x1920 and 1152x1920.
		float topScan1 = 0.020f;
		if (mDisplayWidth == 320) {
			topScan1 = 0.018f;
		} else if (mDisplayWidth == 1080 && mDisplayHeight == 1920) {
			topScan1 = 0.022f;
		} else if (mDisplayWidth == 1152 && mDisplayHeight == 1920) {
			topScan1 = 0.016f;
		}
		/**
		 * 第一栏
		 **/
		View layoutVoice = findViewById(R.id.layout_voice);
		LinearLayout.LayoutParams functionHeight1 = new LinearLayout.LayoutParams(
				mDisplayWidth, (int) (mDisplayHeight * 0.09f + 0.5f));
		functionHeight1.topMargin = (int) (topScan1 * mDisplayHeight + 0.5f);
		layoutVoice.setLayoutParams(functionHeight1);

		RelativeLayout.LayoutParams functionHeight2 = new RelativeLayout.LayoutParams(
				(int) ((mDisplayHeight * 0.09f + 0.5f)),
				(int) ((mDisplayHeight * 0.09f + 0.5f)));
		functionHeight2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		functionHeight2.leftMargin = (int) (0.07f * mDisplayWidth);
		findViewById(R.id.btn_shutdown).setLayoutParams(functionHeight2);

		View voicebg = findViewById(R.id.layout_voice_bg);
		// Integer arithmetic keeps the volume strip at 273:108; for 1920, the side is (int)(172.8
		// + 0.5) = 173, and 173 * 273 / 108 = 437.
		RelativeLayout.LayoutParams functionHeight5 = new RelativeLayout.LayoutParams(
				(int) ((mDisplayHeight * 0.09f + 0.5f)) * 273 / 108,
				(int) ((mDisplayHeight * 0.09f + 0.5f)));
		functionHeight5.addRule(RelativeLayout.CENTER_IN_PARENT);
		voicebg.setLayoutParams(functionHeight5);

		RelativeLayout.LayoutParams functionHeight4 = new RelativeLayout.LayoutParams(
				(int) ((mDisplayHeight * 0.09f + 0.5f)),
				(int) ((mDisplayHeight * 0.09f + 0.5f)));
		functionHeight4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		functionHeight4.rightMargin = (int) (0.07f * mDisplayWidth);
		findViewById(R.id.btn_mute).setLayoutParams(functionHeight4);

		/**
		 * 导航栏
		 */
		float directorScan = 0.38f;
		// The keypad square is directorScan of the height, the OK ring okScan and the OK button
		// okBtnScan; for 1920 the keypad is (int)(729.6 + 0.5) = 730, with overrides for 1080x1800
		// and 1152x1920.
		float okScan = 0.20f;
		float okBtnScan = 0.1f;
		if (mDisplayWidth == 1080 && mDisplayHeight == 1800) {
			directorScan = 0.32f;
			okScan = 0.18f;
			okBtnScan = 0.1f;
		} else if (mDisplayWidth == 1152 && mDisplayHeight == 1920) {
			directorScan = 0.38f;
			okScan = 0.17f;
			okBtnScan = 0.1f;
		}
		LinearLayout.LayoutParams directorParams = new LinearLayout.LayoutParams(
				(int) ((mDisplayHeight * directorScan + 0.5f)),
				(int) ((mDisplayHeight * directorScan + 0.5f)));
		RelativeLayout layoutKeyBg = (RelativeLayout) findViewById(R.id.layout_key_bg);
		directorParams.topMargin = (int) (topScan1 * mDisplayHeight + 0.5f);
		layoutKeyBg.setGravity(Gravity.CENTER);
		layoutKeyBg.setLayoutParams(directorParams);

		RelativeLayout.LayoutParams okLayParams = new RelativeLayout.LayoutParams(
				(int) ((mDisplayHeight * okScan + 0.5f)),
				(int) ((mDisplayHeight * okScan + 0.5f)));
		okLayParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		okLayParams.addRule(RelativeLayout.CENTER_VERTICAL);
		findViewById(R.id.layout_ok).setLayoutParams(okLayParams);
		RelativeLayout.LayoutParams okBtnParams = new RelativeLayout.LayoutParams(
				(int) ((mDisplayHeight * okBtnScan + 0.5f)),
				(int) ((mDisplayHeight * okBtnScan + 0.5f)));
		okBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		okBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
		findViewById(R.id.btn_key_ok).setLayoutParams(okBtnParams);

		/**
		 * 第三栏
		 */
		LinearLayout.LayoutParams functionHeight = new LinearLayout.LayoutParams(
				(int) ((mDisplayWidth * 0.86f + 0.5f)),
				(int) (mDisplayHeight * 0.09f + 0.5f));
		functionHeight.topMargin = (int) (topScan1 * mDisplayHeight + 0.5f);
		findViewById(R.id.layout_function).setLayoutParams(functionHeight);

		// The return and menu buttons share a 291:124 ratio to the row height.
		RelativeLayout.LayoutParams functionHeight6 = new RelativeLayout.LayoutParams(
				(int) ((mDisplayHeight * 0.09f + 0.5f)) * 291 / 124,
				(int) (mDisplayHeight * 0.09f + 0.5f));
		functionHeight6.addRule(RelativeLayout.ALIGN_LEFT);
		findViewById(R.id.btn_return).setLayoutParams(functionHeight6);

		RelativeLayout.LayoutParams functionHeight7 = new RelativeLayout.LayoutParams(
				((int) (mDisplayHeight * 0.09f + 0.5f)) * 291 / 124,
				(int) (mDisplayHeight * 0.09f + 0.5f));
		functionHeight7.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		findViewById(R.id.btn_menu).setLayoutParams(functionHeight7);

		/**
		 * 语音拓展
		 */
		LinearLayout.LayoutParams micFunction = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		micFunction.topMargin = (int) (topScan1 * mDisplayHeight + 0.5f);
		findViewById(R.id.mic_function).setLayoutParams(micFunction);

		// The divider under the voice area is 5 pixels thick, or 2 on screens 350 pixels wide or
		// less.
		int height = 5;
		if (mDisplayWidth <= 350) {
			height = 2;
		}
		RelativeLayout.LayoutParams micLine = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, height);
		micLine.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		micLine.topMargin = (int) (0.065f * mDisplayHeight + 0.5f);

		findViewById(R.id.mic_line).setLayoutParams(micLine);

		/**
		 * 左右键
		 */
		float bottom = 0.100f;
		// The home and app buttons derive from base = height * bottom + 0.5: width 360/168 of base
		// and height 1.5 times base. For 1920 with 0.100, base 192.5 gives 412 by 288.
		if (mDisplayWidth == 1152 && mDisplayHeight == 1920) {
			bottom = 0.116f;
		} else if (mDisplayHeight == 1280) {
			bottom = 0.104f;
		} else if (mDisplayWidth == 1080 && mDisplayHeight == 1800) {
			bottom = 0.104f;
		}
		RelativeLayout.LayoutParams homeParams = new LayoutParams(
				(int) ((360.0 * (mDisplayHeight * bottom + 0.5f) / 168.0)),
				(int) (1.5 * (mDisplayHeight * bottom + 0.5f)));
		homeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		findViewById(R.id.layout_home).setLayoutParams(homeParams);

		RelativeLayout.LayoutParams homeBtnParams = new LayoutParams(
				(int) ((360.0 * (mDisplayHeight * bottom + 0.5f) / 168.0)),
				(int) (1.5 * (mDisplayHeight * bottom + 0.5f)));
		homeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		homeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		findViewById(R.id.btn_key_home).setLayoutParams(homeBtnParams);

		RelativeLayout.LayoutParams myAppsParams = new LayoutParams(
				(int) ((360.0 * (mDisplayHeight * bottom + 0.5f) / 168.0)),
				(int) (1.5 * (mDisplayHeight * bottom + 0.5f)));
		myAppsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		myAppsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		findViewById(R.id.layout_applist).setLayoutParams(myAppsParams);

		RelativeLayout.LayoutParams myAppBtnParams = new LayoutParams(
				(int) ((360.0 * (mDisplayHeight * bottom + 0.5f) / 168.0)),
				(int) (1.5 * (mDisplayHeight * bottom + 0.5f)));
		myAppBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		findViewById(R.id.btn_key_applist).setLayoutParams(myAppBtnParams);

		// The mic button is a square of 18% of the height, centred at the top of the voice area.
		RelativeLayout.LayoutParams micParams = new RelativeLayout.LayoutParams(
				(int) ((mDisplayHeight * 0.18f + 0.5f)),
				(int) (mDisplayHeight * 0.18f + 0.5f));
		micParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		micParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		findViewById(R.id.btn_mic).setLayoutParams(micParams);

	}

	public void initData() {
		MyLog.e(TAG, "initData");
		// 初始化音效
		mSoundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		// Sample ids from load are kept for playKeyEffect; the pool allows 10 streams on the
		// system audio stream.
		mMusicDown = mSoundPool.load(this, R.raw.down, 1);
		mMusicUP = mSoundPool.load(this, R.raw.up, 1);
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mMainView = (LinearLayout) findViewById(R.id.layout_main);
		mTitleView = (TextView) findViewById(R.id.main_title_text);
		mTitleView.setOnClickListener(mClickListener);
		mKeyBoardView = findViewById(R.id.layout_key_bg);
		// Remote keys use the touch listener so they can act separately on press and release; the
		// title, state and settings buttons only need clicks.
		findViewById(R.id.btn_menu).setOnTouchListener(mTouchListener);
		findViewById(R.id.btn_key_home).setOnTouchListener(mTouchListener);
		findViewById(R.id.btn_setting).setOnClickListener(mClickListener);
		mMICBtn = (Button) findViewById(R.id.btn_mic);
		mConnBtn = (Button) findViewById(R.id.btn_state);
		mConnBtn.setOnClickListener(mClickListener);
		mMICBtn.setOnTouchListener(mTouchListener);
		findViewById(R.id.btn_key_applist).setOnTouchListener(mTouchListener);
		findViewById(R.id.btn_key_up).setOnTouchListener(mTouchListener);
		findViewById(R.id.btn_key_left).setOnTouchListener(mTouchListener);
		findViewById(R.id.btn_key_right).setOnTouchListener(mTouchListener);
		findViewById(R.id.btn_key_down).setOnTouchListener(mTouchListener);
		findViewById(R.id.btn_key_ok).setOnTouchListener(mTouchListener);
		mVoiceBg = (LinearLayout) findViewById(R.id.layout_voice_bg);
		findViewById(R.id.btn_voice_dec).setOnTouchListener(mTouchListener);
		findViewById(R.id.btn_voice_inc).setOnTouchListener(mTouchListener);
		mShutDownBtn = (Button) findViewById(R.id.btn_shutdown);
		mShutDownBtn.setOnTouchListener(mTouchListener);
		mMuteBtn = (Button) findViewById(R.id.btn_mute);
		mMuteBtn.setOnTouchListener(mTouchListener);
		Button returnbtn = (Button) findViewById(R.id.btn_return);
		returnbtn.setOnTouchListener(mTouchListener);

		// Reads the saved key and volume effects from preferences; onActivityResult replaces them
		// when settings return.
		mKeyEffect = getKeyEffect();
		mVolEffect = getVolEffect();
		isFinished = false;

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While a remote key is held, move events are consumed here and never reach the views or
		// the sliding menu, so sliding off a key does not cancel its press; DOWN, UP and CANCEL
		// still pass.
		if (ev.getAction() == MotionEvent.ACTION_MOVE && isTouchDown) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void playKeyEffect(int type) {

		// On press, plays the down sound or vibrates once for 70 ms (pattern {0, 70}, -1 for no
		// repeat); on release, only the sound mode gives feedback.
		if (type == MUSIC_KEY_DOWN) {
			if (KEY_VOICE.equals(mKeyEffect)) {
				mSoundPool.play(mMusicDown, 1, 1, 0, 0, 1);
			} else if (KEY_VIBRATOR.equals(mKeyEffect)) {
				mVibrator.vibrate(new long[] { 0, 70 }, -1);
			}
		} else {
			if (mKeyEffect.equals(KEY_VOICE)) {
				mSoundPool.play(mMusicUP, 1, 1, 0, 0, 1);
			}
		}
	}

	private String getKeyEffect() {
		SharedPreferences prefs = getApplicationContext()
				.getSharedPreferences("keyEffect", Context.MODE_PRIVATE);
		// No saved preference means the key sound is used.
		return prefs.getString("keyEffect", KEY_VOICE); // 缺省为声音
	}

	private String getVolEffect() {
		SharedPreferences prefs = getApplicationContext()
				.getSharedPreferences("volEffect", Context.MODE_PRIVATE);
		return prefs.getString("volEffect", VOL_PHONE); // 缺省为手机音量
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are told apart by result code: 1 comes back with new effect settings, and 2
		// comes back from the app list with its current page.
		Log.d(TAG, "requestCode:" + requestCode + ", resultCode:" + resultCode);
		// 根据返回的结果码来区别
		if (resultCode == 1) {
			Bundle bundle = data.getExtras();
			mKeyEffect = bundle.getString("keyEffect");
			mVolEffect = bundle.getString("volEffect");
		} else if (resultCode == 2) {
			mCurrPager = data.getExtras().getInt("currPager");
			Log.d("APPList", mCurrPager + "  ,,");
		}
	}

	/**
	 * The posted runnable is queued after MSG_DISCONN_DEV, so the UI is reset before the device
	 * window closes and scanning stops.
	 */
	private void disconnect() {
		RemoteVAF.cancelConn();
		mMainHandler.sendEmptyMessage(MSG_DISCONN_DEV);
		mMainHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mDevWindow != null && mDevWindow.isShowing()) {
					mDevWindow.dismiss();
					Log.d("mylog", "onError mDevWindow.dismiss 1");
				}
				TVFinder.stop();
			}
		});
		mMainHandler.removeMessages(MSG_VOL_WAIT);
	}

	/**
	 * Receives RemoteVAF events for voice recognition, connection and TV state; most UI changes
	 * are passed on to mMainHandler.
	 */
	private IVAFRecListener mRecListener = new IVAFRecListener() {

		@Override
		public void onVolume(int pVol) {
			MyLog.d(TAG, "onVolume:" + pVol);
			// Maps raw volume to a level of 1 or more: pVol 0–4 gives 1, 12 gives 12/5 + 1 = 3,
			// and 30–39 gives 7, which shares the top image with 6. Levels above 7 leave the image
			// as it was.
			int vol = (pVol / 5) + 1;
			MyLog.d(TAG, "onVolume:" + vol);
			if (mSpeakWindow != null) {
				switch (vol) {
				case 0:
				case 1:
					mSpeakWindowImg.setBackgroundResource(R.drawable.vol_1);
					break;
				case 2:
					mSpeakWindowImg.setBackgroundResource(R.drawable.vol_2);
					break;
				case 3:
					mSpeakWindowImg.setBackgroundResource(R.drawable.vol_3);
					break;
				case 4:
					mSpeakWindowImg.setBackgroundResource(R.drawable.vol_4);
					break;
				case 5:
					mSpeakWindowImg.setBackgroundResource(R.drawable.vol_5);
					break;
				case 6:
				case 7:
					mSpeakWindowImg.setBackgroundResource(R.drawable.vol_6);
					break;
				}
			}
		}

		@Override
		public void onRecognizing() {
			MyLog.d(TAG, "onRecognizing");
			// Closes the window through MSG_REMOVE_ALL_MSG if nothing ends recognition within 5 s;
			// the next mic press removes this message. The wait animation then starts from frame
			// 0.
			mMainHandler.sendEmptyMessageDelayed(MSG_REMOVE_ALL_MSG, 5000); // 5s未处理会自动消失
			if (mSpeakWindowImg != null) {
				mSpeakWindowImg.setBackgroundResource(R.drawable.vol_1);
				mSpeakWindowText.setText("正在识别");
				waitCount = 0;
				mMainHandler.removeMessages(MSG_VOL_WAIT);
				mMainHandler.sendEmptyMessage(MSG_VOL_WAIT);
			}
		}

		@Override
		public void onRec() {
			MyLog.d(TAG, "onRec");
		}

		@Override
		public void onError(int errcode, String rawtext) {
			MyLog.d(TAG, "IVAFRecListener.onError errcode:" + errcode
					+ " rawtext:" + rawtext);
			// Losing the TV during recognition follows the same path as a normal disconnect,
			// including the disconnect dialog when Wi-Fi is still up.
			if (errcode == RemoteVAF.VAF_REC_NOT_CONNECT_TV) {
				mMainHandler.removeMessages(MSG_SPEECH_WINDOW);
				mMainHandler.sendEmptyMessage(MSG_DISCONN_DEV);
				if (mCurrentTV != null) {
				}
				TVFinder.stop();
			}
			mMainHandler.removeMessages(MSG_VOL_WAIT);
		}

		@Override
		public void onEnd() {
			MyLog.d(TAG, "---->IVAFRecListener.onEnd");
			// Closes the speak window unless the mic is being held again.
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mSpeakWindow != null && !isCancelDismiss) {
						MyLog.e("dismiss", "=================2===============");
						mSpeakWindow.dismiss();
					}
				}
			});
			mMainHandler.removeMessages(MSG_VOL_WAIT);
		}

		@Override
		public void onDone() {
			MyLog.d(TAG, "onDone");
		}

		@Override
		public void onConnected() {
			MyLog.d(TAG, "onConnected");
			// Clears the connection timeout armed by a list tap; MSG_CONN_DEV then saves the IP
			// and updates the title. The scroll positions in Constants are reset for the new TV,
			// and setConnectedTVInfo lets a later wantConn adopt this connection.
			mState = STATE_CONNED;
			isConnected = true;
			mMainHandler.removeMessages(MSG_CONN_WAIT);
			long time = System.currentTimeMillis() - testTime;

			MyLog.d(TAG, "onConnected 连接到设备消耗的时间： " + time);
			mMainHandler.sendEmptyMessage(MSG_CONN_DEV);
			Constants.scrollPos = 0;
			Constants.scrollTop = 0;
			RemoteVAF.getTVVoice();
			if (mCurrentTV != null && mCurrentTV.mInfo != null) {
				RemoteVAF.setConnectedTVInfo(mCurrentTV.getTVInfo());
				mMainHandler.post(new Runnable() {
					public void run() {// 调用toast
						MyToast.show(MainActivity.this, mCurrentTV.mInfo
								+ "已连接", Toast.LENGTH_SHORT, true);
					}
				});
			}
			// The first-run guide waits for the first successful connection; the 100 ms delay and
			// GuideRunnable's retries make sure the window has measurable sizes first.
			if (isFirst == FIRSTUSE) {
				// 直接调用showguide会因无法获取解析度而崩溃，测试时可增加延迟时间
				mGuideHandler
						.postDelayed(new GuideRunnable(isFirst), 100);
				MyLog.d("test", "FIRSTUSE guide show");
				isFirst = NORMALUSE;
			}
		}


		@Override
		public void onAppListChange() {
			MyLog.d(TAG, "onAppList");
			mMainHandler.sendEmptyMessage(MSG_APPLIST_REFRESH);
		}

		@Override
		public void onAppOpenFailed(String appName) {
			MyLog.d(TAG, "onAppOpenFailed");
			// The app name goes to MSG_OPEN_APP_FAILED as the message object; an empty or null
			// name shows no toast.
			mMainHandler.obtainMessage(MSG_OPEN_APP_FAILED, appName).sendToTarget();
		}

		@Override
		public void onTvVoice(int current, int max) {
			MyLog.d(TAG, "" + current + "/" + max);
			mMainHandler.sendEmptyMessage(MSG_SET_VOL_STATE);
		}

		@Override
		public void onUninstallAppOk(String name, String pkgName) {
			Log.d("MainActivity", "成功卸载了 " + name + ", 包名为：" + pkgName + " 应用");
			MyToast.show(MainActivity.this, "已为您卸载" + name, 1000, true);
		}
	};

	/**
	 * Logs a startup event with a timestamp on every resume.
	 */
	private void commitCollector() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("event.id", "startup");
			jsonObject.put("ts", System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Collector.getInstance(MainActivity.this).commitLog(jsonObject);
	}

	/**
	 * Logs a startup event that carries the system signing public key from SystemSignAPKManager;
	 * it is called once from onCreate.
	 */
	private void collectSignPublicKey() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("event.id", "startup");
			jsonObject.put("ts", System.currentTimeMillis());
			JSONObject value = new JSONObject();
			value.put(
					"signPublickey",
					SystemSignAPKManager.getInstance(MainActivity.this)
							.getSystemSignPublicKey());
			jsonObject.put("value", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Collector.getInstance(MainActivity.this).commitLog(jsonObject, false);
	}

	/**
	 * 声音等待动画当前显示的图片序号
	 */
	private int waitCount = 0;

	/**
	 * Created in a field initializer during construction on the main thread, so it runs on the
	 * main looper; every UI change from connection, scanning and voice callbacks goes through
	 * here.
	 */
	private Handler mMainHandler = new Handler() {

		public void handleMessage(Message msg) {

			MyLog.d(TAG, "mMainHandler" + msg.what);
			switch (msg.what) {
			case MSG_EXIT:// 退出
				canExit = false;
				break;
			case MSG_FIND_DEV:
				startFindDevices();
				break;
			// Runs 5 s after a scan starts. With 0 devices it shows the no-device view; with 1
			// device it connects straight away unless already connected; with 2 or more it shows
			// the list with the "scan finished" title.
			case MSG_DEV: {
				MyLog.d(TAG, "MSG_DEV");
				TVFinder.stop();
				if (mTVList == null) {
					return;
				}
				int size = mTVList.size();
				MyLog.d(TAG, "mTVList.size: " + mTVList.size());

				if (size == 0) {
					MyLog.d("show", "size == 0");
					showDeviceFindWindow(WINDOW_TYPE_NO_DEV);
				} else if (size == 1) {
					MyLog.d("show", "size == 1");
					MyTVInfo tv = mTVList.get(0);
					if (tv != null && tv.mIp != null && !tv.mIp.isEmpty()) {
						// Already connected and one device found: show that list as finished
						// instead of reconnecting.
						if (mState == STATE_CONNED) {
							showDeviceFindWindow(WINDOW_TYPE_LIST);
							if (mDevTitleText != null) {
								mDevTitleText.setText("扫描完毕");
								mDevTitleProgress.setVisibility(View.INVISIBLE);
							}
						} else {
							mCurrentTV = tv;  // 只有一个设备，直接连接该设备。
							MyLog.e("mylog",
									"one Device mCurrentTV.ip = "
											+ mCurrentTV.mIp);
							// 获取到一个设备,调用RemoteVAF直接连接
							RemoteVAF.init(MainActivity.this,
									mCurrentTV.getTVInfo(), mRecListener);
							if (mDevWindow != null && mDevWindow.isShowing()) {
								mDevWindow.dismiss();
								Log.d("mylog", "one Device mDevWindow.dismiss");
							}
							mMainHandler.sendEmptyMessage(MSG_CONN_CHANGE_STATE);
						}
					}
				} else {
					MyLog.d(TAG, "DEVLIST size>1");
					// 显示所有设备
					showDeviceFindWindow(WINDOW_TYPE_LIST);
					if (mDevTitleText != null) {
						mDevTitleText.setText("扫描完毕");
						mDevTitleProgress.setVisibility(View.INVISIBLE);
					}
				}
			}
				break;
			case MSG_APPLIST_REFRESH: // APPListActivity处理
				MyLog.d("applistactivity", "这个接口已经重新定义到另外一个接口了");
				break;

			case MSG_CONN_CHANGE_STATE:// 连接状态更改
				MyLog.d(TAG, "MSG_CONN_CHANGE_STATE");
				if (mCurrentTV != null) {
					// The selected state of the connection button serves as the connected
					// indicator, and the title is taken from the TV's info text.
					mConnBtn.setSelected(true);
					mTitleView.setText(MyUtil.getTittle(mCurrentTV.mInfo));
				}
				break;
			case MSG_DISCONN_DEV:// 断开连接
			{
				MyLog.d(TAG, "MSG_DISCONN_DEV");
				mCurrentTV = null;
				mConnBtn.setSelected(false);
				mTitleView.setText(TITLE_NORM);
				// Clears every connected mark so the open list shows no device as current.
				if (mAdapter != null && mTVList != null && !mTVList.isEmpty()) {
					for (int i = 0; i < mTVList.size(); i++) {
						mTVList.get(i).isConnected = false;
					}
					mAdapter.refresh(mTVList);
				}
				// The dialog only appears when a working connection is lost; a failure while
				// connecting or scanning leaves mState unchanged and shows nothing.
				if (mState == STATE_CONNED) {
					mState = STATE_NO_CONN;
					if (MyUtil.isWifiConnected(MainActivity.this)) {
						showDialog();
					}
				} else {
					MyLog.d(TAG, "MSG_DISCONN_DEV  isConnDev");
				}
			}

				break;
			case MSG_CONN_DEV:// 连接设备
			{
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				mState = STATE_CONNED;
				long time = System.currentTimeMillis() - testTime;
				MyLog.d(TAG, "MSG_CONN_DEV 连接到设备消耗的时间： " + time);
				if (mCurrentTV != null) {
					MyLog.d(TAG, "MSG_CONN_DEV 连接到设备: " + mCurrentTV.mInfo);
					sendEmptyMessage(MSG_CONN_CHANGE_STATE);
					MyLog.d(TAG, "MSG_CONN_DEV 连接到设备 MSG_CONN_CHANGE_STATE");
					// Saves the IP for the next launch's cached-IP probe in wantConn.
					MyUtil.saveIP(MainActivity.this, mCurrentTV.mIp);
				} else {
					MyLog.d(TAG, "mCurrentTV  == null");
				}
				if (mDevWindow != null) {
					mDevWindow.dismiss();
					Log.d("mylog", "MSG_CONN_DEV mDevWindow.dismiss");
				}
			}
				break;
			case MSG_OPEN_APP_FAILED: {
				String name = (String) msg.obj;
				MyLog.d(TAG, "打开应用" + name + "失败！");
				if (name != null && !"".equals(name)) {
					MyToast.show(MainActivity.this, "打开应用" + name + "失败！",
							Toast.LENGTH_LONG, true);
				}
			}
				break;
			case MSG_SPEECH_WINDOW: {
				Log.d(TAG, "---->MSG_SPEECH_WINDOW: " + mState);
				if (mState == STATE_CONNED) {
					showSpeakWindow();
				}
			}
				break;
			// Self-rescheduling animation: waitCount goes 1, 2, …, 5, then 6 wraps to 0, with one
			// frame every 100 ms. Removing before sending keeps a single copy queued. It relies on
			// the speak window's dismiss listener removing this message, since that listener nulls
			// mSpeakWindowImg.
			case MSG_VOL_WAIT:
				waitCount++;
				if (waitCount > 5) {
					waitCount = 0;
				}
				mSpeakWindowImg.setBackgroundResource(mWaitView[waitCount]);
				removeMessages(MSG_VOL_WAIT);
				sendEmptyMessageDelayed(MSG_VOL_WAIT, 100);
				break;
			case MSG_WINDOW_DEV_LIST:
				MyLog.d(TAG, "---->MSG_WINDOW_DEV_LIST");
				showDeviceFindWindow(WINDOW_TYPE_LIST);
				break;
			case MSG_WINDOW_DEV_SEARCHING:
				MyLog.d(TAG, "---->MSG_WINDOW_DEV_SEARCHING");
				showDeviceFindWindow(WINDOW_TYPE_RESERACHING);
				break;
			case MSG_CONN_WAIT:// 超时无法连接上
			{
				// Five seconds after a list tap with no connection, the attempt is cancelled and
				// the window title goes back to scanning.
				if (mState != STATE_CONNED) {
					Toast.makeText(MainActivity.this, "连接超时！", Toast.LENGTH_LONG)
							.show();
					mState = STATE_NO_CONN;
					RemoteVAF.cancelConn();
					if (mDevTitleText != null) {
						mDevTitleText.setText("扫描中...");
					}
				}
			}
				break;
			case MSG_DISMISS_DIALOG: {
				if (mVolDialog != null) {
					mVolDialog.dismiss();
				}
			}
				break;
			case MSG_SET_VOL_STATE:
				break;
			case MSG_REMOVE_ALL_MSG: {
				// Auto-close after 5 s of recognition: cancels it, sends Back to the TV, and
				// clears every pending mMainHandler message, which also stops the wait animation.
				if (mSpeakWindow != null && mSpeakWindow.isShowing()) {
					MyLog.e("dismiss", "=================4===============");
					mSpeakWindow.dismiss();
					RemoteVAF.cancel();
					RemoteVAF.sendKey(KeyEvent.KEYCODE_BACK);
					mMainHandler.removeCallbacksAndMessages(null);
					MyLog.d(TAG, "mSpeakWindow.dismiss()");
				}
			}
				break;
			default:
				super.handleMessage(msg);
				break;
			}

		}

	};

	private OnTouchListener mTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only the four direction keys return true, which consumes the touch so the button's
			// own touch handling does not run; the other buttons keep their normal press handling.
			boolean res = false;
			isTouchDown = false;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				isTouchDown = true;
			}
			switch (v.getId()) {
			case R.id.btn_shutdown:
				if (event.getAction() == MotionEvent.ACTION_UP) {

					playKeyEffect(MUSIC_KEY_UP);
					mShutDownBtn.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.shutdown_normal_bg));
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {

					showConnDevToast();
					playKeyEffect(MUSIC_KEY_DOWN);
					mShutDownBtn.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.shutdown_down_bg));
					// Power acts on press, not release, and only when connected.
					if (mState == STATE_CONNED) {
						RemoteVAF.powerOff();
					} else {
						MyToast.show(MainActivity.this, "请先连接设备", 300, true);
					}
				}
				break;
			case R.id.btn_voice_dec:
				if (event.getAction() == MotionEvent.ACTION_UP) {

					// Volume keys call mKeyUtil with true on press and false on release, so every
					// press must be matched by a release for the same key.
					mKeyUtil.keyVolDownPress(false);
					playKeyEffect(MUSIC_KEY_UP);
					mVoiceBg.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.voice_normal_bg));

				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {

					showConnDevToast();
					mKeyUtil.keyVolDownPress(true);
					playKeyEffect(MUSIC_KEY_DOWN);
					mVoiceBg.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.voice_dec__down_bg));
					if (mState != STATE_CONNED) {
						MyToast.show(MainActivity.this, "请先连接设备", 300, true);
					}
				}
				break;
			case R.id.btn_voice_inc:
				if (event.getAction() == MotionEvent.ACTION_UP) {

					mKeyUtil.keyVolUpPress(false);
					playKeyEffect(MUSIC_KEY_UP);
					mVoiceBg.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.voice_normal_bg));

				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {

					showConnDevToast();
					mKeyUtil.keyVolUpPress(true);
					playKeyEffect(MUSIC_KEY_DOWN);
					mVoiceBg.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.voice_inc_down_bg));
					if (mState != STATE_CONNED) {
						MyToast.show(MainActivity.this, "请先连接设备", 300, true);
					}
				}
				break;
			case R.id.btn_mute:
				if (event.getAction() == MotionEvent.ACTION_UP) {

					playKeyEffect(MUSIC_KEY_UP);
					mMuteBtn.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.mute_nomal_bg));

				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {

					showConnDevToast();
					playKeyEffect(MUSIC_KEY_DOWN);
					mMuteBtn.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.mute_down_bg));
					if (mState == STATE_CONNED) {
						RemoteVAF.sendKey(KeyEvent.KEYCODE_VOLUME_MUTE);
					} else {
						MyToast.show(MainActivity.this, "请先连接设备", 300, true);
					}
				}
				break;
			case R.id.btn_key_up:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mKeyUtil.keyUPPress(false);
					playKeyEffect(MUSIC_KEY_UP);
					// The keypad background is a cached drawable chosen by index: 0 on release,
					// and 1, 2, 3 or 4 on pressing up, down, left or right.
					mKeyBoardView.setBackgroundDrawable((Drawable) MyUtil
							.getSoftReference(MainActivity.this, 0));

				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showConnDevToast();
					mKeyUtil.keyUPPress(true);
					playKeyEffect(MUSIC_KEY_DOWN);
					mKeyBoardView.setBackgroundDrawable((Drawable) MyUtil
							.getSoftReference(MainActivity.this, 1));

				}
				res = true;
				break;
			case R.id.btn_key_down:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mKeyUtil.keyDownPress(false);
					playKeyEffect(MUSIC_KEY_UP);

					mKeyBoardView.setBackgroundDrawable((Drawable) MyUtil
							.getSoftReference(MainActivity.this, 0));
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showConnDevToast();
					mKeyUtil.keyDownPress(true);
					playKeyEffect(MUSIC_KEY_DOWN);
					mKeyBoardView.setBackgroundDrawable((Drawable) MyUtil
							.getSoftReference(MainActivity.this, 2));
				}
				res = true;
				break;
			case R.id.btn_key_ok:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// OK sends DPAD_CENTER on release, while its ring is highlighted between press
					// and release.
					RemoteVAF.sendKey(KeyEvent.KEYCODE_DPAD_CENTER);
					findViewById(R.id.layout_ok).setSelected(false);
					playKeyEffect(MUSIC_KEY_UP);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {

					showConnDevToast();
					playKeyEffect(MUSIC_KEY_DOWN);
					findViewById(R.id.layout_ok).setSelected(true);
				}
				break;
			case R.id.btn_key_left:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mKeyUtil.keyLeftPress(false);
					playKeyEffect(MUSIC_KEY_UP);
					mKeyBoardView.setBackgroundDrawable((Drawable) MyUtil
							.getSoftReference(MainActivity.this, 0));
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showConnDevToast();
					mKeyUtil.keyLeftPress(true);
					playKeyEffect(MUSIC_KEY_DOWN);
					mKeyBoardView.setBackgroundDrawable((Drawable) MyUtil
							.getSoftReference(MainActivity.this, 3));
				}

				res = true;
				break;
			case R.id.btn_key_right:

				if (event.getAction() == MotionEvent.ACTION_UP) {
					mKeyUtil.keyRightPress(false);
					playKeyEffect(MUSIC_KEY_UP);
					mKeyBoardView.setBackgroundDrawable((Drawable) MyUtil
							.getSoftReference(MainActivity.this, 0));
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showConnDevToast();
					mKeyUtil.keyRightPress(true);
					playKeyEffect(MUSIC_KEY_DOWN);
					mKeyBoardView.setBackgroundDrawable((Drawable) MyUtil
							.getSoftReference(MainActivity.this, 4));
				}

				res = true;
				break;
			case R.id.btn_return:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					RemoteVAF.sendKey(KeyEvent.KEYCODE_BACK);
					playKeyEffect(MUSIC_KEY_UP);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {

					showConnDevToast();
					playKeyEffect(MUSIC_KEY_DOWN);
				}
				break;
			case R.id.btn_menu:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					playKeyEffect(MUSIC_KEY_UP);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showConnDevToast();
					playKeyEffect(MUSIC_KEY_DOWN);
					// Menu sends its key on press, while Return sends Back on release.
					RemoteVAF.sendKey(KeyEvent.KEYCODE_MENU);
				}
				break;
			// Push-to-talk. On press, recognition starts and the speak window is scheduled 600 ms
			// later. On release, a hold of more than 500 ms commits the speech and records use; a
			// shorter tap cancels the pending window and asks the TV to show its help. For
			// example, a 300 ms tap shows help and an 800 ms hold commits.
			case R.id.btn_mic:
				if (mState == STATE_CONNED) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						MyLog.d(TAG, "mMICBtn  DOWN");
						isCancelDismiss = true;
						mStartTime = System.currentTimeMillis();
						mMainHandler.removeMessages(MSG_VOL_WAIT);
						if (mSpeakWindow != null && mSpeakWindow.isShowing()) {
							MyLog.e("dismiss", "=================1===============");
							mSpeakWindow.dismiss();
						}
						RemoteVAF.start();
						mMainHandler.sendEmptyMessageDelayed(MSG_SPEECH_WINDOW,
								600); // 延迟600ms弹窗
						mMainHandler.removeMessages(MSG_REMOVE_ALL_MSG); // 按下说话，则取消此前的自动关闭消息
					}
					if (event.getAction() == MotionEvent.ACTION_UP) {
						MyLog.d(TAG, "mMICBtn  UP");
						isCancelDismiss = false;
						if (System.currentTimeMillis() - mStartTime > 500) {
							RemoteVAF.commitRec();
							updateLastUse(System.currentTimeMillis());
						} else {
							mMainHandler
									.removeMessages(MSG_SPEECH_WINDOW);
							RemoteVAF.showHelp(); // 弹出帮助界面
							MyToast.show(MainActivity.this, "请按住语音键说话",
									Toast.LENGTH_SHORT, true);
						}
					}
				} else {
					showConnDevToast();
				}
				break;
			case R.id.btn_key_home:

				// Home is sent on release; when not connected, it opens the no-device window
				// instead.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					findViewById(R.id.layout_home).setBackgroundResource(
							R.drawable.home_btn);
					playKeyEffect(MUSIC_KEY_UP);
					if (mState == STATE_CONNED) {
						RemoteVAF.sendKey(KeyEvent.KEYCODE_HOME);
					} else {
						MyLog.d("show", "btn_home");
						showDeviceFindWindow(WINDOW_TYPE_NO_DEV);
					}
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					findViewById(R.id.layout_home).setBackgroundResource(
							R.drawable.home_btn_press);
					playKeyEffect(MUSIC_KEY_DOWN);
				}
				break;
			case R.id.btn_key_applist:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					findViewById(R.id.layout_applist).setBackgroundResource(
							R.drawable.applist_btn);
					playKeyEffect(MUSIC_KEY_UP);
					// Opens the app list with request code 2; the page comes back through
					// onActivityResult with result code 2.
					if (mState == STATE_CONNED && mCurrentTV != null) {
						Intent intent = new Intent(MainActivity.this,
								APPListActivity.class);
						intent.putExtra("ip", mCurrentTV.mIp);
						intent.putExtra("info", mCurrentTV.mInfo);
						intent.putExtra("currPager", mCurrPager);
						startActivityForResult(intent, 2);
					} else {
						MyLog.d("show", "btn_applist");
						showDeviceFindWindow(WINDOW_TYPE_NO_DEV);
					}
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					findViewById(R.id.layout_applist).setBackgroundResource(
							R.drawable.applist_btn_press);
					playKeyEffect(MUSIC_KEY_DOWN);
				}
				break;
			case R.id.seek_vol:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mMainHandler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG,
							1000);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mMainHandler.removeMessages(MSG_DISMISS_DIALOG);
				}
				break;
			}

			return res;
		}
	};

	private OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// One listener serves the main view, the sliding menu and the device window, with the
			// action chosen by view id.
			switch (v.getId()) {
			case R.id.main_title_text:
			case R.id.btn_state:
			case R.id.find_img:
				/**
				 * 查找设备
				 */
				startFindDevices();
				break;
			case R.id.btn_setting:
				/**
				 * 打开侧滑菜单
				 */
				mSlidingMenu.showMenu();
				break;
			case R.id.window_dev_list_help:
				/**
				 * 帮助页面
				 */
				Intent intent2 = new Intent(MainActivity.this, HelpActivity.class);
				intent2.putExtra("url", "http://help.example/help/index.html");
				startActivity(intent2);
				break;
			case R.id.silde_finddevices:
				MyLog.d(TAG, "showContent silde_finddevices");
				mSlidingMenu.showContent();
				startFindDevices();
				break;
			case R.id.silde_shot:

				// Screenshot needs a connection, a current IP, a reported TV-side version above
				// 4.1.0 and RemoteVAF support; if any is missing, the tip dialog is shown instead.
				if (mState != STATE_CONNED) {
					MyToast.show(MainActivity.this, "请先连接设备", 300, true);
					break;
				}
				if (mCurrentTV == null || TextUtils.isEmpty(mCurrentTV.mIp)) {
					MyToast.show(MainActivity.this, "请先连接设备", 300, true);
					break;
				}
				Log.d("XiriPara.getVersion", " " + XiriPara.getVersion());
				if(MyUtil.isBigerVersion(XiriPara.getVersion(), "4.1.0") && !TextUtils.isEmpty(XiriPara.getVersion()) && RemoteVAF.isSupportShot()){
					Intent i = new Intent(MainActivity.this, SharedActivity.class);
					i.putExtra("ip", mCurrentTV.mIp);
					startActivity(i);
					break;
				}
				// The version tip dialog is built once and reused on later taps.
				if(mVersionTipDialog == null){
					mVersionTipDialog = new Dialog(MainActivity.this,
							R.style.updatedialog);
					mVersionTipDialog.setContentView(R.layout.dialog_shot_tip);
					mVersionTipDialog.setCanceledOnTouchOutside(false);
					mVersionTipDialog.findViewById(R.id.shot_tip_ok).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							mVersionTipDialog.dismiss();
						}
					});
				}
				mVersionTipDialog.show();
				break;
			case R.id.silde_setting:
				/**
				 * 设置页面
				 */
				Intent intento = new Intent(MainActivity.this,
						SettingActivity.class);
				intento.putExtra("keyEffect", mKeyEffect);
				intento.putExtra("volEffect", mVolEffect);
				// Request code 1; SettingActivity's result with code 1 updates mKeyEffect and
				// mVolEffect.
				startActivityForResult(intento, 1);
				break;
			case R.id.silde_about:
				/**
				 * 关于页面
				 */
				Intent intento2 = new Intent(MainActivity.this,
						AboutActivity.class);
				startActivity(intento2);
				break;
			case R.id.window_dev_help:
				/**
				 * 帮助页面
				 */
				Intent intent = new Intent(MainActivity.this, HelpActivity.class);
				intent.putExtra("url", "http://help.example/help/index.html");
				startActivity(intent);
				break;
			}
		}
	};

	/**
	 * Registered in initReceiver on each resume and unregistered in onPause.
	 */
	private WifiChangedReceiver mWifiReceiver = new WifiChangedReceiver();
	/**
	 * Starts true; wantConn sets it true before a cached-IP probe and its one-second timeout sets
	 * it false.
	 */
	private boolean canTryConn = true;
	private WifiListener mWifiListener = new WifiListener() {

		@Override
		public void onWifiChange(boolean isWifiConnted) {
			MyLog.d(TAG, "onWifiChange: " + isWifiConnted);
			// When Wi-Fi comes back without a connection, the error window and dialog are closed
			// and a reconnect runs without a scan fallback. When Wi-Fi is lost, the connection is
			// dropped and the error window is shown.
			if (isWifiConnted) {	
				if (mState != STATE_CONNED ) {
					if (mConnErrWindow != null && mConnErrWindow.isShowing()) {
						MyLog.d(TAG, "mConnErrWindow");
						mConnErrWindow.dismiss();
					}
					if (mDialog != null && mDialog.isShowing()) {
						MyLog.d(TAG, "mDialog");
						mDialog.dismiss();
					}
					wantConn(false);// 有可能不能连接
					MyLog.d(TAG, "wantConn(false)");
				}
				
			} else {
				disconnect();
				showConnErrWindow(); // 显示连接错误窗口
				if (mDevWindow != null && mDevWindow.isShowing()) {
					mDevWindow.dismiss();
					Log.d("mylog", "mWifiListener mDevWindow.dismiss");
				}
			}
		}
	};

	/**
	 * IPs that already got the finddevice command during this scan, so each TV is sent it once;
	 * cleared when the device window closes or a scan starts from its button.
	 */
	Map<String, Integer> mDevMap = new HashMap<String, Integer>();

	/**
	 * onChange replaces mTVList with each report, numbering entries from 1 in report order and
	 * skipping empty IPs. For reports A, B with no IP, and C, A gets 1 and C gets 2. An entry is
	 * marked connected when both IP and port match the current TV.
	 */
	private TVFinder.IFinderListener mFinderListener = new TVFinder.IFinderListener() {

		@Override
		public void onChange(TVInfo[] infos) {

			MyLog.d(TAG, "onChange: " + infos.length);
			mTVList.clear();
			// Without a connection, mCurrentTV is dropped, so no entry in the new list is marked
			// connected.
			if (mState != STATE_CONNED) {
				mCurrentTV = null;
			}
			int number = 1;
			for (TVInfo info : infos) {
				MyLog.d(TAG, "get tv: " + info.getInfo() + "    "
						+ info.getIp());
				String IP = info.getIp();

				if (IP == null || IP.isEmpty()) {
					continue;
				}
				MyTVInfo tvInfo = null;

				if (mCurrentTV != null && IP.equals(mCurrentTV.mIp)
						&& info.getPort() == mCurrentTV.mPort) {

					tvInfo = new MyTVInfo(IP, info.getInfo(), info.getPort(),
							true);
				} else {
					tvInfo = new MyTVInfo(IP, info.getInfo(), info.getPort(),
							false);
				}

				tvInfo.mNumber = number;
				mTVList.add(tvInfo);
				number++;
			}
		}

		// Handles the reply to the single-IP probe from wantConn. A reply is used only while
		// canTryConn is set; it becomes the single list entry and mCurrentTV, and STATE_SCANN_OK
		// tells wantConn's timeout runnable to connect.
		@Override
		public void onChangeOne(TVInfo info) {
			TVFinder.stop(); // 找到一个设备就停止搜索
			long time = System.currentTimeMillis() - testTime;
			MyLog.d(TAG, "查找到以前设备消耗的时间： " + time);
			MyLog.d(TAG, "onChangeOne: " + info.getIp());
			if (canTryConn) {
				mMainHandler.removeMessages(MSG_FIND_DEV);
				// 这里只会有一个设备
				mTVList.clear();
				if (mState != STATE_CONNED) {
					mCurrentTV = null; // 未连接的情况
				}
				String IP = info.getIp();

				/**
				 * mCurrentTV 不为空并等于repoter过来的IP
				 */
				MyTVInfo tvInfo = null;
				if (IP != null && !IP.isEmpty() && mCurrentTV != null
						&& IP.equals(mCurrentTV.mIp)) {
					MyLog.d(TAG, "onchangeOne true: " + IP);
					tvInfo = new MyTVInfo(IP, info.getInfo(), info.getPort(),
							true);
				} else {
					MyLog.d(TAG, "onchangeOne false: " + IP);
					tvInfo = new MyTVInfo(IP, info.getInfo(), info.getPort(),
							false);

				}
				mCurrentTV = tvInfo;
				MyLog.e("mylog", "onChangeOne mCurrentTV.ip = " + mCurrentTV.mIp);
				mTVList.add(tvInfo);
				mState = STATE_SCANN_OK;
			}
		}

		@Override
		public void onStop(boolean isTry) {
			MyLog.d(TAG, "IFinderListener.onStop " + isTry);
			// Probe stops are ignored. A full scan with fewer than two devices needs no numbering,
			// so only lists of two or more are sorted, refreshed on the main thread and numbered
			// on the TVs.
			if (isTry) { // 探测阶段，不处理
			} else {
				if (mTVList.size() < 2) {
					return; // 少于2个设备时不处理
				}
				// 对设备进行排序
				devListSort();
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mAdapter != null) {
							mAdapter.refresh(mTVList);
						}
					}
				});
				mDevMap.clear();
				for (MyTVInfo tv : mTVList) {
					if ((mCurrentTV != null && tv.mIp
							.equals(mCurrentTV.mIp))
							|| mDevMap.containsKey(tv.mIp)) {
						continue;
					}
					// Each TV other than the current one is sent its list number once. For number
					// 2, the URL path is the URL-encoded form of
					// {"cmd":"finddevice","deviceId":"2"}, and the port falls back to 8080 when
					// XiriPara reports -1.
					mDevMap.put(tv.mIp, 1);
					StringBuffer cmdBuffer = new StringBuffer();
					cmdBuffer
							.append("{\"cmd\":\"finddevice\",\"deviceId\":\"")
							.append(tv.mNumber).append("\"}");
					StringBuffer buffer = new StringBuffer();
					int port = XiriPara.getServerPort();
					if (port == -1) {
						port = 8080;
					}
					buffer.append("http://").append(tv.mIp)
							.append(":" + port + "/")
							.append(URLEncoder.encode(cmdBuffer.toString()));
					// 创建申请HTTP任务
					String LINK = buffer.toString();
					MyLog.d(TAG, "http number LINK:" + LINK);
					HttpSyncTask task = new HttpSyncTask(LINK, null);
					task.execute();
				}
			}
		}
	};

	/**
	 * Sorts by the numeric last part of the IP, so .5 comes before .12 and .30, and gives them
	 * numbers 1 to 3 in that order. A second stable sort then moves the connected entry forward
	 * without renumbering. An IP whose last part is not a number makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private void devListSort() {
		// 按照ip
		MyTVInfo[] tvs = new MyTVInfo[mTVList.size()];
		for (int i = 0; i < mTVList.size(); i++) {
			tvs[i] = mTVList.get(i);
		}
		Arrays.sort(tvs, new Comparator<MyTVInfo>() {
			@Override
			public int compare(MyTVInfo src, MyTVInfo dst) {
				int srcIP = Integer
						.valueOf(src.mIp.substring(src.mIp.lastIndexOf(".") + 1));
				int dstIP = Integer
						.valueOf(dst.mIp.substring(dst.mIp.lastIndexOf(".") + 1));
				MyLog.d(TAG, "srcIP: " + srcIP + " dstIP:" + dstIP);
				return srcIP < dstIP ? -1 : srcIP > dstIP ? 1 : 0;
			}
		});
		// 重排序后的序号
		int number = 1;
		for (MyTVInfo tv : tvs) {
			tv.mNumber = number;
			number++;
		}

		// 按照connted
		Arrays.sort(tvs, new Comparator<MyTVInfo>() {
			@Override
			public int compare(MyTVInfo src, MyTVInfo dst) {
				return src.isConnected ? -1 : 0;
			}
		});
		// The list object is refilled rather than replaced, because the adapter was built with
		// this same mTVList instance.
		mTVList.clear();
		for (MyTVInfo tv : tvs) {
			mTVList.add(tv);
		}

	}

	/**
	 * One row of the device list: mNumber is the 1-based number shown and sent to the TV, and
	 * isConnected marks the current TV.
	 */
	public static class MyTVInfo {
		public int mNumber = 0;
		public String mIp = null;
		public String mInfo = null;
		public int mPort = -1;
		public boolean isConnected = false;

		public MyTVInfo(String ip, String info, int port, boolean isConnected) {
			mIp = ip;
			mInfo = info;
			mPort = port;
			this.isConnected = isConnected;
		}

		/**
		 * Builds the RemoteVAF descriptor from a JSON text holding "info" and "ip", with the port
		 * passed separately.
		 */
		public TVInfo getTVInfo() {
			return new TVInfo(getJson(), mIp, mPort);
		}

		public String getJson() {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("info", mInfo);
				jsonObject.put("ip", mIp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject.toString();
		}
	}

	interface IMainListener {
		void onFresh();
	}

	/**
	 * Closes the sliding menu, needs Wi-Fi, and ignores the call while a scan is running.
	 * Otherwise it clears the list, shows the searching view (which arms MSG_DEV for 5 s later)
	 * and starts the finder.
	 */
	private void startFindDevices() {
		mSlidingMenu.showContent();
		MyLog.d(TAG, "startFindDevices()调用了");

		if (!MyUtil.isWifiConnected(this)) {
			showConnErrWindow();
		} else {
			MyLog.d(TAG, "call startFindDevices");
			if (TVFinder.isRunning()) {
				MyLog.d(TAG, "正在查找设备，无效操作！");
			} else {
				mTVList.clear();
				mMainHandler.sendEmptyMessage(MSG_WINDOW_DEV_SEARCHING);
				TVFinder.stop();
				TVFinder.start(mFinderListener);
			}
		}
	}

	/**
	 * Creates the window on demand and switches between three layouts: searching, device list, and
	 * no device. The searching layout restarts the 5 s MSG_DEV timer, so each new scan gets a full
	 * five seconds.
	 */
	private void showDeviceFindWindow(int state) {
		MyLog.d(TAG, "---->showDeviceFindWindow");

		if (!MyUtil.isWifiConnected(this)) {
			showConnErrWindow();
		} else {
			if (mDevWindow == null) {
				initWindow();
			}

			if (mDevWindow == null) {
				MyLog.d(TAG, "mDevWindow == null");
				return;
			}

			mDevFindBtn.setVisibility(View.VISIBLE);

			if (state == WINDOW_TYPE_RESERACHING) {
				MyLog.d(TAG, "WINDOW_TYPE_RESERACHING");
				mDevMainTextView.setVisibility(View.GONE);
				mDevHelpTextView.setVisibility(View.GONE);
				mDevTitleText.setVisibility(View.INVISIBLE);
				mDevTitleProgress.setVisibility(View.INVISIBLE);
				mDevicesListView.setVisibility(View.GONE);
				mDevFindingView.setVisibility(View.VISIBLE);
				mDevAnimView.setVisibility(View.VISIBLE);
				Animation operatingAnim = AnimationUtils.loadAnimation(this,
						R.anim.findanim);
				LinearInterpolator lin = new LinearInterpolator();
				operatingAnim.setInterpolator(lin);
				mDevFindingView.startAnimation(operatingAnim);
				mMainHandler.removeMessages(MSG_DEV);
				mMainHandler.sendEmptyMessageDelayed(MSG_DEV, 5000);
			} else if (state == WINDOW_TYPE_LIST) {
				MyLog.d(TAG, "WINDOW_TYPE_LIST");
				mDevMainTextView.setVisibility(View.GONE);
				mDevHelpTextView.setVisibility(View.GONE);
				mDevAnimView.setVisibility(View.GONE);
				mDevTitleText.setVisibility(View.VISIBLE);
				mDevTitleProgress.setVisibility(View.VISIBLE);
				mDevicesListView.setVisibility(View.VISIBLE);
			} else if (state == WINDOW_TYPE_NO_DEV) {
				MyLog.d(TAG, "WINDOW_TYPE_NO_DEV");
				mDevTitleText.setVisibility(View.INVISIBLE);
				mDevTitleProgress.setVisibility(View.INVISIBLE);
				mDevAnimView.setVisibility(View.GONE);
				mDevicesListView.setVisibility(View.GONE);
				mDevMainTextView.setVisibility(View.VISIBLE);
				mDevHelpTextView.setVisibility(View.VISIBLE);
				mDevMainTextView.setText("找不到设备\n请检查设备连接后重试！");
			} else {
				MyLog.d(TAG, "WINDOW_TYPE 错误！");
			}
			// Every state resets the title here; MSG_DEV sets the "scan finished" text right after
			// calling this method, so that order must be kept.
			mDevTitleText.setText("扫描中...");
		}
	}

	@SuppressLint("ResourceAsColor")
	private void initWindow() {
		MyLog.d(TAG, "---->initWindow");
		if (mDevWindow == null) {
			MyLog.d(TAG, "initWindow mDevWindow == null");
			LayoutInflater layoutInflater = (LayoutInflater) this
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			View windowView = layoutInflater.inflate(
					R.layout.window_dev_find, null);
			mDevTitleProgress = windowView
					.findViewById(R.id.window_dev_title_wait);
			mDevMainTextView = (TextView) windowView
					.findViewById(R.id.window_dev_text);
			mDevTitleText = (TextView) windowView
					.findViewById(R.id.window_dev_title_text);
			mDevFindingView = (ImageView) windowView
					.findViewById(R.id.window_dev_finding);
			mDevHelpTextView = (TextView) windowView
					.findViewById(R.id.window_dev_help);
			mDevHelpTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			mDevHelpTextView.setOnClickListener(mClickListener);
			mDevAnimView = windowView.findViewById(R.id.window_dev_anim);

			mDevicesListView = (ListView) windowView
					.findViewById(R.id.find_window_list);
			// The adapter shares mTVList, and row clicks come back as list positions through
			// mDevListItemClickListener.
			mAdapter = new DevFinderAdapter(this, mTVList,
					mDevListItemClickListener);
			
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(R.layout.item_dev_tip, null);
			TextView txtV = (TextView) view.findViewById(R.id.window_dev_list_help);
			txtV.setOnClickListener(mClickListener);
			txtV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			view.setOnClickListener(mClickListener);
			
			mDevicesListView.addFooterView(view);// 注意一定要在setAdapter之前执行
			mDevicesListView.setAdapter(mAdapter);
			
			mDevFindBtn = windowView.findViewById(R.id.btn_find_dev);
			// Clears the sent-number record first, so a rescan numbers the TVs again.
			mDevFindBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					MyLog.d(TAG, "mDevFindBtn");
					mDevMap.clear();
					startFindDevices();
				}
			});

			mDevWindow = new PopupWindow(windowView,
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			mDevWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mDevWindow.setFocusable(true);
			mDevWindow.setOutsideTouchable(true);// 设置外面可点击
			mDevWindow.update();
			mDevWindow.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					MyLog.d(TAG, "mDevWindow.onDismiss");
					TVFinder.stop();
					mDevMap.clear();
					mMainHandler.removeMessages(MSG_DEV);
					mMainHandler.removeMessages(MSG_WINDOW_DEV_SEARCHING);
					mMainHandler.removeMessages(MSG_WINDOW_DEV_LIST);
					if (mActivityFrameLayout != null && mDevWindowBG != null) {
						mActivityFrameLayout.removeView(mDevWindowBG);
						mActivityFrameLayout = null;
						mDevWindowBG = null;
					}
					mDevicesListView = null;
					mAdapter = null;
					mDevTitleText = null;
					mDevMainTextView = null;
					mDevTitleProgress = null;
					mDevFindBtn = null;
					mDevWindow = null;
					mDevFindingView = null;
					mDevAnimView = null;
					MyLog.e("mylog11", "isFirst == FIRSTUSE " + (isFirst == FIRSTUSE) + " mState == STATE_CONNED "
					+ (mState == STATE_CONNED));
				}
			});

			// Assumes the main layout's parent is a FrameLayout; the dim background view is added
			// there with a one-second fade-in and removed when the window closes.
			mActivityFrameLayout = (FrameLayout) mMainView.getParent();
			mDevWindowBG = new View(this);
			mDevWindowBG.setBackgroundResource(R.color.blackbg);
			mActivityFrameLayout.addView(mDevWindowBG, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			Animation myAnimation_Alpha = new AlphaAnimation(0.0f, 1.0f);
			myAnimation_Alpha.setDuration(1000);
			mDevWindowBG.startAnimation(myAnimation_Alpha);

			mDevWindow.setAnimationStyle(R.style.windowstyle);
			if (mDevWindow != null && !mDevWindow.isShowing()) {
				mDevWindow.showAtLocation(mMainView, Gravity.BOTTOM, 0, 0);
			}
			if (mDevWindow != null && !mDevWindow.isShowing()) {
				mDevWindow.showAtLocation(mMainView, Gravity.BOTTOM, 0, 0);
			}
		}
	}

	private PopupWindow mConnErrWindow = null;

	/**
	 * The error window is nulled on dismiss, so each call after a dismiss builds a new one; a
	 * window that is already showing is not shown again.
	 */
	private void showConnErrWindow() {
		MyLog.d(TAG, "---->showConnErrWindow");
		if (mConnErrWindow == null) {
			LayoutInflater layoutInflater = (LayoutInflater) this
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(
					R.layout.window_conn_err, null);
			mConnErrWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			mConnErrWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mConnErrWindow.setFocusable(true);
			mConnErrWindow.setOutsideTouchable(true);// 设置外面可点击
			mConnErrWindow.update();
			mConnErrWindow.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					mConnErrWindow = null;
				}
			});
		}
		if (mConnErrWindow != null && !mConnErrWindow.isShowing()) {
			mConnErrWindow.showAtLocation(mMainView, Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * Volume keys go to the TV in VOL_TV mode; otherwise the default handling changes the phone's
	 * own volume. Back closes the speak window, then the menu, and otherwise needs a second press
	 * within 1 s to exit.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		MyLog.d(TAG, "---->onKeyDown");
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (mVolEffect.equals(VOL_TV)) {
				RemoteVAF.sendKey(KeyEvent.KEYCODE_VOLUME_DOWN);
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (mVolEffect.equals(VOL_TV)) {
				RemoteVAF.sendKey(KeyEvent.KEYCODE_VOLUME_UP);
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// Any Back press first closes a showing guide, then the first match of speak window,
			// open menu or exit applies.
			if (mGuider != null) {
				mGuider.dismissGuide();
			}
			MyLog.d(TAG, "back_log KEYCODE_BACK");
			if (mSpeakWindow != null) {
				MyLog.e("dismiss", "=================3===============");
				mSpeakWindow.dismiss();
				RemoteVAF.sendKey(KeyEvent.KEYCODE_BACK);
				RemoteVAF.cancel();
			} else if (mSlidingMenu.isMenuShowing()) {
				MyLog.d(TAG, "back_log showContent");
				mSlidingMenu.showContent();
			} else {
				if (canExit) {
					mMainHandler.removeMessages(MSG_DEV);
					isFinished = true;
					finish();
				} else {
					// When ScanService.isLXControl is set, Back sends the task to the background
					// instead of arming the double-press exit.
					if (ScanService.isLXControl) {
						moveTaskToBack(true);
						return true;
					}
					mMainHandler.sendMessageDelayed(
							mMainHandler.obtainMessage(MSG_EXIT), 1000);
					MyToast.show(this, "再按一次退出", 200, true);
				}
				// The update manager is released on both the first and the second Back press at
				// this level.
				if (mUpdateManager != null) {
					mUpdateManager.release();
				}
				canExit = true;
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	private DevListItemClickListener mDevListItemClickListener = new DevListItemClickListener() {

		// pos indexes mTVList, the list the adapter shows. Taps are ignored while connecting or on
		// the TV that is already connected; otherwise a 5 s timeout is armed, the connection
		// starts and the title shows "connecting".
		@Override
		public void onClick(int pos) {

			MyLog.d(TAG, "---->DevListItemClickListener.onClick:  " + pos);
			if (mState == STATE_CONNING) {
				MyLog.d(TAG, "正在连接，点击无效！");
				return;
			}
			if (mCurrentTV != null && mState == STATE_CONNED// 防止多次点击。
					&& mCurrentTV.mIp.equals(mTVList.get(pos).mIp)) {
				MyLog.d(TAG, "该IP已经连接，不需要重新连接： " + mCurrentTV.mIp);
				return;
			}
			mMainHandler.removeMessages(MSG_CONN_WAIT);// 更换设备需要重置连接超时
			mMainHandler.sendEmptyMessageDelayed(MSG_CONN_WAIT, 5000);

			mCurrentTV = mTVList.get(pos);
			MyLog.e("mylog", "mDevListItemClickListener mCurrentTV.ip = "
					+ mCurrentTV.mIp);
			// 获取到一个设备,调用RemoteVAF直接连接
			RemoteVAF.init(MainActivity.this, mCurrentTV.getTVInfo(),
					mRecListener);
			mDevTitleText.setText("连接中...");
			mState = STATE_CONNING;

		}
	};

	/**
	 * Builds the speak window only when none exists; the dismiss listener nulls it, so a non-null
	 * mSpeakWindow means it is showing. It is not focusable, so it does not take focus from the
	 * mic button still being held.
	 */
	private void showSpeakWindow() {
		MyLog.d(TAG, "---->showSpeakWindow");
		if (mSpeakWindow == null) {
			LayoutInflater layoutInflater = (LayoutInflater) this
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			View windowView = layoutInflater.inflate(
					R.layout.window_speak, null);
			mSpeakWindowImg = (ImageView) windowView
					.findViewById(R.id.window_speak_img);
			mSpeakWindowText = (TextView) windowView
					.findViewById(R.id.window_speak_text);

			mSpeakWindow = new PopupWindow(windowView, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			MyLog.d(TAG, "mSpeakWindow new PopupWindow ");
			mSpeakWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			mSpeakWindow.setFocusable(false);
			mSpeakWindow.setOutsideTouchable(false);// 设置外面不可点击
			mSpeakWindow.update();
			mSpeakWindow.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					MyLog.d(TAG, "mSpeakWindow delete PopupWindow ");
					mMainHandler.removeMessages(MSG_VOL_WAIT);
					mSpeakWindowImg = null;
					mSpeakWindowText = null;
					mSpeakWindow = null;
					mGuideHandler.removeCallbacks(tiptask);
					dismissTip();
				}
			});

			mSpeakWindowImg.setBackgroundResource(R.drawable.vol_1);
			mSpeakWindow.showAtLocation(mMainView, Gravity.CENTER, 0, 0);
			mSpeakWindowText.setText("说完请松手");
			mGuideHandler.postDelayed(tiptask, 50);
		} else {
			MyLog.d(TAG, "speakWindow已经存在！！");
		}
		MyLog.d(TAG, "<----showSpeakWindow");
	}

	// 为活动的WifiReceiver注册相关信息
	public void initReceiver() {
		MyLog.d(TAG, "---->start_log initReceiver");
		// The listener is attached before registering, so the first delivered broadcast already
		// has a target.
		mWifiReceiver.setListener(mWifiListener);
		this.registerReceiver(mWifiReceiver, mWifiFilter);
	}

	/**
	 * Resets the UI to disconnected without the disconnect dialog that MSG_DISCONN_DEV can show.
	 */
	private void initDisconnect() { // 断开自动连接
		MyLog.d(TAG, "initDisconnect");
		mCurrentTV = null;
		mConnBtn.setSelected(false);
		mTitleView.setText(TITLE_NORM);
		mState = STATE_NO_CONN;
	}

	private void showConnDevToast() {
		// Shows a short 300 ms hint whenever a key is used without a connected TV.
		if (mState != STATE_CONNED) {
			MyToast.show(this, "请先连接设备", 300, true);
		}
	}

	/**
	 * Message ids for mMainHandler; they only need to be distinct from each other.
	 */
	private static final int MSG_EXIT = 1008;
	private static final int MSG_DEV = 1009;
	private static final int MSG_FIND_DEV = 2001;
	private static final int MSG_APPLIST_REFRESH = 1012;
	private static final int MSG_SPEECH_WINDOW = 1011;
	private static final int MSG_CONN_DEV = 1017;
	private static final int MSG_DISCONN_DEV = 1018;
	private static final int MSG_OPEN_APP_FAILED = 1019;

	private static final int MSG_VOL_WAIT = 1021;
	private static final int MSG_WINDOW_DEV_LIST = 1022;
	private static final int MSG_WINDOW_DEV_SEARCHING = 1023;
	private static final int MSG_CONN_WAIT = 1024;
	private static final int MSG_CONN_CHANGE_STATE = 1030;
	private static final int MSG_DISMISS_DIALOG = 1031;
	private static final int MSG_REMOVE_ALL_MSG = 1032;
	private static final int MSG_SET_VOL_STATE = 1033;

	private static final String KEY_VOICE = "voice";
	private static final String VOL_PHONE = "volPhone";
	private static final String VOL_TV = "volTV";

	private static final String TITLE_NORM = "星河电视助手";
	private static final int STATE_NO_CONN = 0;// 没有连接
	private static final int STATE_SCANN_OK = 2;
	private static final int STATE_CONNING = 3; // 连接中・・・
	private static final int STATE_CONNED = 4;// 已经连接
	private static final boolean SHOW_TIP = true;

	/**
	 * Window states for showDeviceFindWindow: device list, no device, and searching.
	 */
	private static final int WINDOW_TYPE_LIST = 1;
	private static final int WINDOW_TYPE_NO_DEV = 2;
	private static final int WINDOW_TYPE_RESERACHING = 4;

	private int mDisplayHeight;
	private int mDisplayWidth;

	private static final int MUSIC_KEY_DOWN = 1;
	private static final int MUSIC_KEY_UP = 0;
	private UpdateManager mUpdateManager;
	private TipsManager mTipsManager; // 管理引导版本

	private static final int NORMALUSE = 0;
	private static final int FIRSTUSE = 1;
	private static final int UPDATEUSE = 2;
	private static final int WEEKNOUSE = 2;
	/**
	 * Tips longer than this are cut to 17 characters plus "..." in showTip.
	 */
	private static final int MAXTIPLENTH = 18;// 超过一定长度，省略号显示

	/**
	 * Keys in the "guideprefs" preferences: the last seen version code and the last-use time in
	 * milliseconds.
	 */
	private static final String VERSION_KEY = "version";
	private static final String LAST_USE = "lastuse";

	/**
	 * Retries every 200 ms until the status bar height and both screen sizes are nonzero, then
	 * records the use and shows the guide for its usage class, creating the Guider only once.
	 * Other usage values only record the use.
	 */
	private class GuideRunnable implements Runnable {

		int mUsage;

		GuideRunnable(int usage) {
			mUsage = usage;
		}

		@Override
		public void run() {

			// 计算statusBar高度
			Rect rect = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			int statusBarHeight = rect.top;

			// 计算屏幕长宽
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenwidth = dm.widthPixels;
			int screenheight = dm.heightPixels;

			MyLog.d("test", "statusBarHeight: " + statusBarHeight);
			MyLog.d("test", "screenwidth: " + screenwidth);
			MyLog.d("test", "screenheight: " + screenheight);

			if (statusBarHeight == 0 || screenwidth == 0 || screenheight == 0) {
				mGuideHandler.postDelayed(this, 200);
				MyLog.e("test", "ShowGuide delayed");
				return;
			}
			updateLastUse(System.currentTimeMillis());
			switch (mUsage) {
				case FIRSTUSE:
					if (mGuider == null)
						mGuider = new Guider(MainActivity.this,
								findViewById(R.id.layout_frame), mSoundPool,
								screenwidth, screenheight, statusBarHeight);
					mGuider.showGuide(FIRSTUSE);
					break;
				case UPDATEUSE:
					if (mGuider == null)
						mGuider = new Guider(MainActivity.this,
								findViewById(R.id.layout_frame), mSoundPool,
								screenwidth, screenheight, statusBarHeight);
					mGuider.showGuide(UPDATEUSE);
					break;
			}
		}
	};

}
