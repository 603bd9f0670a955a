/*
 * A home-screen widget that shows a Facebook page's name and like count, kept per widget in
 * preferences through FbConfiguration. onUpdate redraws each widget from the stored values without
 * fetching anything. Taps on most views send an ACTION_WIDGET_UPDATING broadcast, and the icon
 * opens the configuration activity. onReceive starts an UpdateTask for that broadcast only while
 * the widget's "is updating" string pref reads "false". The task sets the pref to "true", fetches
 * the page on a separate thread, stores the new count, shows the change since the last refresh,
 * and sets the pref back to "false".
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
import com.melvanor.twitterfollowers.infraestructure.FbConfiguration;
import com.melvanor.twitterfollowers.model.entities.FbPage;
import com.melvanor.twitterfollowers.util.io.FbPageGetter;

/**
 * Each instance is keyed by its appWidgetId throughout: it selects the stored prefs, the request
 * code of the refresh PendingIntent and the data URI of the configuration intent.
 */
public class FbPageLikesWidget extends AppWidgetProvider {

	public static String ACTION_WIDGET_UPDATING = "fb_updating";
	public static final String URI_SCHEME = "facebook_likes_widget";
    
	public static final String BUG_REPORT_URL = "http://www.appmaker.example/android/bugs/server.php";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		for (int appWidgetId : appWidgetIds) {
			
			RemoteViews views;
			// The layout follows hasNavigationBar: fb_widget when an on-screen bar is present, the
			// other layout otherwise.
			if (hasNavigationBar()) {
				views = new RemoteViews(context.getPackageName(),
						R.layout.fb_widget);
			} else {
				views = new RemoteViews(context.getPackageName(),
						R.layout.fb_widget_without_android_bottom_bar);
			}
			
			Intent updating = new Intent(context, FbPageLikesWidget.class);
			updating.setAction(ACTION_WIDGET_UPDATING);
			updating.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Request code appWidgetId gives one refresh PendingIntent per widget. With flags 0 an
			// existing matching one is reused as is.
			PendingIntent updatingIntentClick = PendingIntent.getBroadcast(
					context, appWidgetId, updating, 0);
			
			// Taps on the background and on each text view all send the same refresh broadcast,
			// which onReceive handles.
			views.setOnClickPendingIntent(R.id.relative_background, updatingIntentClick);
			views.setOnClickPendingIntent(R.id.page_name, updatingIntentClick);
			views.setOnClickPendingIntent(R.id.fans_layout, updatingIntentClick);
			views.setOnClickPendingIntent(R.id.fans_labels_layout, updatingIntentClick);
			views.setOnClickPendingIntent(R.id.people, updatingIntentClick);
			views.setOnClickPendingIntent(R.id.fans_number, updatingIntentClick);
			views.setOnClickPendingIntent(R.id.updating, updatingIntentClick);
			
			Intent configIntent = new Intent(context, FbConfiguration.class);
			configIntent.putExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);
			configIntent.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME
					+ "://widget/id/"), String.valueOf(appWidgetId)));
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Only the icon opens the configuration activity.
			views.setOnClickPendingIntent(R.id.icon, pendingIntent);

			try {

				// An exception while loading the stored link or name skips setting the name, so
				// the layout's own text stays, and the rest of the update still runs.
				String link = FbConfiguration.loadLinkPref(context, appWidgetId);
				String name = FbConfiguration.loadNamePref(context, appWidgetId);

				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link
						.replace("http://www.", "http://m.")));
				PendingIntent.getActivity(context, appWidgetId, i, 0);

				views.setTextViewText(R.id.page_name, name);

			} catch (Exception ex) {
			}
			try {

				// Redraws the last stored count; no fetch happens here.
				String fans = FbConfiguration.loadFansPref(context,
						appWidgetId);

				FbConfiguration.saveLikes(context, appWidgetId, fans);

				views.setTextViewText(R.id.fans_number, fans);

			} catch (Exception ex) {
			}
			try {
				// Clears any flag left at "true", so after a full redraw a tap can start a refresh
				// again.
				FbConfiguration.saveIsUpdatingPref(context, appWidgetId, "false");
			} catch (Exception e) {
				e.printStackTrace();
			}
			views.setTextViewText(R.id.updating, context.getString(R.string.click_for_update_label));
			
			// findIntColor turns the stored colour pref into the int used as background.
			int bgIntColor = Utils.ColorUtils.findIntColor(context, FbConfiguration.loadColorPref(context, appWidgetId));
			views.setInt(R.id.relative_background, "setBackgroundColor",
					bgIntColor);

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
			intent.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME
					+ "://widget/id/"), String.valueOf(appWidgetId)));

			// One toast is shown for each deleted widget.
			Toast.makeText(context,
					context.getString(R.string.follow_reappciona),
					Toast.LENGTH_SHORT).show();

			// Drops the id from the stored widget list and then deletes its prefs, so nothing
			// keyed by this id remains.
			FbConfiguration.removeFbLikesWidgetIdInList(context, appWidgetId);
			FbConfiguration.deletePrefs(context, appWidgetId);
		}

		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Deletion broadcasts are passed to onDeleted only when they carry a valid widget id.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent
				.getAction())) {

			final int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}

		} else if (intent.getAction().equals(ACTION_WIDGET_UPDATING)) {

			final int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {

				String name = FbConfiguration.loadNamePref(context, appWidgetId);

				// Starts a task only when no refresh is running for this widget; a tap during a
				// refresh only shows the wait toast.
				if (FbConfiguration.loadIsUpdatingPref(context, appWidgetId).equals("false")) {
					new UpdateTask(appWidgetId, context, name).execute();
				} else {
					Toast.makeText(context, "Updating. Please Wait...",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// A refresh broadcast without a valid id falls through to the default handling.
				super.onReceive(context, intent);
			}

		} else {
			super.onReceive(context, intent);
		}
	}

	// A device lacking a hardware back or home key shows an on-screen navigation bar
	public static boolean hasNavigationBar() {
		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

		return !hasBackKey || !hasHomeKey;
	}

	/**
	 * onPreExecute marks the widget as updating on the UI thread. doInBackground then hands the
	 * fetch to a plain Thread, which builds a complete RemoteViews and pushes it with
	 * updateAppWidget.
	 */
	public static class UpdateTask extends AsyncTask<Void, String, Void> {

		private int appWidgetId;
		private Context context;
		private String name;
		
		/**
		 * Holds the fetch thread started in doInBackground.
		 */
		Thread updateThread;

		public UpdateTask(int appWidgetId, Context context, String name) {
			this.appWidgetId = appWidgetId;
			this.context = context;
			this.name = name;
		}

		@Override
		protected Void doInBackground(Void... params) {

			// The fetch runs on its own Thread, and doInBackground returns as soon as that thread
			// starts. The thread clears the updating flag once the fetch is over.
			updateThread = new Thread() {

				@Override
				public void run() {
					
					RemoteViews updateViews;
					if (hasNavigationBar()) {
						updateViews = new RemoteViews(context.getPackageName(),
								R.layout.fb_widget);
					} else {
						updateViews = new RemoteViews(
								context.getPackageName(),
								R.layout.fb_widget_without_android_bottom_bar);
					}
					
					// end marks a failed fetch. fans stays "" until a count is read, which lets
					// the catch tell a failed search from a failed parse.
					boolean end = false;
			    	String fans = "";
			    	String link = "";
			    	String increment = "";
			    	int incrementInt = 0;
			    	
			    	// The click intents are rebuilt because updateAppWidget with a fresh
			    	// RemoteViews replaces the widget's views; fans_number_change is wired here as
			    	// well.
			    	Intent updating = new Intent(context, FbPageLikesWidget.class);
					updating.setAction(ACTION_WIDGET_UPDATING);
					updating.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					PendingIntent updatingIntentClick = PendingIntent.getBroadcast(
							context, appWidgetId, updating, 0);
					
					updateViews.setOnClickPendingIntent(R.id.relative_background, updatingIntentClick);
					updateViews.setOnClickPendingIntent(R.id.page_name, updatingIntentClick);
					updateViews.setOnClickPendingIntent(R.id.fans_layout, updatingIntentClick);
					updateViews.setOnClickPendingIntent(R.id.fans_labels_layout, updatingIntentClick);
					updateViews.setOnClickPendingIntent(R.id.people, updatingIntentClick);
					updateViews.setOnClickPendingIntent(R.id.fans_number, updatingIntentClick);
					updateViews.setOnClickPendingIntent(R.id.fans_number_change, updatingIntentClick);
					updateViews.setOnClickPendingIntent(R.id.updating, updatingIntentClick);
					
					Intent configIntent = new Intent(context, FbConfiguration.class);
					configIntent.putExtra(
							AppWidgetManager.EXTRA_APPWIDGET_ID,
							appWidgetId);
					configIntent.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME
							+ "://widget/id/"), String.valueOf(appWidgetId)));
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
							configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					updateViews.setOnClickPendingIntent(R.id.icon, pendingIntent);

			    	int bgIntColor = Utils.ColorUtils.findIntColor(context, FbConfiguration.loadColorPref(context, appWidgetId));
					updateViews.setInt(R.id.relative_background, "setBackgroundColor",
							bgIntColor);

					try {
						// Uses the first search result for the stored page name.
						FbPage page = FbPageGetter.searchFbPage(name,
								context.getApplicationContext()).get(0);

						// An empty page name is taken as a failed lookup. It shows "Connection
						// error" with the stored name and count, and leaves the count untouched.
						if (page.getName().equals("")) {

							updateViews.setTextViewText(R.id.updating,
									"Connection error");

							end = true;
						}
						if (!end) {

							fans = page.getLikes();
							link = page.getLink();

							FbConfiguration.saveLikes(context, appWidgetId, fans);

							// The previous count is read before saveFansPref overwrites it, so the
							// difference is against the last stored value.
							String lastFans = FbConfiguration.loadFansPref(context, appWidgetId);

							FbConfiguration.saveFansPref(context, appWidgetId, fans);

							// Dots are stripped as thousands separators. For example, stored
							// "1.200" and fetched "1.215" become 1200 and 1215, giving an
							// increment of 15.
							incrementInt = Integer.parseInt(fans.replace(".", ""))
									- Integer.parseInt(lastFans.replace(".", ""));
							increment = String.valueOf(incrementInt);
						}
					} catch (Exception ex) {
						// A failed search shows "Connection error" as an empty name does. A count
						// that fails to parse still shows the fetched count.
						if (fans.equals("")) {
							updateViews.setTextViewText(R.id.updating, "Connection error");
							end = true;
						}
						FbConfiguration.saveIsUpdatingPref(context, appWidgetId, "false");
					}

					if (!end) {
						try {

							updateViews.setTextViewText(R.id.page_name, name);

							updateViews.setTextViewText(R.id.updating, "");

							updateViews.setTextViewText(R.id.fans_number, fans);

							// The status line ends up showing the time of this refresh.
							updateViews.setTextViewText(R.id.updating,
									FbPageGetter.now());

							Intent i = new Intent(Intent.ACTION_VIEW, Uri
									.parse(link.replace("http://www.",
											"http://m.")));
							PendingIntent.getActivity(context,
									appWidgetId, i, 0);

							// A positive change shows with a "+" in green, for example "+15". A
							// negative one keeps its own minus sign in red, and zero hides the
							// change view.
							if (incrementInt > 0) {
								updateViews.setTextViewText(
										R.id.fans_number_change,
										"+" + increment);
								updateViews.setTextColor(
										R.id.fans_number_change,
										Color.parseColor("#00FF00"));

								updateViews.setViewVisibility(R.id.fans_number_change, View.VISIBLE);

							} else if (incrementInt < 0) {
								updateViews.setTextViewText(
										R.id.fans_number_change,
										increment);
								updateViews.setTextColor(
										R.id.fans_number_change,
										Color.parseColor("#FF0000"));

								updateViews.setViewVisibility(R.id.fans_number_change, View.VISIBLE);

							} else {
								updateViews.setViewVisibility(R.id.fans_number_change, View.GONE);
							}
						} catch (Exception ex) {
							// A failure while filling the views still clears the flag, and the
							// views set so far are pushed below.
							FbConfiguration.saveIsUpdatingPref(context, appWidgetId, "false");
						}
					} else {
						// A failed refresh keeps the stored name and count.
						updateViews.setTextViewText(R.id.page_name, name);
						updateViews.setTextViewText(R.id.fans_number, FbConfiguration.loadFansPref(context, appWidgetId));
					}
					// The fetch is over, so a tap from now on can start another refresh.
					FbConfiguration.saveIsUpdatingPref(context, appWidgetId, "false");
					// Pushed from the background thread; these views replace the updating label
					// set in onPreExecute.
					AppWidgetManager manager = AppWidgetManager
							.getInstance(context);
					manager.updateAppWidget(appWidgetId, updateViews);
					
				}
			};
			
			updateThread.start();

			return null;
		}

		@Override
		protected void onPreExecute() {

			// Set before the thread starts, so a second tap during the fetch gets the wait toast
			// in onReceive.
			FbConfiguration.saveIsUpdatingPref(context, appWidgetId, "true");

			// This RemoteViews carries only the updating label until the thread pushes its full
			// views.
			RemoteViews updateViews;
			if (hasNavigationBar()) {
				updateViews = new RemoteViews(context.getPackageName(),
						R.layout.fb_widget);
			} else {
				updateViews = new RemoteViews(
						context.getPackageName(),
						R.layout.fb_widget_without_android_bottom_bar);
			}

			updateViews
					.setTextViewText(R.id.updating, context.getString(R.string.updating_label));

			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			manager.updateAppWidget(appWidgetId, updateViews);
		}

	}
}
