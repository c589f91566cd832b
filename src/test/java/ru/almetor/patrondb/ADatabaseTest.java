/*
 * Opens ADatabase through Support against live MySQL and PostgreSQL databases and checks the table
 * list, the refresh button, a reconnect, and the saved-query menu. Tables are read both from the
 * groups of the expandable list, as "NAME name(description)" strings, and from the Db in
 * MyConnection. Tables and views the tests create with Support.jdbc are dropped in finally blocks
 * so later runs start clean.
 */
package ru.almetor.patrondb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The database screen: its tables (FDbTables) and its saved queries.
 */
@RunWith(RobolectricTestRunner.class)
public class ADatabaseTest {

    @After
    public void tearDown() {
        Support.reset();
    }

    /**
     * The groups of the expandable list: "TABLE" and its description.
     */
    private static List<String> tables(ADatabase db) {
        final ExpandableListAdapter adapter = ((ExpandableListView) db.findViewById(R.id.elvTables)).getExpandableListAdapter();
        final List<String> tables = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Each group is a map with the keys tableName and description; joining them gives
            // strings such as "T t(4 fields)".
            final Map<?, ?> group = (Map<?, ?>) adapter.getGroup(i);
            tables.add(group.get("tableName") + " " + group.get("description"));
        }
        return tables;
    }

    private static String count(ADatabase db) {
        return ((TextView) db.findViewById(R.id.tvDbTablesCnt)).getText().toString();
    }

    @Test
    public void mysqlTablesAndViewsAreListedWithTheirFields() {
        final ADatabase db = Support.open(Support.mysql());
        final List<String> tables = tables(db);
        // Tables and views share the list; a view has "view" in its description.
        assertTrue(tables.toString(), tables.contains("T t(4 fields)"));
        assertTrue(tables.toString(), tables.contains("V_T v_t(view 3 fields)"));
        // The count label matches the number of groups.
        assertEquals("Tables: " + tables.size(), count(db));
        final ExpandableListAdapter adapter = ((ExpandableListView) db.findViewById(R.id.elvTables)).getExpandableListAdapter();
        final int t = tables.indexOf("T t(4 fields)");
        // The first child of table t is its first column, written as "name type".
        assertEquals("id int(11)", ((Map<?, ?>) adapter.getChild(t, 0)).get("fieldName"));
    }

    @Test
    public void postgresTablesAreLimitedToTheSchemaWhenOneIsSet() {
        ADatabase db = Support.open(Support.pg("myschema"));
        // With schema myschema set, only its one table and one view appear, in this order.
        assertEquals("[ITEMS items(3 fields), V_ITEMS v_items(view 3 fields)]", tables(db).toString());
        assertEquals("Tables: 2", count(db));
        // The Db keys tables by their lowercase names.
        assertEquals("id integer", MyConnection.get().getDb().getTables().get("items").getFields().get(0).toString());
        // finish closes the connection, so the next open starts fresh.
        db.finish();

        // With an empty schema, tables from more than one schema appear: items as well as t and
        // v_t.
        db = Support.open(Support.pg(""));
        final List<String> tables = tables(db);
        assertTrue(tables.toString(), tables.contains("ITEMS items(3 fields)"));
        assertTrue(tables.toString(), tables.contains("T t(3 fields)"));
        assertTrue(tables.toString(), tables.contains("V_T v_t(view 2 fields)"));
    }

    @Test
    public void postgresFieldsAreThoseOfTheTableInItsOwnSchemaEachOnce() throws Exception {
        final Cnt cnt = Support.pg("myschema");
        try {
            // Sets up a table of the same name in public and a two-column index on
            // myschema.patron_dup; the assertion expects only the columns of the myschema table,
            // each listed once.
            Support.jdbc(cnt, "drop table if exists myschema.patron_dup, public.patron_dup",
                    "drop view if exists public.v_items",
                    "create table myschema.patron_dup (id int primary key, code int unique)",
                    "create index patron_dup_code_id on myschema.patron_dup (code, id)",
                    "create table public.patron_dup (other int)",
                    "create view public.v_items as select 1 as other");
            Support.open(cnt);
            final Db db = MyConnection.get().getDb();
            assertEquals("[code integer, id integer]", db.getTables().get("patron_dup").getFields().toString());
            // The public view v_items, with its single column other, must not replace the columns
            // of myschema's v_items.
            assertEquals("[id integer, name character varying, qty integer]", db.getTables().get("v_items").getFields().toString());
        } finally {
            Support.jdbc(cnt, "drop table if exists myschema.patron_dup, public.patron_dup", "drop view if exists public.v_items");
        }
    }

    @Test
    public void refreshReloadsTheTablesAndALongPressReconnects() throws Exception {
        final Cnt cnt = Support.mysql();
        // Dropped first, so the table is absent when the screen loads.
        Support.jdbc(cnt, "drop table if exists patron_new");
        final ADatabase db = Support.open(cnt);
        assertFalse(MyConnection.get().getDb().getTables().containsKey("patron_new"));
        try {
            Support.jdbc(cnt, "create table patron_new (id int)");
            // Refresh reloads the tables in the background, so the test waits for the new table to
            // appear.
            db.findViewById(R.id.fabDBrefresh).performClick();
            Support.waitFor(() -> MyConnection.get().getDb().getTables().containsKey("patron_new"));
            assertEquals("Tables: " + tables(db).size(), count(db));
            assertTrue(tables(db).contains("PATRON_NEW patron_new(1 fields)"));
        } finally {
            Support.jdbc(cnt, "drop table if exists patron_new");
        }

        final Connection before = MyConnection.get().getConnection();
        // A long press opens a new connection in place of the old one.
        db.findViewById(R.id.fabDBrefresh).performLongClick();
        Support.waitFor(() -> MyConnection.get().getConnection() != before);
        Support.waitFor(() -> ShadowToast.getTextOfLatestToast().endsWith("was reconnected"));
        assertNotSame(before, MyConnection.get().getConnection());
        assertFalse(MyConnection.get().getConnection().isClosed());
    }

    @Test
    public void aReconnectEndingAfterTheScreenIsLeftAndRefreshOrRunWithoutAConnection() throws Exception {
        final ActivityController<ADatabase> screen = Support.openScreen(Support.mysql());
        final Connection before = MyConnection.get().getConnection();
        screen.get().findViewById(R.id.fabDBrefresh).performLongClick();
        // The reconnect has swapped in the new connection before the screen is torn down; idling
        // the main looper then runs what remained, and the new connection must still be open
        // afterwards.
        Support.waitInBackground(() -> MyConnection.get().getConnection() != before);
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MyConnection.get().getConnection().isClosed());

        // the app's process was restarted on the database screen: no connection was chosen
        Support.reset();
        // Clears MyConnection's private cnt by reflection, so the screen starts with no connection
        // chosen.
        final java.lang.reflect.Field cnt = MyConnection.class.getDeclaredField("cnt");
        cnt.setAccessible(true);
        cnt.set(MyConnection.get(), null);
        final ADatabase none = Robolectric.buildActivity(ADatabase.class).setup().get();
        ShadowToast.reset();
        none.findViewById(R.id.fabDBrefresh).performLongClick();
        // Without a Cnt, a reconnect toasts "Fail to open".
        assertEquals("Fail to open", ShadowToast.getTextOfLatestToast());
        ((FDbQuery) none.getSupportFragmentManager().findFragmentById(R.id.fDbQuery)).getEtSql().setText("select 1");
        none.findViewById(R.id.fabRun).performClick();
        // Running SQL with no connection toasts "Connection is closed".
        assertEquals("Connection is closed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSavedQueryComesBackAfterARestartAndLoadsIntoTheEditor() {
        final Cnt cnt = Support.mysql();
        ADatabase db = Support.open(cnt);
        FDbQuery query = (FDbQuery) db.getSupportFragmentManager().findFragmentById(R.id.fDbQuery);
        query.getEtSql().setText("select name from t");
        // The button opens a dialog; item 3 is the entry that asks for a title and then saves the
        // query.
        db.findViewById(R.id.fabTFS).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        final AlertDialog title = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(title).getView()).setText("names");
        title.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // finish clears both the connection and the Db in MyConnection.
        db.finish();
        assertEquals(null, MyConnection.get().getConnection());
        assertEquals(null, MyConnection.get().getDb());

        // A new activity reads Uses.SQL_FILE again in onCreate, so the query must have been
        // written to the file.
        db = Support.open(cnt);
        // Menu item 0 is the only one, the saved-query list.
        shadowOf(db).clickMenuItem(0);
        final AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("names", saved.getListView().getAdapter().getItem(0).toString());
        shadowOf(saved).clickOnItem(0);
        query = (FDbQuery) db.getSupportFragmentManager().findFragmentById(R.id.fDbQuery);
        assertEquals("select name from t", query.getEtSql().getText().toString());
        // Picking the query also records it as the loaded one.
        assertEquals("names", db.loaded.getTitle());
    }
}
