package com.gartefen.Sharma;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.SubMenu;

/**
 * This is a provider for a share action. It is responsible for creating views
 * that enable data sharing and also to show a sub-menu with sharing options if
 * the hosting item is placed on the overflow menu.
 * <p>
 * The action provider creates a default share {@link Intent} with a share
 * history file to be used for ordering the sharing activities as the user
 * chooses activities to perform the requested action. You can also provide a
 * custom share {@link Intent}.
 * </p>
 * <p>
 * To set a share history file use {@link #setShareHistoryFile(String)}. To set
 * a custom share {@link Intent} use {@link #chooseIntent(Intent)}.
 * </p>
 */
public class ShareActionProvider extends ActionProvider {

    /** Maximal number of items initially shown in the sub-menu. */
    private int maxActivities = 4;

    /** The listener for observing clicks to share intents. */
    ShareListener activityListener;

    /** Default activity histories */
    String shareHistoryFileName = "share_history.xml";  
    
    /** The default data observer for this provider. */
    private ShareDataObserver dataObserver;

    /** The click listener for the menu items. */
    private final MenuItemClickHandler menuItemListener = new MenuItemClickHandler(this);

    /** The application environment. */
    final Context context;

    /**
     * Creates a new instance.
     *
     * @param context Context for accessing resources.
     */
    public ShareActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Set a custom share intent. Will replace any that was previously set,
     * including the one set via <code>setShareHistoryFile()</code>
     *
     * @param shareIntent The share intent.
     */
    public final void chooseIntent(Intent shareIntent) {
        // Applies to the history for the file name current at this call. Call setShareHistoryFile
        // first to target another file.
        ShareHistory.get(context, shareHistoryFileName).setIntent(shareIntent);
    }

    /**
     * Sets a file path for persisting the history of shared activities. Not
     * needed if a custom share intent has been specified via
     * <code>chooseIntent()</code>
     *
     * @param shareHistoryFile The share history file name.
     */
    public final void setShareHistoryFile(String shareHistoryFile) {
    	// The name is always stored, but the observer is registered only when activityListener is
    	// set. One observer is created and reused.
    	shareHistoryFileName = shareHistoryFile;
        
        if (activityListener != null) {
            if (dataObserver == null) {
                dataObserver = new ShareHistoryObserver(this);
            }
            ShareHistory.get(context, shareHistoryFileName).registerObserver(dataObserver);
        }
    }

    @Override
    public boolean hasSubMenu() {
        // Always true, so the overflow menu shows the sharing sub-menu.
        return true;
    }

    @Override
    public View onCreateActionView() {
        // Create the view and set its data model.
    	ShareHistory dataModel = ShareHistory.get(context, shareHistoryFileName);
        final ActivityChooserView shareActivityView = new ActivityChooserView(context);
        shareActivityView.setActivityChooserModel(dataModel);

        // Lookup and set the expand action icon.
        TypedValue outTypedValue = new TypedValue();
        // The theme must define R.attr.actionModeShareDrawable. Otherwise resourceId stays 0 and
        // getDrawable(0) throws Resources.NotFoundException.
        context.getTheme().resolveAttribute(R.attr.actionModeShareDrawable, outTypedValue, true);
        Drawable drawable = context.getResources().getDrawable(outTypedValue.resourceId);
        shareActivityView.setExpandActivityOverflowButtonDrawable(drawable);

        shareActivityView.setProvider(this);
        shareActivityView.updateExpandDescription();
        shareActivityView.updateDefaultDescription();
        return shareActivityView;
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // Clear since the order of items may change.
        subMenu.clear();

        ShareHistory shareHistory = ShareHistory.get(context, shareHistoryFileName);
        PackageManager packageManager = context.getPackageManager();

        final int activityCount = shareHistory.getActivityCount();
        // Example: 7 activities with maxActivities 4 gives 4 items plus a "see all" sub-menu of
        // all 7. With 3 activities there are 3 items and no sub-menu.
        final int collapsedActivityCount = Math.min(activityCount, maxActivities);

        // Populate the sub-menu with a sub set of the activities.
        for (int i = 0; i < collapsedActivityCount; i++) {
            ResolveInfo activity = shareHistory.getActivity(i);
            // The item id and order are both the history index i.
            subMenu.add(0, i, i, activity.loadLabel(packageManager))
                    .setIcon(activity.loadIcon(packageManager))
                    .setOnMenuItemClickListener(menuItemListener);
        }

        if (collapsedActivityCount < activityCount) {
            // Add a sub-menu for showing all activities as a list item.
            SubMenu expandedSubMenu = subMenu.addSubMenu(0, collapsedActivityCount,
            			collapsedActivityCount, context.getString(R.string.activity_chooser_view_see_all));
            for (int i = 0; i < activityCount; i++) {
                ResolveInfo activity = shareHistory.getActivity(i);
                expandedSubMenu.add(0, i, i, activity.loadLabel(packageManager))
                        .setIcon(activity.loadIcon(packageManager))
                        .setOnMenuItemClickListener(menuItemListener);
            }
        }
    }

}
