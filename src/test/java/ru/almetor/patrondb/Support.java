package ru.almetor.patrondb;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: connections to the servers that .ci/services.sh starts on localhost, the app's
 * way from its start screen to an open database, and waiting for its background work.
 */
final class Support {
    private Support() {
    }

    static Cnt mysql() {
        return cnt(new Cnt(Uses.SERVER.MYSQL), 3306);
    }

    static Cnt pg(String schema) {
        final Cnt cnt = cnt(new Cnt(Uses.SERVER.POSTGRES), 5432);
        cnt.setSchema(schema);
        return cnt;
    }

    private static Cnt cnt(Cnt cnt, int port) {
        cnt.setName("test " + Uses.SERVER_NAME.get(cnt.getServer()));
        cnt.setHostname("localhost");
        cnt.setPort(port);
        cnt.setUser("patron");
        cnt.setPassword("patron");
        cnt.setKeepPass(true);
        cnt.setDatabase("patron_test");
        return cnt;
    }

    static Cnt overSsh(Cnt cnt, int localPort) {
        cnt.useSSH = true;
        cnt.ssh.strSshHost = "localhost";
        cnt.ssh.nSshPort = 2222;
        cnt.ssh.strSshUser = "tunnel";
        cnt.ssh.strSshPassword = "tunnel";
        cnt.ssh.nLocalPort = localPort;
        return cnt;
    }

    /**
     * Runs the main looper until done holds; the app's AsyncTasks work on real threads.
     */
    static void waitFor(BooleanSupplier done) {
        final long end = System.currentTimeMillis() + 30_000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits until done holds without running the main looper, so that a task that has finished
     * its background work has not yet delivered its result.
     */
    static void waitInBackground(BooleanSupplier done) throws InterruptedException {
        final long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Presses the button with this text, as a user does.
     */
    static void press(Activity activity, String text) {
        final ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * MyConnection outlives a test: close what a test left open.
     */
    static void reset() {
        MyConnection.get().close();
        MyConnection.get().getHistory().clear();
    }

    /**
     * Adds cnt on the start screen as the editor's result, the way AMain saves it.
     */
    static void add(AMain main, Cnt cnt) {
        press(main, "Add connection");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(cnt.getServer().ordinal());
        final Intent editor = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("cnt", cnt));
    }

    /**
     * From the start screen: adds cnt, taps it and returns the database screen with its tables
     * loaded.
     */
    static ADatabase open(Cnt cnt) {
        return openScreen(cnt).get();
    }

    /**
     * open(cnt), with the controller that leaves the screen.
     */
    static ActivityController<ADatabase> openScreen(Cnt cnt) {
        final AMain main = Robolectric.buildActivity(AMain.class).setup().get();
        add(main, cnt);
        final ListView lvCnt = main.findViewById(R.id.lvCnt);
        shadowOf(lvCnt).performItemClick(lvCnt.getCount() - 1);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        final Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(MyConnection.get().getConnection());
        final ActivityController<ADatabase> db = Robolectric.buildActivity(ADatabase.class, intent).setup();
        waitFor(() -> MyConnection.get().getDb() != null);
        return db;
    }

    /**
     * Runs SQL of a test's own, for setting up and cleaning up, on the test server.
     */
    static void jdbc(Cnt cnt, String... sqls) throws SQLException {
        try (Connection con = DriverManager.getConnection(cnt.getUrl(), cnt.getUser(), cnt.getPassword());
             Statement st = con.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }
}
