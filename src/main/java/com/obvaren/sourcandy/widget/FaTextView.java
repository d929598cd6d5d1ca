/*
 * TextView drawn with the fontawesome-webfont.ttf asset font, with optional prefix and suffix
 * strings kept around its text, each separated from it by one space. The three-argument
 * constructor applies the font and then the prefix_icon, suffix_icon and textFromHtml attributes
 * in that order, so the HTML text is wrapped by the prefix and suffix already set. Both are held
 * in fields so that a later change can strip the old string before adding the new one.
 */
package com.obvaren.sourcandy.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.obvaren.sourcandy.R;

public class FaTextView extends TextView {

	public static final String TAG = "FaTextView";
	private static final String FA_ASSETS = "fontawesome-webfont.ttf";
	private String prefix;
	private String suffix;

	public FaTextView(Context context) {
		this(context, null);
	}

	public FaTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FaTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setCustomFont(context, FA_ASSETS);

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
			R.styleable.FaTextView);

		setPrefix(typedArray.getString(R.styleable.FaTextView_prefix_icon));
		setSuffix(typedArray.getString(R.styleable.FaTextView_suffix_icon));
		setTextFromHtml(typedArray
			.getString(R.styleable.FaTextView_textFromHtml));

		typedArray.recycle();
	}

	/**
	 * Returns false and logs when the asset cannot be loaded, leaving the current typeface in
	 * place.
	 */
	public boolean setCustomFont(Context ctx, String asset) {
		Typeface tf;

		try {
			tf = Typeface.createFromAsset(ctx.getAssets(), asset);
		} catch (Exception e) {
			Log.e(TAG, "Could not get typeface: " + e.getMessage());
			return false;
		}

		setTypeface(tf);
		return true;
	}

	/**
	 * Null or empty input leaves the text unchanged. TextUtils.concat keeps the spans produced by
	 * Html.fromHtml.
	 */
	public void setTextFromHtml(String textFromHtml) {
		if ((textFromHtml != null) && !textFromHtml.isEmpty()) {
			// Keeps the icons already set around the new text.
			CharSequence text = Html.fromHtml(textFromHtml);
			if (prefix != null) text = TextUtils.concat(prefix, " ", text);
			super.setText(suffix == null ? text : TextUtils.concat(text, " ", suffix));
		}
	}

	public void setTextFromHtml(int textFromHtml) {
		setTextFromHtml(getContext().getString(textFromHtml));
	}

	public void setPrefix(String prefix) {
		// A null or empty prefix is ignored, so a prefix can be replaced but not removed. Example:
		// text "A" with prefix "X" reads "X A"; setting "Y" strips "X " to get "A" and yields "Y
		// A".
		if ((prefix != null) && !prefix.isEmpty()) {
			String text = getText().toString();

			if ((this.prefix != null) && !TextUtils.isEmpty(text)) {
				// Strips the previous prefix and its space so that changing icons does not stack
				// them. The old prefix is used as a regular expression pattern.
				text = text.replaceFirst(this.prefix + " ?", "");
			}

			this.prefix = prefix;

			setText(TextUtils.isEmpty(text) ? prefix
					: prefix.concat(" ").concat(text));
		}
	}

	public void setPrefix(int resid) {
		setPrefix(getContext().getString(resid));
	}

	public void setSuffix(String suffix) {
		if ((suffix != null) && !suffix.isEmpty()) {
			String text = getText().toString();

			if ((this.suffix != null) && !TextUtils.isEmpty(text)) {
				// Mirrors setPrefix, and the old suffix is likewise used as a regular expression
				// pattern: "A X" given the new suffix "Z" loses " X" and becomes "A Z".
				text = text.replaceFirst(" ?" + this.suffix, "");
			}

			this.suffix = suffix;

			// With no other text, the view shows just the suffix.
			setText(TextUtils.isEmpty(text) ? suffix
					: text.concat(" ").concat(suffix));
		}
	}

	public void setSuffix(int resid) {
		setSuffix(getContext().getString(resid));
	}
}
