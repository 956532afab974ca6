/*
 * Fills a grid with the apps reported by a remote device. Each cell shows the app name and an icon
 * that FinalBitmap fetches from an HTTP command URL on the device at mIP. The constructor creates
 * an APPICON folder on external storage. refresh swaps both the list and the IP and redraws, so
 * icon URLs use the latest address.
 */
package com.iflytek.xiri.mobile.adapter;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.vaf.mobie.RemoteVAF;
import com.iflytek.vaf.mobie.XiriPara;
import com.iflytek.xiri.mobile.R;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class APPGridAdapter extends BaseAdapter{
    private static final String TAG = APPGridAdapter.class.getSimpleName();

    private Context mContext = null;
    private List<RemoteVAF.APPInfo> mList = null;
    private String mIP;
    private LayoutInflater mInflater = null;
    private File mDir = null;

    private FinalBitmap mFinalBitmap;

    /**
     * Caches the two child views of a cell so recycled cells skip findViewById.
     */
    private class ViewHolder {
        public ImageView imgView;
        public TextView  textView;
    }
    
    public APPGridAdapter(Context context,
            FinalBitmap pFinalBitmap,
            List<RemoteVAF.APPInfo> apps,
            String pIP){
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mIP = pIP;
        mFinalBitmap = pFinalBitmap;
        mList = apps;
        initCacheFile();
    }

    public void initCacheFile(){
        mDir = new File(Environment.getExternalStorageDirectory().
                getAbsoluteFile(),"APPICON/");
        if(!mDir.exists()){
            mDir.mkdirs();
        }
    }
    
    /**
     * apps must not be null, because its size is logged before it is stored.
     */
    public void refresh(List<RemoteVAF.APPInfo> apps, String pIP) {
        Log.e(TAG, "refreshList"+apps.size());
        mList = apps;
        mIP = pIP;
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the APPInfo.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A null convertView means a fresh cell, which is inflated and tagged with a new holder;
        // otherwise the holder stored in its tag is reused.
        if(convertView == null){
            vh = new ViewHolder();
            convertView = mInflater.inflate(
                    R.layout.item_app_list, null);
            vh.imgView = (ImageView)convertView.findViewById(
                    R.id.applist_item_img);
            vh.textView = (TextView)convertView.findViewById(
                    R.id.applist_item_text);
            convertView.setTag(vh);
        }else{
            vh = (ViewHolder)convertView.getTag();
        }
        
        RemoteVAF.APPInfo app = mList.get(position);
        String name = app.name;
        Log.e("adapter", "name>> "+name);
        String pkgName = app.pkgName;
        vh.textView.setText(name);
        
        // -1 from XiriPara means no port is known, so 8080 is used.
        int port = XiriPara.getServerPort();
        if (port == -1) {
        	port = 8080;
        }
        
        String link = "http://"+ mIP +":" +port+ "/"+ URLEncoder
        .encode("{\"cmd\":\"geticon\",\"name\":\""+name+"\"}");
        Log.d("link", link);
        // FinalBitmap loads the image behind this URL into the cell's ImageView.
        mFinalBitmap.display(vh.imgView, link);
        return convertView;
    }

}
