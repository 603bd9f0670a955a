/*
 * Draws home-screen widgets that show a company name and follower count, and refreshes them when
 * tapped. onUpdate rebuilds each widget from its stored preferences: name, count and background
 * color. It wires every text view to broadcast ACTION_WIDGET_UPDATING back to this provider, and
 * wires the icon to open LinkedinConfiguration. onReceive handles that broadcast by starting an
 * UpdateTask, but only while the widget's "is updating" preference reads "false". The task sets
 * that flag to "true", fetches the Company on a separate thread, stores the new count, shows the
 * change since the previously stored count, and sets the flag back to "false". Deleting a widget
 * drops its id from a stored list and clears its preferences.
 */
package com.melvanor.twitterfollowers.homewidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.code.linkedinapi.schema.Company;
import com.melvanor.twitterfollowers.R;
import com.melvanor.twitterfollowers.colorpicker.Utils;
import com.melvanor.twitterfollowers.infraestructure.LinkedinConfiguration;
import com.melvanor.twitterfollowers.util.io.CompanyGetter;

public class LinCoFollowersWidget extends AppWidgetProvider {

    public static final String URI_SCHEME = "linkedin_likes_widget";
    /**
     * Action of the tap-to-refresh broadcast; onReceive matches on this exact string.
     */
    public static String ACTION_WIDGET_UPDATING = "lin_updating";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views;
            // Picks one of two layouts, depending on whether the device shows an on-screen
            // navigation bar; UpdateTask makes the same choice each time it builds views.
            if (hasNavigationBar()) {
                views = new RemoteViews(context.getPackageName(), R.layout.lin_widget);
            } else {
                views = new RemoteViews(context.getPackageName(), R.layout.lin_widget_without_android_bottom_bar);
            }
            Intent intent = new Intent(context, LinCoFollowersWidget.class);
            intent.setAction(ACTION_WIDGET_UPDATING);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Using the widget id as the request code keeps each widget's refresh PendingIntent
            // separate. Flags 0 reuse an existing match unchanged, which is enough because the
            // extras for a given id never change.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
            views.setOnClickPendingIntent(R.id.relative_background, pendingIntent);
            views.setOnClickPendingIntent(R.id.company_name, pendingIntent);
            views.setOnClickPendingIntent(R.id.fans_layout, pendingIntent);
            views.setOnClickPendingIntent(R.id.fans_labels_layout, pendingIntent);
            views.setOnClickPendingIntent(R.id.people, pendingIntent);
            views.setOnClickPendingIntent(R.id.fans_number, pendingIntent);
            views.setOnClickPendingIntent(R.id.updating, pendingIntent);
            // The stored color preference is turned into an int color before it is applied as the
            // background.
            int bgIntColor = Utils.ColorUtils.findIntColor(context, LinkedinConfiguration.loadColorPref(context, appWidgetId));
            views.setInt(R.id.relative_background, "setBackgroundColor", bgIntColor);

            Intent configIntent = new Intent(context, LinkedinConfiguration.class);
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            configIntent.setData(Uri.withAppendedPath(Uri.parse(LinCoFollowersWidget.URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
            PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.icon, configPendingIntent);
            // If the name or count cannot be read, that view keeps the text from the layout and
            // the rest of the update still goes ahead.
            try {
                String name = LinkedinConfiguration.loadNamePref(context, appWidgetId);
                views.setTextViewText(R.id.company_name, name);
            } catch (Exception ignored) {
            }

            try {
                String fans = LinkedinConfiguration.loadFansPref(context, appWidgetId);
                views.setTextViewText(R.id.fans_number, fans);
            } catch (Exception ignored) {
            }

            // Any "true" left over from a refresh whose thread never finished is cleared here;
            // otherwise onReceive would keep answering taps with the wait toast.
            try {
                LinkedinConfiguration.saveIsUpdatingPref(context, appWidgetId, "false");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Until the first tap, the status line shows the prompt string instead of an update
            // time.
            views.setTextViewText(R.id.updating, context.getString(R.string.click_for_update_label));
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Intent intent = new Intent();
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.withAppendedPath(Uri.parse(LinCoFollowersWidget.URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
            // One toast is shown for each deleted widget id.
            Toast.makeText(context, context.getString(R.string.follow_reappciona), Toast.LENGTH_SHORT).show();
            // Both the id list entry and the per-widget preferences go, so a later widget that
            // gets the same id starts empty.
            LinkedinConfiguration.removeLinkedinWidgetIdInList(context, appWidgetId);
            LinkedinConfiguration.deletePrefs(context, appWidgetId);
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Deletion broadcasts carrying a valid id are routed to onDeleted directly.
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
            final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[]{appWidgetId});
            }

        } else if (intent.getAction().equals(ACTION_WIDGET_UPDATING)) {
            // A refresh tap without a valid widget id falls through to the base class.
            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                String name = LinkedinConfiguration.loadNamePref(context, appWidgetId);
                // The stored name is also written as the id preference before the refresh starts.
                LinkedinConfiguration.saveIdPref(context, appWidgetId, name);
                // Any value other than the exact string "false" counts as busy, so the tap only
                // shows a toast.
                if (LinkedinConfiguration.loadIsUpdatingPref(context, appWidgetId).equals("false")) {
                    new UpdateTask(appWidgetId, context, name).execute();
                } else {
                    Toast.makeText(context, "Updating. Please Wait...", Toast.LENGTH_SHORT).show();
                }
            } else {
                super.onReceive(context, intent);
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    // A device without a hardware back or home key shows an on-screen navigation bar
    public static boolean hasNavigationBar() {
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        // The device counts as having a navigation bar when either key is missing. For example, a
        // hardware back key with no home key gives true.
        return (!hasBackKey) || (!hasHomeKey);
    }

    /**
     * onPreExecute runs on the main thread and marks the widget busy. doInBackground only starts
     * updateThread and returns, so the task completes while the fetch is still running on that
     * thread.
     */
    public static class UpdateTask extends AsyncTask<Void, String, Void> {

        private int appWidgetId;
        private Context context;
        private String name;
        Thread updateThread;

        public UpdateTask(int appWidgetId, Context context, String name) {
            this.appWidgetId = appWidgetId;
            this.context = context;
            this.name = name;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The thread builds a complete new RemoteViews with click handlers, color and text,
            // because updateAppWidget replaces the widget's views with whatever is passed to it.
            updateThread = new Thread() {
                @Override
                public void run() {
                    RemoteViews updateViews;
                    if (hasNavigationBar()) {
                        updateViews = new RemoteViews(context.getPackageName(), R.layout.lin_widget);
                    } else {
                        updateViews = new RemoteViews(context.getPackageName(), R.layout.lin_widget_without_android_bottom_bar);
                    }
                    // end becomes true when the fetch failed; it selects the branch that shows the
                    // stored values instead of the fetched ones.
                    boolean end = false;
                    String fans = "";
                    String increment = "";
                    int incrementInt = 0;
                    Intent intent = new Intent(context, LinCoFollowersWidget.class);
                    intent.setAction(ACTION_WIDGET_UPDATING);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
                    updateViews.setOnClickPendingIntent(R.id.relative_background, pendingIntent);
                    updateViews.setOnClickPendingIntent(R.id.company_name, pendingIntent);
                    updateViews.setOnClickPendingIntent(R.id.fans_layout, pendingIntent);
                    // Unlike in onUpdate, the change badge is wired too, since this path can make
                    // it visible.
                    updateViews.setOnClickPendingIntent(R.id.fans_number_change, pendingIntent);
                    updateViews.setOnClickPendingIntent(R.id.fans_labels_layout, pendingIntent);
                    updateViews.setOnClickPendingIntent(R.id.people, pendingIntent);
                    updateViews.setOnClickPendingIntent(R.id.fans_number, pendingIntent);
                    updateViews.setOnClickPendingIntent(R.id.updating, pendingIntent);

                    Intent configIntent = new Intent(context, LinkedinConfiguration.class);
                    configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    configIntent.setData(Uri.withAppendedPath(Uri.parse(LinCoFollowersWidget.URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
                    PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    updateViews.setOnClickPendingIntent(R.id.icon, configPendingIntent);
                    int bgIntColor = Utils.ColorUtils.findIntColor(context, LinkedinConfiguration.loadColorPref(context, appWidgetId));
                    updateViews.setInt(R.id.relative_background, "setBackgroundColor", bgIntColor);
                    try {
                        // The stored name takes the place of the one passed to the constructor
                        // before it is used for the lookup.
                        if (!LinkedinConfiguration.loadNamePref(context, appWidgetId).equals(null)) {
                            name = LinkedinConfiguration.loadNamePref(context, appWidgetId);
                        }

                        // The name is the lookup key. When the fetch succeeds, the company's
                        // returned name replaces it for display.
                        Company company = CompanyGetter.getCompany(name, context);
                        // An empty company id marks a failed fetch. The error label is set, and
                        // the views are pushed below with the stored name and count.
                        if (company.getId().equals("")) {
                            updateViews.setTextViewText(R.id.updating, "Connection error");
                            end = true;
                        }
                        if (!end) {
                            name = company.getName();
                            fans = String.valueOf(company.getNumFollowers());

                            // The previous count is read before the new one is saved, so the
                            // difference is taken against the count from the last successful
                            // refresh.
                            String lastFans = LinkedinConfiguration.loadFansPref(context, appWidgetId);
                            LinkedinConfiguration.saveFansPref(context, appWidgetId, fans);

                            // With a stored count of 120 and a fetched 125, incrementInt is 5. If
                            // the old value is not a number, parseInt throws after the new count
                            // has already been saved.
                            incrementInt = Integer.parseInt(fans) - Integer.parseInt(lastFans);
                            increment = String.valueOf(incrementInt);
                        }
                    } catch (Exception ex) {
                        // If getCompany threw, fans is still "" and this is a failed fetch, shown
                        // as an empty id is. After a failed parse end stays false, so the values
                        // set before the exception are still displayed.
                        if (fans.equals("")) {
                            updateViews.setTextViewText(R.id.updating, "Connection error");
                            end = true;
                        }
                        LinkedinConfiguration.saveIsUpdatingPref(context, appWidgetId, "false");
                    }
                    if (!end) {
                        try {
                            updateViews.setTextViewText(R.id.company_name, name);
                            // Both calls write to the same view; only the last value, the time
                            // from CompanyGetter.now(), is shown.
                            updateViews.setTextViewText(R.id.updating, "");
                            updateViews.setTextViewText(R.id.fans_number, fans);
                            updateViews.setTextViewText(R.id.updating, CompanyGetter.now());

                            // With an increment of 5 the badge reads "+5" in green. With -3 it
                            // reads "-3" in red, because String.valueOf already includes the minus
                            // sign.
                            if (incrementInt > 0) {
                                updateViews.setTextViewText(R.id.fans_number_change, "+" + increment);
                                updateViews.setTextColor(R.id.fans_number_change, Color.parseColor("#00FF00"));
                                updateViews.setViewVisibility(R.id.fans_number_change, View.VISIBLE);
                            } else if (incrementInt < 0) {
                                updateViews.setTextViewText(R.id.fans_number_change, increment);
                                updateViews.setTextColor(R.id.fans_number_change, Color.parseColor("#FF0000"));
                                updateViews.setViewVisibility(R.id.fans_number_change, View.VISIBLE);
                            } else {
                                // No change, including the case where the difference could not be
                                // computed, hides the badge.
                                updateViews.setViewVisibility(R.id.fans_number_change, View.GONE);
                            }
                        } catch (Exception e) {
                            LinkedinConfiguration.saveIsUpdatingPref(context, appWidgetId, "false");
                        }
                    } else {
                        // A failed refresh keeps the stored name and count.
                        updateViews.setTextViewText(R.id.company_name, name);
                        // The count comes from preferences; on the error path it was not
                        // overwritten, so it is the last successful value.
                        updateViews.setTextViewText(R.id.fans_number, LinkedinConfiguration.loadFansPref(context, appWidgetId));
                    }

                    // The fetch is over, so a tap from now on can start another refresh. This
                    // runs on the error path as well as on success.
                    LinkedinConfiguration.saveIsUpdatingPref(context, appWidgetId, "false");
                    AppWidgetManager manager = AppWidgetManager.getInstance(context);
                    // The widget's displayed state at any moment comes from whichever of this call
                    // and onPreExecute's call ran last.
                    manager.updateAppWidget(appWidgetId, updateViews);
                }
            };

            updateThread.start();
            return null;
        }


        @Override
        protected void onPreExecute() {
            // The flag is set on the main thread before the worker thread starts, so a second tap
            // handled afterwards sees "true".
            LinkedinConfiguration.saveIsUpdatingPref(context, appWidgetId, "true");
            RemoteViews updateViews;
            if (hasNavigationBar()) {
                updateViews = new RemoteViews(context.getPackageName(), R.layout.lin_widget);
            } else {
                updateViews = new RemoteViews(context.getPackageName(), R.layout.lin_widget_without_android_bottom_bar);
            }
            // This RemoteViews carries only the updating label; the thread's later updateAppWidget
            // replaces it with the full set of views.
            updateViews.setTextViewText(R.id.updating, context.getString(R.string.updating_label));
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            manager.updateAppWidget(appWidgetId, updateViews);
        }
    }
}
