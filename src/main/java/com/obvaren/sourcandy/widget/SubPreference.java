/*
 * A preference group that opens its child preferences in a full-screen dialog instead of showing
 * them inline, and can take its title, summary and icon from values stored in the default shared
 * preferences. The keys come from XML attributes in initialize or from the setDynamic* setters.
 * The first setter call that stores a key registers this object as a change listener, and a change
 * to any watched key refreshes the row and rebinds an open dialog. onClick calls showDialog, which
 * builds the dialog through buildDialog and reuses it until onDismiss clears mDialog and
 * mListView.
 */
package com.obvaren.sourcandy.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvaren.sourcandy.R;

/**
 * The primary use for this class is to modify the GUI of a preference based on
 * a preference value.
 */
public class SubPreference extends PreferenceGroup implements DialogInterface.OnDismissListener, OnSharedPreferenceChangeListener {
	private static final String TAG = "SubPreference";
	/**
	 * Non-null only between showDialog and onDismiss; while set, showDialog reuses it and
	 * onSharedPreferenceChanged rebinds its content.
	 */
	private Dialog mDialog;
	private boolean isPreviewImageOn;
	/**
	 * Stays null until a setDynamic* call stores a key; while null, getTitle and getSummary return
	 * the static values and onBindView leaves the icon alone.
	 */
	private SharedPreferences sharedPreferences;
	private ListView mListView;
	private String dynamicIconKey;
    private String dynamicSummaryKey;
    private String dynamicTitleKey;
    /**
     * Used only when the summary key holds an int: that int indexes this array.
     */
    CharSequence[] mEntrySummaries;


	public SubPreference(Context context) {
		this(context, null);
	}

	public SubPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SubPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize(context, attrs);
	}

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SubPreference(Context context, AttributeSet attrs, int defStyleAttr,
	                     int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context, attrs);
	}

    /**
     * Goes through and adds each preference to the screen, while simultaneously
     * setting the correct layout and dependency.
     */
    protected void bindScreen(PreferenceScreen screen) {
        Preference pref;
        // Each child is moved into the dialog's screen; passing false to onDependencyChanged tells
        // the child that this preference does not disable it.
        for(int x = 0, count = getPreferenceCount(); x < count; ++x) {
            pref = getPreference(x);
            // Categories keep their own layout so headers still look like headers; every other
            // child gets the row layout.
            if(!(pref instanceof PreferenceCategory))
                pref.setLayoutResource(R.layout.preference_item);
            screen.addPreference(pref);
            pref.onDependencyChanged(this, false);
        }
    }

	/**
	 * Builds and returns a Dialog object to be displayed to the user.
	 */
	protected Dialog buildDialog() {
        final Context context = getContext();
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
		final ViewGroup screen = (ViewGroup) inflater.inflate(R.layout.preferences, null);
        // The content id lets onSharedPreferenceChanged find this view again through
        // mDialog.findViewById and rebind it.
        screen.setId(android.R.id.content);

        // A subclass that computes its own summary loses the static summary view in the dialog
        // header.
        if(isSummaryDynamic()) {
            final TextView summary = screen.findViewById(android.R.id.summary);
            if(summary != null)
                ((ViewGroup) summary.getParent()).removeView(summary);
        }
		if(dynamicIconKey != null) {
            final View toggle = screen.findViewById(android.R.id.toggle);
            if(toggle != null)
                ((ViewGroup) toggle.getParent()).removeView(toggle);
		}
		// The icon view is kept only when preview images are on, so onBindView finds nothing to
		// bind otherwise.
		if(!isPreviewImageOn) {
            final View icon = screen.findViewById(android.R.id.icon);
            if(icon != null)
                ((ViewGroup) icon.getParent()).removeView(icon);
        }
        // Binds the inflated header with this preference's own title, summary and icon, the same
        // way as its list row.
        onBindView(screen);
		final TextView backButton = screen.findViewById(R.id.backButton);
		if (backButton != null)
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		mListView = screen.findViewById(android.R.id.list);
        // A fresh screen per build; bindScreen fills it and bind attaches it to the dialog's list
        // view.
        final PreferenceScreen ps = getPreferenceManager().createPreferenceScreen(context);
        bindScreen(ps);
        ps.bind(mListView);
		// requestFeature has to run before setContentView, or the window throws.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(screen);
		return dialog;
	}

	/**
	 * Dismisses the Dialog object.
	 */
	public final void dismissDialog() {
		mDialog.dismiss();
        // Clears mDialog and mListView straight away; onDismiss ignores its argument, so null is
        // fine here.
        onDismiss(null);
	}

	/**
	 * Gets the ListView associated with the Dialog.
	 */
	protected final ListView getListView() {
		return mListView;
	}

    @Override
    public CharSequence getTitle() {
        // The stored string replaces the static title; if the key is unset, the static title is
        // returned.
        if(dynamicTitleKey != null && sharedPreferences != null)
            return sharedPreferences.getString(dynamicTitleKey, (String) super.getTitle());
        return super.getTitle();
    }

    @Override
    public CharSequence getSummary() {
        CharSequence ret;
        // Example: if the summary key stores the int 2 and mEntrySummaries is
        // {"Off","Low","High"}, getString throws ClassCastException, getInt returns 2, and the
        // summary is "High". A stored string is used as is, and an unset key falls back to the
        // static summary.
        if(dynamicSummaryKey == null || sharedPreferences == null || isSummaryDynamic())
            ret = super.getSummary();
        else {
            try {
                ret = sharedPreferences.getString(dynamicSummaryKey, (String) super.getSummary());
            } catch(ClassCastException e) {
                if(mEntrySummaries == null)
                    ret = super.getSummary();
                else {
                    final int dynamicSummaryIndex = sharedPreferences.getInt(dynamicSummaryKey, -1);
                    if(dynamicSummaryIndex == -1)
                        ret = super.getSummary();
                    else
                        ret = mEntrySummaries[dynamicSummaryIndex];
                }
            }
        }

        return ret;
    }

    /**
	 * Sets the isPreviewImageOn field. If called after this preference is
	 * inflated this method's effects may not be apparent to the user.
	 */
	public void setPreviewImage(boolean state) {
		isPreviewImageOn = state;
	}

	/**
	 * Handles initialization of the SubPreference object.
	 */
	private void initialize(Context context, AttributeSet attrs) {
		// These layouts are set before the attrs check, so instances created in code still get the
		// row layout and the arrow widget.
		setLayoutResource(R.layout.preference_item);
		setWidgetLayoutResource(R.layout.angle_right);
        if(attrs == null || context == null)
            return;
        // Missing attributes come back as null or false, and the setDynamic* setters ignore null,
        // so unset attributes add no key and register no listener.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SubPreference);
        setDynamicIcon(a.getString(R.styleable.SubPreference_dynamic_icon));
        setDynamicTitle(a.getString(R.styleable.SubPreference_dynamic_title));
        setDynamicSummary(a.getString(R.styleable.SubPreference_dynamic_summary));
        setEntrySummaries(a.getTextArray(R.styleable.SubPreference_dynamic_summary_list));
        setPreviewImage(a.getBoolean(R.styleable.SubPreference_preview_img, false));
        a.recycle();
	}

    public void setEntrySummaries(CharSequence[] summaries) {
        mEntrySummaries = summaries;
    }

    /**
	 * Returns whether the children will be placed on the same screen as the
	 * SubPreference.
	 */
	@Override
	protected boolean isOnSameScreenAsChildren() {
		// Returning false keeps the parent screen from flattening the children into its own list;
		// they appear only in the dialog.
		return false; // Launches into a different screen.
	}

    /**
     * Subclasses return true to strip the summary view, make setDynamicSummary ignore keys and
     * keep getSummary on the static summary.
     */
    protected boolean isSummaryDynamic() {
        return false;
    }

	@Override
    @SuppressLint("NewApi")
	protected void onBindView(View view) {
		super.onBindView(view);
        final ImageView iconView = view.findViewById(android.R.id.icon);
		// With no stored value under the icon key, the icon is hidden; otherwise the stored string
		// is turned into a drawable through SelectListPreference.
		if(iconView != null && sharedPreferences != null) {
            final String imgPref = sharedPreferences.getString(dynamicIconKey, null);
			if(dynamicIconKey == null || imgPref == null)
				iconView.setVisibility(View.GONE);
			else {
                SelectListPreference.bindIcon(iconView);
				iconView.setImageResource(SelectListPreference.getDrawableRes(getContext(), imgPref, true));
				iconView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick() {
		super.onClick();
		showDialog();
	}

    /**
     * Replaces dialog and mListView with null.
     */
	@Override
	public void onDismiss(DialogInterface dialog) {
		mDialog = null;
        mListView = null;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the three watched keys react: notifyChanged refreshes the list row, and an open
		// dialog also has its header rebound.
		if(key.equals(dynamicTitleKey) || key.equals(dynamicSummaryKey) || key.equals(dynamicIconKey)) {
			notifyChanged();
            if(mDialog != null)
                onBindView(mDialog.findViewById(android.R.id.content));
        }
	}

    /**
     * Sets the dynamicIconKey field and calls notifyChanged.
     */
    public void setDynamicIcon(String iconKey) {
        if(iconKey != null) {
            // Looked up once; later setter calls reuse the same instance, so the listener is
            // registered only once.
            if(sharedPreferences == null) {
                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
            dynamicIconKey = iconKey;
            notifyChanged();
        }
    }

    public void setDynamicTitle(String titleKey) {
        if(titleKey != null) {
            if(sharedPreferences == null) {
                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
            dynamicTitleKey = titleKey;
            notifyChanged();
        }
    }

    public void setDynamicSummary(String summaryKey) {
        // Summary keys are ignored when isSummaryDynamic is true, so getSummary never reads them.
        if(summaryKey != null && !isSummaryDynamic()) {
            if(sharedPreferences == null) {
                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
            dynamicSummaryKey = summaryKey;
			notifyChanged();
		}
    }

	/**
	 * Shows a Dialog object to the user.
	 */
	private void showDialog() {
		// The dismiss listener is set again on each show so that onDismiss clears the cached
		// dialog.
		if(mDialog == null)
			mDialog = buildDialog();
		mDialog.setOnDismissListener(this);
		mDialog.show();
	}
}
