/*
 * Keeps the app's guide tips. The constructor loads the saved set from the "guideprefs"
 * preferences, updateLocalTips asks the tip server for anything newer than the stored version, and
 * getNextShow picks a tip to display. A successful server update, or a getNextShow call that
 * returns a tip, writes the set back through saveLocalTips, so mTipSet and the stored copy stay in
 * step. Server replies are JSON objects with "now", "ver" and "tips", and a reply version of 0
 * leaves the current set in place. Network failures reach the caller as the ERRORMESSAGE marker
 * string rather than as exceptions.
 */
package com.iflytek.xiri.mobile.guide;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.iflytek.vaf.mobie.MyLog;
import com.iflytek.vaf.mobie.UUID;
import com.iflytek.xiri.mobile.guide.TipSet.Tip;
import com.iflytek.xiri.mobile.util.MyUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipsManager {

	private static final String REQUEST_URL = "http://tipserver.example/tip/?";
	private Context mContext;
	private SharedPreferences guideprefs;
	private TipSet mTipSet;
	private HttpParams httpParameters = new BasicHttpParams(); // http连接
	public static final int UPDATE_SUCCESS = 1;
	public static final int UPDATE_FAILED = -1;
	public static final int UPDATE_UNCHANGED = 0;
	// 本地数据存储参数
	private static final String TIPS_CONTENT = "tipcontent";
	private static final String TIPS_VERSION = "tipversion";
	private static final String TIPS_TIME = "tiptime";
	private static final String ERRORMESSAGE = "服务器异常";


	public TipsManager(Context c){
		mContext = c;
		guideprefs = mContext.getApplicationContext().getSharedPreferences("guideprefs", Context.MODE_PRIVATE);
		mTipSet = loadLocalTips();
	}

	/**
	 * 从服务器更新tips，版本为0表示无变化
	 * @return UPDATE_SUCCESS、UPDATE_UNCHANGED 或 UPDATE_FAILED
	 */
	private int updateTipsFromServer(String ver){
		// A null here covers both a failed request and a reply that could not be parsed.
		TipSet tipset = updateTipsFromServerAndGet(ver);
		if (tipset == null){
			return UPDATE_FAILED;
		}else if (tipset.getVersion() == 0){
			return UPDATE_UNCHANGED;
		}else {
			mTipSet = tipset;
			saveLocalTips();
			return UPDATE_SUCCESS;
		}
	}

	private TipSet updateTipsFromServerAndGet(String ver){
		try {
			PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			String version = info.versionName;
			int code = info.versionCode;
			String model= Build.MODEL;
			String firm= MyUtil.getChannel(mContext);

			// If encoding fails, this fallback is used and only the version is sent, unencoded.
			String params = "ver="+ver;
			try {
				params = "ver=" + URLEncoder.encode(ver, "UTF-8")
						+ "&version=" + URLEncoder.encode(version, "UTF-8")
						+ "&code=" + URLEncoder.encode(""+code, "UTF-8")		
						+ "&tvmodel=" + URLEncoder.encode(model, "UTF-8")
						+ "&firm=" + URLEncoder.encode(firm, "UTF-8")
						+ "&uuid=" + URLEncoder.encode(UUID.getUUID(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// A single retry follows the error marker. If it fails again, the marker goes to
			// JSONtoTipSet, which turns it into null.
			String result =  getRequest(params);
			if (ERRORMESSAGE.equals(result)){
				result =  getRequest(params);
			}
			return JSONtoTipSet(result);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	public int updateLocalTips(){
		// The saved version tells the server what is already held. It is 0 before the first
		// successful update.
		return updateTipsFromServer(""+mTipSet.getVersion());
	}

	private TipSet JSONtoTipSet(String jsonstring){
		if (jsonstring.equals(ERRORMESSAGE)){
			return null;
		}
		TipSet tipset = new TipSet();
		ArrayList<Tip> tips = new ArrayList<Tip>();

		try {
			JSONObject result = new JSONObject(jsonstring);
			// A missing key or a wrong type, here or in any tip, makes the whole reply null rather
			// than keeping part of it.
			tipset.setTime(result.getString("now"));
			MyLog.d("test", "version of tipset: "+result.getLong("ver"));
			tipset.setVersion(result.getLong("ver"));

			JSONArray tiparray = result.getJSONArray("tips");
			Tip tip;
			JSONObject tipjson;
			for (int i = 0; i < tiparray.length(); i++){
				tipjson = tiparray.getJSONObject(i);
				tip = new Tip(tipjson.getString(Tip.TEXT), tipjson.getInt(Tip.WEIGHT), tipjson.getInt(Tip.ORDER));
				tips.add(tip);
			}
			tipset.setTips(tips);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return tipset;
	}

	//http请求服务器参数并获取结果
	private String getRequest(final String params) {
		// The request runs on a new thread, but task.get blocks until it finishes, so the caller
		// still waits for the reply. The timeouts set below are 5 seconds for connecting and 5
		// seconds for socket reads. A non-200 status and any thrown exception both become
		// ERRORMESSAGE.
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			@Override
			public String call() throws Exception {
				HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
				HttpConnectionParams.setSoTimeout(httpParameters, 5000);
				String finalUrl = REQUEST_URL+params;
				MyLog.d("test", "Request: "+finalUrl);
				HttpGet get = new HttpGet(finalUrl);
				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpResponse httpResponse = httpClient.execute(get);
				String content = "";
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					content = EntityUtils.toString(httpResponse.getEntity(), "gb2312");
					MyLog.d("test", "result from server: "+content);
				} else {
					content = ERRORMESSAGE;
				}
				// Each request has its own client; shutting it down closes its connection.
				httpClient.getConnectionManager().shutdown();
				return content;
			}
		});
		new Thread(task).start();
		String retValue = "";
		try {
			retValue = task.get();
		} catch (Exception e) {
			e.printStackTrace();
			retValue = ERRORMESSAGE;
		}
		return retValue;
	}

	/**
	 * 读取本地保存的数据
	 * @return TipSet
	 */
	private TipSet loadLocalTips(){
		// If nothing has been saved, the defaults give an empty set with version 0 and an empty
		// time.
		String tipsjson = guideprefs.getString(TIPS_CONTENT, "[]");
		long version = guideprefs.getLong(TIPS_VERSION, 0);
		String time = guideprefs.getString(TIPS_TIME, "");
		return new TipSet(tipsjson, version, time);
	}

	/**
	 * 将tips数据保存在本地shareprefrence
	 */
	private void saveLocalTips(){
		SharedPreferences.Editor editor = guideprefs.edit();
		editor.putString(TIPS_CONTENT, mTipSet.getJSONTips());
		editor.putLong(TIPS_VERSION, mTipSet.getVersion());
		editor.putString(TIPS_TIME, mTipSet.getTime());
		editor.commit();
	}

	//获取下一个显示的提示tip，顺序优先
	public Tip getNextShow(){
		ArrayList<Tip> tips = mTipSet.getTips();
		if (tips.size() == 0){
			return null;
		}else {
			Tip firstonehand = tips.get(0);
			Tip nextone;
			if (firstonehand.getOrder() == 0){
				nextone = getNextByWeight();
			}else {
				nextone = firstonehand;
			}
			if (nextone == null){
				return null;
			}else if (nextone.getOrder() != 0 && tips.indexOf(nextone) == 0){//如果该tip为按顺序显示且是第一个，置为0
				tips.set(0, new Tip(nextone.getText(), nextone.getWeight(), 0));
			}
			mTipSet.setTips(tips);
			saveLocalTips();
			return nextone;
		}
	}

	//返回按权重计算的tip
	private Tip getNextByWeight(){
		ArrayList<Tip> tips = mTipSet.getTips();
		int[] weightarray = new int[tips.size()+1];
		weightarray[0] = 0;
		for (int i = 0; i < tips.size(); i++){
			weightarray[i+1] = weightarray[i] + tips.get(i).getWeight();
		}

		double index = Math.random()*weightarray[tips.size()];
		int indexofarray = bidSearch(weightarray, index);
		if (indexofarray == -1){
			return null;
		}else {
			while(tips.get(indexofarray).getWeight() == 0){
				indexofarray--;
			}
			if (indexofarray<0){
				return null;
			}
			return tips.get(indexofarray);
		}
	}

	// 在累计权重数组中查找 num 所在的区间下标，找不到返回 -1
	private int bidSearch(int[] weightarray, double num){
		int low = 0;
		int high = weightarray.length-2;
		int middle;
		while (low <= high){
			middle = (low + high)/2;
			if (num >= weightarray[middle] && num < weightarray[middle+1]){
				return middle;
			}else if(num < weightarray[middle]){
				high = middle-1;
			}else {
				low = middle+1;
			}
		}
		return -1;
	}
}
