/*
 * Static helpers for the app's screens and setup: unit conversion and title truncation, a saved IP
 * in SharedPreferences, network and Wi-Fi state, package version, channel and signature lookups, a
 * soft-reference cache of direction drawables, bitmap decoding and version comparison. The first
 * recorded version and channel are kept in three stores: private SharedPreferences, the system
 * settings table and a file in an app folder on external storage. Reads check these stores in that
 * order, and a value found in a later store is copied back into SharedPreferences.
 * checkPersistence runs on a background thread and writes a value to all three stores only when
 * the read finds none. The static fields mVersionName and mMap keep results across calls.
 */
package com.iflytek.xiri.mobile.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.iflytek.xiri.mobile.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class MyUtil {
    /**
     * Added before the int cast so positive results round to the nearest whole number: 100 px at
     * density 3.0 gives 33.33 + 0.5, cast to 33.
     */
    private static final float ROUNDING_OFFSET = 0.5f;
	/**
	 * Width budget for getTittle, in units where a char at or above CJK_FIRST_CODE_POINT counts 2
	 * and any other char counts 1.
	 */
	private static final int MAX_TITLE_LENGTH = 12;
	/**
	 * Compared against each UTF-16 char, so every char value from here upward counts double, not
	 * only the ideograph block.
	 */
	private static final int CJK_FIRST_CODE_POINT = 0x4E00;	//中文汉字起始编码
	
    private static final int DIR_OPEN_MODE = Context.MODE_PRIVATE;		// 文件夹读写模式（仅本应用）
    private static final String PERSISTENCE_INFO = "PersistenceInfo";
    private static final String FILE_SAVE = "DEVCACHE";		// 存储IP地址的文件
    private static final String FILE_SAVE_ITEM = "DEVIP";	// 存储IP地址
    private static final String INIT_VERSIONNAME = "initversion";
    private static final String INIT_CHANNEL = "CHANNEL";
    
    private static final String TAG = "MyUtil";
    /**
     * Cache for getCurrVersion; the empty string means the version has not been read yet.
     */
    private static String mVersionName = "";
    
    //drawable常量
    public static final int DRAWABLE_NOREM = 0;
    public static final int DRAWABLE_UP = 1;
    public static final int DRAWABLE_DOWN = 2;
    public static final int DRAWABLE_LEFT = 3;
    public static final int DRAWABLE_RIGHT = 4;
    
    @SuppressLint("UseSparseArrays") 
	private static Map<Integer, SoftReference<Object>> mMap = new HashMap<Integer, SoftReference<Object>>();
    
    public static int px2dp(Context context, int pixel)
    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int dp = (int) (pixel / dm.density + ROUNDING_OFFSET);
        return dp;
    }
    
    public static int dp2px(Context context, int dp)
    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Same rounding as px2dp: 10 dp at density 1.5 gives 15 + 0.5, cast to 15.
        int px = (int) (dp * dm.density + ROUNDING_OFFSET);
        return px;
    }
    
    /* 截断过长的标题（汉字计2个长度），超出部分以"..."代替 */
    public static String getTittle(String title){
        // A title that fits is returned unchanged; a null title throws at toCharArray.
        String result = title;
        char[] ch = title.toCharArray();
        int length = 0;
        StringBuffer buffer = new StringBuffer();
		for(int j = 0; j < ch.length; j++){
    		if(ch[j] >= CJK_FIRST_CODE_POINT){	//汉字
    			length += 2;
    		} else {	//其他字符
        		length++;
    		}
    		// The char that crosses the budget is dropped. Thirteen ASCII letters reach 13 at the
    		// last one, giving the first 12 plus "..."; seven ideographs reach 14 at the seventh,
    		// giving six plus "...".
    		if(length > MAX_TITLE_LENGTH){
    			buffer = buffer.append("...");
    			result = new String(buffer);
    			break;
    		}
    		buffer = buffer.append(ch[j]);
        }
        return result;
    }
    
    /**
     * 读取上一次的IP
     * 
     * @return
     */
    public static String readCache(Context context) {
        SharedPreferences cache = context.getSharedPreferences(FILE_SAVE,
                Activity.MODE_PRIVATE);
        // An IP that was never saved reads as ""; null is returned only when getSharedPreferences
        // returns null.
        String ip = null;
        if (cache == null) {
            ip = null;
        } else {
            ip = cache.getString(FILE_SAVE_ITEM, "");
            Log.d(TAG, "read SharedPreferences IP: " + ip);
        }

        return ip;
    }

    /**
     * 保存IP
     */
    public static void saveIP(final Context context, final String ip) {
        // Writes on a new thread with a synchronous commit, so the caller does not wait. A
        // readCache right after this call may still see the old value.
        new Thread(new Runnable() {

            @Override
            public void run() {
                SharedPreferences cache = context.getSharedPreferences(
                        FILE_SAVE, Activity.MODE_PRIVATE);
                SharedPreferences.Editor ed = cache.edit();
                ed.putString(FILE_SAVE_ITEM, ip).commit();
            }
        }).start();
    }
    
    /**
     * 查询网络是否连接
     * 
     * @param context
     * @return boolean
     */
    public static boolean isNetConnected(Context context) {
        // A null context or no active network gives false; otherwise the result is the active
        // network's isAvailable, not a reachability test.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager
                    .getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }

        return false;
    }
    
    /**
     * 检测wifi是否已开启
     * 
     * @param context
     * @return
     */
    public static boolean isWifiConnected(Context context) {
        boolean isConnected = false;
        WifiManager manager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        if (manager != null) {
            // Only WIFI_STATE_ENABLED counts, so this reports whether the radio is on, not whether
            // it is joined to a network. The enabling, disabling, disabled and unknown states all
            // give false, and a null context throws.
            int wifi_state = manager.getWifiState();
            switch (wifi_state) {
            case WifiManager.WIFI_STATE_ENABLED:
                isConnected = true;
                break;
            case WifiManager.WIFI_STATE_DISABLED:
            case WifiManager.WIFI_STATE_DISABLING:
            case WifiManager.WIFI_STATE_ENABLING:
            default:
                isConnected = false;
            }
        }
        return isConnected;
    }
    
    /**
     * 获取已安装apk上的签名
     */
    public static String getSignedInfo(Context context, String packageName) {
        String versionName = "";
        PackageInfo packageInfo;
        // Reads only the first signature; any exception, including one for an unknown package,
        // leaves the result "".
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    packageName, PackageManager.GET_SIGNATURES);
            Signature sign = packageInfo.signatures[0];
            Log.d("XiriUtil", "packageName = " + packageName + " sign = "
                    + sign.toCharsString());
            versionName = sign.toCharsString();
        } catch (Exception e) {
            Log.v(TAG, e.getMessage());
        }
        return versionName;
    }
    
    /**
     * 返回当前应用的versionName
     * 
     * @return versionName
     */
    public static String getAppVersionName(Context ctx) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            versionName = info.versionName;
            // A null or empty versionName and a failed lookup both give "".
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }
    
    private static Drawable getObj(Context context, int i) {
    	Resources res = context.getResources();
        Drawable mDrawable = null;
        // Codes outside DRAWABLE_NOREM to DRAWABLE_RIGHT match no case and give null.
        switch (i) {
        case DRAWABLE_NOREM:
        	mDrawable = res.getDrawable(R.drawable.director_normal);
            break;
        case DRAWABLE_UP:
            mDrawable = res.getDrawable(R.drawable.director_up);	// 上
            break;
        case DRAWABLE_DOWN:
        	mDrawable = res.getDrawable(R.drawable.director_down);	// 下
            break;
        case DRAWABLE_LEFT:
        	mDrawable = res.getDrawable(R.drawable.director_left);	// 左
            break;
        case DRAWABLE_RIGHT:
        	mDrawable = res.getDrawable(R.drawable.director_right);	// 右
            break;
        }
        return mDrawable;
    }
    
    /**
     * 获取软引用对象
     * 
     * @param context
     * @param i
     * @return Object
     */
    public static Object getSoftReference(Context context, int i) {
        Object obj = null;
        // Returns the cached drawable while its referent is alive. On first use, or after the
        // referent is cleared, the drawable is reloaded and a new reference replaces the entry.
        SoftReference<Object> soft = mMap.get(i);
        if (soft != null) {
            obj = soft.get();
            if (obj != null)
                return obj;
        }
        Log.e(TAG, i + "==null");
        // An unknown code caches a reference to null, so every later call with it reloads and logs
        // again.
        obj = getObj(context, i);
        soft = new SoftReference<Object>(obj);
        mMap.put(i, soft);
        return obj;
    }
    
    /**
     * 读取持久化信息：依次从SharedPreferences、系统设置、SD卡文件中查找
     */
    private static String getPersistenceInfo(Context context, String sName){
        SharedPreferences infoSP = context.getSharedPreferences(PERSISTENCE_INFO, Activity.MODE_PRIVATE);
        // First store checked: a non-empty value in private SharedPreferences is returned without
        // touching the other two stores.
        String res = infoSP.getString(sName, "");
        if(TextUtils.isEmpty(res)){
            SharedPreferences.Editor channelAdd = infoSP.edit();
            Cursor cursor = null;
            try{
                ContentResolver cr = context.getContentResolver();
                // The query has no selection, so the loop scans every row of the settings table
                // and compares names.
                cursor = cr.query(Settings.System.CONTENT_URI, null, null, null, null);
                if (cursor != null){
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        //获得列名
                        int nameColumn = cursor.getColumnIndex(Settings.System.NAME);
                        //得到name值
                        String name = cursor.getString(nameColumn);
                        // Only a non-empty value for the matching name returns; an empty one lets
                        // the scan go on. A row with a null name throws here, and the catch below
                        // turns that into a fall-through to the file.
                        if (name.equals(sName)){
                            int valueCol = cursor.getColumnIndex(Settings.System.VALUE);
                            res = cursor.getString(valueCol);
                            if(!TextUtils.isEmpty(res)){
                                channelAdd.putString(sName, res).commit();
                                cursor.close();
                                return res;
                            }
                        }
                        cursor.moveToNext();//游标移动到下一行
                    }
                    //关闭游标
                    cursor.close();
                }
            }catch (Exception e) {
                // Any failure in the settings lookup, such as a refused query, moves on to the
                // file on external storage.
                if (cursor != null) {
                    cursor.close();
                }
            }
            // The path is the external storage root, then the app folder, then sName, matching the
            // path savePersistenceInfo writes.
            String sdTargetPath = Environment.getExternalStorageDirectory().toString();
            String sdTargetFileName = sdTargetPath + File.separator + "com.iflytek.xiri.mobile" + File.separator + sName;
            File channelFile = new File(sdTargetFileName);
            if (channelFile.exists()){
                StringBuilder sb = new StringBuilder();
                FileInputStream fis;
                try {
                    fis = new FileInputStream(channelFile);
                    InputStreamReader isr = new InputStreamReader(fis);
                    BufferedReader br = new BufferedReader(isr);
                    String line = "";
                    // Lines are joined without separators, so a file holding "a" and "b" on two
                    // lines reads as "ab".
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    fis.close();
                } catch (FileNotFoundException e) {
                    Log.v(TAG, e.getMessage());
                } catch (IOException e) {
                    Log.v(TAG, e.getMessage());
                }
                // After a read error, whatever was read before it is kept.
                res = sb.toString();
                // sName is never empty for the two callers here, so any value read from the file,
                // even an empty one, is stored in SharedPreferences.
                if(!TextUtils.isEmpty(sName)){
                    channelAdd.putString(sName, res).commit();
                }
            }
        }
        // Empty when no store holds a value, including when the file does not exist.
        return res;
    }
    
    public static String getFirstVersion(Context context){
        return getPersistenceInfo(context, INIT_VERSIONNAME);
    }
    
    public static String getFirstChannel(Context context){
        return getPersistenceInfo(context, INIT_CHANNEL);
    }
    
    public static String getChannel(Context context){
        //读取渠道号 start
        PackageManager pkgmanager = context.getPackageManager();//获得PackageManager对象  
        String channel="";
        try { 
          String pkgname = context.getPackageName();//获取当前包名 
          ApplicationInfo appInfo = pkgmanager.getApplicationInfo(pkgname, PackageManager.GET_META_DATA);
          // Reads the channel from the application's manifest meta-data. An unknown package leaves
          // "", while an absent key gives null from Bundle.getString.
          channel = appInfo.metaData.getString("IFLYTEK_CHANNEL"); //获得meta-data标签
        } catch (PackageManager.NameNotFoundException e) {
        }
        return channel;
    }
    
    /**
     * 获取当前程序版本号
     * 
     * @return String
     */
    public static String getCurrVersion(Context context) {
        // After a successful lookup, the cached name is returned. If the lookup fails, the cache
        // stays "" and the next call tries again. A null versionName is cached as null and
        // returned on every later call without a lookup.
        if (!"".equals(mVersionName)) {
            return mVersionName;
        } else {
            PackageManager manager = context.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(
                        context.getPackageName(), 0);
                mVersionName = info.versionName;
            } catch (Exception e) {
                Log.v(TAG, e.getMessage());
                mVersionName = "";
            }
            return mVersionName;
        }
    }
    
    /**
     * check Persistence info
     * @param context
     */
    public static void checkPersistence(final Context context){
        // Runs on its own thread because both the reads and the writes may query the settings
        // provider and touch external storage.
        new Thread(new Runnable(){
            @Override
            public void run() {
                String initVer = getFirstVersion(context);
                // The current version is saved only when no store holds one, so the first version
                // recorded stays through later upgrades.
                if(TextUtils.isEmpty(initVer)){
                    Log.v("PERSISTENCE", "check initversion,save " + initVer);
                    String mCurrVersion = getCurrVersion(context);
                    // A version containing this literal text is not saved, so the stores stay
                    // empty and a later call checks again.
                    if(!TextUtils.isEmpty(mCurrVersion) && !mCurrVersion.contains("$(SVNREV)")){
                        savePersistenceInfo(context, INIT_VERSIONNAME, mCurrVersion);
                    }
                }
                String initChannel = getFirstChannel(context);
                Log.v("PERSISTENCE", "channel:" + initChannel);
                if(TextUtils.isEmpty(initChannel)){
                    Log.v("PERSISTENCE", "check CHANNEL,save " + initChannel);
                    String mCurrChannel = getChannel(context);
                    // Same rule for the channel: a channel that is empty or equal to this literal
                    // is not saved.
                    if(!TextUtils.isEmpty(mCurrChannel) && !mCurrChannel.equals("$(CHANNEL)")){
                        savePersistenceInfo(context, INIT_CHANNEL, mCurrChannel);
                    }
                }
            }
        }).start();
    }
    
    /**
     * save persistence info to SharedPreferences, system settings & /sdcard
     */
    private static void savePersistenceInfo(Context context, String sName, String value) {
        // Writes SharedPreferences first, then the settings table, then the file. A failure in one
        // store is logged and does not stop the next.
        SharedPreferences infoSP = context.getSharedPreferences(PERSISTENCE_INFO, Activity.MODE_PRIVATE);
        SharedPreferences.Editor infoAdd = infoSP.edit();
        infoAdd.putString(sName, value);
        infoAdd.commit();
        try{
            ContentResolver cr = context.getContentResolver();
            // Deleting rows with this name before inserting keeps a single row per name.
            cr.delete(Settings.System.CONTENT_URI, "name=?", new String[]{sName});
            ContentValues values = new ContentValues();
            values.put(Settings.System.NAME, sName);
            values.put(Settings.System.VALUE, value);
            cr.insert(Settings.System.CONTENT_URI, values);
        }catch (Exception e) {
            Log.v("PERSISTENCE", "save:" + sName + e.getMessage());
        }
        // The file is written only while external storage is mounted; otherwise only the first two
        // stores get the value.
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED); 
        if (sdCardExist) {   
            String sdTargetPath = Environment.getExternalStorageDirectory().toString();
            try {
                String savaPath = sdTargetPath + File.separator + "com.iflytek.xiri.mobile";
                File savafile = new File(savaPath);
                if (!savafile.exists()) {
                    savafile.mkdirs();
                } 
                File sdTargetFileName = new File(savaPath, sName);
                if (!sdTargetFileName.exists()) {   
                    sdTargetFileName.createNewFile();   
                }
                // Opening the stream truncates the file, so the value replaces any earlier
                // contents. getBytes uses the default charset, the same one the reader in
                // getPersistenceInfo decodes with.
                FileOutputStream fos = new FileOutputStream(sdTargetFileName);
                byte[] bytes = value.getBytes();
                fos.write(bytes);
                fos.close();
            }catch (IOException e) {
                Log.e("PERSISTENCE", "save " + sName + e.getMessage());
            }   
        }   
    }
    
    /**
     * 读取本地图片资源
     * @Title: readBitmap
     * @param ctx
     * @param resId
     * @return Bitmap
     */
    public static Bitmap readBitmap(Context ctx, int resId) {
    	BitmapFactory.Options newopt = new BitmapFactory.Options();
		newopt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		newopt.inPurgeable = true;
		newopt.inInputShareable = true;
		// A sample size above 1 makes the decoder return an image smaller than the resource, which
		// lowers memory use.
		newopt.inSampleSize = 3;
        return BitmapFactory.decodeResource(ctx.getResources(), resId, newopt);
    }
    
    /**
     * 
     * 判断版本号
     * @param currVersion 待比较版本号
     * @param version 要比较的版本号
     * @return true 大于或等于 <br> false 小于
     */
    public static boolean isBigerVersion(String currVersion, String version) {
        // Compares dot-separated numeric segments up to the shorter length, so extra trailing
        // segments are ignored. "1.2" against "1.2.5" gives true, and "1.10" against "1.9" gives
        // true because 10 > 9.
        boolean isNotSmaller = true;
        String[] currArray = currVersion.split("\\.");
        String[] array = version.split("\\.");
        int count = currArray.length;
        if (currArray.length > array.length) {
            count = array.length;
        }
        for (int i = 0; i < count; i++) {
            try {
                int cv = Integer.valueOf(currArray[i]);
                int v = Integer.valueOf(array[i]);
                // The first larger segment decides true and the first smaller one decides false:
                // "1.2.3" against "1.2.4" gives false at the third segment.
                if (cv > v) {
                    break;
                } else if (cv == v) {
                    if (i == (count - 1)) {
                        break;
                    }
                    continue;
                } else {
                    isNotSmaller = false;
                    break;
                }
            } catch (Exception e) {
                // 非数字的版本段：仅在最后一段时视为不小于
                if (i != (count - 1)) {
                    // A non-numeric segment in either string gives false unless it is the last
                    // segment compared. "1.x.3" against "1.2.3" gives false, while "1.2.beta"
                    // against "1.2.0" gives true.
                    isNotSmaller = false;
                }
                break;
            }
        }
        return isNotSmaller;
    }
    
    private static DisplayMetrics myDisplayMetrics(Activity myActivity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Reads metrics from the default display of the activity's window.
        myActivity.getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        return displayMetrics;
    }

    // 屏幕宽度
    public static int getDisplayWidthPixels(Activity myActivity) {
        return myDisplayMetrics(myActivity).widthPixels;
    }

    // 屏幕高度
    public static int getDisplayHeightPixels(Activity myActivity) {
        return myDisplayMetrics(myActivity).heightPixels;
    }
    
    /**
     * 判断apk是否安装
     * 
     * @param context
     * @param packageName
     * @return
     */
    public static boolean apkInstalled(Context context, String packageName) {
        PackageInfo packageInfo = null;

        try {
            // Flags 0 only test whether the package exists; NameNotFoundException means it is not
            // installed.
            packageInfo = context.getPackageManager().getPackageInfo(
                    packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * 获取已安装apk上的签名
     */
    public static String getSignedPubKey(Context context, String packageName) {
        String publickey = "";
        PackageInfo packageInfo;
        try {
            // Same lookup as getSignedInfo but without logging; any failure gives "".
            packageInfo = context.getPackageManager().getPackageInfo(
                    packageName, PackageManager.GET_SIGNATURES);
            Signature sign = packageInfo.signatures[0];
            publickey = sign.toCharsString();
        } catch (Exception e) {
        }
        return publickey;
    }
    
    /**
     * 获取assets中Apk的公钥 先把assets下获取的Apk拷贝到App的私有目录文件，再获取Apk签名，再删除该文件
     * 
     * @param pContext
     *            Context
     * @param AssetsApkName
     *            assets目录下的Apk文件名
     * @return apk签名
     */
    public static String getAssetsApkSignPubKey(Context pContext, String AssetsApkName) {
        // The asset is copied into a private "assets_apk" directory because getPackageArchiveInfo
        // reads an archive from a file path. The signature is then read, and the file and
        // directory are deleted.
        String TARGET_DIR = pContext.getDir("assets_apk", DIR_OPEN_MODE).getAbsolutePath();
        // The copy's result is not checked; getSignPubKey returns "" whenever the path cannot be
        // parsed.
        String TARGET_FILE = TARGET_DIR + "/" + AssetsApkName;

        // 从assets拷贝文件到内部目录中
        copyApkFromAssets(pContext, AssetsApkName, TARGET_FILE);
        // 从内部目录中读签名
        String publickey = getSignPubKey(pContext, TARGET_FILE);
        // 删除文件
        File unZipFile = new File(TARGET_FILE);
        unZipFile.delete();
        // 删除目录
        File unZipFile1 = new File(TARGET_DIR);
        // Deleting the directory succeeds only if it is empty, so any other file left there keeps
        // it in place.
        unZipFile1.delete();
        return publickey;
    }
    
    /**
     * 从assets目录中拷贝文件
     * 
     * @param context
     *            Context
     * @param fileName
     *            assert文件名
     * @param path
     *            拷贝的路径
     */
    private static boolean copyApkFromAssets(Context context, String fileName, String path) {
        boolean copyIsFinish = false;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = context.getAssets().open(fileName);
            File file = new File(path);
            // Returns false when the file already exists, but the stream below truncates it, so an
            // earlier copy is overwritten.
            file.createNewFile();
            fos = new FileOutputStream(file);
            byte[] temp = new byte[1024];
            int i = 0;
            // read returns -1 at the end of the stream, which ends the loop; each chunk of up to
            // 1024 bytes is written as it is read.
            while ((i = is.read(temp)) > 0) {
                fos.write(temp, 0, i);
            }
            fos.close();
            is.close();
            // Reached only when the whole copy and both closes succeed. Any IOException returns
            // false after closing whatever was opened.
            copyIsFinish = true;
        } catch (IOException e) {
            e.printStackTrace();
            // 出错时也关闭两个流
            try {
                if (fos != null) fos.close();
                if (is != null) is.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return copyIsFinish;
    }
    
    /**
     * 获取未安装apk上的签名
     */
    private static String getSignPubKey(Context context, String apkPath) {
        String publickey = "";
        PackageInfo packageInfo;
        try {
            // getPackageArchiveInfo returns null for a path it cannot parse; the exception that
            // follows, like any other, leaves "".
            packageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath,
                    PackageManager.GET_SIGNATURES);
            Signature sign = packageInfo.signatures[0];
            publickey = sign.toCharsString();
        } catch (Exception e) {
        }
        return publickey;
    }
}
