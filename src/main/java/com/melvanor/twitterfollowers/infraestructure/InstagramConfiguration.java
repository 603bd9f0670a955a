/*
 * Configuration screen for an Instagram followers home-screen widget: the user types a username
 * and picks a color, and the chosen account is stored per widget id in one private
 * SharedPreferences file. Saving runs TestnameTask off the UI thread. An unchanged name or a
 * single search match is saved at once, while several matches fill the pages field and open a
 * selector whose pick is fetched and saved by InstagramPageItemAsyncTask. Both saving paths
 * register the id in a "#"-separated list, start InstFollowersWidget.UpdateTask and return
 * RESULT_OK with the widget id. The static load, save and delete helpers give other classes access
 * to the same per-widget values.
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
import com.melvanor.twitterfollowers.homewidget.InstFollowersWidget;
import com.melvanor.twitterfollowers.model.entities.InstagramUser;
import com.melvanor.twitterfollowers.util.io.InstagramUserGetter;
import com.melvanor.twitterfollowers.view.activity.ToolbarBaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class InstagramConfiguration extends ToolbarBaseActivity {
    /**
     * Every key below except the id list is a prefix with the widget id appended, so widget 42's
     * name is stored under "instpage_name42" and its color under "color42".
     */
    public static final String INST_PAGE_ID_KEY = "instpage_id";
    public static final String INST_PAGE_WIDGET_IDS_LIST = "instpage_widget_ids_list";
    private static final String PREFS_NAME = "InstagramFansWidget_prefs";
    private static final String INST_PAGE_NAME_KEY = "instpage_name";
    private static final String INST_PAGE_FANS_NAME_KEY = "fans";
    private static final String INST_PAGE_LINK_KEY = "instpage_link";
    private static final String INST_IS_UPDATING_NAME_KEY = "is_updating";
    private static final String INSTLIKE_PAGE_COLOR_KEY = "color";
    private static final String INSTLIKE_FOLLOWERS = "instpage_followers";
    private static final String INSTLIKE_FOLLOWING = "instpage_following";
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries an id; every preference read
     * or written here is suffixed with this value.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private AlertDialog alert;
    private ProgressDialog pDialog;
    private EditText insPageNameEdit;
    /**
     * Holds the candidates from a multi-match search, and the selector reads rows from it by
     * position; testConnectionAndSave replaces it with an empty list at the start of each lookup.
     */
    private List<InstagramUser> pages = new ArrayList<InstagramUser>();
    /**
     * Only updates the on-screen row; nothing is persisted until save, when the row's title text
     * is stored as the color.
     */
    ColorPickerSwatch.OnColorSelectedListener colorcalendarListener = new ColorPickerSwatch.OnColorSelectedListener() {

        @Override
        public void onColorSelected(int color) {
            // Finds the index of the picked color in mColor so the label at that same index in
            // mColorStrings can be shown; this relies on the two arrays being parallel.
            int pos = 0;
            for (int colorInArray : Arrays.asList(mColor)) {
                if (colorInArray == color)
                    break;
                pos++;
            }
            ((TextView) findViewById(R.id.menurow_title)).setText(mColorStrings[pos]);
            findViewById(R.id.menurow_square).setBackgroundColor(color);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so that leaving without saving reports a cancelled
        // configuration to the widget host; only returnOkAndFinish replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
        // Both color arrays must be loaded before initSelectedColor and the picker listener, which
        // index into them.
        mColor = Utils.ColorUtils.colorChoice(this, false);
        mColorStrings = getResources().getStringArray(R.array.default_color_choice_string_values);
        int color = getResources().getColor(R.color.instagram_color);
        getToolbar().setBackgroundDrawable(new ColorDrawable(color));
        pDialog = new ProgressDialog(this);
        insPageNameEdit = findViewById(R.id.ins_user_name);
        // Find the widget id from the intent.
        boolean fromApp = false;
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // A launch from inside the app passes "from_app" true, which turns on the toolbar back
            // arrow handled in onOptionsItemSelected.
            fromApp = extras.getBoolean("from_app", false);
        }
        // if we're going for reconfig we need back nav
        if (fromApp) {
            enableBackNavigation();
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        // Prefills the saved name; testConnectionAndSave compares the field with this same stored
        // value to decide whether a network lookup is needed.
        insPageNameEdit.setText(loadNamePref(this, mAppWidgetId));
        insPageNameEdit
                .setOnEditorActionListener(new EditText.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean result = false;
                        // Only the IME Done action starts a lookup. Returning true consumes that
                        // action.
                        // It does what the save menu item does, empty-name check included.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            getToolbar().getMenu().performIdentifierAction(R.id.menu_save, 0);
                            result = true;
                        }
                        return result;
                    }
                });
        //bind colors and actions
        initSelectedColor();

        // The color square and its whole row both open the same picker.
        findViewById(R.id.menurow_square).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker();
            }
        });
        findViewById(R.id.color_selector_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker();
            }
        });
    }

    private void showColorPicker() {
        // Offers the mColor palette and uses the large layout on tablets and the small one
        // elsewhere; the choice arrives in colorcalendarListener.
        ColorPickerDialog colorcalendar = ColorPickerDialog.newInstance(R.string.color_picker_default_title,
                mColor,
                0x99CC00,
                5,
                Utils.isTablet(this) ? ColorPickerDialog.SIZE_LARGE : ColorPickerDialog.SIZE_SMALL);
        colorcalendar.setOnColorSelectedListener(colorcalendarListener);
        colorcalendar.show(getFragmentManager(), "cal");
    }

    /**
     * The stored color is a label string, so it is looked up in mColorStrings and the matching
     * index selects both label and swatch; a stored label equal to mColorStrings[3] shows
     * mColor[3].
     */
    private void initSelectedColor() {
        String selectedcolor = loadColorPref(this, mAppWidgetId);
        int pos = 0;
        boolean found = false;
        for (String colorString : mColorStrings) {
            if (selectedcolor.equals(colorString)) {
                found = true;
                break;
            }
            pos++;
        }
        // No match, including the empty string returned for a widget with no saved color, falls
        // back to entry 11 of both arrays.
        if (found) {
            ((TextView) findViewById(R.id.menurow_title)).setText(mColorStrings[pos]);
            findViewById(R.id.menurow_square).setBackgroundColor(mColor[pos]);
        } else {
            ((TextView) findViewById(R.id.menurow_title)).setText(mColorStrings[11]);
            findViewById(R.id.menurow_square).setBackgroundColor(mColor[11]);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.ins_configuration;
    }

    /**
     * Runs on the TestnameTask background thread because of the network search. It returns true
     * when the user was saved, or when the candidate list was kept in the field for the selector.
     * It returns false when nothing matches, the single match does not exist or the JSON cannot be
     * parsed.
     */
    private boolean testConnectionAndSave(Context context) {
        boolean result;
        String userName = insPageNameEdit.getText().toString();
        // Because of this reset, pages stays empty on every path except the multi-match one, and
        // TestnameTask relies on that size to tell the two outcomes apart.
        pages = new ArrayList<>();
        // Saving without editing the prefilled name skips the search: only the color is rewritten
        // and the activity finishes.
        if (userName.equals(loadNamePref(context, mAppWidgetId))) {
            saveColorPref(InstagramConfiguration.this, mAppWidgetId, ((TextView) findViewById(R.id.menurow_title)).getText().toString());
            returnOkAndFinish();
            result = true;
        } else {
            result = false;
            try {
                // This local list shadows the field. Exactly one match is saved directly. Several
                // are copied to the field, and TestnameTask decides from its size what to do
                // next. None leaves result false.
                List<InstagramUser> pages = InstagramUserGetter.searchInstagramUsers(userName, context);
                //there's only 1 user
                if (pages.size() == 1) {
                    InstagramUser page = pages.get(0);
                    // A single search hit is still confirmed with existUser before anything is
                    // stored; a failed check leaves result false and shows the error dialog.
                    if (InstagramUserGetter.existUser(page)) {
                        // contains receives an autoboxed Integer, so this is a value comparison
                        // against the parsed id list and prevents duplicate entries.
                        if (!getInsLikesWidgetIdList(this).contains(mAppWidgetId))
                            saveInsLikesWidgetIdInList(this, mAppWidgetId);
                        saveIdPref(InstagramConfiguration.this, mAppWidgetId, page.getId());
                        // The name is stored capitalized, so the shortcut above only matches when
                        // the field holds that exact stored text, as it does right after the
                        // prefill.
                        saveNamePref(InstagramConfiguration.this, mAppWidgetId, InstagramUserGetter.capitalize(page.getName()));
                        saveLinkPref(InstagramConfiguration.this, mAppWidgetId, page.getPictureUrl());
                        // The color is persisted as the current title label, the format
                        // initSelectedColor and loadColorPref expect.
                        saveColorPref(InstagramConfiguration.this, mAppWidgetId, ((TextView) findViewById(R.id.menurow_title)).getText().toString());
                        saveFansPref(InstagramConfiguration.this, mAppWidgetId, page.getFollowers());
                        saveFollowing(InstagramConfiguration.this, mAppWidgetId, page.getFollowing());
                        returnOkAndFinish();
                        result = true;
                    } else
                        result = false;
                }
                //many users
                else if (pages.size() > 1) {
                    this.pages = pages;
                    result = true;
                }
            } catch (JSONException e) {
                // A parse failure is reported like a missing user: result false, so the generic
                // error dialog appears.
                result = false;
            }
        }
        return result;
    }

    /**
     * Removes this widget's following count; like the other delete helpers it edits one key and
     * commits synchronously.
     */
    public static void deleteFollowing(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (config != null) {
            SharedPreferences.Editor configEditor = config.edit();
            configEditor.remove(INSTLIKE_FOLLOWING + appWidgetId);
            configEditor.commit();
        }
    }

    /**
     * Counts are stored as strings exactly as the user object returns them.
     */
    public static void saveFollowing(Context context, final int mAppWidgetId, String following) {
        SharedPreferences.Editor prefs = getSharedPreferences(context).edit();
        if (prefs != null) {
            prefs.putString(INSTLIKE_FOLLOWING + mAppWidgetId, following);
            prefs.commit();
        }
    }

    /**
     * Returns "0" when nothing is stored for this widget, while loadFansPref falls back to "?".
     */
    public static String getFollowing(Context context, final int mAppWidgetId) {
        String value = "0";
        SharedPreferences prefs = getSharedPreferences(context);
        if (prefs != null) {
            value = prefs.getString(INSTLIKE_FOLLOWING + mAppWidgetId, "0");
            if (value == null)
                value = "0";
        }
        return value;
    }

    public static void deleteFollowers(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (config != null) {
            SharedPreferences.Editor configEditor = config.edit();
            configEditor.remove(INSTLIKE_FOLLOWERS + appWidgetId);
            configEditor.commit();
        }
    }

    public static void saveFollowers(Context context, final int mAppWidgetId, String followers) {
        SharedPreferences.Editor prefs = getSharedPreferences(context).edit();
        if (prefs != null) {
            prefs.putString(INSTLIKE_FOLLOWERS + mAppWidgetId, followers);
            prefs.commit();
        }
    }

    /**
     * Same lookup as getFollowing under the followers prefix, also defaulting to "0".
     */
    public static String getFollowers(Context context, final int mAppWidgetId) {
        String value = "0";
        SharedPreferences prefs = getSharedPreferences(context);
        if (prefs != null) {
            value = prefs.getString(INSTLIKE_FOLLOWERS + mAppWidgetId, "0");
            if (value == null)
                value = "0";
        }
        return value;
    }

    /**
     * Returns "" for a widget with no stored name, the same result loadNamePref gives.
     */
    public static String getPageName(Context context, final int mAppWidgetId) {
        String value = "";
        SharedPreferences prefs = getSharedPreferences(context);
        if (prefs != null) {
            value = prefs.getString(INST_PAGE_NAME_KEY + mAppWidgetId, "");
            if (value == null)
                value = "";
        }
        return value;
    }

    /**
     * Static one-argument helper over the inherited method; all accessors use the same PREFS_NAME
     * file, so widgets share one store separated only by key suffix.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * Not cancelable, so only the Ok button closes it; the alert field keeps the most recently
     * built dialog.
     */
    public void showAlertDialog(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Username does not exist or connection was lost")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        // Replaces any previous reference in alert without dismissing the earlier dialog.
        alert = builder.create();
        alert.show();
    }

    /**
     * Same dialog as the one-argument overload but with a caller-supplied message.
     */
    public void showAlertDialog(final Context context, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        alert = builder.create();
        alert.show();
    }

    /**
     * Kept as a field so InstagramPageItemAsyncTask can dismiss it once the picked user has been
     * saved.
     */
    AlertDialog insPageListDialog;

    /**
     * Each row shows the username and full name on two lines; tapping a row immediately starts the
     * save for pages.get(which), with no separate confirm button.
     */
    private void showPageSelector() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select a User");
        // Sized from pages, which at this point holds the multi-match results copied in by
        // testConnectionAndSave.
        CharSequence[] choiceList = new CharSequence[pages.size()];
        for (int i = 0; i < pages.size(); i++) {
            choiceList[i] = pages.get(i).getName() + "\n" + pages.get(i).getFullName();
        }
        // -1 leaves every radio item unchecked when the list opens.
        int selected = -1; // no item selected by default
        builder.setSingleChoiceItems(choiceList, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row index maps straight back into pages, so pages must not change while the
                // selector is open.
                InstagramUser user = pages.get(which);
                new InstagramPageItemAsyncTask(InstagramConfiguration.this, user).execute();
            }
        });

        insPageListDialog = builder.create();
        insPageListDialog.show();
    }

    /**
     * Shown by the save menu item before TestnameTask starts; TestnameTask.onPostExecute dismisses
     * it through cancelDialog.
     */
    public void showDialog() {
        pDialog.setMessage(getString(R.string.loading_label));
        pDialog.setIndeterminate(true);
        pDialog.show();
    }

    public void cancelDialog() {
        if (pDialog != null)
            pDialog.dismiss();
    }


    /**
     * Sends the widget id back with RESULT_OK, which tells the host the configuration succeeded
     * and the widget can stay placed.
     */
    private void returnOkAndFinish() {
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    /**
     * Returns "" instead of null when no color label is stored, so initSelectedColor can call
     * equals on the result safely.
     */
    public static String loadColorPref(Context context, int appWidgetId) {
        String value = "";
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            value = prefs.getString(INSTLIKE_PAGE_COLOR_KEY
                    + appWidgetId, null);
            if (value == null)
                value = "";
        }
        return value;
    }

    public static void saveColorPref(Context context, int mAppWidgetId, String color) {
        // Mode 0 is the value of MODE_PRIVATE, so this opens the same file as the readers.
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        if (prefs != null) {
            prefs.putString(INSTLIKE_PAGE_COLOR_KEY + mAppWidgetId, color);
            prefs.commit();
        }
    }

    public static void saveNamePref(Context context, int mAppWidgetId, String user) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        if (prefs != null) {
            prefs.putString(INST_PAGE_NAME_KEY + mAppWidgetId, user);
            prefs.commit();
        }
    }

    /**
     * Missing names become "", which is what both the field prefill and the unchanged-name
     * comparison see.
     */
    public static String loadNamePref(Context context, int appWidgetId) {
        String value = "";
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            value = prefs.getString(INST_PAGE_NAME_KEY + appWidgetId, null);
            if (value == null)
                value = "";
        }
        return value;
    }

    public static void deleteNamePref(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (config != null) {
            SharedPreferences.Editor configEditor = config.edit();
            configEditor.remove(INST_PAGE_NAME_KEY + appWidgetId);
            configEditor.commit();
        }
    }

    public static void saveIdPref(Context context, int mAppWidgetId, String id) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        if (prefs != null) {
            prefs.putString(INST_PAGE_ID_KEY + mAppWidgetId, id);
            prefs.commit();
        }
    }

    /**
     * Reads the current list and writes it back with this id appended; the read and write are
     * separate, so two callers at once could each write a list missing the other's id.
     */
    public static void saveInsLikesWidgetIdInList(Context context, int mAppWidgetId) {
        SharedPreferences.Editor prefsEdit = context.getSharedPreferences(PREFS_NAME, 0).edit();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefsEdit != null) {
            String widgetIdList = prefs.getString(INST_PAGE_WIDGET_IDS_LIST, "");
            // The list is stored as ids each followed by "#": "" becomes "7#", then "7#12#".
            // Nothing here prevents duplicates, so callers check getInsLikesWidgetIdList first.
            widgetIdList += mAppWidgetId + "#";
            prefsEdit.putString(INST_PAGE_WIDGET_IDS_LIST, widgetIdList);
            prefsEdit.commit();
        }
    }

    /**
     * Rebuilds the list without this widget: "7#12#" splits into "7" and "12", "7" is removed, and
     * "12#" is written back.
     */
    public static void removeInsLikesWidgetIdInList(Context context, int mAppWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor prefsEdit = context.getSharedPreferences(PREFS_NAME, 0).edit();
        if (prefs != null && prefsEdit != null) {
            // String.split drops trailing empty strings, and the empty stored value yields a
            // single "" that the loop below skips.
            String[] splittedIds = prefs.getString(INST_PAGE_WIDGET_IDS_LIST, "").split("#");
            List<String> stringsSplittedIds = new ArrayList<>(Arrays.asList(splittedIds));
            // Passing a String selects List.remove(Object), not remove(int index); only the first
            // matching entry is removed.
            stringsSplittedIds.remove(String.valueOf(mAppWidgetId));
            String insLikesWidgetId = "";
            for (String stringsSplittedId : stringsSplittedIds) {
                if (!stringsSplittedId.equals(""))
                    insLikesWidgetId += stringsSplittedId + "#";
            }
            prefsEdit.putString(INST_PAGE_WIDGET_IDS_LIST, insLikesWidgetId);
            prefsEdit.commit();
        }
    }

    /**
     * Parses the "#"-separated list into integers, so "7#12#" gives [7, 12] and an absent list
     * gives an empty list.
     */
    public static List<Integer> getInsLikesWidgetIdList(Context context) {
        List<Integer> instagramWidgetIdList = new ArrayList<Integer>();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            String[] splitIds = prefs.getString(InstagramConfiguration.INST_PAGE_WIDGET_IDS_LIST, "").split("#");
            for (String splitId : splitIds) {
                // Skips the single empty token that splitting "" produces.
                if (!splitId.equals(""))
                    instagramWidgetIdList.add(Integer.valueOf(splitId));
            }
        }
        return instagramWidgetIdList;
    }

    /**
     * Returns "" when this widget has no stored account id.
     */
    public static String loadIdPref(Context context, int appWidgetId) {
        String value = "";
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            value = prefs.getString(INST_PAGE_ID_KEY + appWidgetId, null);
            if (value == null)
                value = "";
        }
        return value;
    }

    public static void deleteLinkPref(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (config != null) {
            SharedPreferences.Editor configEditor = config.edit();
            configEditor.remove(INST_PAGE_LINK_KEY + appWidgetId);
            configEditor.commit();
        }
    }

    /**
     * The stored link is the user's picture URL on both saving paths.
     */
    public static void saveLinkPref(Context context, int mAppWidgetId, String pageLink) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        if (prefs != null) {
            prefs.putString(INST_PAGE_LINK_KEY + mAppWidgetId, pageLink);
            prefs.commit();
        }
    }

    /**
     * Returns "" when no picture link has been stored for this widget.
     */
    public static String loadLinkPref(Context context, int appWidgetId) {
        String value = "";
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            value = prefs.getString(INST_PAGE_LINK_KEY + appWidgetId, null);
            if (value == null)
                value = "";
        }
        return value;
    }

    public static void deleteIdPref(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (config != null) {
            SharedPreferences.Editor configEditor = config.edit();
            configEditor.remove(INST_PAGE_ID_KEY + appWidgetId);
            configEditor.commit();
        }
    }

    /**
     * Followers are stored under the "fans" prefix, separate from the INSTLIKE_FOLLOWERS key used
     * by saveFollowers.
     */
    public static void saveFansPref(Context context, int mAppWidgetId, String fans) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        if (prefs != null) {
            prefs.putString(INST_PAGE_FANS_NAME_KEY + mAppWidgetId, fans);
            prefs.commit();
        }
    }

    /**
     * Returns "?" when no count is stored, so a widget can show a placeholder instead of a zero.
     */
    public static String loadFansPref(Context context, int appWidgetId) {
        String value = "?";
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            value = prefs.getString(INST_PAGE_FANS_NAME_KEY + appWidgetId, null);
            if (value == null)
                value = "?";
        }
        return value;
    }

    public static void deleteFansPref(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (config != null) {
            SharedPreferences.Editor configEditor = config.edit();
            configEditor.remove(INST_PAGE_FANS_NAME_KEY + appWidgetId);
            configEditor.commit();
        }
    }

    /**
     * Takes the flag as a string; TestnameTask writes "false" here when its result handling
     * throws.
     */
    public static void saveIsUpdatingPref(Context context, int mAppWidgetId, String isUpdating) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        if (prefs != null) {
            prefs.putString(INST_IS_UPDATING_NAME_KEY + mAppWidgetId, isUpdating);
            prefs.commit();
        }
    }

    /**
     * Normalizes the stored text: only the exact string "true" gives "true", and a missing or any
     * other value gives "false".
     */
    public static String loadIsUpdatingPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String isUpdating = prefs.getString(INST_IS_UPDATING_NAME_KEY + appWidgetId, "false");
        if (isUpdating != null && isUpdating.equals("true"))
            return "true";
        return "false";
    }

    public static void deleteIsUpdatingPref(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (config != null) {
            SharedPreferences.Editor configEditor = config.edit();
            configEditor.remove(INST_IS_UPDATING_NAME_KEY + appWidgetId);
            configEditor.commit();
        }
    }

    /**
     * Removes the fans, name, id, link and updating entries for one widget; the color, following
     * and followers keys and the shared id list are not touched here.
     */
    public static void deletePrefs(Context context, int appWidgetId) {
        deleteFansPref(context, appWidgetId);
        deleteNamePref(context, appWidgetId);
        deleteIdPref(context, appWidgetId);
        deleteLinkPref(context, appWidgetId);
        deleteIsUpdatingPref(context, appWidgetId);
    }

    /**
     * The home item is the toolbar back arrow enabled for launches from the app; other items go to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * The save item's own click listener does the work, and the keyboard Done action reaches it
     * through performIdentifierAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_menu, menu);
        menu.findItem(R.id.menu_save).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String pageNameString = insPageNameEdit.getText().toString();
                // An empty name only shows a toast, so no progress dialog or task is started.
                if (pageNameString.isEmpty()) {
                    Toast.makeText(InstagramConfiguration.this, getString(R.string.empty), Toast.LENGTH_SHORT).show();
                } else {
                    // The progress dialog must be showing before the task starts because
                    // onPostExecute always dismisses it.
                    showDialog();
                    new TestnameTask(InstagramConfiguration.this).execute();
                }
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs the search and save off the UI thread, then on the UI thread shows the error dialog,
     * closes progress, or opens the selector.
     */
    private class TestnameTask extends AsyncTask<Void, String, Void> {
        private Context context;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background work completes.
         */
        private boolean exist = false;

        public TestnameTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // true with an empty pages list means the account was saved, either unchanged or as
            // the single match; true with entries means a choice is pending.
            exist = testConnectionAndSave(context);
            // The widget refresh starts only for the already-saved case; the selector path starts
            // its own refresh after the user picks a row.
            if (exist && pages.size() == 0)
                new InstFollowersWidget.UpdateTask(mAppWidgetId, context, loadNamePref(context, mAppWidgetId)).execute();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // A false result shows the "does not exist or connection was lost" dialog; the
                // progress dialog is dismissed in every case.
                if (!exist)
                    showAlertDialog(context);
                cancelDialog();
                // Several matches lead to the selector, whose row click continues the save.
                if (exist && pages.size() > 0)
                    showPageSelector();
            } catch (Exception e) {
                // Any exception while showing dialogs is swallowed here, and the widget's updating
                // flag is reset to "false".
                saveIsUpdatingPref(context, mAppWidgetId, "false");
            }
        }

    }

    /**
     * Parallel arrays: mColor[i] is the swatch color and mColorStrings[i] its label, filled in
     * onCreate.
     */
    Integer[] mColor;
    String[] mColorStrings;

    /**
     * Fetches full details for the user picked in the selector, then saves them, refreshes the
     * widget and finishes with RESULT_OK.
     */
    private class InstagramPageItemAsyncTask extends AsyncTask<Void, String, Void> {
        /**
         * instagramUser is the picked search result; user is the fuller record fetched in the
         * background and stays null if that fetch fails.
         */
        private InstagramUser instagramUser, user = null;
        private Context context;

        public InstagramPageItemAsyncTask(Context context, InstagramUser item) {
            this.context = context;
            this.instagramUser = item;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!loadNamePref(InstagramConfiguration.this, mAppWidgetId).equals(null)) {
                try {
                    // Looks the user up again by the picked name to get current details, such as
                    // follower counts, beyond what the search row carried.
                    user = InstagramUserGetter.getInstagramUser(this.instagramUser.getName(), context);
                } catch (JSONException e) {
                    // On a parse error user remains null, so onPostExecute falls back to the
                    // search result's own fields.
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Registers the widget id once, whichever branch below supplies the data.
            if (!getInsLikesWidgetIdList(InstagramConfiguration.this).contains(mAppWidgetId))
                saveInsLikesWidgetIdInList(InstagramConfiguration.this, mAppWidgetId);
            // Both branches store the same six values; the name always comes from the picked
            // search result, capitalized, while the other fields come from whichever record is
            // available.
            if (user != null) {
                saveIdPref(InstagramConfiguration.this, mAppWidgetId, user.getId());
                saveNamePref(InstagramConfiguration.this, mAppWidgetId, InstagramUserGetter.capitalize(instagramUser.getName()));
                saveColorPref(InstagramConfiguration.this, mAppWidgetId, ((TextView) findViewById(R.id.menurow_title)).getText().toString());
                saveLinkPref(InstagramConfiguration.this, mAppWidgetId, user.getPictureUrl());
                saveFansPref(InstagramConfiguration.this, mAppWidgetId, user.getFollowers());
                saveFollowing(InstagramConfiguration.this, mAppWidgetId, user.getFollowing());
            } else {
                saveIdPref(InstagramConfiguration.this, mAppWidgetId, instagramUser.getId());
                saveNamePref(InstagramConfiguration.this, mAppWidgetId, InstagramUserGetter.capitalize(instagramUser.getName()));
                saveColorPref(InstagramConfiguration.this, mAppWidgetId, ((TextView) findViewById(R.id.menurow_title)).getText().toString());
                saveLinkPref(InstagramConfiguration.this, mAppWidgetId, instagramUser.getPictureUrl());
                saveFansPref(InstagramConfiguration.this, mAppWidgetId, instagramUser.getFollowers());
                saveFollowing(InstagramConfiguration.this, mAppWidgetId, instagramUser.getFollowing());
            }
            // The refresh reads the name just saved, so it runs only after the preferences above
            // are committed.
            new InstFollowersWidget.UpdateTask(mAppWidgetId, InstagramConfiguration.this, loadNamePref(InstagramConfiguration.this, mAppWidgetId)).execute();
            // Closes the selector before finishing so the dialog is not left attached to a
            // finishing activity.
            insPageListDialog.dismiss();
            returnOkAndFinish();
        }
    }
}
