/*
 * Runs a home-screen widget that shows a Twitter account's name and its follower and following
 * counts. Each widget instance is keyed by its appWidgetId in the per-widget preferences kept by
 * TwitterConfiguration. onUpdate redraws every instance from stored values and resets its updating
 * flag. Tapping almost any view broadcasts ACTION_WIDGET_UPDATING back to this provider, and
 * onReceive starts an UpdateTask unless that widget's flag is set. The task raises the flag,
 * fetches the user on its own thread, stores the new counts, shows the change since the last
 * refresh and clears the flag. Deleting a widget drops its id from the saved list and deletes its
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
import com.melvanor.twitterfollowers.infraestructure.TwitterConfiguration;
import com.melvanor.twitterfollowers.model.entities.TwitterUser;
import com.melvanor.twitterfollowers.util.io.TwitterUserGetter;

public class TwitterFollowersWidget extends AppWidgetProvider {

	/**
	 * Action of the click broadcast; onReceive matches it and refreshes the widget whose id is in
	 * EXTRA_APPWIDGET_ID.
	 */
	public static String ACTION_WIDGET_UPDATING = "tw_updating";
	
    public static final String URI_SCHEME = "twitter_followers_widget";
	public static final String BUG_REPORT_URL = "http://www.widgetmaker.example/android/bugs/server.php";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		final int N = appWidgetIds.length;
	    // Each id is drawn on its own from that widget's stored preferences, so one instance never
	    // shows another's data.
	    for (int i=0; i<N; i++) {
	        int appWidgetId = appWidgetIds[i];
	        
	        RemoteViews updateViews;
			
	        // set widget layout 
			if (hasNavigationBar()) {
				// The layout choice follows hasNavigationBar, and the same choice is made again
				// whenever the views are rebuilt.
				updateViews = new RemoteViews(context.getPackageName(), R.layout.tw_widget);
			}
			else {
				updateViews = new RemoteViews(context.getPackageName(), R.layout.tw_widget_without_android_bottom_bar);
			}
	        
			// set the background with the saved color
			int bgIntColor = Utils.ColorUtils.findIntColor(context, TwitterConfiguration.loadColorPref(context, appWidgetId));

			// RemoteViews calls setBackgroundColor by name on the background view, passing the
			// saved color preference resolved to an int by findIntColor.
			updateViews.setInt(R.id.relative_background, "setBackgroundColor", bgIntColor);
	        
			// set an Action with appWidgetId to Intent
			Intent updating = new Intent(context, TwitterFollowersWidget.class);
			updating.setAction(ACTION_WIDGET_UPDATING);
			// The broadcast below uses appWidgetId as its request code, which gives each instance
			// its own PendingIntent. With a shared code, a click could deliver another widget's
			// id, because extras are ignored in matching.
			updating.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			
			// clicking any of these views starts an update
			PendingIntent updatingIntentClick = PendingIntent.getBroadcast(context, appWidgetId, updating, 0);
			// Almost every view gets the same refresh intent, so a tap nearly anywhere on the
			// widget starts an update; the icon is the exception and opens configuration.
			updateViews.setOnClickPendingIntent(R.id.relative_background, updatingIntentClick);
			updateViews.setOnClickPendingIntent(R.id.page_name, updatingIntentClick);
			updateViews.setOnClickPendingIntent(R.id.fans_layout, updatingIntentClick);
			updateViews.setOnClickPendingIntent(R.id.fans_labels_layout, updatingIntentClick);
			updateViews.setOnClickPendingIntent(R.id.following, updatingIntentClick);
			updateViews.setOnClickPendingIntent(R.id.followers, updatingIntentClick);
			updateViews.setOnClickPendingIntent(R.id.following_number, updatingIntentClick);
			updateViews.setOnClickPendingIntent(R.id.fans_number, updatingIntentClick);
			updateViews.setOnClickPendingIntent(R.id.updating, updatingIntentClick);

			// Create an Intent to launch the configuration activity
			Intent configIntent = new Intent(context, TwitterConfiguration.class);

			// set intent extras
			configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);				
	        // FLAG_UPDATE_CURRENT below refreshes the extras of an existing match, and this data
	        // URI ensures that match belongs to the same widget.
	        Uri data = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId));
	        configIntent.setData(data);
	        
			// set listener to the icon
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.icon, pendingIntent);
	        
	    	// set Page Name label with saved data
	        try {
				// If loading the name throws, the error is swallowed and the view keeps the
				// layout's default text.
				String name = TwitterConfiguration.loadNamePref(context, appWidgetId);
				updateViews.setTextViewText(R.id.page_name, name);
	        }
	        catch (Exception e) {
			}
	        
	    	// set saved fans and following numbers
	        try {
				// Both counts are read in one try, so if either load throws, neither count is set.
				String fans = TwitterConfiguration.loadFansPref(context, appWidgetId);
				String following = TwitterConfiguration.loadFollowingPref(context, appWidgetId);
				
				// refresh
				updateViews.setTextViewText(R.id.fans_number, fans);
				updateViews.setTextViewText(R.id.following_number, following);
					        	
			} catch (Exception e) {
			}
	        
	        try {
	        	// Clearing the flag on every redraw lets a widget left at "true" by an interrupted
	        	// refresh accept clicks again.
	        	TwitterConfiguration.saveIsUpdatingPref(context, appWidgetId, "false");
			} catch (Exception e) {
				e.printStackTrace();
			}

	        
			// set the updating label
			updateViews.setTextViewText(R.id.updating, context.getString(R.string.click_for_update_label));
						
			// Tell the AppWidgetManager to perform an update on the current app widget
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	    }
	}

	
	@Override
	public void onEnabled(Context context) {
	}

	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Clean-up runs for each deleted id; the toast below is shown once per id.
		for (int appWidgetId : appWidgetIds) {
			
			Intent widgetUpdate = new Intent();
			widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

			widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			
			// Set the URI that the receiver of the intent can expect
	        Uri data = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://lin_widget/id/"), String.valueOf(appWidgetId));
	        widgetUpdate.setData(data);
	        
	        Toast.makeText(context, context.getString(R.string.follow_reappciona), Toast.LENGTH_SHORT).show();
			
			// remove the widget id from the saved list
	        TwitterConfiguration.removeTwitterWidgetIdInList(context, appWidgetId);
	        
	        // delete its preferences
	        TwitterConfiguration.deletePrefs(context, appWidgetId);
		}
		
		// The base class is still called after the per-id clean-up.
		super.onDeleted(context, appWidgetIds);
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A deletion broadcast is routed straight to onDeleted for its single id instead of to the
		// base class.
		if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
			int mAppWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				onDeleted(context, new int[] { mAppWidgetId });
			}
		}
		else if (intent.getAction().equals(ACTION_WIDGET_UPDATING)) {
			// INVALID_APPWIDGET_ID is the default when the click intent carries no id.
			final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				
				String name = TwitterConfiguration.loadNamePref(context, appWidgetId);
				
		        // Only the stored value "false" starts a task. Any other value, such as "true"
		        // while a fetch runs, shows the wait toast instead, so repeated taps do not start
		        // parallel fetches.
		        if (TwitterConfiguration.loadIsUpdatingPref(context, appWidgetId).equals("false")) {
		        	
		        	// execute the network operations on another thread
					new UpdateTask(appWidgetId, context, name).execute();
									
		        } else {
		        	Toast.makeText(context, "Updating. Please Wait...", Toast.LENGTH_SHORT).show(); 
		        }   	
			}
			else {
				// A click broadcast without a usable id falls back to the default handling.
				super.onReceive(context, intent);	
			}
		}
		else {
		    super.onReceive(context, intent);
		}
	}

	
	/**
	 * Assumes an on-screen navigation bar when the device lacks a hardware Back key or a hardware
	 * Home key. For example, Back present and Home absent returns true, which selects
	 * R.layout.tw_widget.
	 */
	public static boolean hasNavigationBar() {
		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
		
		return !hasBackKey || !hasHomeKey;
	}
	
	/**
	 * Holds the widget id, the context and the name read in onReceive. onPreExecute shows progress
	 * and raises the flag, and the work itself runs on updateThread.
	 */
	public static class UpdateTask extends AsyncTask<Void, String, Void>  {

		private int appWidgetId;
		private Context context;
		private String name;

		/**
		 * Assigned and started in doInBackground; nothing else in the task keeps track of it.
		 */
		Thread updateThread;
		
		public UpdateTask(int appWidgetId, Context context, String name) {
			this.appWidgetId = appWidgetId;
			this.context = context;
			this.name = name;
		}
		
		
		/**
		 * Returns as soon as the inner thread has started. The fetch and the final widget update
		 * keep running on that thread, which also clears the updating flag at its end.
		 */
		@Override
		protected Void doInBackground(Void... voids) {
			
			updateThread= new Thread() {
				public void run() {
					// The views are built from scratch because updateAppWidget replaces the
					// widget's whole view state. That is why click intents, the icon intent and
					// the background color are all set again here.
					RemoteViews updateViews;
			        // set widget layout 
					if (hasNavigationBar()) {
						updateViews = new RemoteViews(context.getPackageName(), R.layout.tw_widget);
					}
					else {
						updateViews = new RemoteViews(context.getPackageName(), R.layout.tw_widget_without_android_bottom_bar);
					}
					// Set when the fetch fails; it switches the final step to show the stored name
					// and counts instead of new ones.
					boolean end = false;
					
					// Empty strings mark counts not yet fetched; the catch below uses this to tell
					// a failed fetch from a failed parse.
					String followers = "", following = "";
					
					// The increments start at 0, so a difference that was never computed leaves
					// its change view hidden.
					int incrementFollowersInt = 0, incrementFollowingInt = 0, followersOldInt, followingOldInt, followersNewInt, followingNewInt;
					
					// set an Action with appWidgetId to Intent
					Intent updating = new Intent(context, TwitterFollowersWidget.class);
					updating.setAction(ACTION_WIDGET_UPDATING);
					updating.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
						
					// clicking any of these views starts an update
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
			
			        // Create an Intent to launch the configuration activity
					Intent configIntent = new Intent(context, TwitterConfiguration.class);
					
					// set intent extras
					configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			        Uri data = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId));
			        configIntent.setData(data);
			        
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
									
			        updateViews.setOnClickPendingIntent(R.id.icon, pendingIntent);
			        
			        int bgIntColor = Utils.ColorUtils.findIntColor(context, TwitterConfiguration.loadColorPref(context, appWidgetId));

			        // set the background with the saved color
			        updateViews.setInt(R.id.relative_background, "setBackgroundColor", bgIntColor);
			        
					try {
						if (!TwitterConfiguration.loadNamePref(context, appWidgetId).equals(null)) {
							// The name is re-read so that a name changed in configuration after
							// the click is the one fetched and shown.
							name = TwitterConfiguration.loadNamePref(context, appWidgetId);
						}
						
						// The network request runs on this thread, not the main thread.
						TwitterUser user = TwitterUserGetter.getTwitterUser(name);
						// An empty id is taken as a failed fetch. The new counts below are then
						// skipped, and the views are pushed with "Connection error" and the stored
						// name and counts.
						if (user.getId().equals("")) {
							updateViews.setTextViewText(R.id.updating, "Connection error");
							end = true;
						}
						if (!end) {

							followers = user.getFollowers();
							// The old value is read before the save below overwrites it, so the
							// difference is measured against the previous refresh.
							String followersOld = TwitterConfiguration.loadFansPref(context, appWidgetId);
							TwitterConfiguration.saveFansPref(context, appWidgetId, followers);
								
							following = user.getFollowing();
							String followingOld = TwitterConfiguration.loadFollowingPref(context, appWidgetId);
							TwitterConfiguration.saveFollowingPref(context, appWidgetId, following);
							
							// followers difference
							followersOldInt = Integer.parseInt(followersOld.replace(".", ""));
							followersNewInt = Integer.parseInt(followers.replace(".", ""));
							// Dots are removed before parsing. For example, new "1.234" gives 1234
							// and old "1.200" gives 1200, so the increment is 34.
							incrementFollowersInt = followersNewInt - followersOldInt;
		
							// following difference
							followingOldInt = Integer.parseInt(followingOld.replace(".", ""));
							followingNewInt = Integer.parseInt(following.replace(".", ""));
							// Computed the same way as the follower difference. If the followers
							// part already threw, this line never runs and the increment stays 0.
							incrementFollowingInt = followingNewInt - followingOldInt;
						}
					} catch (Exception e) {
						// A failed fetch shows "Connection error" as an empty id does. A count
						// that fails to parse still shows the fetched counts.
						if (followers.equals("")) {
							updateViews.setTextViewText(R.id.updating, "Connection error");
							end = true;
						}
						TwitterConfiguration.saveIsUpdatingPref(context, appWidgetId, "false");
					}
					
					if (!end) {
						try {
							// set the page name
							updateViews.setTextViewText(R.id.page_name, name);
							
							updateViews.setTextViewText(R.id.updating, "");
							updateViews.setTextViewText(R.id.fans_number, followers);
							updateViews.setTextViewText(R.id.following_number, following);
					        
							// set now date
							updateViews.setTextViewText(R.id.updating, TwitterUserGetter.now());
							
							// paint the differences
							if (incrementFollowersInt > 0) {
								// A rise is shown in green with an explicit plus sign, for example
								// +34. A drop is shown in red, and String.valueOf already supplies
								// the minus, for example -5. Zero sets the view to GONE, so it
								// takes no space.
								updateViews.setTextViewText(R.id.fans_number_change, "+" + incrementFollowersInt);
								updateViews.setTextColor(R.id.fans_number_change, Color.parseColor("#00ff00"));
								updateViews.setViewVisibility(R.id.fans_number_change, View.VISIBLE);
							}
							else if (incrementFollowersInt < 0) {
								updateViews.setTextViewText(R.id.fans_number_change, String.valueOf(incrementFollowersInt));
								updateViews.setTextColor(R.id.fans_number_change, Color.parseColor("#ff0000"));
								updateViews.setViewVisibility(R.id.fans_number_change, View.VISIBLE);
							}
							else {
								updateViews.setViewVisibility(R.id.fans_number_change, View.GONE);
							}
							// The following count uses the same three cases as the follower count
							// above.
							if (incrementFollowingInt > 0) {
								updateViews.setTextViewText(R.id.following_number_change, "+" + incrementFollowingInt);
								updateViews.setTextColor(R.id.following_number_change, Color.parseColor("#00ff00"));
								updateViews.setViewVisibility(R.id.following_number_change, View.VISIBLE);
							}
							else if (incrementFollowingInt < 0) {
								updateViews.setTextViewText(R.id.following_number_change, String.valueOf(incrementFollowingInt));
								updateViews.setTextColor(R.id.following_number_change, Color.parseColor("#ff0000"));
								updateViews.setViewVisibility(R.id.following_number_change, View.VISIBLE);
							}
							else {
								updateViews.setViewVisibility(R.id.following_number_change, View.GONE);
							}				
						} catch (Exception e) {
							// Even if setting a view throws, the code still falls through to the
							// flag reset and the push below.
							TwitterConfiguration.saveIsUpdatingPref(context, appWidgetId, "false");
						}
					} else {
						// a failed refresh keeps the stored name and counts
						updateViews.setTextViewText(R.id.page_name, name);
						// These are the values stored by the last successful refresh; a failed
						// fetch never saves new ones.
						updateViews.setTextViewText(R.id.fans_number, TwitterConfiguration.loadFansPref(context, appWidgetId));
						updateViews.setTextViewText(R.id.following_number, TwitterConfiguration.loadFollowingPref(context, appWidgetId));
					}

					// The fetch is over, so a click from now on can start another update.
					TwitterConfiguration.saveIsUpdatingPref(context, appWidgetId, "false");

					// update the widget
					AppWidgetManager manager = AppWidgetManager.getInstance(context);
					// The widget is pushed once, after the flag has been cleared, with whichever
					// content the success or failure branch set.
					manager.updateAppWidget(appWidgetId, updateViews);
			
				}
			};
			// The thread is started and doInBackground returns at once, so the task finishes
			// before the fetch does.
			updateThread.start();
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			// onPreExecute runs before doInBackground, so the flag is already "true" before the
			// fetch starts. A second tap in that window then gets the wait toast.
			TwitterConfiguration.saveIsUpdatingPref(context, appWidgetId, "true");
	        RemoteViews updateViews;
			if (hasNavigationBar()) {
				// The layout is chosen the same way as in onUpdate and in the thread.
				updateViews = new RemoteViews(context.getPackageName(), R.layout.tw_widget);
			}
			else {
				updateViews = new RemoteViews(context.getPackageName(), R.layout.tw_widget_without_android_bottom_bar);
			}
			updateViews.setTextViewText(R.id.updating, context.getString(R.string.updating_label));
			// Until the thread pushes its full view, the widget shows only the progress label and
			// the capitalized name.
			updateViews.setTextViewText(R.id.page_name, TwitterUserGetter.capitalize(name));
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			manager.updateAppWidget(appWidgetId, updateViews);
		}
	}
}
