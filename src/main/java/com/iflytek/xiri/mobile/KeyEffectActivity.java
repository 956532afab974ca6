/*
 * Lets the user pick one of three key feedback modes, voice, vibration or none, and keeps the
 * screen, saved preferences and returned result in line. The starting choice comes from the
 * launching intent. Each row tap updates the field, saves it and redraws the highlight. Leaving by
 * the back view or the back key hands the current choice back with result code 1.
 */
package com.iflytek.xiri.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class KeyEffectActivity extends Activity {
	private RelativeLayout mVoiceLayout;
	private RelativeLayout mVibratorLayout;
	private RelativeLayout mNoneLayout;
	private TextView mVoiceText;
	private TextView mVibratorText;
	private TextView mNoneText;
	private ImageView mVoiceTick;
	private ImageView mVibratorTick;
	private ImageView mNoneTick;
	/**
	 * Current choice; the starting value comes from the launching intent and it is returned to the
	 * caller on exit.
	 */
	private String mKeyEffect;
	private final String KEY_VOICE = "voice";
	private final String KEY_VIBRATOR = "vibrator";
	private final String KEY_NONE = "none";
	private final String TAG = "KeyEffectActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_voice_effect);
		Log.d(TAG, "onCreate");
		mVoiceLayout = (RelativeLayout) findViewById(R.id.voice_layout);
		mVibratorLayout = (RelativeLayout) findViewById(R.id.vibrator_layout);
		mNoneLayout = (RelativeLayout) findViewById(R.id.none_layout);
		mVoiceText = (TextView) findViewById(R.id.voice_text);
		mVibratorText = (TextView) findViewById(R.id.vibrator_text);
		mNoneText = (TextView) findViewById(R.id.none_text);
		mVoiceTick = (ImageView) findViewById(R.id.voice_tick);
		mVibratorTick = (ImageView) findViewById(R.id.vibrator_tick);
		mNoneTick = (ImageView) findViewById(R.id.none_tick);
		mVoiceLayout.setOnClickListener(mClick);
		mVibratorLayout.setOnClickListener(mClick);
		mNoneLayout.setOnClickListener(mClick);
		findViewById(R.id.effect_back).setOnClickListener(mClick);
	
		Intent intent = getIntent();
		// getExtras() must not return null, so the launching intent must carry extras; a missing
		// "keyEffect" string leaves null, which setViewStyle shows as none.
		mKeyEffect = intent.getExtras().getString("keyEffect");
		Log.d(TAG, "bundle.getString");
		setViewStyle();
		Log.d(TAG, "setViewStyle");
	}
	
	/**
	 * Exactly one row is highlighted, with the blue text and a visible tick, while the other two
	 * get white text and hidden ticks; any value other than voice or vibrator, null included,
	 * falls to the none row.
	 */
	private void setViewStyle() {
		if (KEY_VOICE.equals(mKeyEffect)) {
			mVoiceText.setTextColor(Color.rgb(83, 166, 206));
			mVibratorText.setTextColor(Color.rgb(255, 255, 255));
			mNoneText.setTextColor(Color.rgb(255, 255, 255));
			mVoiceTick.setVisibility(View.VISIBLE);
			mVibratorTick.setVisibility(View.INVISIBLE);
			mNoneTick.setVisibility(View.INVISIBLE);
		} else if(KEY_VIBRATOR.equals(mKeyEffect)) {
			mVibratorText.setTextColor(Color.rgb(83, 166, 206));
			mVoiceText.setTextColor(Color.rgb(255, 255, 255));
			mNoneText.setTextColor(Color.rgb(255, 255, 255));
			mVoiceTick.setVisibility(View.INVISIBLE);
			mVibratorTick.setVisibility(View.VISIBLE);
			mNoneTick.setVisibility(View.INVISIBLE);
		} else {
			mNoneText.setTextColor(Color.rgb(83, 166, 206));
			mVibratorText.setTextColor(Color.rgb(255, 255, 255));
			mVoiceText.setTextColor(Color.rgb(255, 255, 255));
			mVoiceTick.setVisibility(View.INVISIBLE);
			mVibratorTick.setVisibility(View.INVISIBLE);
			mNoneTick.setVisibility(View.VISIBLE);
		}
	}
	
	private View.OnClickListener mClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.effect_back: {
					Intent intent = new Intent(KeyEffectActivity.this, SettingActivity.class);
					Bundle b = new Bundle();
					b.putString("keyEffect", mKeyEffect);
					intent.putExtras(b);
					// Result code 1, with the choice under "keyEffect", is what the caller gets
					// back; the back key path below builds the same result.
					setResult(1, intent);
					finish();
					break;
				}
				
				case R.id.voice_layout: {
					// Field, saved preference and highlight are all updated together, so all three
					// agree right after a tap.
					mKeyEffect = KEY_VOICE;
					saveKeyEffect(KEY_VOICE);
					setViewStyle();
					break;
				}
				
				case R.id.vibrator_layout: {
					mKeyEffect = KEY_VIBRATOR;
					saveKeyEffect(KEY_VIBRATOR);
					setViewStyle();
					break;
				}
				
				case R.id.none_layout: {
					mKeyEffect = KEY_NONE;
					saveKeyEffect(KEY_NONE);
					setViewStyle();
					break;
				}
				
				default:
					break;
			}	
		}
	};
	
	/**
	 *保存
	 */
	private void saveKeyEffect(String keyEffect) {
		SharedPreferences preferences = this.getApplicationContext().getSharedPreferences("keyEffect", Context.MODE_PRIVATE);
		// The "keyEffect" value goes in the "keyEffect" preferences file, and commit() writes it
		// before returning.
		preferences.edit().putString("keyEffect", keyEffect).commit();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Mirrors the back view's handling, so both exits return the same result, and returns true
		// to consume the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, SettingActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("keyEffect", mKeyEffect);
			intent.putExtras(bundle);
			this.setResult(1, intent);
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
