/*
 * Lists discovered TVs as rows that show a number, a name and an IP, with the connected one in
 * blue and its state label visible. Each getView call inflates a new row and installs a touch
 * listener on it. The listener paints the pressed look on ACTION_DOWN and restores the normal or
 * connected look on ACTION_UP or ACTION_CANCEL. It reports the row position to the
 * DevListItemClickListener only on ACTION_UP. refresh replaces the list and redraws.
 */
package com.iflytek.xiri.mobile.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.xiri.mobile.MainActivity;
import com.iflytek.xiri.mobile.R;
import com.iflytek.xiri.mobile.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

public class DevFinderAdapter extends BaseAdapter {

    /**
     * Receives the position of the row on which a touch was released.
     */
    public interface DevListItemClickListener {
       public void onClick(int pos);
    }
    
    /**
     * Replaced by the constructor's list, which must not be null because getCount reads its size.
     */
    private List<MainActivity.MyTVInfo> mData          = new ArrayList<MainActivity.MyTVInfo>();
    private Context mContext                           = null;
    private LayoutInflater mInflater                   = null;
    private DevListItemClickListener mListener         = null;
    /**
     * Row height in dp, converted to pixels with MyUtil.dp2px for each row.
     */
    private static final int LAYOUT_PARAMS_HEIGHT      = 45;
    private static final int CUSTOM_COLOR_1            = Color.rgb(0, 145, 243);

    // 自定义Adapter
    public DevFinderAdapter(Context context, List<MainActivity.MyTVInfo> data,
    		                DevListItemClickListener pListener) {
        mData     = data;
        mContext  = context;
        mListener = pListener;
        mInflater = LayoutInflater.from(context);
    }
    
    /**
     * Keeps the caller's list object itself and then asks the view to redraw.
     */
    public void refresh(List<MainActivity.MyTVInfo> data) {
        mData  = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the MyTVInfo.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is never reused: each call inflates a new row, so the touch listener can
        // capture this row's own views as finals.
        View view = mInflater.inflate(R.layout.item_dev, null);

        // Guards against a position past the end of mData, such as position 3 when there are only
        // 3 items; in that case convertView is handed back untouched.
        if (mData.size() < (position + 1)) {
            Log.e("DevFinderAdapter", "列表大于mData的大小，错误返回！！！");
            return convertView;
        }

        final MainActivity.MyTVInfo tvInfo = mData.get(position);
        // A null entry yields the freshly inflated row with no text, colours or listener set.
        if (null == tvInfo) {
            // 异常数据
            return view;
        }

        // 图标和列表项
        final TextView  numberView    = (TextView)view.findViewById(R.id.dev_list_item_number);
        final TextView  mainTextView  = (TextView)view.findViewById(R.id.dev_item_text);
        final LinearLayout devLayout  = (LinearLayout)view.findViewById(R.id.dev_item_layout);
        final TextView  stateView     = (TextView)view.findViewById(R.id.dev_item_state);
        
        // 设置列表项高度
        AbsListView.LayoutParams itemParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                MyUtil.dp2px(mContext, LAYOUT_PARAMS_HEIGHT));
        // The row is given a fixed height of 45 dp, converted by MyUtil.dp2px, and fills the
        // parent's width.
        devLayout.setLayoutParams(itemParams);

        // 初始化颜色
        numberView.setTextColor(Color.WHITE);
        // Sets the unpressed look that ACTION_UP and ACTION_CANCEL later restore.
        numberView.setBackgroundResource(R.drawable.dev_point_norm);
        devLayout.setBackgroundResource(R.drawable.dev_item_bg_norm);
        
        // A connected TV shows the state label and blue name text. Other rows keep white text, and
        // their label is INVISIBLE, so it still takes up its space.
        if (tvInfo.isConnected) {
        	stateView.setVisibility(View.VISIBLE);
        	mainTextView.setTextColor(CUSTOM_COLOR_1);
        } else {
        	stateView.setVisibility(View.INVISIBLE);
        	mainTextView.setTextColor(Color.WHITE);
        }

        // A number of 0 leaves the number text as the layout defines it.
        if (tvInfo.mNumber != 0) {
            numberView.setText(String.valueOf(tvInfo.mNumber));
        }

        mainTextView.setText(mData.get(position).mInfo + "(" + mData.get(position).mIp + ")");

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On press, the row swaps to the selected drawables and a blue number. A connected
                // row also turns its name and state text white.
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                	Log.d("onTouch", "ACTION_DOWN");
                    // 按下时显示为蓝色
                    numberView.setBackgroundResource(R.drawable.dev_point_select);
                    numberView.setTextColor(CUSTOM_COLOR_1);
                    devLayout.setBackgroundResource(R.drawable.dev_item_bg_select);

                    if (tvInfo.isConnected) {
                    	mainTextView.setTextColor(Color.WHITE);
                    	stateView.setTextColor(Color.WHITE);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP ||
                		event.getAction() == MotionEvent.ACTION_CANCEL) {
                	// Release and cancel both restore the look chosen before the press, including
                	// the connected colours.
                	Log.d("onTouch", "ACTION_UP||ACTION_CANCEL");
                    numberView.setTextColor(Color.WHITE);
                    numberView.setBackgroundResource(R.drawable.dev_point_norm);
                    devLayout.setBackgroundResource(R.drawable.dev_item_bg_norm);

                    if (tvInfo.isConnected) {
                    	stateView.setVisibility(View.VISIBLE);
                    	stateView.setTextColor(CUSTOM_COLOR_1);
                    	mainTextView.setTextColor(CUSTOM_COLOR_1);
                    } else{
                    	stateView.setVisibility(View.INVISIBLE);
                    	mainTextView.setTextColor(Color.WHITE);
                    }
                	
                    // Only a release reports the click. A cancelled gesture, such as one taken
                    // over by scrolling, just restores the look.
                    if (event.getAction() == MotionEvent.ACTION_UP && null != mListener) {
                        // 仅在ACTION_UP时回调点击
                        mListener.onClick(position);
                    }
                } 
                
				// Returning true consumes every event, so the view's own onTouchEvent is skipped
				// and this listener alone handles the gesture.
				return true;
            }
        });
        
        return view;
    }
}
