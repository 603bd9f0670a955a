/*
 * Configures one home-screen Twitter widget: the activity takes the widget id from its launching
 * intent, lets the user type a Twitter username and pick a color, and checks the name with
 * TwitterUserGetter on a background AsyncTask. On success it stores the widget's values in one
 * SharedPreferences file and returns RESULT_OK with the widget id. Each per-widget entry uses a
 * key prefix with the widget id appended. Static helpers load, save and delete these entries, and
 * also keep a '#'-separated list of the configured widget ids that other code can read. The result
 * stays RESULT_CANCELED unless a save completes.
 */
package com.melvanor.twitterfollowers.infraestructure;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvanor.twitterfollowers.R;
import com.melvanor.twitterfollowers.colorpicker.Utils;
import com.melvanor.twitterfollowers.colorpicker.calendarstock.ColorPickerDialog;
import com.melvanor.twitterfollowers.colorpicker.calendarstock.ColorPickerSwatch;
import com.melvanor.twitterfollowers.homewidget.TwitterFollowersWidget;
import com.melvanor.twitterfollowers.model.entities.TwitterUser;
import com.melvanor.twitterfollowers.util.io.TwitterUserGetter;
import com.melvanor.twitterfollowers.view.activity.ToolbarBaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class TwitterConfiguration extends ToolbarBaseActivity {

	/**
	 * Every entry lives in this single file. Per-widget keys append the widget id to a prefix,
	 * e.g. "twitter_username" + 42 gives "twitter_username42".
	 */
	private static final String PREFS_NAME = "TwitterFollowersWidget_prefs";
	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries a widget id.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	private static final String TWITTER_USER_NAME_KEY = "twitter_username";
	private static final String TWITTER_FANS_NAME_KEY = "twitter_followers";
	private static final String TWITTER_FOLLOWING_NAME_KEY = "twitter_following";
	private static final String TWITTER_COLOR_KEY = "twitter_color_key";
	private static final String TWITTER_IS_UPDATING_NAME_KEY = "is_updating";

	/**
	 * Holds the ids of configured widgets as one string, each id followed by '#', e.g. "12#35#".
	 */
	private static final String TWITTER_WIDGET_IDS_LIST = "twitter_widget_ids_list";

	public static final String BUG_REPORT_URL = "http://www.bugreports.example/android/bugs/server.php";

	private AlertDialog alert;

	private ProgressDialog pDialog;

	private EditText twitterUserEdit;
	/**
	 * mColor and mColorStrings are read as parallel arrays: index i in both describes the same
	 * choice, and both the selection listener and initSelectedColor depend on that.
	 */
	Integer[] mColor;
	String[] mColorStrings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set to canceled first, so backing out or finishing early reports cancel to the widget
		// host. Only returnOkAndFinish replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
		mColor = Utils.ColorUtils.colorChoice(this, false);
		mColorStrings = getResources().getStringArray(
				R.array.default_color_choice_string_values);

		int color = getResources().getColor(R.color.twitter_color);
		getToolbar().setBackgroundDrawable(new ColorDrawable(color));

		pDialog = new ProgressDialog(this);

		twitterUserEdit = findViewById(R.id.twitter_username);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		boolean from_app = false;

		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			// Opened with "from_app" true, the screen gets a back arrow, which
			// onOptionsItemSelected handles as a back press.
			from_app = extras.getBoolean("from_app", false);
		}

		if (from_app) {
			enableBackNavigation();
		}

		// finish() only schedules the close, so the rest of onCreate still runs with this id.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		// Prefills the field with the name saved for this widget, or leaves it empty when none is
		// stored.
		twitterUserEdit.setText(loadNamePref(this, mAppWidgetId));

		twitterUserEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				// The keyboard Done action does what the save menu item does, empty-name check
				// included.
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					getToolbar().getMenu().performIdentifierAction(R.id.menu_save, 0);
					return true;
				}
				return false;
			}

		});

		// Restores the saved color row before the click listeners that open the picker are
		// attached.
		initSelectedColor();
		findViewById(R.id.menurow_square).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showColorPicker();
					}

				});
		findViewById(R.id.color_selector_row).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showColorPicker();
					}

				});
	}

	/**
	 * Finds the index of the chosen color in mColor by a linear scan, then shows the name at that
	 * index. The name in menurow_title, not the int color, is what gets saved as the color
	 * preference.
	 */
	ColorPickerSwatch.OnColorSelectedListener colorcalendarListener = new ColorPickerSwatch.OnColorSelectedListener() {
		@Override
		public void onColorSelected(final int color) {
			int pos = 0;
			// Arrays.asList over the Integer array yields boxed values, which are unboxed into the
			// int loop variable before the == comparison.
			for (int colorInArray : Arrays.asList(mColor)) {
				if (colorInArray == color) {
					break;
				}
				pos++;
			}
			((TextView) findViewById(R.id.menurow_title))
					.setText(mColorStrings[pos]);
			findViewById(R.id.menurow_square).setBackgroundColor(color);
		}

	};

	private void showColorPicker() {
		// Passes mColor as the palette, and picks the large size when Utils.isTablet reports a
		// tablet, the small size otherwise.
		ColorPickerDialog colorcalendar = ColorPickerDialog.newInstance(
				R.string.color_picker_default_title, mColor,
				0x99cc00,
				5,Utils.isTablet(this) ? ColorPickerDialog.SIZE_LARGE : ColorPickerDialog.SIZE_SMALL);
		colorcalendar.setOnColorSelectedListener(colorcalendarListener);
		// "cal" is the fragment tag used for the dialog in the fragment manager.
		colorcalendar.show(getFragmentManager(), "cal");
	}

	/**
	 * Looks up the saved color name in mColorStrings. If found, shows that name with the color at
	 * the same index in mColor. Otherwise, including the "" that loadColorPref returns for a new
	 * widget, shows the first name with Utils.ColorUtils.getInitialColor().
	 */
	private void initSelectedColor() {
		String selectedcolor = loadColorPref(this, mAppWidgetId);
		int pos = 0;
		boolean found = false;

		for (String mColorString : mColorStrings) {
			if (selectedcolor.equals(mColorString)) {
				found = true;
				break;
			}
			pos++;
		}
		if (found) {
			((TextView) findViewById(R.id.menurow_title))
					.setText(mColorStrings[pos]);
			findViewById(R.id.menurow_square).setBackgroundColor(mColor[pos]);
		} else {
			((TextView) findViewById(R.id.menurow_title))
					.setText(mColorStrings[0]);
			findViewById(R.id.menurow_square).setBackgroundColor(
					Utils.ColorUtils.getInitialColor());
		}
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.tw_configuration;
	}

	/**
	 * Runs on TestnameTask's background thread. If the typed name equals the saved one, it only
	 * saves the color and finishes with OK, skipping the network lookup. Otherwise it fetches the
	 * user, and if the user exists it stores the color, the capitalized name and both counts, then
	 * finishes. Returns false when the user does not exist or a JSONException is caught, and in
	 * that case nothing is written.
	 */
	private boolean testConnectionAndSave(Context context) {

		String twitterName = twitterUserEdit.getText().toString();
		// For a new widget the saved name is "", and the save button rejects empty input, so a new
		// widget always goes through the lookup below.
		if (twitterName.equals(loadNamePref(context, mAppWidgetId))) {
			saveColorPref(this,mAppWidgetId, ((TextView) findViewById(R.id.menurow_title)).getText().toString());
			returnOkAndFinish();
			return true;
		}
		try {

			TwitterUser user = TwitterUserGetter.getTwitterUser(twitterName);

			if (TwitterUserGetter.existTwitterUser(user)) {

				// The contains check keeps a reconfigured widget's id from being appended to the
				// '#' list a second time.
				if (!getTwitterWidgetIdList(this).contains(mAppWidgetId)) {
					saveTwitterWidgetIdInList(this, mAppWidgetId);
				}
				saveColorPref(this,mAppWidgetId,((TextView)findViewById(R.id.menurow_title)).getText().toString());
				saveNamePref(context, mAppWidgetId,
						TwitterUserGetter.capitalize(twitterName));
				saveFollowingPref(this, mAppWidgetId, user.getFollowing());
				saveFansPref(this, mAppWidgetId, user.getFollowers());

				returnOkAndFinish();

				return true;

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Like every save and delete helper here, this uses commit(), which writes synchronously on
	 * the calling thread.
	 */
	private void saveColorPref(Context context, int mAppWidgetId, String color) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0)
				.edit();
		if (prefs != null) {
			prefs.putString(TWITTER_COLOR_KEY + mAppWidgetId, color);
			prefs.commit();
		}
	}
	

	/**
	 * Returns the color name saved for the widget, or "" when none is stored. initSelectedColor
	 * treats "" as not found.
	 */
	public static String loadColorPref(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		String string = "";
		if (prefs != null) {
			string = prefs.getString(TWITTER_COLOR_KEY + appWidgetId, null);
			if (string == null) {
				string = "";
			}
		}
		return string;
	}
	
	public static void deleteColorPref( Context context, int appWidgetId) {
		SharedPreferences config = context.getSharedPreferences(PREFS_NAME, 0);
		if (config!=null)
		{
			SharedPreferences.Editor configEditor =config.edit();
			configEditor.remove(TWITTER_COLOR_KEY + appWidgetId);
			configEditor.commit();
		}
	}

	/**
	 * Shown from onPostExecute when the lookup fails. It cannot be dismissed by back or outside
	 * taps; Ok just closes it. The dialog is kept in the alert field.
	 */
	public void showAlertDialog(Context context) {

		AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
		builder1.setMessage("Username does not exist or connection was lost")
				.setCancelable(false)
				.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		alert = builder1.create();
		alert.show();
	}

	/**
	 * An indeterminate spinner shown while TestnameTask runs; cancelDialog dismisses it.
	 */
	public void showDialog() {
		pDialog.setMessage(getString(R.string.loading_label));
		pDialog.setIndeterminate(true);
		pDialog.show();

	}

	public void cancelDialog() {
		if (pDialog != null) {
			pDialog.dismiss();
		}
	}

	/**
	 * A widget configuration activity returns EXTRA_APPWIDGET_ID with RESULT_OK so the host keeps
	 * the new widget.
	 */
	private void returnOkAndFinish() {

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}

	public static void saveNamePref(Context context, int mAppWidgetId,
			String twitterName) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0)
				.edit();
		if (prefs != null) {
			prefs.putString(TWITTER_USER_NAME_KEY + mAppWidgetId,
					twitterName);
			prefs.commit();
		}
	}

	public static String loadNamePref(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				0);
		String string = "";
		if (prefs != null) {
			string = prefs.getString(TWITTER_USER_NAME_KEY + appWidgetId,
					null);
			if (string == null) {
				string = "";
			}
		}
		return string;
	}

	public static void deleteNamePref(Context context, int appWidgetId) {

		SharedPreferences config = context.getSharedPreferences(PREFS_NAME, 0);
		if (config != null) {
			SharedPreferences.Editor configEditor = config.edit();
			configEditor.remove(TWITTER_USER_NAME_KEY + appWidgetId);
			configEditor.commit();
		}
	}

	public static void saveFansPref(Context context, int mAppWidgetId,
			String fans) {

		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0)
				.edit();
		if (prefs != null) {
			prefs.putString(TWITTER_FANS_NAME_KEY + mAppWidgetId, fans);
			prefs.commit();
		}

	}

	/**
	 * Returns "?" when no follower count is stored for the widget.
	 */
	public static String loadFansPref(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		String string = "?";
		if (prefs != null) {
			string = prefs.getString(TWITTER_FANS_NAME_KEY + appWidgetId,
					null);
			if (string == null) {
				string = "?";
			}
		}
		return string;
	}

	public static void deleteFansPref(Context context, int appWidgetId) {

		SharedPreferences config = context.getSharedPreferences(PREFS_NAME, 0);
		if (config != null) {
			SharedPreferences.Editor configEditor = config.edit();
			configEditor.remove(TWITTER_FANS_NAME_KEY + appWidgetId);
			configEditor.commit();
		}
	}

	public static void saveFollowingPref(Context context, int appWidgetId,
			String following) {

		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0)
				.edit();
		if (prefs != null) {
			prefs.putString(TWITTER_FOLLOWING_NAME_KEY + appWidgetId,
					following);
			prefs.commit();
		}

	}

	/**
	 * Like loadFansPref, returns "?" when no following count is stored.
	 */
	public static String loadFollowingPref(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		String string = "?";
		if (prefs != null) {
			string = prefs.getString(TWITTER_FOLLOWING_NAME_KEY + appWidgetId,
					null);
			if (string == null) {
				string = "?";
			}
		}
		return string;
	}

	public static void deleteFollowingPref(Context context, int appWidgetId) {

		SharedPreferences config = context.getSharedPreferences(PREFS_NAME, 0);
		if (config != null) {
			SharedPreferences.Editor configEditor = config.edit();
			configEditor.remove(TWITTER_FOLLOWING_NAME_KEY + appWidgetId);
			configEditor.commit();
		}
	}

	public static void saveIsUpdatingPref(Context context, int mAppWidgetId,
			String isUpdating) {

		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0)
				.edit();
		if (prefs != null) {
			prefs.putString(TWITTER_IS_UPDATING_NAME_KEY + mAppWidgetId,
					isUpdating);
			prefs.commit();
		}
	}

	/**
	 * Normalizes the stored flag: a missing key or any value other than "true" comes back as
	 * "false".
	 */
	public static String loadIsUpdatingPref(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		String isUpdating = prefs.getString(TWITTER_IS_UPDATING_NAME_KEY
				+ appWidgetId, "false");
		if (isUpdating != null && isUpdating.equals("true")) {
			return "true";
		} else {
			return "false";
		}

	}

	public static void deleteIsUpdatingPref( Context context,
			int appWidgetId) {

		SharedPreferences config = context.getSharedPreferences(PREFS_NAME, 0);
		if (config!=null)
		{
			SharedPreferences.Editor configEditor =config.edit();
			configEditor.remove(TWITTER_IS_UPDATING_NAME_KEY + appWidgetId);
			configEditor.commit();
		}
	}

	/**
	 * Removes the followers, name, updating flag and following entries for one widget. The color
	 * entry and the id list are handled by deleteColorPref and removeTwitterWidgetIdInList.
	 */
	public static void deletePrefs( Context context,
			int appWidgetId) {

		deleteFansPref(context, appWidgetId);
		deleteNamePref(context, appWidgetId);
		deleteIsUpdatingPref(context, appWidgetId);
		deleteFollowingPref(context, appWidgetId);
	}

	/**
	 * Reads TWITTER_USER_NAME_KEY with no widget-id suffix, unlike the per-widget entries written
	 * by saveNamePref. Returns "" when that exact key is absent.
	 */
	public static String getTwitterUser( Context context) {
		String twitterName = "";

		SharedPreferences prefs = getSharedPreferences(context);
		if (prefs != null) {
			twitterName = prefs.getString(TWITTER_USER_NAME_KEY, "");
			if (twitterName == null) {
				twitterName = "";
			}
		}

		return twitterName;
	}

	private static SharedPreferences getSharedPreferences(Context context)
	{
		return context.getSharedPreferences(PREFS_NAME, 0);
	}
	/**
	 * Appends without checking for duplicates, so callers check getTwitterWidgetIdList first.
	 * Example: "12#" plus id 35 becomes "12#35#".
	 */
	public static void saveTwitterWidgetIdInList( Context context, int mAppWidgetId) {

		SharedPreferences.Editor prefsEdit = context.getSharedPreferences(PREFS_NAME, 0)
				.edit();
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefsEdit != null) {

			String widgetIdList = prefs.getString(TWITTER_WIDGET_IDS_LIST, "");
			widgetIdList += mAppWidgetId + "#";
			prefsEdit.putString(TWITTER_WIDGET_IDS_LIST, widgetIdList);
			prefsEdit.commit();
		}
	}

	/**
	 * Splits the list on '#', removes the first piece equal to the id, and rebuilds it from the
	 * non-empty pieces. Example: "12#35#" with id 12 splits to ["12","35"] and is stored as "35#".
	 * List.remove(Object) drops only the first match.
	 */
	public static void removeTwitterWidgetIdInList( Context context, int mAppWidgetId) {

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);

		SharedPreferences.Editor prefsEdit = context.getSharedPreferences(PREFS_NAME, 0)
				.edit();

		if (prefs != null && prefsEdit != null) {

			String[] splittedIds = prefs.getString(TWITTER_WIDGET_IDS_LIST, "")
					.split("#");
			List<String> stringsSplittedIds = new ArrayList<String>(
					Arrays.asList(splittedIds));
			stringsSplittedIds.remove(String.valueOf(mAppWidgetId));

			String twitterWidgetId = "";
			for (String stringsSplittedId : stringsSplittedIds) {
				if (!stringsSplittedId.equals("")) {
					twitterWidgetId += stringsSplittedId + "#";
				}
			}
			prefsEdit.putString(TWITTER_WIDGET_IDS_LIST, twitterWidgetId);
			prefsEdit.commit();
		}
	}

	/**
	 * An empty stored list splits to [""], which the empty check skips, so the result is an empty
	 * list. Every other piece is parsed with Integer.valueOf.
	 */
	public static List<Integer> getTwitterWidgetIdList(Context context) {
		List<Integer> twitterWidgetIdList = new ArrayList<Integer>();

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);

		if (prefs != null) {
			String[] splitIds = prefs.getString(TWITTER_WIDGET_IDS_LIST, "")
					.split("#");
			for (String splitId : splitIds) {
				if (!splitId.equals("")) {
					twitterWidgetIdList.add(Integer.valueOf(splitId));

				}
			}
		}

		return twitterWidgetIdList;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		// The home arrow acts like back, so the result stays canceled unless a save already set
		// OK.
		case android.R.id.home:
			onBackPressed();
			ret = true;
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		this.getMenuInflater().inflate(R.menu.edit_menu, menu);
		MenuItem menuitem = menu.findItem(R.id.menu_save);
		// With an empty name, a toast is shown and the screen stays open. Otherwise the spinner is
		// shown and TestnameTask starts. The keyboard Done action also lands here.
		menuitem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				String pageNameString = twitterUserEdit.getText().toString();

				if (pageNameString.isEmpty()) {
					Toast.makeText(TwitterConfiguration.this,
							getString(R.string.empty), Toast.LENGTH_SHORT)
							.show();
				} else {
					showDialog();
					new TestnameTask(TwitterConfiguration.this).execute();
				}

				return true;
			}


		});
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Calls testConnectionAndSave off the main thread. onPostExecute runs on the main thread,
	 * shows the error dialog when the check failed, and dismisses the spinner.
	 */
	private class TestnameTask extends AsyncTask<Void, String, Void> {

		private boolean exist = false;
		private Context context;

		public TestnameTask(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... voids) {

			exist = testConnectionAndSave(context);
			if (exist) {
				// Reads the name back from preferences, so the widget update uses the stored
				// capitalized form rather than the raw input.
				new TwitterFollowersWidget.UpdateTask(mAppWidgetId, context, loadNamePref(context, mAppWidgetId))
						.execute();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void voids) {
			try {
				if (!exist) {
					showAlertDialog(context);
				}
				cancelDialog();

			} catch (Exception ex) {

				// Any exception from showing or dismissing the dialogs resets this widget's
				// updating flag to "false".
				saveIsUpdatingPref(context, mAppWidgetId, "false");
			}
		}

	}

}
