/*
 * Preference that picks one value from paired entries and entry values on a sub-screen. Values are
 * held as strings, or as Integer objects for the INTEGER type. initialize() reads the type before
 * the entry values, because setEntryValues(int) loads an int array or a text array depending on
 * it. bindScreen builds one non-persistent checkbox per entry, keyed by the value's string form. A
 * click goes through onPreferenceClick to setValue, which converts the key back for INTEGER,
 * persists the value and notifies on change. For DRAWABLE, values are resource paths that
 * getDrawableRes turns into "ic_" icon ids.
 */
package com.obvaren.sourcandy.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.obvaren.sourcandy.R;
import com.obvaren.sourcandy.utils.Utilities;

import java.io.Serializable;

public class SelectListPreference extends SubPreference implements
		Preference.OnPreferenceClickListener {

	/**
	 * Type codes from the entryTypes attribute; setType accepts only these three.
	 */
	public static final int STRING = 0;
	public static final int DRAWABLE = 1;
	public static final int INTEGER = 2;

	private CharSequence[] mEntries;
	private Object[] mEntryValues;
	private Object mValue;
	/**
	 * Becomes true once setValue stores a value.
	 */
	private boolean mValueSet;
	private int type;

	public SelectListPreference(Context context) {
		this(context, null);
	}

	public SelectListPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SelectListPreference(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize(context, attrs);
	}

	public SelectListPreference(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize(context, attrs);
	}

	/**
	 * Maps a resource path to a resource id. Example: "res/drawable/star.png" drops "res/" and
	 * then the extension, giving "drawable/star". With getIcon it becomes "drawable/ic_star",
	 * which is looked up in type/name form in the app package. getIdentifier returns 0 when no
	 * such resource exists.
	 */
	public static int getDrawableRes(Context context, String value,
			boolean getIcon) {
		String drawable = value;
		drawable = drawable.replace("res/", "").split("\\.(jpg|png|jpeg|gif)")[0];

		if (getIcon) {
			drawable = drawable.replace("drawable/", "drawable/ic_");
		}

		return context.getResources().getIdentifier(drawable, null,
			context.getPackageName());
	}

	public static boolean isValidType(int type) {
		return (type == STRING) || (type == DRAWABLE) || (type == INTEGER);
	}

	/**
	 * Makes the icon a square sized by what Utilities.fromDPtoInt gives for 50, with 10 px padding
	 * on each side, and stretches the image to fill it.
	 */
	protected static void bindIcon(ImageView imageView) {
		int imgSize = (int) Utilities.fromDPtoInt(imageView.getContext(), 50);

		imageView.getLayoutParams().width = imgSize;
		imageView.getLayoutParams().height = imgSize;

		imageView.setPadding(10, 10, 10, 10);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
	}

	@Override
	public void bindScreen(PreferenceScreen screen) {
		// Both arrays are required: entries drives the loop and each value is read at the same
		// index.
		if ((mEntries == null) || (mEntryValues == null)) {
			throw new IllegalStateException(
				"SelectListPreference requires an entries array and an entryValues array.");
		}

		CheckBoxPreference box;
		Context context = getContext();
		Object value = getValue();

		for (int item = 0; item < mEntries.length; item++) {
			box = new CheckBoxPreference(context);
			box.setLayoutResource(R.layout.preference_item);
			// The key carries the value as text so onPreferenceClick can recover it.
			// setPersistent(false) stops each checkbox from saving its own checked state under
			// that key.
			box.setKey("" + mEntryValues[item]);
			box.setPersistent(false);
			box.setOnPreferenceClickListener(this);
			box.setTitle(mEntries[item]);

			// A summary is set only where the summary array reaches this index.
			if ((mEntrySummaries != null) && (mEntrySummaries.length > item)
					&& (mEntrySummaries.length > 0)) {
				box.setSummary(mEntrySummaries[item]);
			}

			if (this.type == DRAWABLE) {
				box.setIcon(getDrawableRes((String) mEntryValues[item]));
			}

			Object currentValue = mEntryValues[item];

			// INTEGER compares Integer objects and the other types compare as strings, so only the
			// entry matching the current value starts checked.
			box.setChecked(this.type == INTEGER ? currentValue.equals(value)
					: TextUtils.equals((String) value, currentValue.toString()));

			screen.addPreference(box);
		}
	}

	/**
	 * Returns the position of the first entry value equal to value, or -1 when value or the values
	 * array is null or nothing matches. The comparison uses equals, so the types must agree: an
	 * Integer never matches a String entry.
	 */
	public int findIndexOfValue(Object value) {
		if ((value != null) && (mEntryValues != null)) {
			int i = -1;
			for (Object entry : mEntryValues) {
				i++;
				if (entry.equals(value)) {
					return i;
				}
			}
		}

		return -1;
	}

	private int getDrawableRes(CharSequence value) {
		return getDrawableRes((String) value);
	}

	private int getDrawableRes(String value) {
		return getDrawableRes(getContext().getApplicationContext(), value, true);
	}

	public CharSequence[] getEntries() {
		return mEntries;
	}

	public Object[] getEntryValues() {
		return mEntryValues;
	}

	@Override
	public CharSequence getSummary() {
		int index = getValueIndex();

		// no summary while the value is unset or not among the entries
		if ((index < 0) || (mEntries == null) || (index >= mEntries.length)) {
			return null;
		}

		return mEntries[index];
	}

	public Object getValue() {
		return mValue;
	}

	private int getValueIndex() {
		return findIndexOfValue(mValue);
	}

	private void initialize(Context context, AttributeSet attrs) {
		if ((attrs != null) && (context != null)) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.SelectListPreference);

			setType(typedArray.getInt(R.styleable.SelectListPreference_entryTypes,
				STRING));
			setEntrySummaries(typedArray
				.getTextArray(R.styleable.SelectListPreference_entrySummarys));
			setEntries(typedArray
				.getTextArray(R.styleable.SelectListPreference_entries));
			// Read after setType, since setEntryValues(int) chooses an int or text array by type.
			setEntryValues(typedArray.getResourceId(R.styleable.SelectListPreference_entryValues,
				0));

			typedArray.recycle();
		}
	}

	@Override
	protected boolean isSummaryDynamic() {
		return true;
	}

	@Override
	@SuppressLint("NewApi")
	protected void onBindView(View view) {
		super.onBindView(view);

		// For DRAWABLE with a value set, shows that value's icon in the preference row; otherwise
		// the row is left as super bound it.
		ImageView imageView = view.findViewById(android.R.id.icon);

		if ((imageView != null) && (this.type == DRAWABLE) && (getValue() != null)) {
			bindIcon(imageView);

			imageView.setImageResource(getDrawableRes((String) getValue()));
			imageView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Keeps the default's type consistent with the values: an int (0 when absent) for INTEGER,
		// a string otherwise.
		return this.type == INTEGER ? a.getInt(index, 0) : a.getString(index);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Keys hold the string form, so INTEGER keys are parsed back, e.g. "3" to 3. Returning
		// true marks the click handled once the sub-dialog is dismissed.
		String key = preference.getKey();

		setValue(this.type == INTEGER ? Integer.parseInt(key) : key);

		super.dismissDialog();

		return true;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only state of exactly this SavedState class is unwrapped; any other state goes to super
		// whole.
		if ((state != null) && state.getClass().equals(SavedState.class)) {
			SavedState myState = (SavedState) state;

			super.onRestoreInstanceState(myState.getSuperState());

			setValue(myState.value);
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();

		// The value goes into instance state only when the preference is not persistent; a
		// persistent one gets it back from storage in onSetInitialValue.
		if (!isPersistent()) {
			SavedState myState = new SavedState(superState);
			myState.value = getValue();
			superState = myState;
		}

		return superState;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// With restoreValue the stored value is read, using the current value as fallback (0 for
		// INTEGER when none is held). Otherwise the defaultValue from onGetDefaultValue is used. A
		// null result leaves the value unset, because setValue ignores null.
		if (this.type == INTEGER) {
			if (restoreValue) {
				setValue(getPersistedInt((this.mValue == null ? 0
						: (Integer) this.mValue)));
			} else {
				setValue(defaultValue);
			}
		} else {
			if (restoreValue) {
				setValue(getPersistedString((String) mValue));
			} else {
				setValue(defaultValue);
			}
		}
	}

	public void setEntrySummaries(int entriesResId) {
		setEntrySummaries(getContext().getResources().getTextArray(entriesResId));
	}

	public void setEntries(CharSequence[] entries) {
		mEntries = entries;
	}

	public void setEntries(int entriesResId) {
		setEntries(getContext().getResources().getTextArray(entriesResId));
	}

	public void setEntryValues(Object[] entryValues) {
		mEntryValues = entryValues;
	}

	public void setEntryValues(int entryValuesResId) {
		// INTEGER values are boxed one by one, so {1, 2} becomes Integer 1 and Integer 2, and
		// equals comparisons against Integer values work.
		if (this.type == INTEGER) {
			int[] arr = getContext().getResources().getIntArray(entryValuesResId);
			Object[] obj = new Object[arr.length];

			for (int x = 0; x < arr.length; x++) {
				obj[x] = arr[x];
			}

			setEntryValues(obj);
		} else {
			setEntryValues(getContext().getResources().getTextArray(entryValuesResId));
		}
	}

	public void setType(int type) {
		// Throws for any code other than STRING, DRAWABLE or INTEGER.
		if (!isValidType(type)) {
			throw new IllegalStateException(
				"invalid SelectPreference type");
		}

		this.type = type;
	}

	public void setValue(Object value) {
		// Null is ignored. For INTEGER a String is parsed first, so "5" becomes 5 and keys or text
		// values still compare as Integer.
		if (value != null) {
			if ((this.type == INTEGER) && (value instanceof String)) {
				value = Integer.parseInt((String) value);
			}

			boolean changed;

			if (this.type == INTEGER) {
				changed = !value.equals(this.mValue);
			} else {
				changed = !TextUtils.equals((String) this.mValue, (String) value);
			}

			// Stores and persists when the value differs from the held one or none has been stored
			// yet; notifyChanged runs only on a real change.
			if (changed || !mValueSet) {
				this.mValue = value;
				mValueSet = true;

				if (this.type == INTEGER) {
					persistInt((Integer) value);
				} else {
					persistString((String) value);
				}

				if (changed) {
					notifyChanged();
				}
			}
		}
	}

	/**
	 * Carries the value through instance-state saving for non-persistent preferences. The value is
	 * written with writeSerializable, which fits both Integer and String values.
	 */
	private static class SavedState extends BaseSavedState {
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
		Object value;

		public SavedState(Parcel source) {
			super(source);
			// The read order matches writeToParcel: super's data first, then the value.
			this.value = source.readSerializable();
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeSerializable((Serializable) this.value);
		}
	}
}
