package com.melvanor.twitterfollowers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toolbar;

import com.melvanor.twitterfollowers.util.io.AccountGetter;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.AccountsServer;

/**
 * Runs the stand-in accounts server on a file of the test's own, and drives the widgets and their
 * configuration screens as the host and a user do.
 */
public abstract class WidgetTest {

    static final String ACCOUNTS = "twitter\tid=2001\tname=melvanor\tfollowers=1250\tfollowing=310\n"
            + "facebook\tid=3001\tname=Melvanor Apps\tcategory=Software\tlink=http://www.facebook.com/apps\tlikes=5400\n"
            + "facebook\tid=3002\tname=Melvanor Fans\tcategory=Community\tlink=http://www.facebook.com/fans\tlikes=870\n"
            + "instagram\tid=4001\tname=melvanor\tfull_name=Melvanor Apps\tfollowers=2300\tfollowing=180\n"
            + "instagram\tid=4002\tname=melvanor_dev\tfull_name=Melvanor Developers\tfollowers=95\tfollowing=40\n"
            + "linkedin\tid=5001\tname=Melvanor\tfollowers=640\n";

    final Application app = RuntimeEnvironment.getApplication();
    final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    Path accounts;
    HttpServer server;

    @Before
    public void startServer() throws Exception {
        accounts = Files.createTempFile("accounts", ".tsv");
        writeAccounts(ACCOUNTS);
        server = AccountsServer.start(accounts, 0);
        System.setProperty(AccountGetter.BASE_URL_PROPERTY, "http://localhost:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() throws Exception {
        server.stop(0);
        Files.delete(accounts);
    }

    void writeAccounts(String text) throws Exception {
        Files.write(accounts, text.getBytes(StandardCharsets.UTF_8));
    }

    int addWidget(Class<? extends AppWidgetProvider> provider, int layout) {
        return shadowOf(widgets).createWidget(provider, layout);
    }

    <T extends Activity> T open(Class<T> screen, int widgetId, boolean fromApp) {
        Intent intent = new Intent(app, screen)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra("from_app", fromApp);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Types the name and taps Save in the toolbar's menu. */
    void save(Activity screen, int nameField, String name) {
        ((EditText) screen.findViewById(nameField)).setText(name);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_save, 0));
    }

    /**
     * Hands the host's broadcast to a new instance of the provider, as the system does. (Robolectric
     * would hand APPWIDGET_UPDATE to every provider, whatever its component.)
     */
    void hostSends(Class<? extends AppWidgetProvider> provider, Intent intent) throws Exception {
        provider.getDeclaredConstructor().newInstance().onReceive(app, intent.setClass(app, provider));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the app's threads run until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        for (idle(); !condition.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    View widget(int widgetId, int viewId) {
        return shadowOf(widgets).getViewFor(widgetId).findViewById(viewId);
    }

    String text(int widgetId, int viewId) {
        return ((TextView) widget(widgetId, viewId)).getText().toString();
    }

    /**
     * Waits until the widget's label shows a finished update, a time or an error, and the update
     * thread, which applies its views to the widget, has ended.
     */
    void awaitRefresh(int widgetId) throws InterruptedException {
        await(() -> {
            if (Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(thread -> thread.getClass().getName().endsWith("$UpdateTask$1"))) {
                return false;
            }
            String label = text(widgetId, R.id.updating);
            return !label.isEmpty() && !label.equals(app.getString(R.string.updating_label))
                    && !label.equals(app.getString(R.string.click_for_update_label));
        });
    }

    /** Taps the widget's body and waits for the refresh to end. */
    void tapToRefresh(int widgetId) throws InterruptedException {
        widget(widgetId, R.id.relative_background).performClick();
        idle();
        awaitRefresh(widgetId);
    }
}
