/*
 * Configuration screen for a home-screen widget that shows a page's like count. It reads the
 * widget id from the launching intent, lets the user type a page name and pick a color, and on
 * save looks the page up off the main thread. The save menu item, or the keyboard's done action,
 * starts TestnameTask, which calls testConnectionAndSave: a single matching page is stored at
 * once, while several matches open a chooser whose pick runs FacebookPageItemAsyncTask to store
 * it. All per-widget settings live in one private SharedPreferences file, keyed by a fixed prefix
 * plus the widget id, and the static helpers let other code read, write and delete them. The
 * activity reports RESULT_OK with the widget id only once a page is stored or the name is
 * unchanged; otherwise the cancel result set in onCreate stands.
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
import com.melvanor.twitterfollowers.homewidget.FbPageLikesWidget;
import com.melvanor.twitterfollowers.model.entities.FbPage;
import com.melvanor.twitterfollowers.util.io.FbPageGetter;
import com.melvanor.twitterfollowers.view.activity.ToolbarBaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class FbConfiguration extends ToolbarBaseActivity {

    /**
     * One preference file holds the settings of every widget instance. Each per-widget key is a
     * prefix below followed by the widget id, so the name of widget 7 is stored under
     * "fbpage_name7".
     */
    private static final String PREFS_NAME = "FacebookPageFansWidget_prefs";
    private static final String FBLIKE_LIKES = "fbpage_likes";
    public static final String FB_PAGE_ID_KEY = "fbpage_id";
    private static final String FB_PAGE_NAME_KEY = "fbpage_name";
    private static final String FB_PAGE_COLOR_KEY = "color";
    private static final String FB_PAGE_LINK_KEY = "fbpage_link";
    private static final String FB_PAGE_FANS_NAME_KEY = "fans";
    private static final String FB_IS_UPDATING_NAME_KEY = "is_updating";
    public static final String BUG_REPORT_URL = "http://www.appmaker.example/android/bugs/server.php";
    /**
     * Unlike the other keys, this one is not suffixed by an id: it holds the ids of all configured
     * widgets as a single '#'-terminated string.
     */
    public static final String FB_PAGE_WIDGET_IDS_LIST = "fbpage_widget_ids_list";

    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID, and
     * onCreate finishes the activity in that case.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private EditText fbPageNameEdit;
    private ProgressDialog pDialog;
    private AlertDialog alert;
    /**
     * Filled only when the last search returned more than one page, and reset at the start of
     * every testConnectionAndSave. TestnameTask and showPageSelector read it to decide whether the
     * chooser is needed.
     */
    private List<FbPage> pages = new ArrayList<>();

    AlertDialog fbPageListDialog;
    /**
     * mColor and mColorStrings are parallel arrays: index i of the name array labels the color at
     * index i. The stored color preference is the name, not the int.
     */
    Integer[] mColor;
    String[] mColorStrings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In the widget configuration contract, a canceled result makes the host drop the new
        // widget, so anything other than a successful save, including backing out, leaves it
        // unadded.
        setResult(RESULT_CANCELED);
        mColor = Utils.ColorUtils.colorChoice(this, false);
        mColorStrings = getResources().getStringArray(
                R.array.default_color_choice_string_values);
        int color = getResources().getColor(R.color.facebook_color);
        getToolbar().setBackgroundDrawable(new ColorDrawable(color));


        pDialog = new ProgressDialog(this);
        fbPageNameEdit = findViewById(R.id.fbpage_name);

        boolean fromApp = false;
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // When the "from_app" extra is true the toolbar gets back navigation, which
            // onOptionsItemSelected maps to onBackPressed.
            fromApp = extras.getBoolean("from_app", false);
        }
        if(fromApp){
            enableBackNavigation();
        }
        // finish() does not return, so the setup below still runs before the activity closes.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {

            finish();
        }

        // Pre-filling with the stored name matters later: testConnectionAndSave treats an
        // unchanged name as needing no lookup and saves only the color.
        fbPageNameEdit.setText(loadNamePref(this, mAppWidgetId));

        fbPageNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the done action is consumed; other editor actions fall through to the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Does what the save menu item does, empty-name check included.
                    getToolbar().getMenu().performIdentifierAction(R.id.menu_save, 0);
                    handled = true;
                }
                return handled;
            }
        });


        // Must run after mColor and mColorStrings are loaded above, because it indexes both
        // arrays.
        initSelectedColor();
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
        // The picker is built from mColor with a large swatch size on tablets and a small one
        // otherwise; colorcalendarListener updates the color row once a swatch is chosen.
        ColorPickerDialog colorcalendar = ColorPickerDialog
                .newInstance(R.string.color_picker_default_title,
                        mColor, 0x99CC00, 5, Utils.isTablet(FbConfiguration.this) ? ColorPickerDialog.SIZE_LARGE : ColorPickerDialog.SIZE_SMALL);

        colorcalendar.setOnColorSelectedListener(colorcalendarListener);
        colorcalendar.show(getFragmentManager(), "cal");
    }

    /**
     * Maps the stored color name back to its index in mColorStrings. If the stored name equals
     * mColorStrings[2], pos ends at 2; if no color was ever stored, loadColorPref returns "", no
     * entry matches, and index 5 is shown as the default.
     */
    private void initSelectedColor() {
        String selectedcolor = loadColorPref(FbConfiguration.this, mAppWidgetId);
        int pos = 0;
        boolean found = false;
        for (String colorString : mColorStrings) {
            // selectedcolor is never null here because loadColorPref turns a missing value into
            // "".
            if (selectedcolor.equals(colorString)) {
                found = true;
                break;
            }
            pos++;
        }
        if (found) {

            ((TextView) findViewById(R.id.menurow_title)).setText(mColorStrings[pos]);
            findViewById(R.id.menurow_square).setBackgroundColor(mColor[pos]);
        } else {

            ((TextView) findViewById(R.id.menurow_title)).setText(mColorStrings[5]);
            findViewById(R.id.menurow_square).setBackgroundColor(mColor[5]);
        }

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fb_configuration;
    }

    /**
     * Runs on the AsyncTask worker thread. It returns true in three cases: the name is unchanged
     * (only the color is saved), exactly one result passes both page checks (everything is saved),
     * or the search gave several results (they are kept in pages). It returns false for no result,
     * a single result that fails a page check, or on a JSONException.
     */
    private boolean testConnectionAndSave(Context context) {

        boolean connected = false;
        String fbPage = fbPageNameEdit.getText().toString();
        // Clearing the field first keeps a previous multi-result search from reopening the chooser
        // after this run.
        this.pages=new ArrayList<>();

        // An unchanged name skips the network entirely. Pages stays empty, so TestnameTask still
        // starts a widget refresh with the stored name.
        if (fbPage.equals(loadNamePref(context, mAppWidgetId))) {
            connected = true;
            saveColorPref(FbConfiguration.this, mAppWidgetId, ((TextView) findViewById(R.id.menurow_title)).getText().toString());
            returnOkAndFinish();
        } else {
            try {
                // This local list shadows the field, and only the several-results branch below
                // copies it into this.pages.
                List<FbPage> pages = FbPageGetter.searchFbPage(fbPage, context);
                if (pages.size() == 1) {
                    FbPage page = pages.get(0);

                    if (FbPageGetter.isFacebookPage(page)) {

                        // A page that fails this check leaves connected false, so the caller shows
                        // the error alert.
                        if (FbPageGetter.existFanPage(page)) {

                            // saveFbLikesWidgetIdInList does not check for duplicates, so the id
                            // is added only if it is not already in the list.
                            if (!getFbLikesWidgetIdList(FbConfiguration.this).contains(mAppWidgetId)) {
                                saveFbLikesWidgetIdInList(FbConfiguration.this, mAppWidgetId);
                            }

                            connected = true;
                            saveIdPref(FbConfiguration.this, mAppWidgetId, page.getId());
                            // The stored name is the capitalized page name, not the typed text. On
                            // the next open the field shows this form, and leaving it as is counts
                            // as unchanged.
                            saveNamePref(FbConfiguration.this, mAppWidgetId, FbPageGetter.capitalize(page.getName()));
                            saveLinkPref(FbConfiguration.this, mAppWidgetId, page.getLink());
                            // The color is saved as the text of the title row, one of
                            // mColorStrings, which is the form initSelectedColor matches on the
                            // next open.
                            saveColorPref(FbConfiguration.this, mAppWidgetId, ((TextView) findViewById(R.id.menurow_title)).getText().toString());

                            saveFansPref(FbConfiguration.this, mAppWidgetId, page.getLikes());
                            returnOkAndFinish();
                        }
                    }
                    else {
                        connected = false;
                    }
                } else if (pages.size() > 1) {
                    // Several results are kept for the page selector. No result leaves connected
                    // false, so the alert shows.
                    this.pages = pages;
                    connected = true;
                }


            } catch (JSONException e) {
                connected = false;
            }
        }

        return connected;
    }

    /**
     * Stored under its own "fbpage_likes" key, separate from the fans key that saveFansPref
     * writes.
     */
    public static void saveLikes(Context context, int mAppWidgetId, String likes) {
        SharedPreferences.Editor prefs = getSharedPreferences(context).edit();
        if (prefs != null) {
            prefs.putString(FBLIKE_LIKES + mAppWidgetId, likes);
            prefs.commit();
        }

    }

    /**
     * Returns "0" when nothing has been stored for this widget.
     */
    public static String getLikes(Context context, int mAppWidgetId) {
        String likes = "0";
        SharedPreferences prefs = getSharedPreferences(context);
        if (prefs != null) {
            likes = prefs.getString(FBLIKE_LIKES + mAppWidgetId, "0");
            if (likes == null)
                likes = "0";
        }
        return likes;
    }

    /**
     * Reads the same key as loadNamePref and returns "" when the key is missing.
     */
    public static String getPageName(Context context, int mAppWidgetId) {
        String name = "";
        SharedPreferences prefs = getSharedPreferences(context);
        if (prefs != null) {
            name = prefs.getString(FB_PAGE_NAME_KEY + mAppWidgetId, "");
            if (name == null)
                name = "";
        }
        return name;
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE, the same mode every helper here uses.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, 0);
    }

    /**
     * The dialog is not cancelable by back or outside taps; only the Ok button closes it. The
     * field alert keeps the most recent dialog.
     */
    public void showAlertDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Page name does not exist or connection was lost")
                .setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        alert = builder.create();
        alert.show();
    }

    /**
     * Same dialog as the overload above, with the caller's message in place of the fixed text.
     */
    public void showAlertDialog(Context context, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        alert = builder.create();
        alert.show();
    }

    /**
     * Runs testConnectionAndSave on the background thread, then, on the UI thread, shows the error
     * alert, dismisses the progress dialog or opens the page chooser.
     */
    private class TestnameTask extends AsyncTask<Void, String, Void> {

        private Context context;
        private boolean exist = false;

        public TestnameTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // When exist is true and pages is empty, a page was just stored or the name was
            // unchanged, so the widget refresh starts here with the stored name. When pages is not
            // empty, the refresh waits until the user picks a page.
            exist = testConnectionAndSave(context);
            if (exist) {
                if (pages.size() == 0) {
                    new FbPageLikesWidget.UpdateTask(mAppWidgetId, context, loadNamePref(context, mAppWidgetId)).execute();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Covers no result, a failed page check and a JSONException, because
                // testConnectionAndSave returns false for each of them.
                if (!exist) {
                    showAlertDialog(context);
                }
                // Dismisses the progress dialog that showDialog opened before this task started.
                cancelDialog();
                // Several search results leave exist true with pages filled, so the user must
                // choose one before anything is stored.
                if (exist && pages.size() > 0) {
                    showPageSelector();
                }
            } catch (Exception e) {
                // Any exception while showing or dismissing dialogs is caught and only resets this
                // widget's is_updating flag to "false".
                FbConfiguration.saveIsUpdatingPref(context, mAppWidgetId, "false");
            }

        }
    }

    /**
     * Runs after the user picks a row in the chooser: it fetches the chosen page in the
     * background, then stores its settings, registers the widget id, refreshes the widget and
     * finishes with RESULT_OK.
     */
    private class FacebookPageItemAsyncTask extends AsyncTask<Void, String, Void> {

        private Context context;
        private FbPage fbPage;
        FbPage fetchedPage = null;

        public FacebookPageItemAsyncTask(Context context, FbPage fbPage) {
            this.context = context;
            this.fbPage = fbPage;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!loadNamePref(FbConfiguration.this, mAppWidgetId).equals(null)) {
                try {
                    // Fetches the full page by name. If that throws, fetchedPage stays null and
                    // the fields from the search result are saved instead.
                    fetchedPage = FbPageGetter.getFbPage(fbPage.getName(), context);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Registers the widget id only once, as in testConnectionAndSave.
            if (!getFbLikesWidgetIdList(FbConfiguration.this).contains(mAppWidgetId)) {
                saveFbLikesWidgetIdInList(FbConfiguration.this, mAppWidgetId);
            }
            if (fetchedPage != null) {
                saveIdPref(FbConfiguration.this, mAppWidgetId, fetchedPage.getId());
                // The name always comes from the chosen search result, while the id, link and like
                // count come from the fetched page.
                saveNamePref(FbConfiguration.this, mAppWidgetId, FbPageGetter.capitalize(fbPage.getName()));
                saveColorPref(FbConfiguration.this, mAppWidgetId, ((TextView) findViewById(R.id.menurow_title)).getText().toString());
                saveLinkPref(FbConfiguration.this, mAppWidgetId, fetchedPage.getLink());
                saveFansPref(FbConfiguration.this, mAppWidgetId, fetchedPage.getLikes());

            } else {
                saveIdPref(FbConfiguration.this, mAppWidgetId, fbPage.getId());
                saveNamePref(FbConfiguration.this, mAppWidgetId, FbPageGetter.capitalize(fbPage.getName()));
                saveColorPref(FbConfiguration.this, mAppWidgetId, ((TextView) findViewById(R.id.menurow_title)).getText().toString());
                saveLinkPref(FbConfiguration.this, mAppWidgetId, fbPage.getLink());
                saveFansPref(FbConfiguration.this, mAppWidgetId, fbPage.getLikes());
            }
            // The refresh uses the name just stored, which is the capitalized form.
            new FbPageLikesWidget.UpdateTask(mAppWidgetId, FbConfiguration.this, loadNamePref(FbConfiguration.this, mAppWidgetId)).execute();
            // The chooser must be closed before finishing; it was created by showPageSelector,
            // which always runs before this task.
            fbPageListDialog.dismiss();
            returnOkAndFinish();

        }
    }

    /**
     * Lists the pages from the last multi-result search. Row i shows the name and category of
     * pages.get(i), so the index passed to the click listener maps straight back to a page.
     */
    private void showPageSelector() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select a Page");
        CharSequence[] choiceList = new CharSequence[pages.size()];

        for (int i = 0; i < pages.size(); i++) {
            choiceList[i] = pages.get(i).getName() + "\n" + pages.get(i).getCategory();


        }

        // -1 means no row starts selected. There is no confirm button, so a tap on a row starts
        // the fetch at once.
        int selected = -1;
        builder.setSingleChoiceItems(choiceList, selected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                FbPage fbPage = pages.get(which);
                FacebookPageItemAsyncTask task = new FacebookPageItemAsyncTask(FbConfiguration.this, fbPage);

                task.execute();
            }
        });

        fbPageListDialog = builder.create();
        fbPageListDialog.show();
    }

    /**
     * Indeterminate spinner shown while TestnameTask runs; TestnameTask's onPostExecute calls
     * cancelDialog to close it.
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
     * The host reads EXTRA_APPWIDGET_ID from the result intent. RESULT_OK replaces the canceled
     * result set in onCreate, so the widget is kept.
     */
    private void returnOkAndFinish() {

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);

        finish();
    }

    /**
     * Each save helper here writes one key with commit(), which finishes writing before it
     * returns.
     */
    public static void saveColorPref(Context context, int mAppWidgetId, String color) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        if (prefs != null) {
            prefs.putString(FB_PAGE_COLOR_KEY + mAppWidgetId, color);
            prefs.commit();
        }
    }

    /**
     * Returns "" when no color is stored, which initSelectedColor treats as no match and answers
     * with the default color.
     */
    public static String loadColorPref(Context context, int appWidgetId) {
        String color = "";
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            color = prefs.getString(FB_PAGE_COLOR_KEY + appWidgetId, null);
            if (color == null)
                color = "";
        }
        return color;
    }

    public static void saveNamePref(Context context, int mAppWidgetId, String fbPage) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        if (prefs != null) {
            prefs.putString(FB_PAGE_NAME_KEY + mAppWidgetId, fbPage);
            prefs.commit();
        }
    }

    /**
     * Never returns null: a missing name becomes "", and testConnectionAndSave compares the typed
     * text against this value.
     */
    public static String loadNamePref(Context context, int appWidgetId) {
        String name = "";
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            name = prefs.getString(FB_PAGE_NAME_KEY + appWidgetId, null);
            if (name == null)
                name = "";
        }
        return name;
    }

    public static void deleteNamePref(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(PREFS_NAME, 0);
        if (config != null) {
            SharedPreferences.Editor configEditor = config.edit();
            configEditor.remove(FB_PAGE_NAME_KEY + appWidgetId);
            configEditor.commit();
        }
    }

    public static void saveIdPref(Context context, int mAppWidgetId, String id) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        if (prefs != null) {
            prefs.putString(FB_PAGE_ID_KEY + mAppWidgetId, id);
            prefs.commit();
        }
    }

    // Widget ids are stored as one string, each id followed by '#'
    public static void saveFbLikesWidgetIdInList(Context context, int mAppWidgetId) {
        SharedPreferences.Editor prefsEdit = context.getSharedPreferences(PREFS_NAME, 0).edit();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefsEdit != null) {
            // With "12#" stored and id 34, the new value is "12#34#". An empty store gives "34#".
            String widgetIdList = prefs.getString(FB_PAGE_WIDGET_IDS_LIST, "");
            widgetIdList = widgetIdList + mAppWidgetId + "#";

            prefsEdit.putString(FB_PAGE_WIDGET_IDS_LIST, widgetIdList);
            prefsEdit.commit();
        }
    }

    /**
     * Rebuilds the '#'-terminated list without the given id. With "12#34#" and id 12, the split
     * gives ["12","34"], "12" is removed, and "34#" is written back.
     */
    public static void removeFbLikesWidgetIdInList(Context context, int mAppWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor prefsEdit = context.getSharedPreferences(PREFS_NAME, 0).edit();
        if (prefs != null && prefsEdit != null) {
            String widgetId = prefs.getString(FB_PAGE_WIDGET_IDS_LIST, "");
            String[] splittedIds = widgetId.split("#");
            List<String> stringsSplittedIds = new ArrayList<String>(Arrays.asList(splittedIds));
            // List.remove(Object) removes only the first equal entry, so if an id appears twice,
            // one copy stays.
            stringsSplittedIds.remove(String.valueOf(mAppWidgetId));
            String fbLikesWidgetId = "";
            for (String stringsSplittedId : stringsSplittedIds) {
                // Empty pieces are skipped; an empty store splits into [""], so the result is
                // written back as "".
                if (stringsSplittedId.equals("")) {
                    continue;
                }
                fbLikesWidgetId = fbLikesWidgetId + stringsSplittedId + "#";
            }

            prefsEdit.putString(FB_PAGE_WIDGET_IDS_LIST, fbLikesWidgetId);
            prefsEdit.commit();
        }
    }

    /**
     * Parses the '#'-terminated id list into integers. "12#34#" gives [12, 34], and a missing key
     * gives an empty list because the single empty piece is skipped.
     */
    public static List<Integer> getFbLikesWidgetIdList(Context context) {
        List<Integer> facebookWidgetIdList = new ArrayList<Integer>();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            String widgetId = prefs.getString(FB_PAGE_WIDGET_IDS_LIST, "");
            String[] splittedIds = widgetId.split("#");
            for (String splittedId : splittedIds) {
                if (splittedId.equals("")) {
                    continue;
                }
                facebookWidgetIdList.add(Integer.valueOf(splittedId));
            }
        }
        return facebookWidgetIdList;
    }

    public static String loadIdPref(Context context, int appWidgetId) {
        String name = "";
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            name = prefs.getString(FB_PAGE_ID_KEY + appWidgetId, null);
            if (name == null)
                name = "";
        }
        return name;
    }

    public static void deleteLinkPref(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(PREFS_NAME, 0);
        if (config != null) {
            SharedPreferences.Editor configEditor = config.edit();
            configEditor.remove(FB_PAGE_LINK_KEY + appWidgetId);
            configEditor.commit();
        }
    }

    public static void saveLinkPref(Context context, int mAppWidgetId, String pageLink) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        if (prefs != null) {
            prefs.putString(FB_PAGE_LINK_KEY + mAppWidgetId, pageLink);
            prefs.commit();
        }
    }

    public static String loadLinkPref(Context context, int appWidgetId) {
        String name = "";
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            name = prefs.getString(FB_PAGE_LINK_KEY + appWidgetId, null);
            if (name == null) {
                name = "";
            }
        }
        return name;
    }


    public static void deleteIdPref(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(PREFS_NAME, 0);
        if (config != null) {
            SharedPreferences.Editor configEditor = config.edit();
            configEditor.remove(FB_PAGE_ID_KEY + appWidgetId);
            configEditor.commit();
        }
    }

    public static void saveFansPref(Context context, int mAppWidgetId, String fans) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        if (prefs != null) {
            prefs.putString(FB_PAGE_FANS_NAME_KEY + mAppWidgetId, fans);
            prefs.commit();
        }
    }

    /**
     * Unlike the other loaders, the default here is "?", used when the fan count was never stored.
     */
    public static String loadFansPref(Context context, int appWidgetId) {
        String name = "?";
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            name = prefs.getString(FB_PAGE_FANS_NAME_KEY + appWidgetId, null);
            if (name == null)
                name = "?";
        }
        return name;
    }

    public static void deleteFansPref(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(PREFS_NAME, 0);
        if (config != null) {
            SharedPreferences.Editor configEditor = config.edit();
            configEditor.remove(FB_PAGE_FANS_NAME_KEY + appWidgetId);
            configEditor.commit();
        }
    }

    public static void saveIsUpdatingPref(Context context, int mAppWidgetId, String isUpdating) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        if (prefs != null) {
            prefs.putString(FB_IS_UPDATING_NAME_KEY + mAppWidgetId, isUpdating);
            prefs.commit();
        }
    }

    /**
     * Normalizes the stored text: only exactly "true" gives "true"; a missing key or any other
     * value gives "false".
     */
    public static String loadIsUpdatingPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        String isUpdating = prefs.getString(FB_IS_UPDATING_NAME_KEY + appWidgetId, "false");
        return isUpdating == null ? "false" : isUpdating.equals("true") ? "true" : "false";
    }

    public static void deleteIsUpdatingPref(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(PREFS_NAME, 0);
        if (config != null) {
            SharedPreferences.Editor configEditor = config.edit();
            configEditor.remove(FB_IS_UPDATING_NAME_KEY + appWidgetId);
            configEditor.commit();
        }
    }

    /**
     * Removes the fans, name, id, link and is_updating keys for one widget. The color and likes
     * keys and the widget's entry in the id list stay; removeFbLikesWidgetIdInList removes that
     * entry.
     */
    public static void deletePrefs(Context context, int appWidgetId) {
        deleteFansPref(context, appWidgetId);
        deleteNamePref(context, appWidgetId);
        deleteIdPref(context, appWidgetId);
        deleteLinkPref(context, appWidgetId);
        deleteIsUpdatingPref(context, appWidgetId);
    }

    /**
     * Finds the index of the chosen color in mColor so the row shows its matching name. A color
     * equal to mColor[3] leaves pos at 3, and the title becomes mColorStrings[3].
     */
    ColorPickerSwatch.OnColorSelectedListener colorcalendarListener = new ColorPickerSwatch.OnColorSelectedListener() {
        @Override
        public void onColorSelected(int color) {
            int pos = 0;

            for (int colorInArray : Arrays.asList(mColor)) {
                if (colorInArray == color) {
                    break;
                }
                pos++;
            }
            ((TextView) findViewById(R.id.menurow_title)).setText(mColorStrings[pos]);
            findViewById(R.id.menurow_square).setBackgroundColor(color);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home button, enabled when "from_app" was set, acts like the back
            // button and leaves the canceled result in place.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_menu, menu);
        menu.findItem(R.id.menu_save).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // An empty name shows a toast and starts nothing. Otherwise the spinner opens
                // first and TestnameTask later closes it.
                String pageNameString = fbPageNameEdit.getText().toString();
                if (!pageNameString.isEmpty()) {
                    showDialog();
                    new TestnameTask(FbConfiguration.this).execute();
                }
                else{
                    Toast.makeText(FbConfiguration.this,getString(R.string.empty),Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }


}
