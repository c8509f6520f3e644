/*
 * A preferences screen, loaded from R.xml.pref, with two wired entries: a download-directory entry
 * that opens a CustomDialog to pick and save a folder, and an auto-collect checkbox that starts or
 * stops BackgroundImageCatchService when it is toggled. Values are read and written through the
 * default SharedPreferences, either directly or through brnchr_Util.
 */
package com.syrario.scoop;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import java.util.List;

public class PreferenceSettingActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private static final String TAG = "scoop";

	CheckBoxPreference autoCollectOption;
	ListPreference imageFormatOption;
	TextOnlyPreference downloadDirectoryOption;

	/**
	 * Reads a string from the app's default SharedPreferences file, returning defaultvalue when
	 * key is absent.
	 */
	public static String getPreferenceString(Context context, String key,
			String defaultvalue) {

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		String ret_str = sp.getString(key, defaultvalue);
		return ret_str;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.addPreferencesFromResource(R.xml.pref);
		// The result is set to OK as soon as the screen is built, so a caller that started this
		// activity for a result gets RESULT_OK however the screen is left.
		this.setResult(RESULT_OK);

		downloadDirectoryOption = (TextOnlyPreference) getPreferenceScreen()
				.findPreference("download_directory");
		downloadDirectoryOption.setOnPreferenceClickListener(this);
		// The summary shows the saved directory, or an empty string if none has been chosen.
		String selectedDirectory = brnchr_Util.getPreferenceString(this,
				"download_directory", "");
		downloadDirectoryOption.setSummary(selectedDirectory);
		autoCollectOption = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("auto_collect");
		autoCollectOption.setOnPreferenceChangeListener(this);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}

	// Preference経由での値の変化.
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Only the auto_collect key is handled; the service is started when the new value is true
		// and stopped if active when it is false.
		if (newValue != null) {
			if (preference.getKey().equals("auto_collect")) {
				if (newValue instanceof Boolean) {
					Boolean boolVal = (Boolean) newValue;
					if (boolVal) {
						(new BackgroundImageCatchService())
								.startResident(PreferenceSettingActivity.this);
					} else {
						BackgroundImageCatchService
								.stopResidentIfActive(PreferenceSettingActivity.this);
					}
				}
			}
		}
		// Returning true lets the checkbox save its new value in every case.
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals("download_directory")) {
			final CustomDialog dialog = new CustomDialog(this);

			dialog.setOnClickPositiveButtonCallbackListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// 選択されたオブジェクトを取得する。
					String selectedDirectory = dialog.getSelectedDirectory();
					// The chosen directory is saved before the summary is updated, so the screen
					// and the stored value stay the same.
					brnchr_Util.setPreferenceString(PreferenceSettingActivity.this,
							"download_directory", selectedDirectory);
					downloadDirectoryOption.setSummary(selectedDirectory);
					dialog.dismiss();
				}
			});

			dialog.setOnClickNegativeButtonCallbackListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.show();
		}
		// Returning false leaves the click to the default handling as well, after the dialog is
		// shown.
		return false;
	}

	/**
	 * Asks ActivityManager for all running services with no limit and returns true on the first
	 * one whose class name exactly matches className, logging each one it checks.
	 */
	private boolean isServiceRunnig(String className) {
		// サービスの起動チェック
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// 取得するサービスの最大数を設定
		List<ActivityManager.RunningServiceInfo> listServiceInfo = activityManager
				.getRunningServices(Integer.MAX_VALUE);
		Log.i("scoopisServiceRunnig", "Search Start: " + className);
		for (ActivityManager.RunningServiceInfo curr : listServiceInfo) {
			Log.i("scoopisServiceRunnig", "Check: "
					+ curr.service.getClassName());
			if (curr.service.getClassName().equals(className)) {
				Log.i("scoopisServiceRunnig", ">>>>>>FOUND!");
				return true;
			}
		}
		return false;
	}

}
