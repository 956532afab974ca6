/*
 * Fetches a screenshot from a TV over HTTP, shows it, and lets the user save it or share it to
 * WeChat, QQ or Weibo. onCreate sets up the three sharing SDKs, then getTVShot asks
 * RequestImgUtils for the image while shotStart locks the controls; mLs receives the result,
 * stores the bitmap in mShotBm and sets isShotSuceess, which gates saving and sharing. The share
 * popup sends each platform button to wechatShare, qqShare or sinaShare. qqShare first writes the
 * image to disk through storeInSD and reads the path back from mPath. Weibo results come back
 * through onNewIntent into onResponse, and each share click and outcome is passed to Collector as
 * a log entry.
 */
package com.iflytek.xiri.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.vaf.mobie.Collector;
import com.iflytek.vaf.mobie.MyLog;
import com.iflytek.vaf.mobie.XiriPara;
import com.iflytek.xiri.mobile.shared.AccessTokenKeeper;
import com.iflytek.xiri.mobile.shared.SharedUtil;
import com.iflytek.xiri.mobile.util.MyToast;
import com.iflytek.xiri.mobile.util.RequestImgUtils;
import com.iflytek.xiri.mobile.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.constant.WBConstants;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class SharedActivity extends Activity implements IWeiboHandler.Response {
	private final String TAG = "SharedActivity";
	private boolean isExit = false;

	/** 微信分享 */
	private IWXAPI mWxApi;

	/** QQ分享 */
	public QQAuth mQQAuth;
	/**
	 * QQ share parameters, filled once in onCreate with target link, app name and image type;
	 * qqShare adds the local image path before every share.
	 */
	private Bundle mQQparams;
	private QQShare mQQShare = null;

	private Tencent mTencent = null;

	/**
	 * Last screenshot that loaded successfully, set only by mLs.onLoadImage; save and all share
	 * paths read it, and they are reachable only while isShotSuceess is true.
	 */
	private Bitmap mShotBm;
	private ImageView mShot;
	private ImageView mBack;
	private LinearLayout mReshot;
	private LinearLayout mSave;
	private LinearLayout mShared;
	private String mIp;
	private TextView mWait;
	private TextView mReTryTip;
	/**
	 * Result slot of storeInSD: reset to null when the method starts and set to the saved file
	 * path on success, so callers read it immediately after the call.
	 */
	private String mPath;
	
	/**
	 * Created on the first showShareWindow call and reused afterwards.
	 */
	private PopupWindow mShareWindow = null;
	private LinearLayout mMainView = null;
	
	/** 当前截图是否成功 */
	private boolean isShotSuceess = false;

	private IWeiboShareAPI mWeiboShareAPI;

	private AuthInfo mAuthInfo;

	private SsoHandler mSsoHandler;

	private Oauth2AccessToken mAccessToken;

	/**
	 * Handles the main screen's back, screenshot, reshot, save and share controls.
	 */
	private View.OnClickListener mClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.shared_back:
				MyLog.d(TAG, "shared_back");
				finish();
				break;
			// Tapping the image, which is clickable only after a failed load, behaves like reshot:
			// request a new screenshot and put the screen back into its waiting state with all
			// controls unclickable until mLs reports.
			case R.id.shot:
			case R.id.reshot:
				getTVShot();
				shotStart();
				break;
			case R.id.save:
				// Before a successful shot, save only flashes the retry tip red. Removing the
				// pending reset first makes repeated taps restart the one-second timer: taps 600
				// ms apart turn the tip white 1000 ms after the second tap, not after the first.
				if (isShotSuceess) {
					storeInSD(mShotBm, false, "");
				} else {
					mReTryTip.setTextColor(Color.RED);
					mReTryTip.removeCallbacks(mChangeColor);
					mReTryTip.postDelayed(mChangeColor, 1000);
				}
				break;
			case R.id.shared:
				if (isShotSuceess) {
					showShareWindow();
				} else {
					mReTryTip.setTextColor(Color.RED);
					mReTryTip.removeCallbacks(mChangeColor);
					mReTryTip.postDelayed(mChangeColor, 1000);
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Undoes the red flash set by the save and share handlers.
	 */
	private Runnable mChangeColor = new Runnable() {

		@Override
		public void run() {
			mReTryTip.setTextColor(Color.WHITE);
		}
	};

	/**
	 * Receives the outcome of the load started in getTVShot: on error it marks the shot failed and
	 * shows the retry state, on success it keeps the bitmap and displays it.
	 */
	private RequestImgUtils.OnLoadImageListener mLs = new RequestImgUtils.OnLoadImageListener() {

		@Override
		public void onLoadImageError() {
			MyLog.d(TAG, "onLoadImageError");
			shotError();
			isShotSuceess = false;
		}

		@Override
		public void onLoadImage(Bitmap bm, String imageUrl) {
			MyLog.d(TAG, "onLoadImage");
			// Set before shotSuccess re-enables save and share, so a tap arriving right after sees
			// the success flag.
			isShotSuceess = true;	
			shotSuccess();
			mShotBm = bm;
			BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
			mShot.setImageDrawable(bd);

		}

	};
	/**
	 * Passed to sendRequest in sinaShare; on completion it parses the token from the bundle and
	 * persists it with AccessTokenKeeper, where the next sinaShare reads it.
	 */
	WeiboAuthListener mWeiboAuthListener = new WeiboAuthListener() {
		@Override
		public void onWeiboException(WeiboException e) {
			MyLog.d(TAG, "微博 onWeiboException");
		}

		@Override
		public void onComplete(Bundle bundle) {
			MyLog.d(TAG, "微博 onComplete");
			Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
			AccessTokenKeeper.writeAccessToken(getApplicationContext(),
					newToken);
		}

		@Override
		public void onCancel() {
			MyLog.d(TAG, "微博 onCancel");
		}
	};

	/**
	 * Handles the buttons inside the share popup. Each platform case starts the share and then
	 * commits a click log only when SharedUtil returns a non-null JSON object.
	 */
	private View.OnClickListener mShareListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				if (mShareWindow != null && mShareWindow.isShowing()) {
					mShareWindow.dismiss();
				}
				break;
			case R.id.share_to_friends:
				wechatShare(1);
				JSONObject jo = SharedUtil.getCollectorClickJO("Friends");
				if (jo != null) {
					Collector.getInstance(getApplicationContext()).commitLog(jo);
				}
				// Static flag set for the WeChat entry activity: 1 after the scene-1 request, 2
				// after the scene-0 request.
				WXEntryActivity.type = 1;
				break;
			case R.id.share_to_friend:
				wechatShare(0);
				jo = SharedUtil.getCollectorClickJO("WeChat");
				if (jo != null) {
					Collector.getInstance(getApplicationContext()).commitLog(jo);
				}
				WXEntryActivity.type = 2;
				break;
			case R.id.share_to_qq:
				qqShare();
				jo = SharedUtil.getCollectorClickJO("QQ");
				if (jo != null) {
					Collector.getInstance(getApplicationContext()).commitLog(jo);
				}
				break;
			case R.id.share_to_sina:
				sinaShare();
				jo = SharedUtil.getCollectorClickJO("WeiBo");
				if (jo != null) {
					Collector.getInstance(getApplicationContext()).commitLog(jo);
				}
				break;
			default:
				break;
			}
			// Every popup button, cancel included, ends by closing the popup. The isShowing check
			// keeps the cancel case from dismissing a second time.
			if (mShareWindow != null && mShareWindow.isShowing()) {
				mShareWindow.dismiss();
			}
		}

	};

	protected void onRestart() {
		super.onRestart();
		MyLog.d(TAG, "onRestart");
	}

	protected void onResume() {
		super.onResume();
		MyLog.d(TAG, "onResume");
	}

	/**
	 * Requires the launching intent to carry extras with an "ip" string; without extras, getExtras
	 * returns null and reading "ip" throws.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.d(TAG, "onCreate");
		setContentView(R.layout.activity_shared);

		/** QQ分享 */
		mQQparams = new Bundle();
		mQQparams.putString(QQShare.SHARE_TO_QQ_TARGET_URL,
				"http://tv.example/?s_from=QQ");
		mQQparams.putString(QQShare.SHARE_TO_QQ_APP_NAME, "掌上遥控");
		mQQparams.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE);
		
		mMainView = (LinearLayout) findViewById(R.id.share_main_ll);
		mBack = (ImageView) findViewById(R.id.shared_back);
		mReshot = (LinearLayout) findViewById(R.id.reshot);
		mSave = (LinearLayout) findViewById(R.id.save);
		mShared = (LinearLayout) findViewById(R.id.shared);
		mWait = (TextView) findViewById(R.id.shot_wait_tip);
		mReTryTip = (TextView) findViewById(R.id.shot_retry_tip);
		mShot = (ImageView) findViewById(R.id.shot);
		mReshot.setOnClickListener(mClick);
		mSave.setOnClickListener(mClick);
		mShared.setOnClickListener(mClick);
		mShot.setOnClickListener(mClick);
		mBack.setOnClickListener(mClick);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		mIp = bundle.getString("ip");
		// The WeChat API is registered with the same app id it was created with before any sendReq
		// call.
		mWxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		mWxApi.registerApp("YOUR_WX_APP_ID");
		
		/** QQ分享 */
		mQQAuth=QQAuth.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		mQQShare=new QQShare(this, mQQAuth.getQQToken());
		
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);

		/** 微博分享 */
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		mWeiboShareAPI.registerApp();
		
		mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY",
				"http://sns.whalecloud.com/sina2/callback",
				"email,direct_messages_read,direct_messages_write,"
						+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
						+ "follow_app_official_microblog," + "invitation_write");
		// SSO handler for Weibo authorization, built from the auth info above.
		mSsoHandler = new SsoHandler(this, mAuthInfo);
		// The first screenshot is requested at creation with the same two calls the reshot button
		// uses.
		getTVShot();
		shotStart();
	}

	/**
	 * Shares mShotBm to WeChat with flag as the message scene. If the WeChat package is not
	 * installed it shows a toast and returns without sending anything.
	 */
	private void wechatShare(int flag) {
		if (!SharedUtil.isInstallApp("com.tencent.mm", getApplicationContext())) {
			MyToast.show(getApplicationContext(), "请您先安装微信， 再使用此功能", 2000, true);
			return;
		}
		WXImageObject imgObj = new WXImageObject(mShotBm);
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;

		// Thumbnail is 150 px wide with the height scaled by integer division to keep the aspect
		// ratio: a 1920x1080 shot gives 150 x (150*1080)/1920 = 162000/1920 = 84 px.
		Bitmap thumbBmp = Bitmap.createScaledBitmap(mShotBm, 150,
				(150 * mShotBm.getHeight()) / mShotBm.getWidth(), true);
		msg.thumbData = SharedUtil.bmpToByteArray(thumbBmp, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Transaction id is "img" followed by the millisecond clock value, so each request gets a
		// distinct id.
		req.transaction = buildTransaction("img");
		req.message = msg;
		req.scene = flag;
		mWxApi.sendReq(req);
	}

	/**
	 * Prefixes the current millisecond time with type, or returns the time alone when type is
	 * null.
	 */
	private String buildTransaction(String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Waiting state: shows the placeholder image and wait tip, hides the retry tip and makes all
	 * four controls unclickable.
	 */
	private void shotStart() {
		isExit = false;
		mShot.setImageResource(R.drawable.shot_alberm_bg_ssmall);
		mReshot.setClickable(false);
		mSave.setClickable(false);
		mShared.setClickable(false);
		mShot.setClickable(false);
		mWait.setVisibility(View.VISIBLE);
		mReTryTip.setVisibility(View.INVISIBLE);
	}

	/**
	 * Enables reshot, save and share but keeps the image unclickable, so tapping the displayed
	 * screenshot does not reload it.
	 */
	private void shotSuccess() {
		mReshot.setClickable(true);
		mSave.setClickable(true);
		mShared.setClickable(true);
		mShot.setClickable(false);
		mWait.setVisibility(View.GONE);
		mReTryTip.setVisibility(View.INVISIBLE);
	}

	/**
	 * Unlike shotSuccess, the image itself becomes clickable and shows the retry picture, so
	 * tapping it starts a new load.
	 */
	private void shotError() {
		mReshot.setClickable(true);
		mSave.setClickable(true);
		mShared.setClickable(true);
		mShot.setClickable(true);
		mWait.setVisibility(View.GONE);
		mReTryTip.setVisibility(View.VISIBLE);
		mShot.setImageResource(R.drawable.shot_retry_small);
	}

	protected void onDestroy() {
		MyLog.d(TAG, "OnDestory");
		super.onDestroy();
	}

	/**
	 * Builds the TV's HTTP request: host from mIp, port from XiriPara with -1 treated as unset and
	 * replaced by 8080, and the command JSON URL-encoded as the path, so {"cmd":"getshot"} becomes
	 * %7B%22cmd%22%3A%22getshot%22%7D.
	 */
	private void getTVShot() {
		int port = XiriPara.getServerPort();
		if(port == -1){
			port = 8080;
		}
		
		String link = "http://" + mIp + ":" + port + "/"
				+ URLEncoder.encode("{\"cmd\":\"getshot\"}");
		MyLog.d(TAG, "link = " + link);
		// The outcome arrives in mLs, which updates the screen state.
		RequestImgUtils.loadImage(link, mLs);
	}

	/**
	 * 将Bitmap存放到SD卡
	 */
	@SuppressLint({"SdCardPath", "SimpleDateFormat"})
	private void storeInSD(Bitmap bitmap, boolean isAuto, String imgpath) {
		// isAuto true suppresses every toast and is used by qqShare. imgpath is a subfolder under
		// tvScreenshots: "cache/" for QQ, empty for a manual save.
		mPath = null;
		// Without mounted external storage, the shot is inserted into the MediaStore gallery, and
		// its file path is read back from the DATA column. With storage mounted, it is written
		// under iflytek/tvScreenshots/ of the external storage, plus imgpath.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			ContentResolver cr = getApplicationContext().getContentResolver();
			long name = System.currentTimeMillis();
			// Both callers pass mShotBm, so the field used here and the bitmap parameter are the
			// same image. Title and description are both the millisecond time.
			String url = MediaStore.Images.Media.insertImage(cr, mShotBm, name + "", name
					+ "");
			if (url == null) {
				// The gallery refused the image: nothing was saved.
				if (!isAuto) {
					Toast.makeText(getApplicationContext(), "保存失败", 2000).show();
				}
				return;
			}
			String[] proj = { MediaStore.Images.Media.DATA };
			CursorLoader cursorLoader = new CursorLoader(this,
					Uri.parse(url), proj, null, null, null);
			// loadInBackground runs the query on the calling thread and returns the cursor
			// directly.
			Cursor cursor = cursorLoader.loadInBackground();
			String path = null;
			// A null cursor or an empty result leaves path null, and mPath then stays null.
			if (cursor != null) {
				// 最后根据索引值获取图片路径
				if (cursor.moveToFirst()) {
					path = cursor.getString(cursor
							.getColumnIndex(proj[0]));
				}
				cursor.close();
			}
			MyLog.d(TAG, "path" + path);
			if (!isAuto) {
				Toast.makeText(getApplicationContext(), "无SD卡，已保存到相册",
						2000).show();
			}
			mPath = path;
		} else {
			// mkdir creates a single level, so iflytek, then tvScreenshots, then the imgpath
			// subfolder are created in order. With an empty imgpath the third File names the
			// existing tvScreenshots folder.
			File file = new File(Environment.getExternalStorageDirectory() + "/iflytek/");
			if (!file.exists()) {
				file.mkdir();
			}

			file = new File(Environment.getExternalStorageDirectory() + "/iflytek/tvScreenshots/");
			if (!file.exists()) {
				file.mkdir();
			}
			file = new File(Environment.getExternalStorageDirectory() + "/iflytek/tvScreenshots/" + imgpath);
			if (!file.exists()) {
				file.mkdir();
			}
			
			// The file name is the local time to the second as 14 digits plus .png. Two saves
			// within the same second get the same name, and the later write replaces the earlier
			// file.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			Date curDate = new Date(System.currentTimeMillis());
			String dateStr = formatter.format(curDate);
			File imageFile = new File(file, dateStr + ".png");
			FileOutputStream fos = null;
			try {
				imageFile.createNewFile();
				fos = new FileOutputStream(imageFile);
				// PNG is lossless, so the quality value 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				if (!isAuto) {
					Toast.makeText(getApplicationContext(),
							"已保存至" + imageFile.getAbsolutePath(), 2000).show();
				}
				// mPath is set only after the write succeeds. On an exception it stays null, and
				// qqShare reads it right after this call.
				mPath = imageFile.getAbsolutePath();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// mPath still null here means the write threw; only manual saves report it.
			if (mPath == null && !isAuto) {
				Toast.makeText(getApplicationContext(), "保存失败", 2000).show();
			}
		}
	}

	/**
	 * Only logs the result and does not forward it elsewhere.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MyLog.d(TAG, "requestCode:" + requestCode + ", resultCode:"
				+ resultCode + ", data:" + data);
	}

	/**
	 * Clears the cache folder, writes the current shot there without toasts, and passes the
	 * resulting path as imageLocalUrl. Without external storage the path comes from the gallery
	 * insert instead. If saving fails, mPath is null and null is stored.
	 */
	private void qqShare() {
		/** 再分享之前先删除之前的肯能剩下的临时文件 */
		File file = new File(Environment.getExternalStorageDirectory() + "/iflytek/tvScreenshots/cache/");
		if (file.exists()) {
			SharedUtil.deleteDir(file);
		}
		storeInSD(mShotBm, true, "cache/");
		mQQparams.putString("imageLocalUrl", mPath);
		doShareToQQ();
	}
	
	/**
	 * Runs the QQ share call on a new background thread. Each outcome shows a toast, commits a log
	 * with result code 1 for complete, 2 for cancel or 3 for error, and deletes the cache folder
	 * holding the temporary image.
	 */
	private void doShareToQQ() {
		final Activity activity = this;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The anonymous subclass replaces doComplete, onCancel and onError; BaseUiListener
				// only routes onComplete into doComplete.
				mQQShare.shareToQQ(activity, mQQparams, new BaseUiListener() {
					@Override
					protected void doComplete(Object values) {
						MyLog.d(TAG, "onComplete");
						MyToast.show(getApplicationContext(), "分享成功", 2000, true);
						JSONObject jo = SharedUtil.getCollectorBackJO("QQ", 1, "");
						if (jo != null) {
							Collector.getInstance(getApplicationContext()).commitLog(jo);
						}
						File file = new File(Environment.getExternalStorageDirectory() + "/iflytek/tvScreenshots/cache/");
						if (file.exists()) {
							SharedUtil.deleteDir(file);
						}
					}

					public void onCancel() {
						MyLog.d(TAG, "onCancel");
						MyToast.show(getApplicationContext(), "取消分享", 2000, true);
						JSONObject jo = SharedUtil.getCollectorBackJO("QQ", 2, "");
						if (jo != null) {
							Collector.getInstance(getApplicationContext()).commitLog(jo);
						}
						File file = new File(Environment.getExternalStorageDirectory() + "/iflytek/tvScreenshots/cache/");
						if (file.exists()) {
							SharedUtil.deleteDir(file);
						}
					};

					public void onError(UiError e) {
						MyLog.e(TAG, "onError = " + e.errorCode
								+ "errordetail = " + e.errorMessage);
						MyToast.show(getApplicationContext(), e.errorMessage,
								2000, true);
						// Error detail is logged as "code_message", matching the format onResponse
						// uses for Weibo failures.
						JSONObject jo = SharedUtil.getCollectorBackJO("QQ", 3, e.errorCode + "_" + e.errorMessage);
						if (jo != null) {
							Collector.getInstance(getApplicationContext()).commitLog(jo);
						}
						File file = new File(Environment.getExternalStorageDirectory() + "/iflytek/tvScreenshots/cache/");
						if (file.exists()) {
							SharedUtil.deleteDir(file);
						}
					};
				});
			}
		}).start();
	}

	/**
	 * Adapter whose methods do nothing, except that onComplete forwards to doComplete so
	 * subclasses can override only what they need.
	 */
	private class BaseUiListener implements IUiListener {
		@Override
		public void onComplete(Object response) {
			doComplete(response);
			
		}

		protected void doComplete(Object values) {
			
		}
		
		@Override
		public void onError(UiError e) {
			
		}

		@Override
		public void onCancel() {
			
		}
	}

	/**
	 * Sends mShotBm to Weibo as an image message with a millisecond transaction id. It uses the
	 * token saved by mWeiboAuthListener, or an empty string when none is stored. The result
	 * returns later through onNewIntent.
	 */
	private void sinaShare() {

		// 1. 初始化微博的分享消息
		ImageObject imageObject = new ImageObject();
		imageObject.setImageObject(mShotBm);
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		weiboMessage.imageObject = imageObject;

		// 2. 初始化从第三方到微博的消息请求
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// 用transaction唯一标识一个请求
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;

		AuthInfo authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY",
				"http://www.sina.com",
				"email,direct_messages_read,direct_messages_write,"
						+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
						+ "follow_app_official_microblog," + "invitation_write");

		Oauth2AccessToken accessToken = AccessTokenKeeper
				.readAccessToken(getApplicationContext());
		String token = "";
		if (accessToken != null) {
			token = accessToken.getToken();
		}
		mWeiboShareAPI.sendRequest(this, request, authInfo, token,
				mWeiboAuthListener);
	}

	/**
	 * Inflates the popup and wires its five buttons only on the first call. A transparent
	 * background together with focusable and outside-touchable settings lets a touch outside close
	 * it.
	 */
	private void showShareWindow() {
		MyLog.d(TAG, "---->initWindow");
		if (mShareWindow == null) {
			MyLog.d(TAG, "initWindow == null");
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View shareLayout = inflater.inflate(R.layout.window_share, null);
			shareLayout.findViewById(R.id.cancel).setOnClickListener(mShareListener);
			shareLayout.findViewById(R.id.share_to_friends).setOnClickListener(mShareListener);
			shareLayout.findViewById(R.id.share_to_friend).setOnClickListener(mShareListener);
			shareLayout.findViewById(R.id.share_to_qq).setOnClickListener(mShareListener);
			shareLayout.findViewById(R.id.share_to_sina).setOnClickListener(mShareListener);

			mShareWindow = new PopupWindow(shareLayout,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			mShareWindow.setBackgroundDrawable(new ColorDrawable(
					Color.TRANSPARENT));
			mShareWindow.setFocusable(true);
			mShareWindow.setOutsideTouchable(true);
			mShareWindow.update();
			mShareWindow.setAnimationStyle(R.style.windowstyle);
		}
		if (mShareWindow != null && !mShareWindow.isShowing()) {
			// Shown full width at the bottom of the window holding mMainView; the isShowing check
			// keeps a second tap from showing it twice.
			mShareWindow.showAtLocation(mMainView, Gravity.BOTTOM, 0, 0);
		}
	}

	/**
	 * The Weibo client returns its share result as a new intent to this activity;
	 * handleWeiboResponse passes it to onResponse.
	 */
	protected void onNewIntent(Intent intent) {
		MyLog.d(TAG, "onNewIntent");
		mWeiboShareAPI.handleWeiboResponse(intent, this);
	}

	protected void onStop() {
		super.onStop();
		MyLog.d(TAG, "onStop");
	}

	@Override
	public void onResponse(BaseResponse baseResponse) {
		MyLog.d(TAG, "sina = " + baseResponse.errCode + "  "
				+ baseResponse.errMsg);
		JSONObject jo = null;
		switch (baseResponse.errCode) {
		case WBConstants.ErrorCode.ERR_OK:
			MyToast.show(getApplicationContext(), "新浪微博分享成功", 2000, true);
			jo = SharedUtil.getCollectorBackJO("WeiBo", 1, "");
			if (jo != null) {
				Collector.getInstance(getApplicationContext()).commitLog(jo);
			}
			break;
		case WBConstants.ErrorCode.ERR_CANCEL:
			MyToast.show(getApplicationContext(), "新浪微博分享已取消", 2000, true);
			jo = SharedUtil.getCollectorBackJO("WeiBo", 2, "");
			if (jo != null) {
				Collector.getInstance(getApplicationContext()).commitLog(jo);
			}
			break;
		default:
			MyToast.show(getApplicationContext(), "新浪微博分享失败 "
					+ baseResponse.errMsg, 2000, true);
			jo = SharedUtil.getCollectorBackJO("WeiBo", 3, baseResponse.errCode + "_" + baseResponse.errMsg);
			if (jo != null) {
				Collector.getInstance(getApplicationContext()).commitLog(jo);
			}
			break;
		}
	}
}
