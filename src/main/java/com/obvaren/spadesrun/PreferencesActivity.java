package com.obvaren.spadesrun;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * The player's preferences from res/xml/preferences.xml, on the same layout as
 * {@link SettingsActivity}.
 */
public class PreferencesActivity extends PreferenceActivity implements View.OnClickListener {
	private static final String TAG = "PreferencesActivity";

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backButton) {
			finish();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);

		View backButton = findViewById(R.id.backButton);

		if (backButton != null) {
			backButton.setOnClickListener(this);
		}

		TextView title = findViewById(android.R.id.title);
		String titleText = (String) getTitle();

		if (title != null) {
			if (!TextUtils.isEmpty(titleText)) {
				title.setText(titleText);
			} else {
				title.setVisibility(View.INVISIBLE);
			}
		}

		// The sliders icon leads here, so this screen does not show it.
		View toggle = findViewById(android.R.id.toggle);

		if (toggle != null) {
			toggle.setVisibility(View.GONE);
		}

		addPreferencesFromResource(R.xml.preferences);
	}

	/**
	 * Preferences always show as a single pane.
	 */
	@Override public boolean onIsMultiPane(){ return false; }
}
