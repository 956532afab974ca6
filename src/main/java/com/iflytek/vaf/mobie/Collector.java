package com.iflytek.vaf.mobie;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.sunflower.FlowerCollector;

import java.util.HashMap;

import org.json.JSONObject;

public class Collector {
    private static Collector mCollector = null;
    private Context mContext;

    public static Collector getInstance(Context context) {
        if (mCollector == null) {
            mCollector = new Collector(context);
        }
        return mCollector;
    }

    private Collector(Context context) {
        this.mContext = context;
        FlowerCollector.setDebugMode(true);
        FlowerCollector.setCaptureUncaughtException(true);
        FlowerCollector.setParameter("innerlog", "true");
        initUUID();
    }

    private boolean initUUID() {
        boolean ret = false;
        String uuid = UUID.getUUID(this.mContext);
        if (!TextUtils.isEmpty(uuid)) {
            FlowerCollector.setParameter("deviceid", uuid);
            ret = true;
        }
        return ret;
    }

    public void commitLog(JSONObject jo) {
        if (initUUID()) {
            HashMap<String, String> props = new HashMap<>();
            props.put("send", "true");
            FlowerCollector.onLog(this.mContext, jo, "tv_yd", props);
        }
    }

    public void commitLog(JSONObject jo, boolean isSendNow) {
        if (initUUID()) {
            HashMap<String, String> props = new HashMap<>();
            props.put("send", "" + isSendNow);
            FlowerCollector.onLog(this.mContext, jo, "tv_yd", props);
        }
    }
}
