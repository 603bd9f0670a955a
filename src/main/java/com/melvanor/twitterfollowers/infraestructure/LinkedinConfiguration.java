/*
 * Lets the user bind a home-screen widget to a LinkedIn company by name and pick a display color,
 * then keeps those choices in one private SharedPreferences file under keys that end with the
 * widget id. onCreate reads the widget id from the launching intent, loads the saved name and
 * color, and wires up the color picker. The save menu item, or the keyboard Done action, starts
 * TestnameTask, which calls testConnectionAndSave off the main thread. That method either saves
 * only the color when the name is unchanged, or looks the company up, records the widget id in a
 * '#'-separated list and stores name, id, color and follower count before finishing with
 * RESULT_OK. The static load, save and delete helpers let other classes read and clear the same
 * per-widget entries.
 */
package com.melvanor.twitterfollowers.infraestructure;

import android.app.Activity;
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

import com.google.code.linkedinapi.schema.Company;
import com.melvanor.twitterfollowers.R;
import com.melvanor.twitterfollowers.colorpicker.Utils;
import com.melvanor.twitterfollowers.colorpicker.calendarstock.ColorPickerDialog;
import com.melvanor.twitterfollowers.colorpicker.calendarstock.ColorPickerSwatch;
import com.melvanor.twitterfollowers.homewidget.LinCoFollowersWidget;
import com.melvanor.twitterfollowers.util.io.CompanyGetter;
import com.melvanor.twitterfollowers.view.activity.ToolbarBaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Activity whose result tells the widget host whether configuration succeeded; the result starts
 * as RESULT_CANCELED and becomes RESULT_OK only in returnOkAndFinish.
 */
public class LinkedinConfiguration extends ToolbarBaseActivity {
    /**
     * Preferences file shared by every LinkedIn widget; each per-widget key below is stored with
     * the widget id appended, e.g. company_name with id 42 gives the key company_name42.
     */
    private static final String PREFS_NAME = "linCoFollowersWidget_prefs";
    private static final String LIN_PAGE_NAME_KEY = "company_name";
    private static final String LIN_PAGE_ID_KEY = "company_id";
    private static final String LIN_PAGE_LINK_KEY = "company_link";
    private static final String LIN_PAGE_FANS_NAME_KEY = "fans";
    private static final String LIN_PAGE_COLOR_KEY = "color";
    /**
     * Holds the string "true" or "false"; loadIsUpdatingPref maps any other value, and a missing
     * key, to "false".
     */
    private static final String LIN_IS_UPDATING_NAME_KEY = "is_updating";
    public static final String BUG_REPORT_URL = "http://bugs.example/android/bugs/server.php";
    /**
     * Single key with no id suffix, whose value lists every configured widget id, each followed by
     * '#', e.g. "7#12#".
     */
    private static final String LINKEDIN_WIDGET_IDS_LIST = "linkedin_widget_ids_list";
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent supplies an id, and onCreate finishes
     * the activity in that case.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private EditText linCompanyNameEdit;
    private ProgressDialog pDialog;
    private AlertDialog alert;

    /**
     * Parallel arrays: mColor[i] is the color shown under the label mColorStrings[i], and the
     * stored color preference is that label, not the int.
     */
    Integer[] mColor;
    String[] mColorStrings;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else so that leaving by back, or finishing early, reports
        // cancellation; only returnOkAndFinish replaces it.
        setResult(RESULT_CANCELED);
        mColor = Utils.ColorUtils.colorChoice(this, false);
        mColorStrings = getResources().getStringArray(R.array.default_color_choice_string_values);
        int color = getResources().getColor(R.color.linkedin_color);
        getToolbar().setBackgroundDrawable(new ColorDrawable(color));

        pDialog = new ProgressDialog(this);
        linCompanyNameEdit = findViewById(R.id.company_name);

        // True only when the intent carries a from_app extra set to true; it turns on the
        // toolbar's back navigation.
        boolean fromApp = false;

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            fromApp =  extras.getBoolean("from_app", false);
        }
        if(fromApp){
            enableBackNavigation();
        }
        // finish() only schedules closing the activity, so the rest of onCreate still runs with
        // the invalid id.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // A new widget gets an empty string here; testConnectionAndSave later compares the edited
        // text against this same stored value to decide whether a lookup is needed.
        linCompanyNameEdit.setText(loadNamePref(LinkedinConfiguration.this, mAppWidgetId));

        linCompanyNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard Done action does what the save menu item does, empty-name check
                // included.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    getToolbar().getMenu().performIdentifierAction(R.id.menu_save, 0);
                    handled = true;
                }
                return handled;
            }
        });





        // Must run after mColor and mColorStrings are loaded, since it indexes both.
        initSelectedColor();
        findViewById(R.id.menurow_square).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColorPicker();
            }
        });
        findViewById(R.id.color_selector_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColorPicker();
            }
        });

    }

    /**
     * Finds the index of the chosen color in mColor and shows the label at the same index in
     * mColorStrings, so both arrays must keep the same length and order. E.g. picking mColor[2]
     * sets the title to mColorStrings[2], and that label is what gets saved.
     */
    ColorPickerSwatch.OnColorSelectedListener colorcalendarListener = new ColorPickerSwatch.OnColorSelectedListener(){
        @Override
        public void onColorSelected(int color) {
            int pos = 0;
            for (int colorInArray : Arrays.asList(mColor)){
                if(colorInArray == color){
                    break;
                }
                pos ++;
            }
            ((TextView)findViewById(R.id.menurow_title)).setText(mColorStrings[pos]);
            findViewById(R.id.menurow_square).setBackgroundColor(color);
        }
    };
    /**
     * Opens the picker over the mColor palette, large on tablets and small otherwise; the
     * selection comes back through colorcalendarListener.
     */
    private void showColorPicker(){
        ColorPickerDialog colorcalendar = ColorPickerDialog.newInstance(R.string.color_picker_default_title,
                mColor,
                0x99CC00,
                5,
                Utils.isTablet(this) ? ColorPickerDialog.SIZE_LARGE : ColorPickerDialog.SIZE_SMALL);
        colorcalendar.setOnColorSelectedListener(colorcalendarListener);

        colorcalendar.show(getFragmentManager(), "cal");
    }
    /**
     * Restores the saved color label for this widget. If the stored label equals an entry of
     * mColorStrings, that label and its mColor value are shown. Otherwise, including the empty
     * string a new widget gets, the first label is shown with Utils.ColorUtils.getInitialColor().
     */
    private void initSelectedColor(){
        String selectedcolor = loadColorPref(this, mAppWidgetId);
        int pos = 0;
        boolean found = false;
        for (String colorString : mColorStrings){
            if(selectedcolor.equals(colorString)){
                found = true;
                break;
            }
            pos++;
        }
        if(found){
            ((TextView)findViewById(R.id.menurow_title)).setText(mColorStrings[pos]);
            findViewById(R.id.menurow_square).setBackgroundColor(mColor[pos]);
        } else {
            ((TextView)findViewById(R.id.menurow_title)).setText(mColorStrings[0]);
            findViewById(R.id.menurow_square).setBackgroundColor(Utils.ColorUtils.getInitialColor());
        }
    }

    @Override
    protected int getLayoutResource(){
      return R.layout.lin_configuration;
    };
    /**
     * Runs the check-and-save step in the background, then reports failures on the main thread.
     * exist carries the code from testConnectionAndSave: 1 saved, 0 company not found, 3
     * connection error.
     */
    private class TestnameTask extends AsyncTask<Void, String, Void> {
        private Context context;
        private int exist = 0;

        public TestnameTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            exist = testConnectionAndSave(context);
            // On success the widget is refreshed right away with the name just stored, through a
            // separate UpdateTask.
            if (exist == 1){
                new LinCoFollowersWidget.UpdateTask(mAppWidgetId, context, loadNamePref(context, mAppWidgetId)).execute();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                if (this.exist == 0){
                        showAlertDialog(context, "Company name does not exist");
                }  else if(this.exist == 3) {
                        showAlertDialog(context, "Connection error");
                }
                cancelDialog();
            }  catch (Exception e) {
                // If showing the alert or dismissing the dialog throws, the widget's updating flag
                // is reset to "false".
                saveIsUpdatingPref(context, mAppWidgetId, "false");

            }
        }


    }

    /**
     * Returns 1 after saving and finishing, 0 when the lookup finds no such company, and 3 when
     * the lookup throws. An unchanged name skips CompanyGetter and saves only the color label;
     * e.g. changing just the color of a widget already set to a company returns 1 with no network
     * lookup.
     */
    private int testConnectionAndSave(Context context){
        int result;
        String company = linCompanyNameEdit.getText().toString();
        if(company.equals(loadNamePref(context, mAppWidgetId))) {
            //Name has not changed, just color
            saveColorPref(LinkedinConfiguration.this, mAppWidgetId, ((TextView) findViewById(R.id.menurow_title)).getText().toString());
            returnOkAndFinish();
            result = 1;
        }else {
            // Preset to 3 so that an exception thrown by the lookup leaves the connection-error
            // code.
            result = 3;
            //It is not the same name, so test it
            try {
                Company comp = CompanyGetter.getCompany(company, context);
                if (CompanyGetter.existCompany(comp)) {
                    // Adds the id only once, so reconfiguring the same widget does not repeat it
                    // in the '#' list.
                    List<Integer> widgetIds = getLinkedinWidgetIdList(LinkedinConfiguration.this);
                    if (!widgetIds.contains(mAppWidgetId)) {
                        saveLinkedinWidgetIdInList(LinkedinConfiguration.this, mAppWidgetId);
                    }

                    saveIdPref(LinkedinConfiguration.this, mAppWidgetId, comp.getName());
                    // Stores the name as the lookup returned it rather than the typed text, and
                    // the next unchanged-name comparison uses that stored form.
                    saveNamePref(LinkedinConfiguration.this, mAppWidgetId, comp.getName());
                    saveColorPref(LinkedinConfiguration.this, mAppWidgetId, ((TextView) findViewById(R.id.menurow_title)).getText().toString());
                    // The follower count is stored as text; loadFansPref returns "?" until this is
                    // written.
                    saveFansPref(LinkedinConfiguration.this, mAppWidgetId, String.valueOf(comp.getNumFollowers()));


                    returnOkAndFinish();
                    result = 1;
                } else {
                    result = 0;
                }
            } catch (Exception e) {//Connection error, result stays 3

            }
        }
        return result;
    }
    /**
     * Shows a modal message that only its Ok button closes; the built dialog is kept in alert.
     */
    public void showAlertDialog(Context context, String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.cancel();
                            }
                        });
        alert = builder.create();
        alert.show();
    }

    /**
     * Indeterminate loading dialog shown by the save action just before TestnameTask starts;
     * cancelDialog closes it.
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
     * Sends the widget id back with RESULT_OK, which the widget host reads as a finished
     * configuration, and closes the activity.
     */
    private void returnOkAndFinish() {
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }
    /**
     * save the company name
     */
    public static void saveNamePref(Context context, int mAppWidgetId, String company) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE).edit();
        if (prefs != null) {
            prefs.putString(LIN_PAGE_NAME_KEY + mAppWidgetId, company);
            prefs.commit();
        }
    }

    /**
     * return the linkedin page name of the widget with ID = appWidgetId
     */
    public static String loadNamePref(Context context, int appWidgetId) {
        String linCompanyName = "";
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            linCompanyName = prefs.getString(LIN_PAGE_NAME_KEY + appWidgetId, null);
            linCompanyName = linCompanyName != null ? linCompanyName : "";
        }
        return linCompanyName;
    }

    public static void deleteNamePref(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(PREFS_NAME, 0);
        if (config != null) {
            SharedPreferences.Editor configEditor = config.edit();
            configEditor.remove(LIN_PAGE_NAME_KEY + appWidgetId);
            configEditor.commit();
        }
    }


    /**
     * save the company id
     */
    public static void saveIdPref(Context context, int mAppWidgetId, String id) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE).edit();
        if (prefs != null) {
            prefs.putString(LIN_PAGE_ID_KEY + mAppWidgetId, id);
            prefs.commit();
        }
    }

    /**
     * return the linkedin page id of the widget with ID = appWidgetId
     */
    public static String loadIdPref(Context context, int appWidgetId) {
        // Same pattern as loadNamePref: a missing id key comes back as an empty string.
        String linPageId = "";
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            linPageId = prefs.getString(LIN_PAGE_ID_KEY + appWidgetId, null);
            linPageId = linPageId != null ? linPageId : "";
        }
        return linPageId;
    }

    /**
     * save the company color
     */

    public static void saveColorPref(Context context, int widgetId, String color) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE).edit();
        if (prefs != null) {
            prefs.putString(LIN_PAGE_COLOR_KEY + widgetId, color);
            prefs.commit();
        }
    }

    /**
     * return the linkedin page color of the widget with ID = appWidgetId
     */
    public static String loadColorPref(Context context, int appWidgetId) {
        String linPageColor = "";
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            linPageColor = prefs.getString(LIN_PAGE_COLOR_KEY + appWidgetId, null);
            linPageColor = linPageColor != null ? linPageColor : "";
        }
        return linPageColor;
    }



    public static void deleteColorPref(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(PREFS_NAME, 0);
        if (config != null) {
            SharedPreferences.Editor configEditor = config.edit();
            configEditor.remove(LIN_PAGE_COLOR_KEY + appWidgetId);
            configEditor.commit();
        }
    }

    public static void deleteLinkPref(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(PREFS_NAME, 0);
        if (config != null) {
            SharedPreferences.Editor configEditor = config.edit();
            configEditor.remove(LIN_PAGE_LINK_KEY + appWidgetId);
            configEditor.commit();
        }
    }

    /**
     * Save the current page link
     */
    public static void saveLinkPref(Context context, int widgetId, String pageLink) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE).edit();
        if (prefs != null) {
            prefs.putString(LIN_PAGE_LINK_KEY + widgetId, pageLink);
            prefs.commit();
        }
    }

    /**
     * Return the page link of the widget with ID = appWidgetId
     */
    public static String loadLinkPref(Context context, int appWidgetId) {
        // A missing link key comes back as an empty string.
        String linPageLink = "";
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            linPageLink = prefs.getString(LIN_PAGE_LINK_KEY + appWidgetId, null);
            linPageLink = linPageLink != null ? linPageLink : "";
        }
        return linPageLink;
    }

    public static void deleteIdPref(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(PREFS_NAME, 0);
        if (config != null) {
            SharedPreferences.Editor configEditor = config.edit();
            configEditor.remove(LIN_PAGE_ID_KEY + appWidgetId);
            configEditor.commit();
        }
    }

    /**
     * Save the current number of fans
     */
    public static void saveFansPref(Context context, int widgetId, String fans) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE).edit();
        if (prefs != null) {
            prefs.putString(LIN_PAGE_FANS_NAME_KEY + widgetId, fans);
            prefs.commit();
        }
    }

    /**
     * Return the number of fans of the widget with ID = appWidgetId
     */
    public static String loadFansPref(Context context, int appWidgetId) {
        // Unlike the other loaders, this falls back to "?" when no count is stored.
        String fans = "?";
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            fans = prefs.getString(LIN_PAGE_FANS_NAME_KEY + appWidgetId, null);
            fans = fans != null ? fans : "?";
        }
        return fans;
    }

    public static void deleteFansPref(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(PREFS_NAME, 0);
        if (config != null) {
            SharedPreferences.Editor configEditor = config.edit();
            configEditor.remove(LIN_PAGE_FANS_NAME_KEY + appWidgetId);
            configEditor.commit();
        }
    }

    public static void saveIsUpdatingPref(Context context, int widgetId, String isUpdating) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE).edit();
        if (prefs != null) {
            prefs.putString(LIN_IS_UPDATING_NAME_KEY + widgetId, isUpdating);
            prefs.commit();
        }
    }

    public static String loadIsUpdatingPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        // A missing key, or any stored value other than exactly "true", comes back as "false".
        String isUpdating = prefs.getString(LIN_IS_UPDATING_NAME_KEY + appWidgetId, "false");
        return (isUpdating != null && isUpdating.equals("true")) ? "true" : "false";
    }

    public static void deleteIsUpdatingPref(Context context, int appWidgetId) {
        SharedPreferences config = context.getSharedPreferences(PREFS_NAME, 0);
        if (config != null) {
            SharedPreferences.Editor configEditor = config.edit();
            configEditor.remove(LIN_IS_UPDATING_NAME_KEY + appWidgetId);
            configEditor.commit();
        }
    }

    /**
     * Delete all the preferences which contains the id
     */
    public static void deletePrefs(Context context, int appWidgetId) {
        // Clears the six per-widget keys for this id; the id itself stays in the '#' list until
        // removeLinkedinWidgetIdInList is called.
        deleteFansPref(context, appWidgetId);
        deleteNamePref(context, appWidgetId);
        deleteIdPref(context, appWidgetId);
        deleteLinkPref(context, appWidgetId);
        deleteIsUpdatingPref(context, appWidgetId);
        deleteColorPref(context,appWidgetId);
    }

    /**
     * Appends without checking for duplicates, so testConnectionAndSave checks
     * getLinkedinWidgetIdList first. E.g. a stored "7#" with id 12 becomes "7#12#".
     */
    public static void saveLinkedinWidgetIdInList(Context context, int mAppWidgetId) {
        SharedPreferences.Editor prefsEdit = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefsEdit != null) {
            String widgetIdList = prefs.getString(LINKEDIN_WIDGET_IDS_LIST, "");
            widgetIdList += mAppWidgetId + "#";
            prefsEdit.putString(LINKEDIN_WIDGET_IDS_LIST, widgetIdList);
            prefsEdit.commit();
        }
    }


    /**
     * Rebuilds the list without the given id. E.g. "7#12#" splits to [7, 12], removing "12" leaves
     * [7], and the rewrite gives "7#". List.remove(Object) drops only the first matching entry,
     * and empty segments are skipped so that no stray '#' is written.
     */
    public static void removeLinkedinWidgetIdInList(Context context, int mAppWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor prefsEdit = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (prefs != null && prefsEdit != null) {
            String linkedinWidgetId = "";
            String widgetIdList = prefs.getString(LINKEDIN_WIDGET_IDS_LIST, "");
            String[] splittedIds = widgetIdList.split("#");
            List<String> stringsSplittedIds = new ArrayList<String>(Arrays.asList(splittedIds));
            stringsSplittedIds.remove(String.valueOf(mAppWidgetId));
            for (String stringsSplittedId : stringsSplittedIds) {
                if (!stringsSplittedId.equals("")) {
                    linkedinWidgetId += stringsSplittedId + "#";
                }
            }
            prefsEdit.putString(LINKEDIN_WIDGET_IDS_LIST, linkedinWidgetId);
            prefsEdit.commit();
        }

    }

    /**
     * Parses the '#' list into integers. An empty stored string splits into one empty segment,
     * which is skipped, so the result is an empty list; "7#12#" gives [7, 12].
     */
    public static List<Integer> getLinkedinWidgetIdList(Context context) {
        List<Integer> linkedinWidgetIdList = new ArrayList<Integer>();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            String[] splitIds = prefs.getString(LINKEDIN_WIDGET_IDS_LIST, "").split("#");
            for (String splitId : splitIds) {
                if (!splitId.equals("")) {
                    linkedinWidgetIdList.add(Integer.valueOf(splitId));
                }
            }
        }
        return linkedinWidgetIdList;
    }
    /**
     * The toolbar home arrow, shown only when opened with from_app, acts like back, which leaves
     * the result as RESULT_CANCELED.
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
        }

        return result;
    }
    /**
     * The save item rejects an empty name with a toast and starts nothing. Otherwise it shows the
     * loading dialog and runs TestnameTask, whose onPostExecute dismisses that dialog. The
     * keyboard Done action triggers this same item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_save);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                String pageNameString = linCompanyNameEdit.getText().toString();
                if (pageNameString.isEmpty()) {
                    Toast.makeText(LinkedinConfiguration.this, getString(R.string.empty), Toast.LENGTH_SHORT).show();
                } else {
                    showDialog();
                    new TestnameTask(LinkedinConfiguration.this).execute();
                }
                return true;
            }
        });


        return super.onCreateOptionsMenu(menu);
    }
}
