/*
 * Overlay dialog drawn inside the activity's own view tree instead of a separate window: the
 * constructor inflates R.layout.dialog, whose root becomes a full-screen dimming cover and whose
 * first child is the dialog box. The setters only store the title, message, button labels,
 * listeners, visibility flags and tint. Nothing reaches the views until show(). On its first call
 * show() attaches the cover to the activity, and on every call it runs bindDialog() to copy the
 * stored state into the views, so changes made while the dialog is open need another show().
 * close() only hides the cover and leaves it attached for reuse.
 */
package com.obvaren.sourcandy.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvaren.sourcandy.R;
import com.obvaren.sourcandy.utils.Utilities;

public class Dialog {

	/**
	 * Default alpha for the black cover: show() turns 0.6 into argb(153, 0, 0, 0), since 255 * 0.6
	 * = 153.
	 */
	private static final float DEFAULT_COVER_ALPHA = 0.6f;

	/**
	 * Root of the inflated layout, used as the full-screen cover; dialog is its first child and
	 * holds the title, message and buttons.
	 */
	private final ViewGroup container;
	private final ViewGroup dialog;
	private final Activity context;

	private View contentView;

	/**
	 * Set by the first show() so the cover is added to the activity only once.
	 */
	private boolean isAddedToRootView;
	private boolean isPositiveVisible;
	private boolean isNeutralVisible;
	private boolean isNegativeVisible;

	private String negativeButtonStr;
	private String neutralButtonStr;
	private String positiveButtonStr;
	private String titleStr;
	private String messageStr;

	private float tint;

	private OnClickListener negativeButtonOnClick;
	private OnClickListener neutralButtonOnClick;
	private OnClickListener positiveButtonOnClick;

	public Dialog(final Activity context) {
		this.context = context;

		final LayoutInflater inflater = LayoutInflater.from(this.context);

		// Inflated without a parent, so the root has no layout params until show() adds it; that
		// is why its size is set there.
		this.container = (ViewGroup) inflater.inflate(R.layout.dialog, null);
		this.dialog = (ViewGroup) this.container.getChildAt(0);

		this.tint = DEFAULT_COVER_ALPHA;

		this.isPositiveVisible = true;
		this.isNeutralVisible = true;
		this.isNegativeVisible = true;
	}

	/**
	 * A title shows only when it is non-empty. A button shows only when its visibility flag is on
	 * and its label is non-empty, so a button without a label stays hidden even if setVisible
	 * enabled it. Clicking a button does not close the dialog: the listener gets this Dialog and
	 * the DialogInterface button constant, and can call close() itself.
	 */
	private void bindDialog() {
		final TextView title = this.dialog
			.findViewById(android.R.id.title);
		final TextView message = this.dialog
			.findViewById(android.R.id.message);
		final TextView positive = this.dialog
			.findViewById(R.id.acceptButton);
		final TextView negative = this.dialog
			.findViewById(R.id.cancelButton);
		final TextView neutral = this.dialog
			.findViewById(R.id.neutralButton);

		if (!TextUtils.isEmpty(this.titleStr)) {
			title.setVisibility(View.VISIBLE);
			title.setText(this.titleStr);
		} else {
			title.setVisibility(View.GONE);
		}

		// Once setView has supplied a custom view, the message text is cleared because that view
		// takes the message's place.
		if (!TextUtils.isEmpty(this.messageStr)
				&& (contentView == null)) {
			message.setText(this.messageStr);
		} else {
			message.setText("");
		}

		if (this.isNeutralVisible
				&& !TextUtils.isEmpty(this.neutralButtonStr)) {
			neutral.setVisibility(View.VISIBLE);
			neutral.setText(this.neutralButtonStr);

			// With a null listener no click handler is attached in this pass, but the button is
			// still shown.
			if (this.neutralButtonOnClick != null) {
				final Dialog dialog = this;
				neutral.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Dialog.this.neutralButtonOnClick
							.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
					}
				});
			}
		} else {
			neutral.setVisibility(View.GONE);
		}

		if (this.isNegativeVisible
				&& !TextUtils.isEmpty(this.negativeButtonStr)) {
			negative.setVisibility(View.VISIBLE);
			negative.setText(this.negativeButtonStr);

			if (this.negativeButtonOnClick != null) {
				final Dialog dialog = this;
				negative.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Dialog.this.negativeButtonOnClick
							.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					}
				});
			}
		} else {
			negative.setVisibility(View.GONE);
		}

		if (this.isPositiveVisible
				&& !TextUtils.isEmpty(this.positiveButtonStr)) {
			positive.setVisibility(View.VISIBLE);
			positive.setText(this.positiveButtonStr);

			if (this.positiveButtonOnClick != null) {
				final Dialog dialog = this;
				positive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Dialog.this.positiveButtonOnClick
							.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
			}
		} else {
			positive.setVisibility(View.GONE);
		}
	}

	public void close() {
		this.container.setVisibility(View.GONE);
	}

	/**
	 * Searches only inside the dialog box, which includes views added through setView.
	 */
	public View findViewById(int id) {
		return dialog.findViewById(id);
	}

	public void setMessage(int resid) {
		setMessage(this.context.getString(resid));
	}

	public void setMessage(String message) {
		this.messageStr = message;
	}

	public void setNegativeButton(int resid, OnClickListener listener) {
		setNegativeButton(this.context.getString(resid), listener);
	}

	public void setNegativeButton(String text, OnClickListener listener) {
		this.negativeButtonStr = text;
		this.negativeButtonOnClick = listener;
	}

	public void setNeutralButton(int resid, OnClickListener listener) {
		setNeutralButton(this.context.getString(resid), listener);
	}

	public void setNeutralButton(String text, OnClickListener listener) {
		this.neutralButtonStr = text;
		this.neutralButtonOnClick = listener;
	}

	public void setPositiveButton(int resid, OnClickListener listener) {
		setPositiveButton(this.context.getString(resid), listener);
	}

	public void setPositiveButton(String text, OnClickListener listener) {
		this.positiveButtonStr = text;
		this.positiveButtonOnClick = listener;
	}

	public void setTint(float tint) {
		this.tint = tint;
	}

	public void setTitle(int resid) {
		setTitle(this.context.getString(resid));
	}

	public void setTitle(String title) {
		this.titleStr = title;
	}

	/**
	 * Inserts view at the message's index, placing it just before the message in the box's child
	 * order, then hides the message. Each call adds one more view. Setting contentView makes
	 * bindDialog clear the message text.
	 */
	public void setView(View view) {
		TextView message = this.dialog
			.findViewById(android.R.id.message);

		this.dialog.addView(view, this.dialog.indexOfChild(message));
		message.setVisibility(View.GONE);

		contentView = view;
	}

	/**
	 * which is DialogInterface.BUTTON_NEGATIVE, BUTTON_NEUTRAL or BUTTON_POSITIVE, and any other
	 * value is ignored. The flag takes effect on the next show().
	 */
	public void setVisible(int which, boolean isEnabled) {
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			this.isNegativeVisible = isEnabled;
		} else if (which == DialogInterface.BUTTON_NEUTRAL) {
			this.isNeutralVisible = isEnabled;
		} else if (which == DialogInterface.BUTTON_POSITIVE) {
			this.isPositiveVisible = isEnabled;
		}
	}

	public void show() {
		if (!this.isAddedToRootView) {
			// Attaches to the first child of the activity's content frame, which is the activity's
			// own layout root, so the overlay shares the activity's view tree.
			final ViewGroup rootView = (ViewGroup) ((ViewGroup) this.context
				.findViewById(android.R.id.content)).getChildAt(0);

			// A clickable cover consumes touches, so views beneath it cannot be tapped while it is
			// shown. It stays hidden until binding has finished.
			this.container.setClickable(true);
			this.container.setVisibility(View.GONE);

			rootView.addView(this.container);

			// The layout params exist only after addView. The box width is 80% of the x of
			// Utilities.getDisplaySize, so 1080 gives 864.
			this.container.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			this.container.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			this.dialog.getLayoutParams().width = (int) (Utilities
				.getDisplaySize(this.context).x * 0.8);

			this.isAddedToRootView = true;
		}

		bindDialog();
		// Raises the cover above siblings added to the root after it. The dim is then set from
		// tint, so 0.6 gives alpha 153.
		this.container.bringToFront();
		this.container.setBackgroundColor(Color.argb((int) (255 * this.tint), 0,
			0, 0));
		this.container.setVisibility(View.VISIBLE);
	}

	/**
	 * Callback for all three buttons; which is the DialogInterface constant of the clicked button.
	 */
	public interface OnClickListener {

		public void onClick(Dialog dialog, int which);
	}
}
