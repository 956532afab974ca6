/*
 * Keeps one lazily created instance that records the signing public key of the first installed
 * package in a fixed list of system packages.
 */
package com.iflytek.xiri.slidingmenu.lib;

import android.content.Context;

import com.iflytek.xiri.mobile.util.MyUtil;

public class SystemSignAPKManager {
	/**
	 * Stays empty when none of the listed packages is installed.
	 */
	private String mSystemSignPublicKey = "";
	private static SystemSignAPKManager mSystemSignManager=null;
	private static Context mContext=null;
	private String[] mSystemApps={"com.android.systemui","com.android.certinstaller","com.android.provision","com.android.bluetooth"};
	// Takes the signing key of the first installed system app
	private SystemSignAPKManager(){
		for (int i = 0; i < mSystemApps.length; i++) {
			if(MyUtil.apkInstalled(mContext, mSystemApps[i])){
				mSystemSignPublicKey = MyUtil.getSignedPubKey(mContext,mSystemApps[i]);
				break;
			}
		}

	}
	
	public static SystemSignAPKManager getInstance(Context context){
		// The stored context is replaced on every call. Only the first call's context reaches the
		// constructor, so the key is never recomputed.
		mContext=context;
		if (mSystemSignManager==null) {
			mSystemSignManager=new SystemSignAPKManager();
		}

		return mSystemSignManager;
		
	}
	
    
	public String getSystemSignPublicKey(){
		return mSystemSignPublicKey;
	}	

}
