/*
 * Shows the key-feedback and volume-key settings passed in the launching intent and lets the user
 * change them. The volume target switch is saved to SharedPreferences as soon as it is tapped.
 * Choosing the key effect opens KeyEffectActivity for a result, and the returned value refreshes
 * the labels. Leaving by the on-screen back button or the Back key hands both current values back
 * to the caller through setResult and closes the screen.
 */
package com.iflytek.xiri.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iflytek.vaf.mobie.MyLog;

public class SettingActivity extends Activity {

	private RelativeLayout mLayout;
	private TextView mKeyTip;
	private String mKeyEffect;
	private String mVolEffect;
	private Button mVolEffectBtn;
	/**
	 * The KEY_ values are the ones exchanged under the "keyEffect" extra, and the VOL_ values are
	 * those under "volEffect".
	 */
	private final String KEY_VOICE = "voice";
	private final String KEY_VIBRATOR = "vibrator";
	private final String VOL_TV = "volTV";
	private final String VOL_PHONE = "volPhone";
	private final String TAG = "SettingActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(MyLog.getInstance());
		setContentView(R.layout.activity_setting);
		initData();
		// intentData must run before setBtnState, because both labels are derived from the two
		// extras it reads.
		intentData();
		setBtnState();
	}

	private void initData() {
		mVolEffectBtn = (Button) findViewById(R.id.switch_replace_btn);
		mLayout = (RelativeLayout) findViewById(R.id.set_key_effect_relayout);
		mKeyTip = (TextView) findViewById(R.id.set_key_effect_tip);
		mVolEffectBtn.setOnClickListener(mClickListener);
		mLayout.setOnClickListener(mClickListener);
		findViewById(R.id.setting_back).setOnClickListener(mClickListener);
	}

	private void intentData() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		mKeyEffect = bundle.getString("keyEffect");
		mVolEffect = bundle.getString("volEffect");
	}

	/**
	 * The key label maps "voice" to the sound text, "vibrator" to the vibration text, and any
	 * other value, null included, to the none text. The switch is selected for every volume value
	 * except "volPhone", so selected means the TV target.
	 */
	private void setBtnState() {
		if (KEY_VOICE.equals(mKeyEffect)) {
			mKeyTip.setText("声音");
		} else if (KEY_VIBRATOR.equals(mKeyEffect)) {
			mKeyTip.setText("振动");
		} else {
			mKeyTip.setText("无");
		}
		if (mVolEffect.equals(VOL_PHONE)) {
			mVolEffectBtn.setSelected(false);
		} else {
			mVolEffectBtn.setSelected(true);
		}
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.set_key_effect_relayout:
				Log.d(TAG, "set_key_effect_relayout");
				Intent keyEffectIntent = new Intent(SettingActivity.this,
						KeyEffectActivity.class);
				keyEffectIntent.putExtra("keyEffect", mKeyEffect);
				Log.d(TAG, "1 = "+mKeyEffect);
				// Request code 11 is the code onActivityResult checks before taking back the
				// chosen key effect.
				startActivityForResult(keyEffectIntent, 11);
				Log.d(TAG, "2");
				break;
			case R.id.setting_back:
				sendSettingInfoAfterFinish();
				break;
			case R.id.switch_replace_btn:
				// Flips between the two targets. mVolEffect is updated together with the stored
				// value, so the value returned on exit always matches the switch.
				if (mVolEffectBtn.isSelected()) {
					saveVolEffect(VOL_PHONE);
					mVolEffect = VOL_PHONE;
					mVolEffectBtn.setSelected(false);
				} else {
					saveVolEffect(VOL_TV);
					mVolEffect = VOL_TV;
					mVolEffectBtn.setSelected(true);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed so the screen always closes through sendSettingInfoAfterFinish, and
			// the caller receives the current values.
			sendSettingInfoAfterFinish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	private void sendSettingInfoAfterFinish() {
		Intent intent = new Intent(this, MainActivity.class);
		Bundle b = new Bundle();
		b.putString("keyEffect", mKeyEffect);
		b.putString("volEffect", mVolEffect);
		intent.putExtras(b);
		// The intent's target class is never launched here; setResult only delivers these extras,
		// with result code 1, to the caller's onActivityResult.
		setResult(1, intent);
		finish();
	}

	private void saveKeyEffect(String keyEffect) {
		SharedPreferences keyPrefer = getApplicationContext()
				.getSharedPreferences("keyEffect", MODE_PRIVATE);
		keyPrefer.edit().putString("keyEffect", keyEffect).commit();
	}

	/**
	 * The value goes into its own preferences file named "volEffect", under the same key, and
	 * commit writes it synchronously.
	 */
	private void saveVolEffect(String volEffect) {
		SharedPreferences keyPrefer = getApplicationContext()
				.getSharedPreferences("volEffect", MODE_PRIVATE);
		keyPrefer.edit().putString("volEffect", volEffect).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 11) {
			// Only the key effect comes back from this request, but setBtnState redraws both
			// labels.
			mKeyEffect = data.getExtras().getString("keyEffect");
			setBtnState();
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}
}
