/*
 * Checks a server for a newer APK, decides from the returned state and a stored next-check time
 * whether to offer it, downloads it into app-private storage under an ongoing notification,
 * verifies its SHA-1 and launches the package installer. checkUpdate starts a worker thread that
 * calls getUpdateInfo and paraseJson, then isUpdate and update, which either posts a dialog
 * message to mHandle or starts the download directly. downApkRunnable writes the file and
 * publishes mProgress and isDownload, which handler polls every second to refresh the notification
 * and, at 100, to hash and install. The flags isCheck, isDownload (static, so shared by every
 * instance), isInterceptDownload and isCancel are written by the worker threads and read by the
 * main-thread handlers. release() should be called when the hosting activity goes away.
 */
package com.iflytek.xiri.mobile.update;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.xiri.mobile.R;
import com.iflytek.xiri.mobile.util.MyToast;
import com.iflytek.xiri.mobile.util.MyUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UpdateManager Project
 * 自动检测升级控制类
 */
@SuppressLint("HandlerLeak")
public class UpdateManager
{
    private final String TAG = "UpdateManager";
    
    private Context mContext;
    
    /**
     * Version details from the last parsed response; null until a check returns a complete
     * newVersion object, and then read by the dialogs, the download URL, the hash check, the file
     * name and the notification title.
     */
    private VersionInfo mInfo = null;
    
    /**
     * Holds the server's "now" time, which isUpdate and saveUpdateTime use in place of the device
     * clock.
     */
    private UpdateInfo mUpdateInfo = null;

    // 标记，是否下载apk中，用来拦截是否开启下载线程
    private static boolean isDownload = false;

    /**
     * Built on the first selectable-update message and reused afterwards, so its text is the info
     * of the first version shown; the same applies to mEnableDialog.
     */
    private Dialog mSelectDialog;
    
    private Dialog mEnableDialog;
    
    // 是否中断下载
    private boolean isInterceptDownload = false;
    
    // 下载进度
    private int mProgress = 0;
    
    // 手动检查更新进行中的标记，防止重复检查
    public boolean isCheck;
    
    /**
     * Action of the broadcast fired by the notification's cancel button; onClickReceiver matches
     * on it.
     */
    private final String NOTIFICATION_CLICK = "notificationClick";

    private final int NOTIFICATION_ID = 11232;
    
    /**
     * Codes 1 and 2 go to handler, which drives the notification; codes from 7001 go to mHandle,
     * which shows dialogs or toasts.
     */
    private final int MSG_STOP_NOTIFICATION = 1;
    
    private final int MSG_SEND_NOTIFICATION = 2;
    
    private final int MSG_SEND_UPDATESELECTABLE = 7001;
    
    private final int MSG_SEND_UPDATEMANDATORYENABLE = 7002;
    
    private final int MSG_SEND_NETWORK_WEAK = 7003;
    
    private final int MSG_SEND_DOWNLOADING = 7004;
    
    private final int MSG_SEND_ISCHECK = 7005;
    
    private final int MSG_SEND_NOSDCARD = 7006;
    
    private final int MSG_SEND_ISNEST = 7007;
    
    private final int MSG_SEND_CANCEL = 7008;

    private final int MSG_SEND_TIMEOUT = 7009;
    
    private final int MSG_SEND_NO_NETWORK = 7010;
    
    private final int MSG_SEND_WIFI_NETWORK = 7011;
    
    private final int MSG_SEND_GPRS_NETWORK = 7012;
    
    private final int MSG_SEND_PKG_ERROR = 7013;
    
    /**
     * Compared with the server's "state" field: optional with a wait button, mandatory with a
     * dialog, or mandatory with an immediate download.
     */
    private final String UPDATE_SELECTABLE   = "update_selectable";
    
    private final String UPDATE_MANDATORY_ENABLE  = "update_mandatory_enable";
    
    private final String UPDATE_MANDATORY_DISABLE  = "update_mandatory_disable";
    
    /**
     * mManager and mRemoteViews are created on first use in showNotification and reused for later
     * downloads; mBuilder is rebuilt on each call.
     */
    private NotificationManager mManager;
    
    private NotificationCompat.Builder mBuilder;
    
    private RemoteViews mRemoteViews;
    
    /**
     * Created once in registNetReceiver together with mFilter.
     */
    private NetState mNetState;
    
    private IntentFilter mFilter;
    
    /**
     * True when the current check was started manually; it bypasses the stored next-check time and
     * enables the weak-network and already-latest toasts.
     */
    private boolean isFromButton;
    
    /**
     * Set by release(); while true, queued dialog messages are dropped instead of shown.
     */
    private boolean isCancel = false;
    
    /**
     * Used for preferences, the cancel receiver and the notification so these do not depend on the
     * activity context in mContext.
     */
    private Context mAppContext;
    
    /**
     * 构造函数
     * 
     * @param context
     *            应用程序上下文
     */
    public UpdateManager(Context context)
    {
        mContext = context;
        isCancel = false;
        isCheck  = false;
        // The one-argument form derives the application context from the given one.
        mAppContext = context.getApplicationContext();
    }

    /**
     * 构造函数2
     * 
     * @param context
     *            Activity上下文
     * @param cont
     *            应用程序上下文
     */
    public UpdateManager(Context context, Context cont)
    {
        // The two-argument form takes the application context explicitly and also clears any
        // earlier download interception.
        mContext = context;
        isCancel = false;
        isCheck  = false;
        mAppContext = cont;
        isInterceptDownload = false;
    }
 
    
    /**
     * 当activity销毁后移除提示信息回调，防止handle调用出现类引用
     */
    public void release()
    {
    	// Dropping pending messages keeps a dialog or toast from being shown on a destroyed
    	// activity; isCancel covers dialog messages posted after this call.
    	mHandle.removeCallbacksAndMessages(null);
    	isCancel = true;
    	isCheck  = false;
    }
    
    /**
     * 检查更新
     */
    public void checkUpdate(final boolean isFromButton)
    {
    	// Each check clears interception and cancel state, so a download started by this check can
    	// run even after an earlier cancel.
    	this.isFromButton = isFromButton;
    	isInterceptDownload = false;
    	isCancel = false;
        mProgress = 0;
        // 检查版本更新是否重复进入
        if (isCheck)
        {
            // A manual check is still running: only a toast is shown and no second request starts.
            Log.d(TAG, "isCheck状态，返回！！！");
            mHandle.sendEmptyMessage(MSG_SEND_ISCHECK);
        }
        else
        {
        	// 只有通过按钮点击查询更新才设置为True
        	if(isFromButton)
        	{
        		// Only manual checks set isCheck, so automatic checks never block each other; each
        		// path below, or any mHandle message, clears it again.
        		isCheck = true;
        	}
            
            // 检查是否正在下载
            if (isDownload)
            {
            	// isDownload is static, so a download started by any instance blocks new checks
            	// here.
            	mHandle.sendEmptyMessage(MSG_SEND_DOWNLOADING);
            }
            else
            {
                 // The request runs off the calling thread because it does network I/O; results
                 // return through mHandle.
                 new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.d(TAG, "====>checkUpdate Thread run");
                        
                        // 获取APK版本
                        PackageInfo pi = null;
                        try
                        {
                            // Only versionCode and versionName are used, and both are sent to the
                            // server.
                            pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
                        }
                        catch (PackageManager.NameNotFoundException e1)
                        {
                            e1.printStackTrace();
                        }
                        int versionCode = pi.versionCode;
                        
                        // 获取手机设备唯一识别码
                        String strImei = getImei();
                        
                        // 请求服务器获取升级信息
                        mUpdateInfo = getUpdateInfo(strImei, pi.versionName, String.valueOf(versionCode));
                        
                        // 判断获取的升级信息是否为空
                        if (mUpdateInfo == null)
                        {
                            // Null means the response was the server-error text; paraseJson has
                            // already reset the flags.
                            isCheck = false;
                            mHandle.sendEmptyMessage(MSG_SEND_NETWORK_WEAK);
                        }
                        else
                        {
                            // getVersionInfo is null when parsing stopped at a missing or
                            // malformed field, since setVersionInfo is called only after every
                            // field is read; that case is treated as no newer version.
                            mInfo = mUpdateInfo.getVersionInfo();
                            
                            if (mInfo == null)
                            {
                                isCheck = false;
                                Log.d(TAG, "mInfo为空，不需要更新，返回");
                                // 如果是手动点击查询获取line为空，则显示当前已经是最新版本
                                if (isFromButton)
                                {
                                    mHandle.sendEmptyMessage(MSG_SEND_ISNEST);
                                }
                            }
                            else
                            {
                                // 手动检查直接更新，自动检查需到了询问时间才更新
                                if (isFromButton || isUpdate() == true)
                                {
                                    // Manual checks skip the time gate; automatic ones go ahead
                                    // only when isUpdate allows it.
                                    update();
                                }
                                else
                                {
                                    isCheck = false;
                                    Log.d(TAG, "没到时间不更新");
                                }
                            }
                        }
                    }
                }).start();
            }
        }
    }
    
    /** 更新 */
    private void update()
    {
        // 可选更新
        if (mInfo.getState().equals(UPDATE_SELECTABLE))
        {
            // Dialog states go through mHandle because the dialogs are built on the handler's
            // thread; the direct-download state starts the download thread from this worker
            // thread.
            updateSelectable();
        }
        // 必须更新(弹出对话框)
        else if (mInfo.getState().equals(UPDATE_MANDATORY_ENABLE))
        {
            updateMandatoryEnable();
        }
        // 必须更新(直接下载)
        else if (mInfo.getState().equals(UPDATE_MANDATORY_DISABLE))
        {
            updateMandatoryDisable();
        }
    }
    
    /**
     * 把下次查询的时间存到本地
     */
    @SuppressLint("SimpleDateFormat")
    private void saveUpdateTime()
    {
        // Stores the time after which the optional update may be offered again, in the same text
        // format the server uses for "now".
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date nowDate = null;
        try
        {
            nowDate = df.parse(mUpdateInfo.getCurTime());
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        // The interval is added to epoch milliseconds, so it is taken as milliseconds: an interval
        // of 86400000 stores a time 24 hours after the server's "now".
        Date updateTime = new Date(nowDate.getTime() + mInfo.getInterval());
        String timeStr = df.format(updateTime);
        
        Log.d(TAG, "culcTime:      :   :" + timeStr);

        SharedPreferences preferences = mAppContext
                .getSharedPreferences("updateTime", Context.MODE_PRIVATE);
        // Written under key "time" in the "updateTime" preferences, which getUpdateTime reads
        // back.
        preferences.edit().putString("time", timeStr).commit();
        
    }
    
    /**
     * 从本地获取下次查询的时间
     * @return String
     */
    private String getUpdateTime()
    {
        SharedPreferences preferences = mAppContext.getSharedPreferences("updateTime", Context.MODE_PRIVATE);
        // "0" is the default when nothing was ever saved; isUpdate treats it as "offer now".
        String timeStr = preferences.getString("time", "0");
        return timeStr;
    }
    
    /**
     * 判断是否时间到了询问更新的时候，按下一次查询时间为准，用户不操作，一直提示，点击确定后，开始下载，点击取消，保存下次查询的时间，以后不再提示
     * @return boolean
     */
    @SuppressLint("SimpleDateFormat")
    private boolean isUpdate()
    {
        // 必须更新直接更新
        if (mInfo.getState().equals(UPDATE_MANDATORY_DISABLE) ||
                mInfo.getState().equals(UPDATE_MANDATORY_ENABLE))
        {
            // Mandatory states ignore any postponement saved from an earlier optional update.
            return true;
        }
        
        SimpleDateFormat simpleFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");

        Date culcTime = null;
        Date curTime = null;

        // 获取上一次保存的时间，没有保存过则直接更新
        if (getUpdateTime().equals("0"))
        {
            // No postponement was ever saved, so the update is offered now.
            Log.d(TAG, "没有获取到时间，返回");
            return true;
        }

        try
        {
            // Both values use one pattern, so the comparison is between the stored time and the
            // server's clock, not the device's.
            culcTime = simpleFormat.parse(getUpdateTime());
            curTime = simpleFormat.parse(mUpdateInfo.getCurTime());
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        
        Log.d(TAG, culcTime + "     " + curTime);
        
        // True only when the stored time is strictly earlier than the server's time; an equal time
        // still waits.
        return culcTime.before(curTime);
    }
    
    /** 可选更新 */
    private void updateSelectable()
    {
        mHandle.sendEmptyMessage(MSG_SEND_UPDATESELECTABLE);
    }
    
    /** 必须更新，弹出更新对话框 */
    private void updateMandatoryEnable()
    {
        mHandle.sendEmptyMessage(MSG_SEND_UPDATEMANDATORYENABLE);
    }
    
    /** 必须更新，无取消按钮 */
    private void updateMandatoryDisable()
    {
        // 页面显示下载更新
    	isCheck = false;
        // The direct-download state shows no dialog, so the manual-check flag is cleared here
        // before the download starts.
        downloadApk();
    }
    
    /**
     * 显示更新对话框及提示信息
     */
    Handler mHandle = new Handler()
    {
        // A Handler built without a Looper uses the thread that creates this object, so
        // construction belongs on the main thread; every message first clears isCheck, which ends
        // a manual check once its outcome is shown.
        @Override
        public void handleMessage(Message msg)
        {
        	isCheck = false;
            String toastStr = "";
            switch(msg.what)
            {
	            case MSG_SEND_UPDATESELECTABLE:
		            if (mSelectDialog == null)
		            {
		                // 创建对话框
		                mSelectDialog = new Dialog(mContext, R.style.updatedialog);
		                mSelectDialog.setContentView(R.layout.dialog_update_selectable);
		                mSelectDialog.setCanceledOnTouchOutside(false);
		                TextView content = (TextView) mSelectDialog.findViewById(R.id.update_content);
		                // The text is set only when the dialog is first built.
		                content.setText(mInfo.getInfo());
		                mSelectDialog.findViewById(R.id.update_btn).setOnClickListener(
		                        new View.OnClickListener() {
		                            public void onClick(View arg0)
		                            {
		                                mSelectDialog.dismiss();
		                                downloadApk();
		                            }
		                        });
		                mSelectDialog.findViewById(R.id.update_wait).setOnClickListener(
		                        new View.OnClickListener() {
		                            public void onClick(View arg0)
		                            {
		                                mSelectDialog.dismiss();
		                                // "Later" stores the next-check time, so automatic checks
		                                // stay quiet until isUpdate finds that time has passed.
		                                saveUpdateTime();
		                            }
		                        });
		            }
		            // A cancelled manager keeps the built dialog but does not show it.
		            if(isCancel)
		            {
		            	Log.d(TAG, "isCancel状态，返回！！！");
		            }
		            else
		            {
		            	mSelectDialog.show();
		            }
		            // Dialog messages return here, so the toast step below never runs for them.
		            return;
	            case MSG_SEND_UPDATEMANDATORYENABLE:
		            if (mEnableDialog == null)
		            {
		                // 创建对话框
		            	mEnableDialog = new Dialog(mContext, R.style.updatedialog);
		            	mEnableDialog.setContentView(R.layout.dialog_update_mandatory_enable);
		            	// The mandatory dialog has only a download button and cannot be closed by
		            	// touching outside it.
		            	mEnableDialog.setCanceledOnTouchOutside(false);
		                TextView content = (TextView) mEnableDialog.findViewById(R.id.update_content);
		                content.setText(mInfo.getInfo());
		                mEnableDialog.findViewById(R.id.update_btn).setOnClickListener(
		                        new View.OnClickListener() {
		                            public void onClick(View arg0)
		                            {
		                            	mEnableDialog.dismiss();
		                                downloadApk();
		                            }
		                        });
		            }
		            if(isCancel)
		            {
		            	Log.d(TAG, "isCancel状态，返回！！！");
		            }
		            else
		            {
			            mEnableDialog.show();
		            }
		            return;
		    
	            case MSG_SEND_NETWORK_WEAK:
		    		// Automatic checks fail silently; only manual ones report a weak network.
		    		if(isFromButton)
		    		{
		    			toastStr = "网络不给力,请稍后再试";
		    		}
		    		break;
	    		
			    case MSG_SEND_DOWNLOADING:
			    	toastStr = "正在玩命更新中...";
					break;
				
			    case MSG_SEND_ISCHECK:
			    	toastStr = "正在玩命检查更新...";
					break;
					
			    case MSG_SEND_NOSDCARD:
			    	toastStr = "当前设备无SD卡，数据无法下载";
			    	break;
			    case MSG_SEND_ISNEST:
			    	toastStr = "当前已经是最新版本";
			    	break;
			    case MSG_SEND_CANCEL:
			    	toastStr = "已经取消下载";
			    	break;
			    case MSG_SEND_TIMEOUT:
			    	toastStr = "连接超时";
			    	break;
			    case MSG_SEND_NO_NETWORK:
			    	toastStr = "无网络连接";
			    	break;
			    case MSG_SEND_WIFI_NETWORK:
			    	toastStr = "WIFI连接";
			    	break;
			    case MSG_SEND_GPRS_NETWORK:
			    	toastStr = "GPRS连接";
			    	break;
			    case MSG_SEND_PKG_ERROR:
			    	toastStr = "下载包有误，安装取消";
			    	break;
			}
            
            // An empty string means no toast, as for the weak-network case on automatic checks and
            // for any unmatched code.
            if(!"".equals(toastStr))
            {
            	MyToast.show(mContext, toastStr, Toast.LENGTH_LONG, true);
            }
        }
    };

    /**
     * 获取手机设备唯一识别码
     * 
     * @return String
     */
    private String getImei()
    {
        // getDeviceId may return null; getUpdateInfo then sends an empty imei.
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    /**
     * 查询更新信息
     * 
     * @param strImei
     *            设备识别码
     * @param versionStr
     *            当前版本
     * @param versionCode
     *            当前版本号
     * @return UpdateInfo 更新信息
     */
    private UpdateInfo getUpdateInfo(String strImei, String versionStr,
            String versionCode)
    {
        try
        {
            // A null identifier is sent as an empty value instead of going to the encoder.
            if (strImei == null)
            {
                strImei = "";
            }
            else
            {
                // Identifier and version values are URL-encoded as gb2312 before they are placed
                // in the query.
                strImei = URLEncoder.encode(strImei, "gb2312");
            }

            versionStr = URLEncoder.encode(versionStr, "gb2312");
            versionCode = URLEncoder.encode(versionCode, "gb2312");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        String firm = MyUtil.getChannel(mContext);
        String fc = MyUtil.getFirstChannel(mContext);
        String fv = MyUtil.getFirstVersion(mContext);
        
        // The query string begins with "&" and is passed to HttpUtil.getRequest; the response text
        // goes to paraseJson.
        String params = "&imei=" + strImei + "&version=" + versionStr +
                "&versioncode=" + versionCode + "&firm=" + firm
                + "&fc=" + fc + "&fv=" + fv;
        String updateInfoJson = HttpUtil.getRequest(params);

        // 暂存JSON解释数据
        UpdateInfo updateInfo = paraseJson(updateInfoJson);

        return updateInfo;
    }

    /**
     * 解析Json更新信息
     * 
     * @param jsonUpdateInfo
     *            String jsonUpdateInfo
     * @return UpdateInfo
     */
    private UpdateInfo paraseJson(String jsonUpdateInfo)
    {
        UpdateInfo updateInfo = null;
        // 如果返回的信息为 服务器端异常 就不往下继续往下做
        if (jsonUpdateInfo.equals("服务器端异常"))
        {
            // Reports a weak network, resets both flags and returns null.
            mHandle.sendEmptyMessage(MSG_SEND_NETWORK_WEAK);
            Log.d(TAG, "服务器端异常");
            isCheck = false;
            isCancel = false;
        }
        else
        {
            updateInfo = new UpdateInfo();
            VersionInfo versionInfo = new VersionInfo();
            try
            {
                JSONObject jsonObject = new JSONObject(jsonUpdateInfo);

                // curTime is set before newVersion is read, so it is present even when the version
                // part fails.
                updateInfo.setCurTime(jsonObject.getString("now"));

                String newVersion = jsonObject.getString("newVersion");
                // newVersion is read as text and parsed again as its own object.
                JSONObject versionObject = new JSONObject(newVersion);

                versionInfo.setVersion(versionObject.getString("version"));
                versionInfo.setVersionCode(versionObject.getString("versioncode"));
                versionInfo.setName(versionObject.getString("name"));
                versionInfo.setUrl(versionObject.getString("url"));
                versionInfo.setInfo(versionObject.getString("info"));
                versionInfo.setSize(versionObject.getString("size"));
                versionInfo.setHash(versionObject.getString("hash"));
                versionInfo.setState(versionObject.getString("state"));
                
                // interval is read as a long and used as milliseconds by saveUpdateTime.
                versionInfo.setInterval(versionObject.getLong("interval"));

                // Reached only when every key above exists; otherwise the JSONException leaves
                // updateInfo without version info.
                updateInfo.setVersionInfo(versionInfo);

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return updateInfo;
    }

    /**
     * 取消下载
     */
    private void cancelDownload()
    {
        
        // 拦截下载中
        isInterceptDownload = true;
        
        // 放开检查更新的拦截
        isCheck = false;

        // 放开是否下载的标记
        isDownload = false;
        
        // Resetting the reused views keeps the next download's notification from starting at the
        // old percentage.
        mProgress = 0;
        mRemoteViews.setTextViewText(R.id.text_progress, "0%");
        mRemoteViews.setProgressBar(R.id.pb_update_progress, 100, 0, false);
        // Removing the queued refresh stops handler from posting the notification again after it
        // is cancelled.
        handler.removeMessages(MSG_SEND_NOTIFICATION);
        mManager.cancel(NOTIFICATION_ID);
    }
    
    BroadcastReceiver onClickReceiver = new BroadcastReceiver()
    {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            
            // The receiver unregisters itself after one cancel; showNotification registers it
            // again for each download.
            if (intent.getAction().equals(NOTIFICATION_CLICK))
            {
                Log.d(TAG, "我点击了取消按钮");
                mHandle.sendEmptyMessage(MSG_SEND_CANCEL);
                cancelDownload();
                mAppContext.unregisterReceiver(this);
            }
        }
    };
    
    
    /**
     * 显示自定义Notification
     */
    private void showNotification()
    {
        Log.e(TAG, "===>showNotification");
        // 注册通知栏取消按钮的广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(NOTIFICATION_CLICK);
        // Registered on the application context so the cancel button keeps working after the
        // activity goes away.
        mAppContext.registerReceiver(onClickReceiver, filter);
        
        // 给取消按钮定义一个Intent
        Intent buttonIntent = new Intent(NOTIFICATION_CLICK);

        // 这里加了广播，所及INTENT的设置
        PendingIntent pendButtonIntent = PendingIntent.getBroadcast(mAppContext, 0,
                buttonIntent, 0);
        
        Log.d(TAG, "cont : " + mAppContext);
        
        // The views are built once and reused, so cancelDownload can reset the same instance.
        if(mRemoteViews == null)
        {
        	mRemoteViews = new RemoteViews(mAppContext.getPackageName(),
                    R.layout.notification_download);
        }
      
        // 判断SDK版本是否为11及以上，通知栏按钮只在11及以上版本可用
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            // 低于11的版本隐藏按钮
            mRemoteViews.setViewVisibility(R.id.btn_cancel, View.GONE);
        }
        else
        {
            mRemoteViews.setOnClickPendingIntent(R.id.btn_cancel,
                    pendButtonIntent);
        }
        
        if(mManager == null)
        {
        	mManager = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        
        final int icon = R.drawable.ic_launcher;


        // The file name shown is the server-supplied name with ".apk" added.
        mRemoteViews.setTextViewText(R.id.text_apkname, mInfo.getName() + ".apk");

        mBuilder = new NotificationCompat.Builder(mAppContext);

        // 实例化Intent作为点击通知后的操作
        Intent i = new Intent();

        // The content intent wraps an Intent with no action or target.
        PendingIntent pendIntent = PendingIntent.getBroadcast(mAppContext, 0,
                i, 0);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            mBuilder.setContentIntent(pendIntent)
                    .setContentTitle("电视语音助手下载")
                    .setContentText("正在下载，请稍等...").setSmallIcon(icon)
                    .setOngoing(true).setTicker("电视语音助手下载");
        }
        else
        {
            mBuilder.setContentIntent(pendIntent).setContent(mRemoteViews)
                    .setSmallIcon(icon).setOngoing(true)
                    .setTicker("电视语音助手下载");
        }
        
        // Posted under the fixed NOTIFICATION_ID, so each refresh replaces the previous
        // notification.
        mManager.notify(NOTIFICATION_ID, mBuilder.getNotification());
    }
    
    // 更新提示handler
    private Handler handler = new Handler()
    {
        // Runs on the creating thread. MSG_SEND_NOTIFICATION re-posts itself every 1000 ms while a
        // download runs; at 100 it removes the notification and posts MSG_STOP_NOTIFICATION, which
        // hashes the file and installs it.
        public void handleMessage(Message message)
        {
            switch (message.what)
            {
            // 下载完毕
            case MSG_STOP_NOTIFICATION:
                
            	// Any read failure, including running out of memory, leaves apkSha1 null and is
            	// reported as a bad package.
            	String apkSha1 = null;
            	try
            	{
	            	File file = getApkFile();
	            	apkSha1 = getFileSha1(file);
            	}
                catch (OutOfMemoryError e)
                {
                    e.printStackTrace();
                }
            	catch (IOException e)
			    {
					e.printStackTrace();
				}
            	
            	// byte2hex emits lowercase hex and equals is case-sensitive, so the server hash
            	// must be lowercase hex to match.
            	if (apkSha1 != null && apkSha1.equals(mInfo.getHash()))
            	{
            		// 安装apk
                    installApk();
            	}
            	else
            	{
            		System.out.println("hash值不同");
            		mHandle.sendEmptyMessage(MSG_SEND_PKG_ERROR);
            	}
            	System.out.println("hash : "+apkSha1 +"  info.getHash: "+mInfo.getHash());

                // Both flags end the download state here, so a new check can start another
                // download.
                isInterceptDownload = true;
                isDownload = false;
                break;
                
            case MSG_SEND_NOTIFICATION:
                
                mRemoteViews.setTextViewText(R.id.text_progress, mProgress + "%");
                
                mRemoteViews.setProgressBar(R.id.pb_update_progress ,100, mProgress, false);
                
                Log.d(TAG, ">>progress: " + mProgress);

                mManager.notify(NOTIFICATION_ID, mBuilder.getNotification());

                // 下载失败后不再刷新，并移除通知
                if (!isDownload)
                {
                	mManager.cancel(NOTIFICATION_ID);
                }
                else if (mProgress < 100)
                {
                	// Example: at 42 percent the notification is refreshed and the next refresh
                	// runs one second later.
                	sendEmptyMessageDelayed(MSG_SEND_NOTIFICATION, 1000);
                }
                else
                {
                	mManager.cancel(NOTIFICATION_ID);
                    
                	sendEmptyMessage(MSG_STOP_NOTIFICATION);
                }
                
                break;
            }
        }
    };
    
    /** 点击下载 */
    private void downloadApk()
    {
        // Each call runs on a new thread, which Looper.prepare in the runnable needs because it
        // may run only once per thread.
        Thread downLoadThread = new Thread(downApkRunnable);
        downLoadThread.start();
    }

    /**
     * 下载新版本apk线程
     */
    private Runnable downApkRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Looper.prepare();

            // 判断是否有sd卡
            if (!Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED))
            {

                // Without mounted external storage no download starts and no download flags
                // change.
                mHandle.sendEmptyMessage(MSG_SEND_NOSDCARD);

            }
            else
            {
                String apkUrl = mInfo.getUrl();
                FileOutputStream fos = null;
                HttpURLConnection conn = null;
                try
                {
                    URL url = new URL(apkUrl);

                    conn = (HttpURLConnection) url
                            .openConnection();
                    conn.connect();
                    // getContentLength returns -1 when the server sends no length.
                    final int length = conn.getContentLength();
                    InputStream is = conn.getInputStream();

                    // The directory is under the app's internal files directory; getApkFile
                    // resolves the file inside it.
                    final File file = new File(mContext
                            .getFilesDir().getAbsolutePath()
                            + "/updateApkFile/");
                    if (!file.exists())
                    {
                        file.mkdir();
                    }
                    // A server name that resolves outside the directory throws IOException and
                    // ends in the timeout path below.
                    final File ApkFile = getApkFile();
                    fos = new FileOutputStream(ApkFile);

                    int count = 0;
                    byte buf[] = new byte[1024];

                    // isDownload is set only after the file is open, so an early failure leaves
                    // the flag unchanged.
                    isDownload = true;
                    // Reports the current network at once and then on each connectivity change
                    // while downloading.
                    registNetReceiver();

                    showNotification();

                    // 给下载显示进度条设置初始化值
                    handler.sendEmptyMessage(MSG_SEND_NOTIFICATION);

                    // Also clears isCheck through mHandle and tells the user the download has
                    // started.
                    mHandle.sendEmptyMessage(MSG_SEND_DOWNLOADING);

                    
                    // 中断下载时退出循环
                    while (!isInterceptDownload)
                    {
                        int numread = is.read(buf);
                        
                        // 100 only once every chunk is written and the file is closed,
                        // also when the server sends no length
                        if (numread == -1)
                        {
                            fos.close();
                            mProgress = 100;
                            break;
                        }
                        
                        count += numread;

                        // The cap keeps progress below 100 until end of stream; handler treats 100
                        // as finished and would hash a half-written file. Example: 1,024,000 of
                        // 2,048,000 bytes gives 50.
                        mProgress = Math.min(99, (int) (((float) count / length) * 100));
                        
                        fos.write(buf, 0, numread);
                    }

                }
                catch (MalformedURLException e)
                {
                    System.out.println("MalformedURLException");
                    e.printStackTrace();
                }
                catch (IOException e1)
                {
                    System.out.println("IOException");
                    // 放开是否下载的标记
                    isDownload = false;
                    // 释放类内应用，保证能够被内存回收；release清空mHandle的消息，所以提示在其后发送
                    release();
                    mHandle.sendEmptyMessage(MSG_SEND_TIMEOUT);
                    e1.printStackTrace();
                }
                finally
                {
                    // Closing again after the end-of-stream close has no further effect on a
                    // FileOutputStream.
                    if (fos != null)
                    {
                        try
                        {
                            fos.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    if (conn != null)
                    {
                        conn.disconnect();
                    }
                }

                // 本线程的消息循环上没有消息，先退出，loop随即返回，线程结束
                Looper.myLooper().quit();
                Looper.loop();
            }

        }
    };
        
    /**
     * 安装程序
     */
    private void installApk()
    {
        File apkfile;
        try
        {
            apkfile = getApkFile();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }
        
        // Nothing happens if the file is gone, for example after a cancel.
        if (apkfile.exists())
        {
            // 安装器需要读取应用私有目录中的文件，只开放读取
            apkfile.getParentFile().setExecutable(true, false);
            apkfile.setReadable(true, false);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets the installer start even when mContext is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(new File(apkfile
                    .getAbsolutePath())),
                    "application/vnd.android.package-archive");
            mContext.startActivity(intent);

        }
    }
    
    /**
     * 获取下载apk的本地文件，文件必须位于updateApkFile目录内
     * @return File
     * @throws IOException
     */
    private File getApkFile() throws IOException
    {
        // Same directory that the download thread creates.
        File dir = new File(mContext.getFilesDir().getAbsolutePath()
                + "/updateApkFile/");
        // The name comes from the server; String.valueOf turns a null name into "null".
        File apk = new File(dir, String.valueOf(mInfo.getName()));
        // Rejects names that resolve outside the directory: "../x" resolves to the files directory
        // itself, and "" or "." resolves to the directory path without the trailing separator, so
        // both throw.
        if (!apk.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
        {
            throw new IOException("Invalid apk file name: " + mInfo.getName());
        }
        return apk;
    }
    
    /**
     * 获取文件的SHA1值
     * @param file
     * @return String
     * @throws IOException 
     * @throws OutOfMemoryError
     */
    private static String getFileSha1(File file) throws OutOfMemoryError, IOException 
    {
		// Opened outside the try, so a missing file surfaces as IOException to the caller instead
		// of null.
		FileInputStream in = new FileInputStream(file);
		try 
		{
			MessageDigest messagedigest= MessageDigest.getInstance("SHA-1");
			// 按10M每次读取
			byte[] buffer = new byte[10485760];
			int len = 0;
			while ((len = in.read(buffer, 0, buffer.length)) > 0) 
			{
				messagedigest.update(buffer, 0, len);
			}
			// SHA-1 gives 20 bytes, so the result is 40 lowercase hex characters.
			return byte2hex(messagedigest.digest());
		}
		catch (Exception e) 
		{
			// Other exceptions fall through to return null, which the caller reports as a
			// mismatch.
			e.printStackTrace();
		}
		catch (OutOfMemoryError e) 
		{
			e.printStackTrace();
			// Rethrown so that handler's OutOfMemoryError catch handles it; the stream is still
			// closed in finally.
			throw e;
		} 
		finally
		{
			in.close();
		}
		return null;
	}
    
    /**
     * 把字节数组转成16进制字符串
     * @param b 字节数组
     * @return String
     */
    private static String byte2hex(byte[] b) 
    {
    	StringBuffer hs = new StringBuffer(b.length); 
    	String stmp = "";
    	int len = b.length;
    	for (int n = 0; n < len; n++) 
    	{
    		// Masking with 0xFF stops sign extension: byte -1 gives "ff", not "ffffffff".
    		stmp = Integer.toHexString(b[n] & 0xFF);
    		// Single digits are padded so each byte takes two characters: 0x0a becomes "0a".
    		if (stmp.length() == 1) 
    		{
    			hs = hs.append("0").append(stmp);
    		} 
    		else 
    		{
    			hs = hs.append(stmp);
    		}
    	}
    	return String.valueOf(hs);
    }
    
    /**
     * 判断当前网络环境
     *
     */
    private void registNetReceiver()
    {
    	if(mNetState == null)
    	{
    		mNetState = new NetState();
    	}
        if(mFilter == null)
        {
        	mFilter = new IntentFilter(
	        		ConnectivityManager.CONNECTIVITY_ACTION);
        }
        mContext.registerReceiver(mNetState, mFilter);
        // Called directly with a null intent to report the current state at once; onReceive never
        // reads the intent.
        mNetState.onReceive(mContext, null);
    }

    
    /**
     * Reports connectivity as toasts while a download runs; it does not pause or resume the
     * download.
     */
    private class NetState extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{

			ConnectivityManager manager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo gprs = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			
			// Outside a download every broadcast is ignored.
			if (isDownload) // 是否正在下载，判断标志
			{
				// 断流状态
				if ((gprs == null || !gprs.isConnected()) && !wifi.isConnected()) 
				{
					System.out.println("无网络连接");
					mHandle.sendEmptyMessage(MSG_SEND_NO_NETWORK);
				}
				// These checks are independent, so with both mobile and Wi-Fi connected both
				// toasts are posted.
				if(gprs != null && gprs.isConnected())
				{
					System.out.println("GPRS连接");
					mHandle.sendEmptyMessage(MSG_SEND_GPRS_NETWORK);
				}
				if(wifi.isConnected())
				{
					System.out.println("wifi连接");
					mHandle.sendEmptyMessage(MSG_SEND_WIFI_NETWORK);
				}
			}
		}
    }
}
