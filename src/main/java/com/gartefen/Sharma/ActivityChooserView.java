/*
 * Builds a single button whose click lists the model's target labels, in model order, in a dialog.
 * Picking row which passes that index to the model's chooseActivity and starts the intent it
 * returns. While the dialog is up, the provider (if set) is told true; on dismissal it is told
 * false. The model and provider are set after construction, and without a model a click does
 * nothing.
 */
package com.gartefen.Sharma;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

/**
 * The share action's view: a button with the share icon that lists the targets of a
 * {@link ShareHistory}, most chosen first, and starts the one picked.
 */
class ActivityChooserView extends FrameLayout implements View.OnClickListener,
		DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

	private final ImageButton expandButton;
	private ShareHistory model;
	private ShareActionProvider provider;

	ActivityChooserView(Context context) {
		super(context);
		// The button is styled by the theme's actionButtonStyle attribute and is the frame's only
		// child.
		expandButton = new ImageButton(context, null, R.attr.actionButtonStyle);
		expandButton.setOnClickListener(this);
		addView(expandButton);
	}

	void setActivityChooserModel(ShareHistory model) {
		this.model = model;
	}

	void setExpandActivityOverflowButtonDrawable(Drawable drawable) {
		expandButton.setImageDrawable(drawable);
	}

	void setProvider(ShareActionProvider provider) {
		this.provider = provider;
	}

	void updateExpandDescription() {
		expandButton.setContentDescription(getContext().getString(R.string.abs__activitychooserview_choose_application));
	}

	/**
	 * Names the most chosen target, if any.
	 */
	void updateDefaultDescription() {
		// Index 0 of the model is the target named. With no model or no targets, the description
		// is cleared.
		if (model != null && model.getActivityCount() > 0) {
			CharSequence label = model.getActivity(0).loadLabel(getContext().getPackageManager());
			setContentDescription(getContext().getString(R.string.abs__shareactionprovider_share_with_application, label));
		} else {
			setContentDescription(null);
		}
	}

	@Override
	public void onClick(View view) {
		// A null model counts as zero targets, so no empty dialog is shown.
		int count = model == null ? 0 : model.getActivityCount();
		if (count == 0) {
			return;
		}
		PackageManager packageManager = getContext().getPackageManager();
		CharSequence[] labels = new CharSequence[count];
		for (int i = 0; i < count; i++) {
			labels[i] = model.getActivity(i).loadLabel(packageManager);
		}
		AlertDialog dialog = new AlertDialog.Builder(getContext())
				.setTitle(R.string.abs__activitychooserview_choose_application)
				.setItems(labels, this)
				.create();
		dialog.setOnDismissListener(this);
		dialog.show();
		if (provider != null) {
			provider.subUiVisibilityChanged(true);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Row which is a model index because the labels were filled from 0 to count-1. The dialog
		// only opens when the model had targets.
		Intent intent = model.chooseActivity(which);
		if (intent != null) {
			getContext().startActivity(intent);
		}
		// Refreshed after every pick so that it names whatever the model now holds at index 0.
		updateDefaultDescription();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (provider != null) {
			provider.subUiVisibilityChanged(false);
		}
	}
}
