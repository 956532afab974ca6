/*
 * Shows a two-page screen for a TV: a grid of the apps installed on the TV, and a web page of
 * recommended apps, with a tab bar and a ViewPager kept on the same page. The app list is fetched
 * over HTTP from the TV whose IP comes in the launching intent. The JSON reply refills the static
 * mApps list, which the grid adapter, the tap handler and the long-press popup all index by
 * position. A RemoteVAF listener registered in onCreate re-runs refresh when the TV reports a
 * change. Every exit goes through the overridden finish, which returns the current page index to
 * the caller.
 */
package com.iflytek.xiri.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.iflytek.vaf.mobie.MyLog;
import com.iflytek.vaf.mobie.RemoteVAF;
import com.iflytek.vaf.mobie.RemoteVAF.APPInfo;
import com.iflytek.vaf.mobie.UUID;
import com.iflytek.vaf.mobie.XiriPara;
import com.iflytek.xiri.mobile.adapter.APPGridAdapter;
import com.iflytek.xiri.mobile.adapter.APPListPagerAdapter;
import com.iflytek.xiri.mobile.util.Constants;
import com.iflytek.xiri.mobile.util.HttpSyncTask;
import com.iflytek.xiri.mobile.util.MyUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APPListActivity extends Activity {
	private final static String TAG = "APPListActivity";
	private static final int LOAD_RECOMMAND = 100;
	private ViewPager mViewPager;
	private TabHost mTabHost;
	private View mMyAppView;
	private View mRecommedView;
	/**
	 * Static, so it outlives any one instance; it is cleared and refilled on each non-null reply,
	 * and this same list object is handed to the grid adapter.
	 */
	private static List<APPInfo> mApps = new ArrayList<APPInfo>();
	/**
	 * Static and assigned in initMyAppView; until then refresh sends no request.
	 */
	private static APPGridAdapter mAdapter = null;
	private FinalBitmap fb;
	private WebView mWebView;
	private static boolean isCrack = false;
	/**
	 * Read from the "ip" extra. Used both as the host of the app-list request and as the ip
	 * parameter of the recommend page URL.
	 */
	private static String mIP; // tv ip
	private static String mImei = "";// imei
	/**
	 * Recommend page URL built in initRecommandView; reloaded into the WebView after every app
	 * list that parses.
	 */
	private static String mIpAdrr = "";
	private final String QR_RECOMMEND_URL = "http://tv-apps.example/m/?ip=";
	private final String QR_RECOMMEND_PORT = "&client=mobilexiri";

	/**
	 * Created on the main thread in onCreate. The JavaScript-interface methods run off the UI
	 * thread, so they post mRunnable through this handler to call finish.
	 */
	private Handler mHandler = null;
	// 长按本地应用列表
	private PopupWindow mPopupWindow = null;
	private Button mOpenApp;
	private Button mUninstallApp;
	private Button mAddApp;
	private LinearLayout appLayout = null;

	/**
	 * Tab titles: the selected page's title is white (255,255,255) and the other is grey
	 * (132,132,132).
	 */
	private TextView mMyAppTittle;
	private TextView mRecommandTittle;
	/**
	 * Installed into RemoteVAF.gAPPLsn; each change notice starts a fresh HTTP request through
	 * refresh.
	 */
	private RemoteVAF.IAPPOperateListener mRecListener = new RemoteVAF.IAPPOperateListener() {

		@Override
		public void onAppListChange() {
			Log.e(TAG, "refresh applist");
			refresh();
		}
	};

	/**
	 * Order matters here. initDatas must read mIP before initPagerView, because the grid adapter,
	 * refresh and the recommend URL all use it. initTabHost must run before initPagerView, which
	 * selects a tab and colours the titles.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viewpager);
		mHandler = new Handler();
		initDatas();
		initTabHost(this);
		initPagerView(this);
		setViewPagerListener();

		// A single global slot, so a later instance overwrites it; onDestroy therefore clears it
		// only if it still points at this listener.
		RemoteVAF.gAPPLsn = mRecListener;
	}

	private void initDatas() {
		mIP = getIntent().getStringExtra("ip");
		Log.d(TAG, "ip: " + mIP);
		String tvName = getIntent().getStringExtra("info");
		TextView tittle = (TextView) findViewById(R.id.app_tittle);

		// appLayout is the anchor view for the long-press popup.
		appLayout = (LinearLayout) findViewById(R.id.app_layout);
		tittle.setText(tvName);
	}

	/**
	 * Keeps the TabHost and the ViewPager in step in both directions: a tab change moves the
	 * pager, and a page change selects the matching tab.
	 */
	private void setViewPagerListener() {
		mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				final int currentIndex = mTabHost.getCurrentTab();
				mViewPager.setCurrentItem(currentIndex);
			}
		});
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {

			public void onPageScrollStateChanged(int state) {
			}

			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			public void onPageSelected(int position) {
				hightLightCurrentTabhost(position);
				// Page 0 is the app grid and page 1 the recommend page; any other position leaves
				// the title colours unchanged.
				switch (position) {
				case 0:
					mMyAppTittle.setTextColor(Color.rgb(255, 255, 255));
					mRecommandTittle.setTextColor(Color.rgb(132, 132, 132));
					break;
				case 1:
					mMyAppTittle.setTextColor(Color.rgb(132, 132, 132));
					mRecommandTittle.setTextColor(Color.rgb(255, 255, 255));
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Both tabs point at android.R.id.tabcontent. The TabHost only supplies the indicators, and
	 * the visible content comes from the ViewPager.
	 */
	private void initTabHost(Context context) {
		mTabHost = (TabHost) findViewById(R.id.tabhost);
		mTabHost.setup();
		View myAppIndictateView = LayoutInflater.from(this).inflate(
				R.layout.myapp_tab_indicator, null);
		mMyAppTittle = (TextView) myAppIndictateView
				.findViewById(R.id.myAppTittle);
		View recommandIndictateView = LayoutInflater.from(this).inflate(
				R.layout.recommended_tab_indicator, null);
		mRecommandTittle = (TextView) recommandIndictateView
				.findViewById(R.id.recommandTittle);

		mMyAppTittle.setTextColor(Color.rgb(255, 255, 255));
		mRecommandTittle.setTextColor(Color.rgb(132, 132, 132));

		mTabHost.addTab(mTabHost
				.newTabSpec("MyApp")
				.setIndicator(myAppIndictateView)
				.setContent(android.R.id.tabcontent));
		mTabHost.addTab(mTabHost
				.newTabSpec("RecommandApp")
				.setIndicator(recommandIndictateView)
				.setContent(android.R.id.tabcontent));
	}

	private void initPagerView(Context context) {
		mViewPager = (ViewPager) findViewById(R.id.pager);
		LayoutInflater lf = LayoutInflater.from(context);
		mMyAppView = lf.inflate(R.layout.activity_applist, null);
		initMyAppView();

		mRecommedView = lf.inflate(R.layout.recommended, null);
		initRecommandView();

		// The order of this list fixes the indices used everywhere else: 0 is the grid and 1 is
		// the web page. The tab switch, the "add app" button and the currPager value in finish all
		// rely on it.
		List<View> viewlist = new ArrayList<View>();
		viewlist.add(mMyAppView);
		viewlist.add(mRecommedView);
		APPListPagerAdapter adapter = new APPListPagerAdapter(viewlist);

		mViewPager.setAdapter(adapter);
		// A limit of 2 keeps both pages attached while swiping, so the WebView keeps its loaded
		// page.
		mViewPager.setOffscreenPageLimit(2);
		// The default of 0 opens on the app grid; 1 opens on the recommend page.
		final int currPager = getIntent().getIntExtra("currPager", 0);
		mViewPager.setCurrentItem(currPager);
		hightLightCurrentTabhost(currPager);
		switch (currPager) {
		case 0:
			mMyAppTittle.setTextColor(Color.rgb(255, 255, 255));
			mRecommandTittle.setTextColor(Color.rgb(132, 132, 132));
			break;
		case 1:
			mMyAppTittle.setTextColor(Color.rgb(132, 132, 132));
			mRecommandTittle.setTextColor(Color.rgb(255, 255, 255));
			break;
		default:
			break;
		}
		Log.d("APPList", " " + mViewPager.getCurrentItem());
	}

	private void initMyAppView() {
		findViewById(R.id.applist_back_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		fb = FinalBitmap.create(this);
		// A 3 MB memory cache (3 * 1024 * 1024 = 3,145,728 bytes) for the icon loader passed to
		// the adapter.
		fb.configMemoryCacheSize(3 * 1024 * 1024);
		final GridView gridView = (GridView) mMyAppView
				.findViewById(R.id.applist_grid);
		mAdapter = new APPGridAdapter(this, fb, mApps, mIP);
		gridView.setAdapter(mAdapter);
		// The position indexes mApps directly, so the list must match what the adapter is showing.
		// The icon is dimmed, the TV is asked to open the app, and the screen closes.
		gridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ImageView view_image = (ImageView) view
						.findViewById(R.id.applist_item_img);
				// setAlpha(int) takes 0–255, so 80 is roughly 31% opacity.
				view_image.setAlpha(80);

				String strApp = mApps.get(position).name;
				String strApppkgName = mApps.get(position).pkgName;
				RemoteVAF.openAPP(strApp, strApppkgName);
				finish();
			}
		});

		// A new popup and its buttons are built on every long press; the mOpenApp, mUninstallApp
		// and mAddApp fields are simply overwritten each time.
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {

				View popupWindow_view = getLayoutInflater().inflate(
						R.layout.window_longpressapp_menu, null, false);
				mOpenApp = (Button) popupWindow_view
						.findViewById(R.id.open_app);
				mUninstallApp = (Button) popupWindow_view
						.findViewById(R.id.uninstall_app);
				mAddApp = (Button) popupWindow_view
						.findViewById(R.id.add_app);
				TextView appName = (TextView) popupWindow_view
						.findViewById(R.id.app_name);
				appName.setText("   " + mApps.get(position).name);

				mOpenApp.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						RemoteVAF.openAPP(mApps.get(position).name,
								mApps.get(position).pkgName);
						mPopupWindow.dismiss();
						finish();
					}
				});

				// Uninstall is enabled only for non-system apps other than com.iflytek.xiri.
				// Because systemapp defaults to true when the reply omits it, such entries show a
				// greyed, unclickable button.
				if (!(mApps.get(position).systemapp || mApps.get(position).pkgName
						.equals("com.iflytek.xiri"))) {

					mUninstallApp.setClickable(true);

					mUninstallApp.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							RemoteVAF.unInstallApp(mApps.get(position).name,
									mApps.get(position).pkgName);
							Log.e("apppp", mApps.get(position).name + " "
									+ mApps.get(position).pkgName);
							mPopupWindow.dismiss();
							finish();
						}
					});
				} else {
					Log.d("ApplistActivity", "apps enable click");
					mUninstallApp.setClickable(false);
					mUninstallApp.setTextColor(Color.rgb(157, 157, 157));
				}

				// Unlike the other actions, this one keeps the screen open and moves to page 1,
				// the recommend page.
				mAddApp.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						mPopupWindow.dismiss();
						mViewPager.setCurrentItem(1);

					}
				});

				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);

				// The popup is 80% of the screen width; for example, a 1080 px wide display gives
				// (int)(1080 * 0.8) = 864 px.
				mPopupWindow = new PopupWindow(popupWindow_view,
						(int) (metrics.widthPixels * 0.8),
						LayoutParams.WRAP_CONTENT);
				mPopupWindow.setOutsideTouchable(true);
				mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				mPopupWindow.setFocusable(true);
				mPopupWindow.setOutsideTouchable(true);
				// 产生背景变暗效果
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				// Dims the whole activity window to 0.6 while the popup is shown. The dismiss
				// listener restores 1.0 on every dismissal path, including an outside touch.
				lp.alpha = 0.6f;
				getWindow().setAttributes(lp);
				mPopupWindow
						.setOnDismissListener(new PopupWindow.OnDismissListener() {
							@Override
							public void onDismiss() {
								WindowManager.LayoutParams lp = getWindow()
										.getAttributes();
								lp.alpha = 1.0f;
								getWindow().setAttributes(lp);
							}
						});
				// The popup is centred over appLayout and shifted 20 px down.
				mPopupWindow.showAtLocation(appLayout, Gravity.CENTER, 0, 20);

				return true;
			}

		});

		// When scrolling stops, the first visible position and an offset are saved in the shared
		// Constants, so a later instance can restore the position. scrollTop is the grid height
		// minus the first child's top; for example, height 800 and top -40 give 840.
		gridView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					Constants.scrollTop = gridView.getHeight();
					/* 第一个可见条目的下标 */
					Constants.scrollPos = gridView.getFirstVisiblePosition();
					/* 获得子控件Y轴偏移量 */
					View v = gridView.getChildAt(0);
					if (v != null) {
						Constants.scrollTop -= v.getTop();
					}
					Log.d(TAG, "scrollPos: " + Constants.scrollPos);
					Log.d(TAG, "scrollTop: " + Constants.scrollTop);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		// refresh only starts an asynchronous request. The saved position is applied right away,
		// before the new data arrives.
		refresh();
		gridView.setSelection(Constants.scrollPos);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initRecommandView() {
		mWebView = (WebView) mRecommedView.findViewById(R.id.webview);
		WebSettings webSettings = mWebView.getSettings();
		// JavaScript is needed for the mobilexiriobj bridge; file access is turned off.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		int port = XiriPara.getServerPort();
		// -1 means the TV reported no port, and 8087 is used instead; refresh falls back to 8080
		// in the same case.
		if (port == -1) {
			port = 8087;
		}
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The query carries the TV address and port, this app's version and channel, the TV's
		// version and channel, and several device identifiers. getDeviceId is concatenated as is,
		// so a null value appears as the text "null".
		String ipAddr = "http://tv-apps.example/m/?ip=" + mIP + ":"
				+ port + "&client=" + "mobilexiri" + "&ver="
				+ MyUtil.getCurrVersion(getApplicationContext()) + "&f="
				+ MyUtil.getChannel(getApplicationContext()) + "&tvver="
				+ XiriPara.getVersion() + "&tvf="
				+ XiriPara.getCurrentChannal() + "&id=" + UUID.getUUID()
				+ "&imei=" + tm.getDeviceId() + "&tvid="
				+ XiriPara.getDeviceID_UUID() + "&tvjb=1";

		Log.e("requestport", "port=" + port);
		Log.v("YAN", "load_url:" + ipAddr);
		mIpAdrr = ipAddr;
		mWebView.loadUrl(ipAddr);

		mWebView.setWebViewClient(new webViewClient());
		// Exposes Mobilexiriobj to the page's script under the name mobilexiriobj.
		mWebView.addJavascriptInterface(new Mobilexiriobj(), "mobilexiriobj");

	}

	/**
	 * Works because tab indices match page indices.
	 */
	protected void hightLightCurrentTabhost(int position) {
		mTabHost.setCurrentTab(position);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		MyLog.d("onNewIntent", "onNewIntent");
	}

	private class webViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			Log.d("APPList", "shouldOverrideUrlLoading " + url);
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			Log.d("APPList", "onLoadResource " + url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.d("APPList", "onPageStarted " + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.d("APPList", "onPageFinished " + url);
		}

	}

	/**
	 * Both script callbacks end the same way: they close the screen through mRunnable on the UI
	 * thread.
	 */
	private class Mobilexiriobj {
		// 电子菜单线上安装程序
		@JavascriptInterface
		public void silenceInstallFailed() {
			Log.v(TAG, "silenceInstallFailed");
			mHandler.post(mRunnable);
		}

		// 电子菜单线上打开程序
		@JavascriptInterface
		public void openApp() {
			Log.v(TAG, "openApp");
			mHandler.post(mRunnable);
		}
	}

	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			finish();
		}
	};

	public void refresh() {
		int port = XiriPara.getServerPort();
		if (port == -1) {
			port = 8080;
		}
		if (mAdapter != null) {
			String strJson = "{\"cmd\":\"applist\",\"querycrack\":\"true\"}";
			String link = "http://" + mIP + ":" + port + "/"
					+ URLEncoder.encode(strJson);

			HttpSyncTask task = new HttpSyncTask(link, httpCallBack);
			task.execute();
		}
	}

	/**
	 * Two reply shapes are accepted. The first is an object with "crack" and "applist", where
	 * applist holds the array as a string. The second is a bare array. Parsing a bare array as an
	 * object throws JSONException, which falls through to the second parser.
	 */
	private HttpSyncTask.MyHttpCallBack httpCallBack = new HttpSyncTask.MyHttpCallBack() {
		@Override
		public void onResult(String result) {
			if (result != null) {
				Log.d("onSuccess", "onSuccess" + result);
				mApps.clear();
				try {
					JSONObject jsonObject = new JSONObject(result);
					isCrack = jsonObject.optBoolean("crack");
					Log.e("onSuccess", "1 iscrack  = " + isCrack);
					// optString returns "" when "applist" is missing; new JSONArray("") then
					// throws, and the bare-array parser runs.
					JSONArray jsonArray = new JSONArray(jsonObject
							.optString("applist"));

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObj = (JSONObject) jsonArray.get(i);
						String name = jsonObj.getString("name");
						String pkgname = jsonObj.getString("pkgname");
						// An entry without "systemapp" counts as a system app, which disables its
						// uninstall button.
						boolean systemApp = true;
						if (jsonObj.has("systemapp")) {
							systemApp = jsonObj.getBoolean("systemapp");
						}
						APPInfo aInfo = new APPInfo(name, pkgname, systemApp);
						mApps.add(aInfo);
					}
					mAdapter.refresh(mApps, mIP);
					// After a successful parse, the recommend page is reloaded with the same URL.
					mWebView.loadUrl(mIpAdrr);
				} catch (JSONException e) {
					isCrack = false;
					Log.e("onSuccess", "2 iscrack  = " + isCrack);

					// 按不带crack字段的纯数组格式重新解析
					try {
						JSONArray jsonArray = new JSONArray(result);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObj = (JSONObject) jsonArray.get(i);
							String name = jsonObj.getString("name");
							String pkgname = jsonObj.getString("pkgname");
							boolean systemApp = true;
							if (jsonObj.has("systemapp")) {
								systemApp = jsonObj.getBoolean("systemapp");
							}
							APPInfo aInfo = new APPInfo(name, pkgname,
									systemApp);
							mApps.add(aInfo);
						}
						mAdapter.refresh(mApps, mIP);
						mWebView.loadUrl(mIpAdrr);
					} catch (JSONException e1) {
						// When both parses fail, the adapter is still refreshed and shows whatever
						// mApps holds, which is empty if the first parse failed before adding
						// anything.
						mAdapter.refresh(mApps, mIP);
						e1.printStackTrace();
					}
					e.printStackTrace();
				}

			} else {
				// On a null result, mApps and the grid are left unchanged.
				Log.e(TAG, "下载程序列表出错！！！");
			}
		}
	};

	/**
	 * Volume keys are forwarded to the TV and consumed by returning true, so the phone's own
	 * volume does not change; all other keys use the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			Log.d(TAG, "onKeyDown  KEYCODE_VOLUME_DOWN");
			RemoteVAF.sendKey(KeyEvent.KEYCODE_VOLUME_DOWN);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			Log.d(TAG, "onKeyDown  KEYCODE_VOLUME_UP");
			RemoteVAF.sendKey(KeyEvent.KEYCODE_VOLUME_UP);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only clears the hook if no newer instance has replaced it.
		if (RemoteVAF.gAPPLsn == mRecListener) {
			RemoteVAF.gAPPLsn = null;
		}
	}

	// 主界面刷新
	public void finish() {
		// Every exit passes through here, including the back button, item taps, popup actions and
		// script callbacks. Each one returns result code 2 with the current page index as
		// "currPager", so the caller can reopen on the same page.
		Log.d("ApplistFinsh", "ApplistFinsh");
		Intent intent = new Intent(this, MainActivity.class);
		Bundle b = new Bundle();
		b.putInt("currPager", mViewPager.getCurrentItem());
		intent.putExtras(b);
		setResult(2, intent);
		Log.d("ApplistFinsh", mViewPager.getCurrentItem() + " ---");

		super.finish();
	}
}
