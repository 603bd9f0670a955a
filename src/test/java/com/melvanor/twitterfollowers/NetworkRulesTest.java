/*
 * Checks, under Robolectric, the behaviour that only some networks' widgets and configuration
 * screens have: choosing from a search list, following-count changes, error handling and the
 * widget id list. Each test adds a widget, opens its configuration screen, saves a name and waits
 * on the main looper and the app's threads before asserting stored preferences or the widget's
 * views. The accounts server answers from the ACCOUNTS file, which a test can rewrite with
 * writeAccounts or cut off with server.stop to change what the next lookup returns.
 */
package com.melvanor.twitterfollowers;

import static android.appwidget.AppWidgetManager.ACTION_APPWIDGET_DELETED;
import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.melvanor.twitterfollowers.homewidget.FbPageLikesWidget;
import com.melvanor.twitterfollowers.homewidget.InstFollowersWidget;
import com.melvanor.twitterfollowers.homewidget.LinCoFollowersWidget;
import com.melvanor.twitterfollowers.homewidget.TwitterFollowersWidget;
import com.melvanor.twitterfollowers.infraestructure.FbConfiguration;
import com.melvanor.twitterfollowers.infraestructure.InstagramConfiguration;
import com.melvanor.twitterfollowers.infraestructure.LinkedinConfiguration;
import com.melvanor.twitterfollowers.infraestructure.TwitterConfiguration;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules that only some of the widgets and screens have. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest extends WidgetTest {

    @Test
    public void facebookSearchWithSeveralMatchesOpensThePageList() throws Exception {
        int id = addWidget(FbPageLikesWidget.class, R.layout.fb_widget);
        // "melvanor" matches both Facebook pages only in part, so they are listed in file order as
        // name and category; item 1 is Melvanor Fans, whose id is 3002 and whose likes are 870.
        Activity screen = pickFromList(FbConfiguration.class, id, R.id.fbpage_name, "Select a Page",
                "Melvanor Apps\nSoftware", "Melvanor Fans\nCommunity");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Melvanor Fans", FbConfiguration.loadNamePref(app, id));
        // The likes count is stored as text, not as a number.
        assertEquals("870", FbConfiguration.loadFansPref(app, id));
        assertEquals("3002", FbConfiguration.loadIdPref(app, id));
        assertEquals(Arrays.asList(id), FbConfiguration.getFbLikesWidgetIdList(app));
        awaitRefresh(id);
        assertEquals("Melvanor Fans", text(id, R.id.page_name));
    }

    @Test
    public void instagramSearchWithSeveralMatchesOpensTheUserList() throws Exception {
        int id = addWidget(InstFollowersWidget.class, R.layout.ins_widget);
        // On Instagram "melvanor" is an exact match and is listed first, so item 1 is
        // melvanor_dev, with 95 followers and 40 following.
        Activity screen = pickFromList(InstagramConfiguration.class, id, R.id.ins_user_name, "Select a User",
                "melvanor\nMelvanor Apps", "melvanor_dev\nMelvanor Developers");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The stored name is expected with its first letter in upper case, unlike the server's
        // "melvanor_dev".
        assertEquals("Melvanor_dev", InstagramConfiguration.loadNamePref(app, id));
        assertEquals("95", InstagramConfiguration.loadFansPref(app, id));
        assertEquals("40", InstagramConfiguration.getFollowing(app, id));
        awaitRefresh(id);
        assertEquals("40", text(id, R.id.following_number));
    }

    /** Saves "melvanor", checks the list of matches and picks the second. */
    private Activity pickFromList(Class<? extends Activity> screenClass, int id, int nameField, String title,
            String... rows) throws Exception {
        Activity screen = open(screenClass, id, false);
        save(screen, nameField, "melvanor");
        // The search runs with a progress dialog up, so the list can be read only once the latest
        // dialog is something else.
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(list).getTitle().toString());
        assertEquals(Arrays.asList(rows), Arrays.asList(shadowOf(list).getItems()));
        // Checks that the progress dialog was dismissed, not merely covered by the list.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        // Index 1 picks the second row, which the callers' expected values depend on.
        shadowOf(list).clickOnItem(1);
        await(screen::isFinishing);
        assertFalse(list.isShowing());
        return screen;
    }

    @Test
    public void linkedinLookupWithTheServerDownSaysConnectionError() throws Exception {
        int id = addWidget(LinCoFollowersWidget.class, R.layout.lin_widget);
        Activity screen = open(LinkedinConfiguration.class, id, false);
        // The server is stopped after the screen opens, so only the lookup triggered by Save
        // fails.
        server.stop(0);
        save(screen, R.id.company_name, "melvanor");
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("Connection error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A failed lookup leaves no name stored for the widget.
        assertEquals("", LinkedinConfiguration.loadNamePref(app, id));
    }

    /** Twitter and Instagram also show the change of the following count. */
    @Test
    public void followingCountChange() throws Exception {
        int twitter = configuredTwitterWidget("melvanor");
        int instagram = addWidget(InstFollowersWidget.class, R.layout.ins_widget);
        Activity screen = open(InstagramConfiguration.class, instagram, false);
        save(screen, R.id.ins_user_name, "melvanor_dev");
        await(screen::isFinishing);
        awaitRefresh(instagram);
        // Twitter following drops from 310 to 305 and Instagram rises from 40 to 1040, while every
        // follower count stays the same.
        writeAccounts(ACCOUNTS.replace("following=310", "following=305").replace("following=40", "following=1040"));
        tapToRefresh(twitter);
        tapToRefresh(instagram);
        // A fall is shown in red and a rise in green, each with its sign.
        assertChange(twitter, "-5", 0xFFFF0000);
        assertChange(instagram, "+1000", 0xFF00FF00);
        // Counts are shown with a dot as the thousands separator.
        assertEquals("1.040", text(instagram, R.id.following_number));
        // Twitter followers did not change, so their change label stays hidden.
        assertEquals(View.GONE, widget(twitter, R.id.fans_number_change).getVisibility());
    }

    private void assertChange(int id, String change, int color) {
        TextView view = (TextView) widget(id, R.id.following_number_change);
        assertEquals(change, view.getText().toString());
        assertEquals(color, view.getCurrentTextColor());
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void tapWhileUpdatingAsksToWait() throws Exception {
        int id = configuredTwitterWidget("melvanor");
        // The second tap comes before the looper runs, while the first refresh is still in
        // progress.
        widget(id, R.id.fans_number).performClick();
        widget(id, R.id.following_number).performClick();
        idle();
        assertEquals("Updating. Please Wait...", ShadowToast.getTextOfLatestToast());
        awaitRefresh(id);
    }

    /**
     * A failed refresh says so and keeps the stored counts, also where the lookup throws (LinkedIn),
     * and on a host that replaces the widget's views on each update.
     */
    @Test
    public void refreshWithTheServerDownSaysConnectionError() throws Exception {
        // With views recreated on every update, each update has to carry the whole widget state,
        // so kept counts cannot rely on views left over from an earlier update.
        shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
        int id = configuredTwitterWidget("melvanor");
        int linkedin = addWidget(LinCoFollowersWidget.class, R.layout.lin_widget);
        Activity screen = open(LinkedinConfiguration.class, linkedin, false);
        save(screen, R.id.company_name, "melvanor");
        await(screen::isFinishing);
        awaitRefresh(linkedin);
        server.stop(0);
        tapToRefresh(id);
        tapToRefresh(linkedin);
        assertEquals("Connection error", text(id, R.id.updating));
        // The stored follower count survives the failed refresh.
        assertEquals("1.250", TwitterConfiguration.loadFansPref(app, id));
        assertEquals("Connection error", text(linkedin, R.id.updating));
        // LinkedIn still shows the company name and count from its last successful refresh.
        assertEquals("Melvanor", text(linkedin, R.id.company_name));
        assertEquals("640", text(linkedin, R.id.fans_number));
    }

    /**
     * A widget reconfigured with the keyboard's Done keeps one entry in the id list; removing a
     * widget drops only its id.
     */
    @Test
    public void widgetIdList() throws Exception {
        int first = configuredTwitterWidget("melvanor");
        // The server matches names ignoring case, so this widget shows the same account under a
        // different stored spelling.
        int second = configuredTwitterWidget("MELVANOR");
        Activity screen = open(TwitterConfiguration.class, first, false);
        EditText name = screen.findViewById(R.id.twitter_username);
        name.setText("melvanor");
        // The keyboard's Done action saves the name the same way the menu's Save does.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(screen::isFinishing);
        awaitRefresh(first);
        // Reconfiguring the first widget leaves it in its place and adds no second entry.
        assertEquals(Arrays.asList(first, second), TwitterConfiguration.getTwitterWidgetIdList(app));
        // Deletion comes as the host's broadcast, delivered to a new provider instance.
        hostSends(TwitterFollowersWidget.class, new android.content.Intent(ACTION_APPWIDGET_DELETED)
                .putExtra(EXTRA_APPWIDGET_ID, first));
        assertEquals(Arrays.asList(second), TwitterConfiguration.getTwitterWidgetIdList(app));
        // Removing the first widget leaves the other widget's stored name untouched.
        assertEquals("MELVANOR", TwitterConfiguration.loadNamePref(app, second));
    }

    /**
     * Adds a Twitter widget, saves the name and returns its id only once the first refresh has
     * finished.
     */
    private int configuredTwitterWidget(String name) throws Exception {
        int id = addWidget(TwitterFollowersWidget.class, R.layout.tw_widget);
        Activity screen = open(TwitterConfiguration.class, id, false);
        save(screen, R.id.twitter_username, name);
        await(screen::isFinishing);
        awaitRefresh(id);
        return id;
    }
}
