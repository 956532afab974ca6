/*
 * Runs a phone-side voice session that is paired with a TV over a CommunicationUnit, with both
 * sides exchanging JSON messages keyed by "cmd". init() opens the unit and gInitRun resends "init"
 * until the TV replies; that reply loads XiriPara settings, creates the SpeechRecognizer and sets
 * gbIsInited, which most senders check before doing anything. start() sends "start" to the TV, and
 * listening then begins either on the TV's "start" reply or in the gStartRunnable fallback.
 * mRecoListener forwards volume, results and errors to both the TV and gLsn. All state is held in
 * static fields, with m_bIsRecing and gbIsCommit gating the callbacks of the current session.
 */
package com.iflytek.vaf.mobie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.speech.RecognizerListener;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SpeechRecognizer;
import com.iflytek.speech.SpeechUser;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteVAF {
	private static final String		TAG	= "RemoteVAF";
	
	/**
	 * Result codes passed to gLsn.onError and also sent to the TV as "errcode" in onError
	 * messages; onEnd in mRecoListener maps the recognizer's error codes onto them.
	 */
	public static final int VAF_REC_ERROR_NET = 1;
	public static final int VAF_REC_ERROR_SERVER = 2;
	public static final int VAF_REC_NO_SPEAK = 3;		// 没有检测到说话
	public static final int VAF_REC_NO_UNDERSTAND = 4;	// 没有听懂
	/**
	 * Reset to true by each start() and sent to the TV as "startrec".
	 */
	private static boolean	gIsTVControl	= true;
	/**
	 * These values match Android's KeyEvent key codes (for example, 21 is DPAD_LEFT and 66 is
	 * ENTER), so the TV can use them directly; sendKey sends them as decimal strings.
	 */
	public final static int	KEY_LEFT		= 21;
	public final static int	KEY_UP			= 19;
	public final static int	KEY_RIGHT		= 22;
	public final static int	KEY_DOWN		= 20;
	public final static int	KEY_ENTER		= 66;
	public final static int	KEY_BACK		= 4;
	public final static int	KEY_HOME		= 3;
	public final static int	KEY_VOLUME_UP	= 24;
	public final static int	KEY_VOLUME_DOWN	= 25;
	public final static int	KEY_DEL			= 67;
	
	/**
	 * Reported through gLsn.onError by mUnitListener.onErr when the connection to the TV fails.
	 */
	public static final int VAF_REC_NOT_CONNECT_TV = 5;

	
	/**
	 * Secondary observer that is notified only on the TV's "appchange" message, right after gLsn.
	 */
	public static IAPPOperateListener	gAPPLsn	= null;
	/**
	 * Set by init() or setListener(). Many callbacks call it without a null check, so it must be
	 * set before start(), commitRec() or any TV message arrives.
	 */
	private static IVAFRecListener		gLsn	= null;
	/**
	 * Session id sent with start, volume, result and error messages. start() increments it twice,
	 * so the first session sends 2, the next 4, and so on.
	 */
	private static int					gTalkid	= 0;
	/**
	 * Sent to the TV as "showview" in the start message.
	 */
	private static boolean				gShouldTVShow	= true;					// 发送指令时，是否直接显示在tv上
																				
	private static String m_VacResStatus;
	private static String m_VacResRawText;
	private static RecResult m_oRecResult;
	
	/**
	 * True while a session is running. It is set by start() and cleared by cancel, showHelp,
	 * sendError, sendText, the recognizer's onEnd and the TV's cancel or select. Recognizer
	 * callbacks and the TV's "start", "cancel" and "select" are ignored while it is false.
	 */
	private static boolean m_bIsRecing = false;

	/**
	 * Callbacks through which this class reports connection, recording, recognition, app-store and
	 * TV-volume events to the app.
	 */
	public interface IVAFRecListener {
		/**
		 * 已经连接上了电视
		 */
		void onConnected();
		
		/**
		 * 电视端开始录音了
		 */
		void onRec();
		
		/**
		 * 音量变化
		 * @param volume 音量大小
		 */
		void onVolume(int volume);
		
		/**
		 * 录音完成，识别中
		 */
		void onRecognizing();
		
		/**
		 * 识别发生错误
		 * @param errorCode 错误码：VAF_REC_ERROR_NET = 1
		 *                                       VAF_REC_ERROR_SERVER = 2
		 *                                       VAF_REC_NO_SPEAK = 3
		 *                                       VAF_REC_NO_UNDERSTAND = 4
		 * @param description 错误描述
		 */
		void onError(int errorCode, String description);
		
		/**
		 * 识别正确结束和识别失败都进入该回调
		 */
		void onEnd();
		
		/**
		 * 取消结束
		 */
		void onDone();
		
		/**
		 * 电视应用商店数据更新时回调
		 */
		void onAppListChange();

		/*
		 * 打开应用失败
		 */
		void onAppOpenFailed(String name);

		/**
		 * Called from the TV's "volume" reply with the current level first and the maximum second.
		 */
		void onTvVoice(int num, int max);

		/**
		 * Called when the TV sends "uninstallappok" with the app's name and package.
		 */
		void onUninstallAppOk(String name, String pkgName);
	}
	
	/**
	 * Narrow listener that receives only app-list changes, kept in gAPPLsn.
	 */
	public interface IAPPOperateListener {
		void onAppListChange();
	}
	
	/**
	 * Created with the no-argument constructor during class initialisation, so it is bound to the
	 * looper of the thread that first uses RemoteVAF. The fallback start and the init retries run
	 * on that thread.
	 */
	private static Handler	gHandler	= new Handler();
	
	/**
	 * 获取已连接的电视信息
	 * @return 电视信息
	 */
	public static TVFinder.TVInfo getConnectedTVInfo() {
		// Returns mCurrentTV, which is filled only by setConnectedTVInfo and not by init(). It
		// yields null before the TV's init reply and after cancelConn or onErr clear mCurrentTV.
		Log.d("RemoteVAF", "---->getConnectedTVInfo gbIsInited: " + gbIsInited);
		return gbIsInited ? mCurrentTV : null;
	}
	
	public static void setConnectedTVInfo(TVFinder.TVInfo ptv) {
		Log.d("RemoteVAF", "---->setConnectedTVInfo");
		// A null TV or an empty IP leaves the previously stored TV in place.
		if(ptv == null || "".equals(ptv.getIp()))
			return;
		Log.e("RemoteVAF", "setConnectedTVInfo IP:"+ptv.getIp());
		mCurrentTV = ptv;
	}
	
	/**
	 * Becomes true only after the TV's "init" reply has created the recognizer, and init() resets
	 * it to false. start, cancel, showHelp, sendBroadCast, sendError, sendKey and commitRec do
	 * nothing with the TV until it is true.
	 */
	private static boolean							gbIsInited	= false;
	
	public static void start() {
		// Starts an ordinary voice session, in which this phone does the recognition.
		start(false);
	}

	public static void setListener(IVAFRecListener lsn) {
		// A null listener is ignored and the previous one is kept.
		if (lsn != null)
			gLsn = lsn;
		else
			MyLog.d(TAG, "lsn==null");
	}

	/**
	 * 开始识别，调用接口前必须设置监听接口
	 */
	public static void start(boolean isLX) {
		MyLog.d(TAG, "=====>start isLX: " + isLX);
		// Before the handshake there is no recognizer and no TV to talk to, so the call does
		// nothing.
		if (!gbIsInited) {
			MyLog.d(TAG, "未连上电视");
			return;
		}
		// When true (the sendText path), neither the TV's "start" reply nor the fallback starts
		// the microphone.
		isLXControl = isLX;
		gTalkid++;
		gIsTVControl = true;
		gShouldTVShow = true;
		m_bIsRecing = true;
		// Lets commitRec and onEndOfSpeech commit again for the new session.
		gbIsCommit = false;
		gTalkid++;
		m_VacResStatus = null;
		m_VacResRawText = null;
		// Cleared so that the TV's "start" reply for this session is not ignored as already
		// handled.
		gStarted = false;

		JSONObject startObj = new JSONObject();
		try {
			startObj.put("cmd", "start");
			startObj.put("talkid", gTalkid);
			startObj.put("devid", "test");
			startObj.put("startrec", gIsTVControl);
			startObj.put("showview", gShouldTVShow);
			String msg = startObj.toString();
			MyLog.d(TAG, "start: " + msg);
			mUnit.sendMsg(startObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Drops any recognition still running from the previous session before the new one begins.
		mSpeechRecognizer.cancel();
		// Fallback in case the TV's "start" reply is late or never arrives; the reply removes it
		// when it comes first.
		gHandler.postDelayed(gStartRunnable, 500);
		MyLog.d(TAG, "<=====start");
	}
	
	/**
	 * 取消识别
	 */
	public static void cancel() {
		MyLog.d(TAG, "cancel");
		gHandler.removeCallbacks(gStartRunnable);
		m_bIsRecing = false;
		gbIsCommit = false;
		if (gbIsInited) {
			mSpeechRecognizer.cancel();

			JSONObject startObj = new JSONObject();
			try {
				startObj.put("cmd", "cancel");
				mUnit.sendMsg(startObj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Begins connecting to the given TV: it records the listener, TV and device id, replaces any
	 * existing CommunicationUnit and schedules the "init" retries. tv is dereferenced at once, so
	 * it must not be null; with a null listener only the log line runs.
	 */
	@SuppressLint("NewApi")
	public static void init(Context cntxt, TVFinder.TVInfo tv, IVAFRecListener lsn) {
		Log.d("RemoteVAF", "---->init by IP :" + tv.getIp());
		if (lsn != null) {
			gLsn = lsn;
			mCurrentTVInfo = tv;
			mIMEI = getImei(cntxt);

			// Uses at most the first three characters of the release. For example, "4.4.2" gives
			// "4.4" and "15" gives "15", both above 2.3, so the StrictMode policies are set.
			String strVer =Build.VERSION.RELEASE.substring(0, Math.min(3, Build.VERSION.RELEASE.length())).trim();
			float fv = Float.valueOf(strVer);
			if (fv > 2.3) {
			// The VM policy uses penaltyDeath, so a leaked SQLite object ends the process; the
			// thread policy only logs disk and network use.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork() 
			.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());
			}
		
			mContxt = cntxt;

			// Only one connection is kept: an old unit is released before the new one is created.
			if (mUnit != null) {
				MyLog.d(TAG, "mUnit != null");
				mUnit.release();
				mUnit = null;
			}
			mUnit = new CommunicationUnit(tv, mUnitListener);

			initCount = 0;
			// The first "init" is sent one second later. gbIsInited stays false until the TV
			// answers, so start() and similar calls are ignored meanwhile.
			gHandler.postDelayed(gInitRun, 1000);
			gbIsInited = false;
		} else
			MyLog.d(TAG, "lsn==null");
		
	}

	public static void cancelConn() {
		// Stops the retries and any session and forgets mCurrentTV. mUnit keeps its reference and
		// gbIsInited is left unchanged here.
		Log.e(TAG, "cancelConn()");
		if (mUnit != null)
			mUnit.release();
		gHandler.removeCallbacks(gInitRun);
		m_bIsRecing = false;
		if (mSpeechRecognizer != null)
			mSpeechRecognizer.cancel();
		mCurrentTV = null;
	}
	/**
	 * 通知电视向其他app发送广播，参考{@link android.content.Intent#toUri}
	 * @param i
	 */
	public static void sendBroadCast(Intent i) {
		// The intent is sent as its toUri(0) string, which the TV side can rebuild. The call is
		// ignored before the handshake.
		MyLog.d(TAG, "=====>sendBroadCast");

		if (gbIsInited) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("cmd", "sendBroadcast");
				obj.put("intent", i.toUri(0));
				mUnit.sendMsg(obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 显示帮助页面
	 */
	public static void showHelp() {
		MyLog.d(TAG, "=====>showHelp");
		// Ends the session the same way cancel() does, but tells the TV to show help instead of
		// cancelling.
		gHandler.removeCallbacks(gStartRunnable);
		m_bIsRecing = false;
		gbIsCommit = false;
		if (gbIsInited) {
			mSpeechRecognizer.cancel();
			mUnit.sendMsg("{\"cmd\":\"showhelp\"}");
		}
	}
	
	/**
	 * 获取电视音量，会回调{@link IVAFRecListener#onTvVoice(int, int)}
	 */
	public static void getTVVoice() {
		MyLog.d(TAG, "=====>getTVVoice");
		// The answer comes back as a "volume" message and reaches the listener through onTvVoice.
		// There is no gbIsInited check, so mUnit must already exist.
		mUnit.sendMsg("{\"cmd\":\"volume\"}");
	}

	/**
	 * 设置电视音量
	 * @param vol 音量值，该值受限于电视{@link IVAFRecListener#onTvVoice(int, int)}给出的最大音量
	 */
	public static void setTVVoice(int vol) {
		MyLog.d(TAG, "=====>setTVVoice");
		// Uses the same "volume" command as getTVVoice, with the extra "volume" field telling the
		// TV to set the level instead of reporting it.
		JSONObject obj = new JSONObject();
		try {
			obj.put("cmd", "volume");
			obj.put("volume", vol);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mUnit.sendMsg(obj.toString());
	}

	/**
	 *通知打开应用商店中的app
	 *@param pkgName 应用包名
	 *@param name 应用名称
	 */
	public static void openAPP(String name, String pkgName) {
		MyLog.d(TAG, "=====>openAPP");
		// A null or empty package name sends nothing. If the TV fails to open the app, it answers
		// with "appopenfailed".
		if (pkgName != null && pkgName.length() > 0) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("cmd", "openapp");
				obj.put("name", name);
				obj.put("pkgname", pkgName);
				mUnit.sendMsg(obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 卸载应用
	 * @param name
	 * @param pkgName
	 */
	public static void unInstallApp(String name, String pkgName) {
		MyLog.d(TAG, "unInstallApp");
		// Sent without checking the arguments; the TV confirms with "uninstallappok", which
		// reaches onUninstallAppOk.
		JSONObject obj = new JSONObject();
		try {
			obj.put("cmd", "uninstallapp");
			obj.put("name", name);
			obj.put("pkgname", pkgName);
			mUnit.sendMsg(obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 关机
	 */
	public static void powerOff(){
		// Sends the command directly and depends on mUnit having been created by init().
		mUnit.sendMsg("{\"cmd\":\"poweroff\"}");
	}

	/**
	 * Set by the TV's "test" reply: true when that reply carries a non-empty "version".
	 */
	private static boolean isSupportShot = false;
	public static boolean isSupportShot(){
		return isSupportShot;
	}
	
	/**
	 * 安装应用
	 * 
	 * @param name
	 * @param link
	 *            下载应用的路径
	 */
	public static void installAPP(String name, String link) {
		MyLog.d(TAG, "=====>installAPP");
		// A null or empty link sends nothing.
		if (link != null && link.length() > 0) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("cmd", "installapp");
				obj.put("name", name);
				obj.put("link", link);
				mUnit.sendMsg(obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 发送错误到电视
	 * @param errcode 错误代码
	 * @param errdes 错误文本描述
	 */
	public static void sendError(int errcode, String errdes) {
		MyLog.d(TAG, "=====>sendError");
		if (gbIsInited) {
			// Ends the local session so that later recognizer callbacks are ignored.
			m_bIsRecing = false;
			JSONObject errObj = new JSONObject();
			try {
				errObj.put("errdes", errdes);
				errObj.put("cmd", "onError");
				errObj.put("errcode", errcode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String msg = errObj.toString();
			MyLog.d(TAG, "sendError: " + msg);
			mUnit.sendMsg(msg);
		}
	}
	
	/**
	 * 发送按键码到电视，请使用本类中定义的KEY_*
	 * @param keycode
	 */
	public static void sendKey(int keycode) {
		MyLog.d(TAG, "=====>sendKey");
		if (gbIsInited) {
			MyLog.d(TAG, "sendKey: " + keycode);
			if (mUnit != null) {
				// The key travels as a string, so KEY_ENTER becomes {"cmd":"sendkey","key":"66"}.
				String json = "{\"cmd\":\"sendkey\",\"key\":\"" + keycode + "\"}";
				mUnit.sendMsg(json);
			} else
				MyLog.d(TAG, "sendKey mUnit == null");
		}
	}
	
	/**
	 * 直接发送文本到电视，跳过录音识别
	 * @param text
	 */
	public static void sendText(final String text) {
		// start(true) sets m_bIsRecing only when connected, so nothing is sent when no TV is
		// connected. In text mode nobody starts the microphone.
		RemoteVAF.start(true);

		if (m_bIsRecing) {
			// Clearing the flag at once makes any recognizer or TV session callbacks ignore this
			// session. After 500 ms, commitRec is called and the text is sent as an onResult with
			// talkid 0.
			m_bIsRecing = false;
			gHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					RemoteVAF.commitRec();
					try {
						JSONObject object = new JSONObject();
						object.put("cmd", "onResult");
						object.put("talkid", 0);
						object.put("NLP2", text);
						if(mUnit!=null)
							mUnit.sendMsg(object.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			},500);
		}
	}

	/**
	 * 结束录音，提交识别
	 */
	public static void commitRec() {
		MyLog.d(TAG, "=====>commitRec");
		// gbIsCommit lets a session commit only once; onEndOfSpeech also sets it, so after the
		// recognizer detects the end of speech this call sends nothing. If the commit comes before
		// listening has started, the start paths see gbIsCommit and stop listening 500 ms later.
		if (gbIsInited && !gbIsCommit) {
			gLsn.onRecognizing();

			gbIsCommit = true;
			mSpeechRecognizer.stopListening();
			MyLog.d(TAG, "commitRec mRecognizer.stopListening()");
			JSONObject commitObj = new JSONObject();
			try {
				commitObj.put("cmd", "onReging");
				mUnit.sendMsg(commitObj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private static void doCandidate(int index) {
		MyLog.d(TAG, "doCandidate");
		m_bIsRecing = false;
		gLsn.onEnd();
		JSONObject obj = new JSONObject();
		try {
			obj.put("cmd", "select");
			obj.put("index", index);
			mUnit.sendMsg(obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

	

	

	
	/**
	 * Bridges recognizer events to the TV and to gLsn. Each forwarding step checks m_bIsRecing, so
	 * events that arrive after a cancel or error are dropped.
	 */
	private static RecognizerListener mRecoListener					= new RecognizerListener() {
		public void onVolumeChanged(int volume) {
			MyLog.d(TAG, "onBufferReceived");
			// Volume is sent to the TV and to the listener only while the session is running.
			if (m_bIsRecing) {
				MyLog.d(TAG, "onBufferReceived");

				JSONObject commitObj = new JSONObject();
				try {
					commitObj.put("cmd", "onVolume");
					commitObj.put("talkid", gTalkid);
					commitObj.put("vol", volume);
					MyLog.d(TAG, commitObj.toString());
					mUnit.sendMsg(commitObj.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (gLsn != null)
					gLsn.onVolume(volume);
			}
		}

		public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
			MyLog.d(TAG, "====>recogin onResults " + m_bIsRecing + " isLast: " + isLast);

			if (m_bIsRecing) {
				// Only the first result's text is sent, together with the session id from onEvent,
				// the device model and the IMEI.
				if (results.size() > 0) {
					String result = results.get(0).text;
					MyLog.d(TAG, "RecognizerListener.onResults>> " + result);
					JSONObject commitObj = new JSONObject();
					try {
						commitObj.put("cmd", "onResult");
						commitObj.put("talkid", gTalkid);
						commitObj.put("NLP2", result);
						commitObj.put("sessionid", mSessionID);
						commitObj.put("model", mModel);
						commitObj.put("imei", mIMEI);
						mUnit.sendMsg(commitObj.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Cleared after use, so a later result does not carry this session's id unless
					// onEvent supplies a new one.
					mSessionID = "";
					
					MyLog.d(TAG, "<====recogin onResults ");
				} else {
					// An empty result list is reported as no speech, using 20008, one of the codes
					// onEnd also treats as no speech. m_bIsRecing is left for onEnd to clear.
					JSONObject commitObj = new JSONObject();
					try {
						commitObj.put("cmd", "onError");
						commitObj.put("talkid", gTalkid);
						commitObj.put("errtype", 20008);
						commitObj.put("errcode", VAF_REC_NO_SPEAK);
						commitObj.put("errdes", "1");
						gLsn.onError(VAF_REC_NO_SPEAK, "1");
						mUnit.sendMsg(commitObj.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		}

		public void onEnd(SpeechError error) {
			MyLog.d(TAG, "----->recogin error " + m_bIsRecing);
			if (!m_bIsRecing) {
				MyLog.d(TAG, "----->!m_bIsRecing ");
			} else {
				if (error != null) {
					MyLog.d(TAG, "recogin onEnd error " + error.getErrorDesc());
					int errtype = error.getErrorCode();
					int errcode;
					String errdes;
					// Classifies the recognizer's error code. The range 10201 to 10299 and the
					// listed codes count as network errors, so 10250 gives VAF_REC_ERROR_NET with
					// a null description, while 10200 itself falls through to server error. 20008
					// gives no speech with "1", 10118 gives no speech with null, and any other
					// code gives server error.
					if ((error.getErrorCode() > 10200 && error.getErrorCode() < 10300) || error.getErrorCode() == 12404
							|| error.getErrorCode() == 10110 || error.getErrorCode() == 20001
							|| error.getErrorCode() == 20002 || error.getErrorCode() == 20006
							|| error.getErrorCode() == 10114) {
						errcode = VAF_REC_ERROR_NET;
						errdes = "";
						gLsn.onError(errcode, null);
						MyLog.d(TAG, "error_log 1");
					} else if (error.getErrorCode() == 10129 || error.getErrorCode() == 20019
							|| error.getErrorCode() == 20008 || error.getErrorCode() == 20009) {
						errcode = VAF_REC_NO_SPEAK;
						errdes = "1";
						gLsn.onError(errcode, "1");
						MyLog.d(TAG, "error_log 2  " + error.getErrorCode());
					} else if (error.getErrorCode() == 10118) {
						errcode = VAF_REC_NO_SPEAK;
						errdes = "";
						gLsn.onError(errcode, null);
						MyLog.d(TAG, "error_log 3");
					} else {
						errcode = VAF_REC_ERROR_SERVER;
						errdes = "1";
						gLsn.onError(errcode, "1");
						MyLog.d(TAG, "error_log 4");
					}

					JSONObject commitObj = new JSONObject();
					try {
						commitObj.put("cmd", "onError");
						commitObj.put("talkid", gTalkid);
						// The TV receives the raw recognizer code as "errtype" and the mapped
						// class as "errcode".
						commitObj.put("errtype", errtype);
						commitObj.put("errcode", errcode);
						commitObj.put("errdes", errdes);
						mUnit.sendMsg(commitObj.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// Whether or not there was an error, the session ends here and the listener
				// receives onEnd.
				m_bIsRecing = false;
				gLsn.onEnd();
				MyLog.d(TAG, "<-----recogin onEnd");
			}
		}

		public void onEvent(int eventType, int param1, int param2, String sessionId) {
			MyLog.d(TAG, "onEvent mSessionID: " + sessionId);
			// Stored for the next onResults, which sends it and then clears it.
			mSessionID = sessionId;
		}
		
		@Override
		public void onBeginOfSpeech() {
		}

		@Override
		public void onEndOfSpeech() {
			MyLog.d(TAG, "===>onEndOfSpeech");
			if (!m_bIsRecing) {
				
				return;
			}
			
			MyLog.d(TAG, "onEndOfSpeech return");

			// Marks the session as committed so that a later commitRec does not stop listening or
			// notify the TV again.
			gbIsCommit = true;
			JSONObject commitObj = new JSONObject();
			try {
				commitObj.put("cmd", "onReging");
				commitObj.put("talkid", gTalkid);
				mUnit.sendMsg(commitObj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (gLsn != null) {
				MyLog.d(TAG, "gLsn.onRecognizing()");
				gLsn.onRecognizing();
			} else
				MyLog.d(TAG, "gLsn.onRecognizing()==null");
			MyLog.d(TAG, "onEndOfSpeech===>");
		}

		public void onCancel() {
		}
	};
	
	/**
	 * Created on the TV's "init" reply and used for every start, stop and cancel of listening.
	 */
	private static SpeechRecognizer					mSpeechRecognizer;
	/**
	 * The TV passed to init(); it feeds XiriPara and decides the tvType reported on connect.
	 */
	private static TVFinder.TVInfo					mCurrentTVInfo;
	private static TVFinder.TVInfo					mCurrentTV			= null;
	private static Context							mContxt				= null;
	/**
	 * True once the current session has been committed by commitRec or onEndOfSpeech. It is reset
	 * by start, cancel and showHelp.
	 */
	private static boolean							gbIsCommit			= false;
	private static String							APPID				= "";
	/**
	 * Last session id reported by the recognizer; it is sent once with the next result.
	 */
	private static String							mSessionID			= "";
	private static String							mIMEI				= "";
	/**
	 * Device model, sent with each recognition result.
	 */
	private static String							mModel				= Build.MODEL;
	/**
	 * Set from start()'s argument; true means text mode, in which listening is never started.
	 */
	private static boolean							isLXControl			= false;
	
	static CommunicationUnit.ICommunicationUnitListener	mUnitListener	= new CommunicationUnit.ICommunicationUnitListener() {
																			@Override
																			public void onErr(String error) {
																				MyLog.d(TAG, "===========>onErr msg:" + error + " m_bIsRecing:" + m_bIsRecing);

																				gHandler.removeCallbacks(gInitRun);

																				if (gLsn != null) {
																					m_bIsRecing = false;
																					if (mSpeechRecognizer != null)
																						mSpeechRecognizer.cancel();
																					mCurrentTV = null;
																					gLsn.onError(VAF_REC_NOT_CONNECT_TV, "未连上电视");
																					gLsn.onEnd();
																				}
																				MyLog.d(TAG, "<===========onErr");

																			}

																			@Override
																			public void onMsgRecv(String msg) {
																				MyLog.d(TAG, "====>onMsgRecv msg:" + msg);
																				MyLog.d(TAG, "====>onMsgRecv msg length:" + msg.length());
																				try {
																					JSONObject jsonobj = new JSONObject(msg);
																					String cmd = jsonobj.optString("cmd");
																					MyLog.d(TAG, "cmd:" + cmd);
																					int talkid = jsonobj.optInt("talkid");
																					MyLog.d(TAG, "talkid:" + talkid);
																					
																					if (cmd.equals("test")) {
																						MyLog.d(TAG, "test");
																						MyLog.d("mylog", jsonobj.toString());
																						String version = jsonobj.optString("version","");
																						if(!TextUtils.isEmpty(version)){
																							XiriPara.setVersion(version);
																							isSupportShot = true;
																						}else
																							isSupportShot = false;
																					} else if (cmd.equals("init")) {
																						// Reply to the handshake: it loads the TV's
																						// parameters, logs the speech user in, creates the
																						// recognizer and only then sets gbIsInited.
																						gLsn.onConnected();
																						

																						XiriPara.loadInitPara(mContxt, jsonobj.toString(), mCurrentTVInfo);

																						// Start parameters are loaded here as well when the
																						// TV already supplies them, so the fallback start
																						// can run without waiting for a "start" reply.
																						if (jsonobj.has("recPara") && jsonobj.has("talkStates"))
																							XiriPara.loadStartPara(mContxt, jsonobj.toString(), mCurrentTVInfo);
																						//初始化成功则不需要重试
																						gHandler.removeCallbacks(gInitRun);

																						MyLog.d(TAG, "createRecognizer REC_INIT  " + XiriPara.getREC_INIT());
																						
																						final SpeechUser user = SpeechUser.getUser();
																						user.login(mContxt, null, null, XiriPara.getREC_INIT(), null);
																						
																						mSpeechRecognizer = SpeechRecognizer.createRecognizer(mContxt, XiriPara.getREC_INIT());
																						SpeechConfig.RATE rate = SpeechConfig.RATE.rate16k;
																						// Maps the TV's sample rate to the recognizer's
																						// enum; for example, 11025 gives rate11k, and any
																						// unlisted rate such as 44100 gives rate16k.
																						switch(XiriPara.getREC_RATE())
																						{
																						case 16000:
																							rate = SpeechConfig.RATE.rate16k;
																							break;
																						case 8000:
																							rate = SpeechConfig.RATE.rate8k;
																							break;
																						case 11025:
																							rate = SpeechConfig.RATE.rate11k;
																							break;
																						case 22050:
																							rate = SpeechConfig.RATE.rate22k;
																							break;
																						default:
																							rate = SpeechConfig.RATE.rate16k;
																							break;
																						}
																						
																						mSpeechRecognizer.setSampleRate(rate);
																						gbIsInited = true;
																						
																						JSONObject jsonObj = new JSONObject();
																						try {
																							jsonObj.put("event.id", "connectTv");
																							jsonObj.put("ts", System.currentTimeMillis());
																							
																							JSONObject value = new JSONObject();
																							if(!"".equals(XiriPara.getDeviceID_UUID()))
																								value.put("tv_uuid", XiriPara.getDeviceID_UUID());
																							
																							// Port 3402 is reported as "ifly" and 9402 as
																							// "xiri"; any other port sends no tvType. A JSON
																							// error only leaves the event incomplete.
																							if(mCurrentTVInfo.getPort() == 3402 )
																								value.put("tvType", "ifly");
																							else if(mCurrentTVInfo.getPort() == 9402){
																								value.put("tvType", "xiri");
																							}
																							
																							jsonObj.put("value", value);
																						}catch (JSONException e) {
																						}

																						Log.d("commitinfo", "init");
																						Collector.getInstance(mContxt).commitLog(jsonObj);
																					} else if ("appchange".equals(cmd)) {
																						// Both listeners hear about the change; gLsn must be
																						// set, while gAPPLsn is optional.
																						gLsn.onAppListChange();
																						if (gAPPLsn != null)
																							gAPPLsn.onAppListChange();
																					} else if ("appopenfailed".equals(cmd)) {
																						String name = jsonobj.getString("name");
																						gLsn.onAppOpenFailed(name);
																					} else if ("uninstallappok".equals(cmd)) {
																						String name = jsonobj.getString("name");
																						String pkgName = jsonobj.getString("pkgname");
																						gLsn.onUninstallAppOk(name, pkgName);
																					} else if ("start".equals(cmd)) {
																						MyLog.d(TAG, "====>onMsg start  m_bIsRecing:" + m_bIsRecing);
																						// If the fallback has already started listening for
																						// this session, the reply is ignored so that
																						// listening does not start twice.
																						if (gStarted) {
																							return;
																						}
																						// Removed before the session checks, so a late reply
																						// still stops the fallback from running.
																						gHandler.removeCallbacks(gStartRunnable);
																						if (!m_bIsRecing || isLXControl) {
																							return;
																						}
																
																						// The reply can bring new start parameters, which
																						// replace the ones loaded at init.
																						if (jsonobj.has("recPara") && jsonobj.has("talkStates")) {
																							MyLog.d(TAG, "onMsg start 有参数");
																							XiriPara.loadStartPara(mContxt, jsonobj.toString(), mCurrentTVInfo);
																						}
																						if (mSpeechRecognizer != null)
																						{
																							MyLog.d(TAG, "startListening..A ");
																							
																							MyLog.d(TAG, "REC_ENT: " + XiriPara.getREC_ENT());
																							MyLog.d(TAG, "START_RecPara: " + XiriPara.getSTART_RecPara());
																							MyLog.d(TAG, "talkStates: " + XiriPara.getTalkStates());
																							mSpeechRecognizer.startListening(mRecoListener,XiriPara.getREC_ENT(), XiriPara.getSTART_RecPara(), XiriPara.getTalkStates());
																						}
																						gLsn.onRec();
																						// If the user committed before listening began, it
																						// waits 500 ms (blocking this thread) and then stops
																						// listening so that the recording is submitted.
																						if (gbIsCommit) {
																							try {
																								Thread.sleep(500);
																							} catch (InterruptedException e) {
																								e.printStackTrace();
																							}
																							if (mSpeechRecognizer != null)
																								mSpeechRecognizer.stopListening();
																							MyLog.d(TAG, " onMsg mRecognizer.stopListening()");
																						}
																					} else if (cmd.equals("cancel")) {
																						// A cancel from the TV is ignored when no session is
																						// running; otherwise it stops the recognizer and
																						// reports onDone and then onEnd.
																						if (!m_bIsRecing)
																							return;
																						m_bIsRecing = false;
																						mSpeechRecognizer.cancel();
																						gLsn.onDone();
																						gLsn.onEnd();

																					} else if (cmd.equals("select")) {
																						// Ends the session after the TV picks a candidate,
																						// without cancelling the recognizer.
																						if (!m_bIsRecing)
																							return;
																						m_bIsRecing = false;
																						gLsn.onDone();
																						gLsn.onEnd();
																					} else if ("volume".equals(cmd)) {
																						if (gLsn != null) {
																							int max = jsonobj.getInt("max");
																							// Passed on in the order current, max, which matches
																							// onTvVoice(num, max).
																							int current = jsonobj.getInt("current");
																							MyLog.d(TAG, "voice:  " + current + "/" + max);
																							gLsn.onTvVoice(current, max);
																						}
																					}
																				} catch (JSONException e) {
																					e.printStackTrace();
																				}
																				MyLog.d(TAG, "onMsgRecv===========>");
																			}
																		};
	/**
	 * The single connection to the TV, replaced by each init(). Many senders use it without a null
	 * check, so init() must have run first.
	 */
	static CommunicationUnit						mUnit				= null;
	/**
	 * True once the fallback has begun listening for the current session; start() clears it.
	 */
	private static boolean							gStarted			= false;
	/**
	 * Fallback start, posted 500 ms after start(). It runs only if the TV's "start" reply, cancel
	 * or showHelp has not removed it first, and listens only while the session is still on. When
	 * START_RecPara is null or empty, gStarted stays false, so a later "start" reply can still
	 * begin listening.
	 */
	private static Runnable							gStartRunnable		= new Runnable() {
																			
																			@Override
																			public void run() {
																				if (XiriPara.getSTART_RecPara() == null || "".equals(XiriPara.getSTART_RecPara())) {
																					gStarted = false;
																					return;
																				}
																				gStarted = true;
																				if (isLXControl || !m_bIsRecing)
																					return;
																				if(mSpeechRecognizer != null)
																				{
																					MyLog.d(TAG, "startListening..B");
																					mSpeechRecognizer.startListening(mRecoListener, XiriPara.getREC_ENT(), XiriPara.getSTART_RecPara(), XiriPara.getTalkStates());
																					gLsn.onRec();
																					// Same case as in the "start" reply: a commit that
																					// came before listening started is applied 500 ms
																					// later.
																					if (gbIsCommit) {
																						try {
																							Thread.sleep(500);
																						} catch (InterruptedException e) {
																							e.printStackTrace();
																						}
																						mSpeechRecognizer.stopListening();
																						MyLog.d(TAG, " onMsg mRecognizer.stopListening()");
																					}
																				}
																			}
																		};
	static int										initCount			= 0;
	/**
	 * Sends "init" every 1000 ms, five tries at most (initCount counts them). It stops sooner when
	 * the TV's "init" reply, onErr or cancelConn removes it. init() resets initCount to 0.
	 */
	private static Runnable							gInitRun			= new Runnable() {
																			public void run() {
																				MyLog.d(TAG, "====>gInitRun");
																				// Worked timing: init() posts at 1 s, and sends go
																				// out at 1, 2, 3, 4 and 5 s. At 6 s initCount is 5,
																				// so nothing is sent or reposted, and no error is
																				// reported.
																				if (initCount < 5) {
																					initCount++;
																					JSONObject jsonobj = new JSONObject();
																					try {
																						jsonobj.put("cmd", "init");
																						jsonobj.put("appid", "YOUR_APP_ID");
																						MyLog.d(TAG, "init" + jsonobj.toString());
																						mUnit.sendMsg(jsonobj.toString());
																					} catch (JSONException e) {
																						e.printStackTrace();
																					}
																					gHandler.postDelayed(this, 1000);
																				}
																			}
																		};
	
	/**
	 * Serializable record of a TV app. The two-argument constructor leaves systemapp false.
	 */
	public static class APPInfo implements Serializable {
		
		public APPInfo(String name, String pkgName) {
			super();
			this.name = name;
			this.pkgName = pkgName;
		}
		
		public APPInfo(String name, String pkgName, boolean systemapp) {
			super();
			this.name = name;
			this.pkgName = pkgName;
			this.systemapp = systemapp;
		}

		public String	name;													// 应用名
		public String	pkgName;												// 包名
		public boolean	systemapp	= false;									// 是否不可卸载的系统应用
	};
	
	public static String getImei(Context context) {
		// Uses TelephonyManager.getDeviceId, which needs the READ_PHONE_STATE permission; the
		// value is sent as "imei" with each result.
		TelephonyManager telMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telMgr.getDeviceId();
	}



}
