/*
 * Runs a home-screen widget that shows an Instagram account's name and its follower and following
 * counts, and refreshes them when tapped. onUpdate draws each widget from the values stored for
 * its id and sets up the tap targets. A tap sends ACTION_WIDGET_UPDATING back to this provider,
 * and onReceive starts an UpdateTask only when that widget's stored updating flag is "false".
 * UpdateTask sets the flag to "true" and shows an updating label. Its thread then fetches the
 * user, saves the new counts, redraws with the change from the previous counts and sets the flag
 * back to "false". Removing a widget drops its id from the stored list and deletes its
 * preferences.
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

import com.melvanor.twitterfollowers.R;
import com.melvanor.twitterfollowers.colorpicker.Utils;
import com.melvanor.twitterfollowers.infraestructure.InstagramConfiguration;
import com.melvanor.twitterfollowers.model.entities.InstagramUser;
import com.melvanor.twitterfollowers.util.io.InstagramUserGetter;

public class InstFollowersWidget extends AppWidgetProvider {

    public static final String URI_SCHEME = "instagram_followers_widget";
    /**
     * Action of the tap broadcast. onReceive matches it exactly to start a refresh.
     */
    public static String ACTION_WIDGET_UPDATING = "ins_updating";


    @Override
    public void onEnabled(Context context) {
    }

    /**
     * Redraws each widget only from stored preferences and makes no network call. Its counts
     * change only when an UpdateTask saves new ones.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {


        for (int widgetId : appWidgetIds) {

            // Pick the layout that fits the device's navigation bar
            RemoteViews views = null;


            // The same test picks the layout in UpdateTask too, so every redraw of a widget uses
            // the same layout.
            if (hasNavigationBar()) {
                views = new RemoteViews(context.getPackageName(),
                        R.layout.ins_widget);
            } else {

                views = new RemoteViews(context.getPackageName(),
                        R.layout.ins_widget_without_android_bottom_bar);

            }


            // The stored color preference for this widget is turned into a color int by Utils,
            // then applied through setBackgroundColor on the root view.
            int bgIntColor = Utils.ColorUtils.findIntColor(context, InstagramConfiguration.loadColorPref(context, widgetId));

            views.setInt(R.id.relative_background, "setBackgroundColor", bgIntColor);


            Intent updating = new Intent(context, InstFollowersWidget.class);
            updating.setAction(ACTION_WIDGET_UPDATING);
            updating.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

            // The widget id is the request code. With flags 0 an existing matching PendingIntent
            // is reused with its old extras, and these broadcast intents differ only in their
            // extras. A shared request code would send every widget's tap with one widget's id.
            PendingIntent updatingIntentClick = PendingIntent.getBroadcast(context, widgetId, updating, 0);

            // Every element except the icon gets the same refresh broadcast, so tapping anywhere
            // else on the widget starts an update.
            views.setOnClickPendingIntent(R.id.relative_background, updatingIntentClick);

            views.setOnClickPendingIntent(R.id.page_name, updatingIntentClick);
            views.setOnClickPendingIntent(R.id.fans_layout, updatingIntentClick);
            views.setOnClickPendingIntent(R.id.fans_labels_layout, updatingIntentClick);
            views.setOnClickPendingIntent(R.id.following, updatingIntentClick);
            views.setOnClickPendingIntent(R.id.followers, updatingIntentClick);
            views.setOnClickPendingIntent(R.id.following_number, updatingIntentClick);
            views.setOnClickPendingIntent(R.id.fans_number, updatingIntentClick);
            views.setOnClickPendingIntent(R.id.updating, updatingIntentClick);


            // Tapping the icon opens the configuration screen for this widget
            Intent intent = new Intent(context, InstagramConfiguration.class);

            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // Without this per-widget URI, the intents would match under request code 0.
            // FLAG_UPDATE_CURRENT would then overwrite the id extra, and every widget's icon would
            // open the configuration for the last widget drawn.
            intent.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(widgetId)));

            PendingIntent pendingIntent = PendingIntent
                    .getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.icon_ins, pendingIntent);


            // If the name cannot be read, the exception is dropped and the layout's own text stays
            // in place.
            try {
                String name = InstagramConfiguration.loadNamePref(context, widgetId);
                views.setTextViewText(R.id.page_name, name);
            } catch (Exception e) {
            }

            // Both counts are read before either is set. A failure reading either one leaves both
            // views at their layout text.
            try {
                String fans = InstagramConfiguration.loadFansPref(context, widgetId);
                String following = InstagramConfiguration.getFollowing(context, widgetId);
                views.setTextViewText(R.id.fans_number, fans);
                views.setTextViewText(R.id.following_number, following);
            } catch (Exception e) {
            }

            try {
                // Each system update resets the flag. A flag left at "true" therefore stops
                // blocking taps after the next onUpdate.
                InstagramConfiguration.saveIsUpdatingPref(context, widgetId, "false");
            } catch (Exception e) {
                e.printStackTrace();
            }

            views.setTextViewText(R.id.updating, context.getString(R.string.click_for_update_label));

            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }

    /*
    When the App Widget is removed, its id is removed from the stored list and
    deletePrefs() removes its preferences
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Each deleted id shows a toast, is removed from the stored widget list, and then has its
        // per-widget preferences deleted.
        for (int appWidgetId : appWidgetIds) {
            Intent intent = new Intent();
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
            Toast.makeText(context, context.getString(R.string.follow_reappciona), Toast.LENGTH_SHORT).show();
            InstagramConfiguration.removeInsLikesWidgetIdInList(context, appWidgetId);
            InstagramConfiguration.deletePrefs(context, appWidgetId);
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // This provider handles deletion itself. The super method is not called for this action,
        // so onDeleted runs once, for the single id in EXTRA_APPWIDGET_ID.
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
            // When the extra is absent, the id defaults to INVALID_APPWIDGET_ID and nothing is
            // deleted.
            final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[]{appWidgetId});
            }
        }
        else if(intent.getAction().equals(ACTION_WIDGET_UPDATING)){

            int id = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
                String name = InstagramConfiguration.loadNamePref(context, id);
                // The flag is stored as a string. Only "false" starts a fetch, and any other
                // value, such as "true" while a fetch runs, shows a toast instead. This stops
                // overlapping fetches for one widget.
                if(InstagramConfiguration.loadIsUpdatingPref(context, id).equals("false")) {

                    // The stored name goes to the task so that onPreExecute can show it at once,
                    // before any fetch.
                    new UpdateTask(id, context, name).execute();

                }else{
                    Toast.makeText(context, "Updating. Please Wait...", Toast.LENGTH_SHORT).show();
                }
            }else{
                // A tap broadcast without a valid id is passed to the standard dispatch.
                super.onReceive(context, intent);
            }


        }else{
            // The super method dispatches the standard widget callbacks
            super.onReceive(context, intent);
        }
    }

    /**
     * Assumes an on-screen navigation bar unless the device reports both hardware BACK and HOME
     * keys. For example, BACK present and HOME absent returns true.
     */
    public static boolean hasNavigationBar() {

        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

        return !(hasBackKey && hasHomeKey);
    }

    /**
     * An update has two steps: onPreExecute marks the widget as updating and shows the updating
     * label, and doInBackground starts a thread that fetches the user, clears the flag and redraws.
     */
    public static class UpdateTask extends AsyncTask<Void, String, Void> {

        private int appWidgetId;
        /**
         * The receiver's Context. It is used from the background thread for resources, preferences
         * and AppWidgetManager.
         */
        private Context context;
        private String name;
        /**
         * The thread created and started in doInBackground. It does the fetch and the final
         * redraw.
         */
        Thread updateThread;

        public UpdateTask(int appWidgetId, Context context, String name) {
            this.appWidgetId = appWidgetId;
            this.context = context;
            this.name = name;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // updateAppWidget with a new RemoteViews replaces the whole widget view. So this
            // thread rebuilds everything: layout, click targets and background color. Anything
            // left out here would be lost after a refresh.
            updateThread = new Thread() {
                public void run() {

                    RemoteViews updateViews = null;

                    if (hasNavigationBar()) {
                        updateViews = new RemoteViews(context.getPackageName(),
                                R.layout.ins_widget);
                    } else {

                        updateViews = new RemoteViews(context.getPackageName(),
                                R.layout.ins_widget_without_android_bottom_bar);

                    }


                    // Set when the fetch gives no usable user. It picks the branch below that
                    // shows the stored values instead of the fetched ones.
                    boolean end = false;

                    String followers = "";
                    String following = "";
                    // The changes stay 0 unless both parses succeed. A value of 0 hides the change
                    // labels.
                    int incrementFollowersInt = 0;
                    int incrementFollowingInt = 0;


                    Intent updating = new Intent(context, InstFollowersWidget.class);
                    updating.setAction(ACTION_WIDGET_UPDATING);
                    updating.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                    PendingIntent updatingIntentClick = PendingIntent.getBroadcast(context, appWidgetId, updating, 0);

                    updateViews.setOnClickPendingIntent(R.id.relative_background, updatingIntentClick);

                    updateViews.setOnClickPendingIntent(R.id.page_name, updatingIntentClick);
                    updateViews.setOnClickPendingIntent(R.id.fans_layout, updatingIntentClick);
                    updateViews.setOnClickPendingIntent(R.id.fans_labels_layout, updatingIntentClick);
                    updateViews.setOnClickPendingIntent(R.id.following, updatingIntentClick);
                    updateViews.setOnClickPendingIntent(R.id.followers, updatingIntentClick);
                    updateViews.setOnClickPendingIntent(R.id.following_number, updatingIntentClick);
                    updateViews.setOnClickPendingIntent(R.id.fans_number, updatingIntentClick);


                    updateViews.setOnClickPendingIntent(R.id.updating, updatingIntentClick);


                    // Tapping the icon opens the configuration screen for this widget
                    Intent intent = new Intent(context, InstagramConfiguration.class);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    intent.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));

                    PendingIntent pendingIntent = PendingIntent
                            .getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    updateViews.setOnClickPendingIntent(R.id.icon_ins, pendingIntent);

                    int bgIntColor = Utils.ColorUtils.findIntColor(context, InstagramConfiguration.loadColorPref(context, appWidgetId));

                    updateViews.setInt(R.id.relative_background, "setBackgroundColor", bgIntColor);

                    try {

                        // A name stored for the widget is used in place of the one passed to the
                        // constructor.
                        if(!InstagramConfiguration.loadNamePref(context, appWidgetId).equals(null)) {
                            name = InstagramConfiguration.loadNamePref(context, appWidgetId);
                        }

                        // The network lookup runs on this thread, not on the thread that called
                        // execute.
                        InstagramUser user = InstagramUserGetter.getInstagramUser(name, context.getApplicationContext());

                        // An empty id marks a failed lookup. The widget is still pushed below,
                        // with "Connection error", the click handlers and the stored name and
                        // counts.
                        if (user.getId().equals("")) {
                            updateViews.setTextViewText(R.id.updating, "Connection error");
                            end = true;
                        }

                        if (!end) {


                            followers = user.getFollowers();
                            // The old value is read before the new one is saved, so the difference
                            // is measured against the previous refresh.
                            String followersOld = InstagramConfiguration.loadFansPref(context, appWidgetId);
                            InstagramConfiguration.saveFansPref(context, appWidgetId, followers);

                            following = user.getFollowing();
                            String followingOld = InstagramConfiguration.getFollowing(context, appWidgetId);
                            InstagramConfiguration.saveFollowing(context, appWidgetId, following);


                            // Dots are removed before parsing. For example, new "1.234" and old
                            // "1.200" give 1234 - 1200 = 34, shown as "+34". If either value is
                            // not a number, the exception skips this step with the new counts
                            // already saved.
                            incrementFollowersInt = Integer.parseInt(followers.replace(".", "")) - Integer.parseInt(followersOld.replace(".", ""));
                            incrementFollowingInt = Integer.parseInt(following.replace(".", "")) - Integer.parseInt(followingOld.replace(".", ""));


                        }

                    } catch (Exception e) {
                        // A failed fetch shows "Connection error" as an empty id does. A failed
                        // parse still shows the fetched counts.
                        if (followers.equals("")) {
                            updateViews.setTextViewText(R.id.updating, "Connection error");
                            end = true;
                        }
                        // An exception after followers was set leaves end false. The fetched
                        // counts are then still shown, with change values of 0.
                        InstagramConfiguration.saveIsUpdatingPref(context, appWidgetId, "false");
                    }


                    if (!end) {
                        try {

                            updateViews.setTextViewText(R.id.page_name, name);

                            updateViews.setTextViewText(R.id.updating, "");

                            updateViews.setTextViewText(R.id.fans_number, followers);
                            updateViews.setTextViewText(R.id.following_number, following);

                            // The updating label ends up showing the value of now(), replacing the
                            // empty text set just above.
                            updateViews.setTextViewText(R.id.updating, InstagramUserGetter.now());

                            // A positive change gets an explicit "+" and green text. A negative
                            // change already carries its minus sign, so -5 shows as "-5" in red. A
                            // zero change hides the label.
                            if (incrementFollowersInt > 0) {

                                updateViews.setTextViewText(R.id.fans_number_change, "+" + incrementFollowersInt);
                                updateViews.setTextColor(R.id.fans_number_change, Color.parseColor("#00FF00"));

                                updateViews.setViewVisibility(R.id.fans_number_change, View.VISIBLE);

                            } else if (incrementFollowersInt < 0) {
                                updateViews.setTextViewText(R.id.fans_number_change, String.valueOf(incrementFollowersInt));
                                updateViews.setTextColor(R.id.fans_number_change, Color.parseColor("#FF0000"));

                                updateViews.setViewVisibility(R.id.fans_number_change, View.VISIBLE);

                            } else {
                                updateViews.setViewVisibility(R.id.fans_number_change, View.GONE);
                            }

                            // The following change uses the same sign, color and visibility rules
                            // as the followers change.
                            if (incrementFollowingInt > 0) {

                                updateViews.setTextViewText(R.id.following_number_change, "+" + incrementFollowingInt);
                                updateViews.setTextColor(R.id.following_number_change, Color.parseColor("#00FF00"));

                                updateViews.setViewVisibility(R.id.following_number_change, View.VISIBLE);

                            } else if (incrementFollowingInt < 0) {
                                updateViews.setTextViewText(R.id.following_number_change, String.valueOf(incrementFollowingInt));
                                updateViews.setTextColor(R.id.following_number_change, Color.parseColor("#FF0000"));

                                updateViews.setViewVisibility(R.id.following_number_change, View.VISIBLE);

                            } else {
                                updateViews.setViewVisibility(R.id.following_number_change, View.GONE);
                            }

                        } catch (Exception e) {
                            // A failure while filling the views still clears the flag. The partly
                            // filled view is pushed below.
                            InstagramConfiguration.saveIsUpdatingPref(context, appWidgetId, "false");
                        }
                    } else {
                        // A failed refresh keeps the stored name and counts.
                        updateViews.setTextViewText(R.id.page_name, name);
                        // end is set only before any new count is saved, so these stored values
                        // are the counts from the previous refresh.
                        updateViews.setTextViewText(R.id.fans_number, InstagramConfiguration.loadFansPref(context, appWidgetId));
                        updateViews.setTextViewText(R.id.following_number, InstagramConfiguration.getFollowing(context, appWidgetId));
                    }

                    // The fetch is over, so a tap from now on can start another update.
                    InstagramConfiguration.saveIsUpdatingPref(context, appWidgetId, "false");

                    // The finished view is pushed from this background thread, replacing the
                    // "updating" view set in onPreExecute.
                    AppWidgetManager manager = AppWidgetManager.getInstance(context);
                    manager.updateAppWidget(appWidgetId, updateViews);

                }
            };
            // The fetch runs on its own thread, and this method returns once the thread is
            // started. The updating flag stays set until that thread clears it.
            updateThread.start();

            // Returns as soon as the thread starts, without waiting for it. No onPostExecute work
            // depends on the fetch.
            return null;
        }

        /**
         * Runs during execute() inside onReceive. The flag is therefore already "true" when
         * onReceive returns, and a second tap sees it.
         */
        @Override
        protected void onPreExecute() {

            InstagramConfiguration.saveIsUpdatingPref(context, appWidgetId, "true");

            RemoteViews updateViews = null;

            if (hasNavigationBar()) {
                updateViews = new RemoteViews(context.getPackageName(),
                        R.layout.ins_widget);
            } else {

                updateViews = new RemoteViews(context.getPackageName(),
                        R.layout.ins_widget_without_android_bottom_bar);

            }

            // Only the updating label and the capitalized name are set here. The counts,
            // background color and click targets return when the thread pushes its full view.
            updateViews.setTextViewText(R.id.updating, context.getString(R.string.updating_label));
            updateViews.setTextViewText(R.id.page_name, InstagramUserGetter.capitalize(this.name));

            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            manager.updateAppWidget(appWidgetId, updateViews);

        }


    }


}
