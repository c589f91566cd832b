/*
 * Robolectric tests drive the start screen against the local test servers that Support connects
 * to. They cover adding a connection through the server chooser and the editor activity, seeing
 * the list survive a restart, opening a connection to reach the database screen, a refused login,
 * and a PostgreSQL connection through an SSH tunnel. Each test builds fresh activities with
 * start(). tearDown closes whatever MyConnection still holds and clears its history, so no test
 * sees another's state.
 */
package ru.almetor.patrondb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.sql.ResultSet;

/**
 * The start screen: the saved connections, adding and editing one, and opening one.
 */
@RunWith(RobolectricTestRunner.class)
public class AMainTest {

    @After
    public void tearDown() {
        // MyConnection.get() returns one object for the whole run, so an open connection or
        // history left here would leak into the next test.
        Support.reset();
    }

    private static AMain start() {
        // setup() takes the activity through create, start and resume, so the list is filled. Each
        // call makes a new instance, which is how these tests stand in for a restart of the app.
        return Robolectric.buildActivity(AMain.class).setup().get();
    }

    private static ListView list(AMain main) {
        return main.findViewById(R.id.lvCnt);
    }

    /**
     * Runs the editor that the start screen started for a result, edits the name, presses Ok and
     * hands the result back.
     */
    private static void editAndOk(AMain main, String name) {
        // getNextStartedActivity removes the intent from the queue, so each started editor can be
        // taken only once.
        final Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ACnt.class.getName(), intent.getComponent().getClassName());
        final ACnt a = Robolectric.buildActivity(ACnt.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.etCntName)).setText(name);
        Support.press(a, "Ok");
        // Robolectric does not pass results between activities by itself, so the code and intent
        // that ACnt set on Ok are handed to the start screen here.
        shadowOf(main).receiveResult(intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
    }

    @Test
    public void addedAndEditedConnectionsAreListedAfterARestart() {
        AMain main = start();
        Support.press(main, "Add connection");
        final AlertDialog servers = ShadowAlertDialog.getLatestAlertDialog();
        // Support.add clicks the item at the server's ordinal, which relies on this order: MySQL
        // at 0 and PostgreSQL at 1.
        assertEquals("MySQL", servers.getListView().getAdapter().getItem(0));
        assertEquals("PostgreSQL", servers.getListView().getAdapter().getItem(1));
        shadowOf(servers).clickOnItem(0);
        editAndOk(main, "first");
        assertEquals(1, list(main).getCount());

        // A new start screen loads the list again, so a count of 1 shows the connection was saved,
        // not only held in memory.
        main = start();
        assertEquals(1, list(main).getCount());
        final Cnt first = (Cnt) list(main).getItemAtPosition(0);
        assertEquals("first", first.getName());

        // a long press edits it again; the edited one replaces it
        list(main).getOnItemLongClickListener().onItemLongClick(list(main), null, 0, 0);
        editAndOk(main, "renamed");
        main = start();
        assertEquals(1, list(main).getCount());
        assertEquals("renamed", ((Cnt) list(main).getItemAtPosition(0)).getName());
        // The same id after the edit shows the edited connection replaced the old one rather than
        // being added beside it.
        assertEquals(first.getId(), ((Cnt) list(main).getItemAtPosition(0)).getId());

        // PostgreSQL gets its own editor
        Support.press(main, "Add connection");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        final Intent pg = shadowOf(main).getNextStartedActivity();
        assertEquals(ACntPg.class.getName(), pg.getComponent().getClassName());
        // The chosen server travels to the editor inside the "cnt" extra.
        assertEquals(Uses.SERVER.POSTGRES, ((Cnt) pg.getSerializableExtra("cnt")).getServer());
    }

    @Test
    public void openingAsksForAPasswordNotKeptAndReachesTheDatabaseScreen() {
        final Cnt cnt = Support.mysql();
        // With the password not kept, a tap on the connection asks for it in a dialog before
        // connecting.
        cnt.setKeepPass(false);
        AMain main = start();
        Support.add(main, cnt);
        shadowOf(list(main)).performItemClick(0);
        final AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("patron");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The connect runs off the main thread; waitFor keeps running the looper until the
        // database screen's intent is queued.
        Support.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(ADatabase.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(cnt.getId(), MyConnection.get().getCnt().getId());

        // the typed password is not saved
        Support.add(main, Support.mysql());
        // A new start screen reloads the list and shows the first connection still has no password
        // stored.
        assertNull(((Cnt) list(start()).getItemAtPosition(0)).getPassword());
    }

    @Test
    public void aFailedConnectShowsTheDriversMessageAndStaysOnTheList() {
        final Cnt cnt = Support.mysql();
        cnt.setPassword("wrong");
        final AMain main = start();
        Support.add(main, cnt);
        shadowOf(list(main)).performItemClick(0);
        Support.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast text is passed as the assertion message, so a failure shows what the driver
        // actually said.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Access denied"));
        assertNull(shadowOf(main).getNextStartedActivity());
        // After the refused login MyConnection holds no connection.
        assertNull(MyConnection.get().getConnection());
    }

    @Test
    public void postgresOpensThroughTheTunnelWithItsSchemaOnTheSearchPath() throws Exception {
        // The tunnel forwards local port 15671 to the server, through the SSH host that overSsh
        // sets to localhost:2222.
        Support.open(Support.overSsh(Support.pg("myschema"), 15671));
        assertTrue(MyConnection.get().getSSHsession().isConnected());
        try (ResultSet rs = MyConnection.get().getConnection().createStatement().executeQuery("show search_path")) {
            rs.next();
            // The connection's schema comes first on the search path, followed by public.
            assertEquals("myschema, public", rs.getString(1));
        }
    }
}
