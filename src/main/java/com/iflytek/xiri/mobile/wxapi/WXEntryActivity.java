/*
 * Handles WeChat SDK callbacks after a share. onCreate passes the launching intent to the WeChat
 * API with this activity as the handler, then finishes the activity. onResp combines the static
 * type with the response error code to choose a toast text and a result code, then builds a
 * collector log entry and commits it when one is returned.
 */
package com.iflytek.xiri.mobile.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.iflytek.vaf.mobie.Collector;
import com.iflytek.vaf.mobie.MyLog;
import com.iflytek.xiri.mobile.shared.SharedUtil;
import com.iflytek.xiri.mobile.util.MyToast;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = "WXEntryActivity";
    private IWXAPI mWxApi;
    private static final int DURATION_TIME = 300;
    /**
     * Static and shared: it is set outside this class and read in onResp. Any value other than 1
     * or 2 keeps the defaults "朋友圈" and "WeChat".
     */
    public static int type = 1; // 1  朋友圈 2 微信好友
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        mWxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        // The SDK reads the intent and dispatches to onReq or onResp on this handler.
        mWxApi.handleIntent(getIntent(), this);
        super.onCreate(savedInstanceState);
        this.finish();
    }
    
    private String buildTransaction(final String type) {
        // With "img" this gives "img" followed by the current millisecond count; with null it
        // gives only the count.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

	@Override
	public void onReq(BaseReq req) {
		Log.d(TAG, "onReq-->" + req.toString());
	}

    @Override
    public void onResp(BaseResp resp) {
    	MyLog.d(TAG, "<--onResp resp.errCode:" + resp.errCode);
    	String tipbase="朋友圈";
    	String title="WeChat";
    	String massage="";
    	// 1 success, 2 cancelled, 3 failed
    	int resultCode = 1;
    	if (type == 1) {
    		tipbase = "朋友圈";
    		title ="Friends";
		} else if (type == 2) {
			tipbase ="微信好友";
			title ="WeChat";
		}
    	// A code not listed here keeps resultCode 1 and adds no suffix. ERR_SENT_FAILED falls into
    	// default, which only breaks.
    	switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_USER_CANCEL:
        	tipbase+="分享取消";
        	resultCode = 2;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
        	tipbase+="分享失败";
        	resultCode = 3;
        	massage = "-1认证拒绝";
			break;
		case BaseResp.ErrCode.ERR_COMM:
        	tipbase+="分享失败";
        	resultCode = 3;
        	massage = "-1分享失败";
			break;
		case BaseResp.ErrCode.ERR_OK:
        	resultCode = 1;
        	tipbase+="分享成功";
			break;
		case BaseResp.ErrCode.ERR_UNSUPPORT:
        	tipbase+="分享失败";
        	resultCode = 3;
        	massage = "-1当前微信不支持此功能";
			break;
		case BaseResp.ErrCode.ERR_SENT_FAILED:
        	tipbase+="分享失败";	
			resultCode = 3;
			massage = "-1发送失败";
		default:
			break;
		}
    	MyToast.show(getApplicationContext(), tipbase, DURATION_TIME, true);
        JSONObject jo=SharedUtil.getCollectorBackJO(title, resultCode, massage);
        // Only a non-null entry is committed to the collector.
        if(jo!=null){
        	Collector.getInstance(getApplicationContext()).commitLog(jo);
        }
    	MyLog.d(TAG,"wachat = " + resp.errCode +"  "+ resp.errStr);

    }
}
