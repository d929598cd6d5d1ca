/*
 * Shows the app's preference screen under a custom header with a back button, a title and a cog
 * button that opens PreferencesActivity. The preference XML is loaded once, on the first onResume.
 * Changes to the team-play preference are intercepted by showing an upgrade dialog and are
 * rejected.
 */
package com.obvaren.spadesrun;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obvaren.sourcandy.utils.Utilities;
import com.obvaren.sourcandy.widget.FaTextView;

public class SettingsActivity extends PreferenceActivity implements View.OnClickListener{
	private static final String TAG = "SettingsActivity";
	
    private boolean isCreated;

    private AlertDialog upgradeDialog;
    
    @Override
	public void onClick(View v) {
		if(v.getId() == R.id.backButton){
			super.onBackPressed();
		} else if(v.getId() == android.R.id.toggle){
			Intent intent = new Intent(this, PreferencesActivity.class);
			// CLEAR_TOP brings an existing PreferencesActivity to the front and finishes any
			// activities above it instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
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
		String titleText = (String)getTitle();
		
		if(title != null){
            if(!TextUtils.isEmpty(titleText)){
                title.setText(titleText);
            } else {
                // INVISIBLE rather than GONE keeps the title's space, so the header layout does
                // not shift when there is no title text.
                title.setVisibility(View.INVISIBLE);
            }
		}
		
		FaTextView cog = findViewById(android.R.id.toggle);
		
		if(cog != null){
			// The cog is a font-icon text view, so its icon is set as text.
			cog.setText(R.string.fa_sliders);
			cog.setOnClickListener(this);
		}
	}

    @SuppressWarnings("deprecation")
	@Override
	public void onResume(){
		super.onResume();

        // onResume runs on every return to this screen, and the isCreated guard stops the
        // preferences from being added again as duplicates.
        if (!isCreated) {
            addPreferencesFromResource(R.xml.settings);

            // Team play is locked unless this is the full build
            if (!"Demo".equals("Full")) {
                // The listener vetoes every attempt to change team play and offers the upgrade
                // instead.
                Preference teamplay = findPreference(getString(R.string.key_team_play));
                final SettingsActivity activity = this;

                teamplay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The dialog is built on the first change attempt and reused for later
                        // ones.
                        if (SettingsActivity.this.upgradeDialog == null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                            builder.setTitle(R.string.upgrade_title);
                            builder.setMessage(R.string.upgrade_message_teamplay);
                            builder.setNegativeButton(R.string.cancel, null);

                            builder.setPositiveButton(R.string.get_full_version,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Opens the market listing for the full package so the
                                            // user can install it.
                                            Utilities.openMarket(activity, "com.obvaren.spadesrun.full");
                                        }
                                    }
                            );

                            SettingsActivity.this.upgradeDialog = builder.create();
                        }

                        SettingsActivity.this.upgradeDialog.show();

                        // Returning false rejects the new value, so the team-play preference keeps
                        // its old state.
                        return false;
                    }
                });
            }

            isCreated = true;
        }
	}
	
	/**
	 * Returning false forces the single-pane layout even on large screens.
	 */
	@Override public boolean onIsMultiPane(){ return false; }
}
