/*
 * Runs the same widget scenarios once for each of the four networks. The parameter chooses a
 * Network, which supplies the provider, configuration screen, view ids, preference readers and
 * expected texts. Each test adds a widget, configures it through its screen, and waits for the
 * screen to finish and the refresh to land. It then checks the widget's views, the saved
 * preferences and the toasts. The helpers at the end find a picker swatch by its background
 * colour, reading every colour through a ColorDrawable background.
 */
package com.melvanor.twitterfollowers;

import static android.appwidget.AppWidgetManager.ACTION_APPWIDGET_DELETED;
import static android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE;
import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.melvanor.twitterfollowers.colorpicker.calendarstock.ColorPickerSwatch;
import com.melvanor.twitterfollowers.util.io.AccountGetter;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs that each of the four widgets and its screen do. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EachWidgetTest extends WidgetTest {

    /**
     * Swatch colours that the tests pick; the screens label them "Green" and "Black".
     */
    private static final int GREEN = 0xFF669900;
    private static final int BLACK = 0xFF000000;

    /**
     * "{0}" puts the network name in each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> networks() {
        return Arrays.asList(new Object[][] {{"twitter"}, {"facebook"}, {"instagram"}, {"linkedin"}});
    }

    private final Network n;

    public EachWidgetTest(String network) {
        n = Network.of(network);
    }

    /** Add a widget, let the host redraw it, refresh it after a count changed, remove it. */
    @Test
    public void addRedrawRefreshAndRemove() throws Exception {
        int id = addWidget(n.provider, n.layout);
        // false opens the screen as the widget host does; backNavigationFromTheApp shows that this
        // gives no home arrow.
        Activity screen = open(n.screen, id, false);
        save(screen, n.nameField, n.typed);
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result intent must carry the same widget id that was configured.
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(EXTRA_APPWIDGET_ID, -1));
        // The stored name can differ from the typed one. For example, twitter stores "Melvanor"
        // for "melvanor", and facebook stores "Melvanor Apps" for "apps".
        assertEquals(n.saved, n.name.load(app, id));
        assertEquals(n.count, n.fans.load(app, id));
        assertEquals(Arrays.asList(id), n.ids.apply(app));
        awaitRefresh(id);
        assertEquals(n.saved, text(id, n.nameView));
        assertEquals(n.count, text(id, R.id.fans_number));
        // The update time matches the dd/MM/yyyy HH:mm pattern of AccountGetter.now.
        assertTrue(text(id, R.id.updating).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        // A first refresh has no earlier count, so no change is shown.
        assertEquals(View.GONE, widget(id, R.id.fans_number_change).getVisibility());

        // A host update redraws from the saved name and count and shows the tap-to-update label
        // instead of a time.
        hostSends(n.provider, new Intent(ACTION_APPWIDGET_UPDATE).putExtra(EXTRA_APPWIDGET_IDS, new int[] {id}));
        assertEquals(app.getString(R.string.click_for_update_label), text(id, R.id.updating));
        assertEquals(n.saved, text(id, n.nameView));
        assertEquals(n.count, text(id, R.id.fans_number));
        // Tapping the icon reopens the configuration screen for this widget id.
        widget(id, n.icon).performClick();
        Intent reconfigure = shadowOf(app).getNextStartedActivity();
        assertEquals(n.screen.getName(), reconfigure.getComponent().getClassName());
        assertEquals(id, reconfigure.getIntExtra(EXTRA_APPWIDGET_ID, -1));

        // The accounts data is changed on the server side. For twitter, followers go from 1250 to
        // 1300, so the widget shows "1.300" and "+50" in green; facebook drops from 5400 to 5000
        // and shows "-400" in red.
        writeAccounts(ACCOUNTS.replace(n.countBefore, n.countAfter));
        tapToRefresh(id);
        assertEquals(n.countShown, text(id, R.id.fans_number));
        TextView change = (TextView) widget(id, R.id.fans_number_change);
        assertEquals(n.change, change.getText().toString());
        assertEquals(View.VISIBLE, change.getVisibility());
        assertEquals(n.change.startsWith("+") ? 0xFF00FF00 : 0xFFFF0000, change.getCurrentTextColor());
        // A refresh with the count unchanged hides the change view again.
        tapToRefresh(id);
        assertEquals(View.GONE, widget(id, R.id.fans_number_change).getVisibility());

        // Deletion toasts, drops the id and resets the preferences to "" for the name and "?" for
        // the count.
        hostSends(n.provider, new Intent(ACTION_APPWIDGET_DELETED).putExtra(EXTRA_APPWIDGET_ID, id));
        assertEquals(app.getString(R.string.follow_reappciona), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(), n.ids.apply(app));
        assertEquals("", n.name.load(app, id));
        assertEquals("?", n.fans.load(app, id));
    }

    /** A tap while a refresh still fetches asks to wait; one after it has failed refreshes again. */
    @Test
    public void tapDuringASlowRefreshAsksToWait() throws Exception {
        int id = addWidget(n.provider, n.layout);
        Activity screen = open(n.screen, id, false);
        save(screen, n.nameField, n.typed);
        await(screen::isFinishing);
        awaitRefresh(id);
        // Kept so the real server can be restored after the silent one.
        String accountsServer = System.getProperty(AccountGetter.BASE_URL_PROPERTY);
        // A socket on a free port that accepts the request but never answers, so the refresh stays
        // in flight. The 10 s timeout bounds the wait in accept.
        try (ServerSocket silent = new ServerSocket(0)) {
            silent.setSoTimeout(10000);
            System.setProperty(AccountGetter.BASE_URL_PROPERTY, "http://localhost:" + silent.getLocalPort());
            widget(id, R.id.relative_background).performClick();
            idle();
            // Blocks until the widget's fetch has connected, so the next tap falls inside the
            // refresh.
            Socket fetch = silent.accept();
            Thread.sleep(200);
            idle();
            // A second tap while the fetch is open must only toast a request to wait.
            widget(id, R.id.fans_number).performClick();
            idle();
            assertEquals("Updating. Please Wait...", ShadowToast.getTextOfLatestToast());
            // Closing the connection makes the fetch fail, which the widget shows as "Connection
            // error".
            fetch.close();
        }
        awaitRefresh(id);
        assertEquals("Connection error", text(id, R.id.updating));
        System.setProperty(AccountGetter.BASE_URL_PROPERTY, accountsServer);
        tapToRefresh(id);
        assertTrue(text(id, R.id.updating).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        // The wait toast is the only toast in the test; neither the failed nor the later refresh
        // shows one.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** An empty name asks for one; an unknown name alerts, closes the loading dialog and saves nothing. */
    @Test
    public void emptyAndUnknownNames() throws Exception {
        int id = addWidget(n.provider, n.layout);
        Activity screen = open(n.screen, id, false);
        // Saving an empty name toasts, and so does pressing Done in the field, giving two toasts
        // and no dialog.
        save(screen, n.nameField, "");
        idle();
        ((EditText) screen.findViewById(n.nameField)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.empty), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        save(screen, n.nameField, "nobody");
        // Waits until the progress dialog is no longer the latest dialog, that is, until the
        // lookup has answered with the alert.
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(n.unknownAlert, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Every progress dialog shown during the lookup must be closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        assertFalse(screen.isFinishing());
        assertEquals("", n.name.load(app, id));
        assertEquals(Arrays.asList(), n.ids.apply(app));
    }

    /**
     * The picked colour shows on the screen, is saved and paints the widget; a screen opened again
     * shows it, and with the name unchanged Save keeps only a new colour, with no lookup.
     */
    @Test
    public void backgroundColour() throws Exception {
        int id = addWidget(n.provider, n.layout);
        Activity screen = open(n.screen, id, false);
        // A new screen shows the network's default colour label.
        assertEquals(n.defaultColour, label(screen));
        // The picker can be opened from the colour row here and from the square below.
        pickColour(screen, R.id.color_selector_row, GREEN);
        assertEquals("Green", label(screen));
        assertEquals(GREEN, colour(screen.findViewById(R.id.menurow_square)));
        save(screen, n.nameField, n.typed);
        await(screen::isFinishing);
        assertEquals("Green", n.colour.load(app, id));
        awaitRefresh(id);
        assertEquals(GREEN, colour(widget(id, R.id.relative_background)));

        screen = open(n.screen, id, false);
        assertEquals("Green", label(screen));
        assertEquals(GREEN, colour(screen.findViewById(R.id.menurow_square)));
        pickColour(screen, R.id.menurow_square, BLACK);
        // With the server stopped, any lookup would fail. Save still succeeding with the same name
        // and count shows that only the colour was stored.
        server.stop(0);
        save(screen, n.nameField, n.saved);
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Black", n.colour.load(app, id));
        assertEquals(n.count, n.fans.load(app, id));
        // The widget is repainted after the screen finishes, so the test polls instead of checking
        // at once.
        await(() -> colour(widget(id, R.id.relative_background)) == BLACK);
    }

    /** Opened from the app, the screen shows the home arrow, which acts as back. */
    @Test
    public void backNavigationFromTheApp() {
        int id = addWidget(n.provider, n.layout);
        // Without the from-app flag there is no home arrow; with it, the arrow is shown.
        assertEquals(0, open(n.screen, id, false).getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        Activity screen = open(n.screen, id, true);
        assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Home acts as back and finishes the screen with RESULT_CANCELED.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    private static String label(Activity screen) {
        return ((TextView) screen.findViewById(R.id.menurow_title)).getText().toString();
    }

    private static int colour(View view) {
        // Throws ClassCastException if the background is not a plain colour.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** Opens the colour picker from the given view and taps the swatch of that colour. */
    private static void pickColour(Activity screen, int opener, int color) {
        screen.findViewById(opener).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        swatch(picker.getWindow().getDecorView(), color).performClick();
        idle();
        // A tap on a swatch must also dismiss the picker.
        assertFalse(picker.isShowing());
    }

    /**
     * Depth-first search in child order that returns the first swatch of that colour, or null;
     * pickColour would then fail on the click.
     */
    private static View swatch(View view, int color) {
        if (view instanceof ColorPickerSwatch && colour(view) == color) {
            return view;
        }
        // The instanceof test in the condition ends the loop at once for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = swatch(((ViewGroup) view).getChildAt(i), color);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
