/*
 * Error page shown when Bluetooth is off, with three exits. Back logs a click and closes the page.
 * Settings opens the system Bluetooth settings and leaves this page open. Try again opens the QR
 * scan screen and closes this page. Page and click events go through the reporting helpers
 * inherited from BaseActivity.
 */
package com.ellano.wecharge.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellano.wecharge.R;
import com.ellano.wecharge.base.BaseActivity;
import com.google.zxing.activity.CaptureActivity;

public class GSBlueToothCloseActivity extends BaseActivity {

	private ImageView backButton;
	private TextView settingText;
	private TextView scanAgainText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_device_wrong);
		backButton = (ImageView) this.findViewById(R.id.back_iv);
		settingText = (TextView) this.findViewById(R.id.setting_tv);
		scanAgainText = (TextView) this.findViewById(R.id.again_scan_tv);
		pageTracker.setReferPageId("1005");
		pageTracker.setReferPageName("loading");
		reportPageEvent("1010", "error", "1", "蓝牙未打开");

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reportClick("1027", "error_NoBluetooth_index");
				finish();
			}
		});

		settingText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openBluetoothSettings("blueTooth open");
			}
		});

		scanAgainText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reportClick("1026", "error_NoBluetooth_TryAgain");
				Intent intent = new Intent(GSBlueToothCloseActivity.this, CaptureActivity.class);
				// The scan screen receives this page's id and name as its referrer through these
				// extras.
				intent.putExtra("refer_page_id", "1010");
				intent.putExtra("refer_page_name",	"error");
				startActivity(intent);
				finish();

			}
		});
	}

	private void openBluetoothSettings(String showMsg){
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
		// FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		}
		catch (ActivityNotFoundException e){
			e.printStackTrace();
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

}
