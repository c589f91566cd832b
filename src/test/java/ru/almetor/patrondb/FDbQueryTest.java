/*
 * Robolectric tests drive the SQL editor fragment of the database screen against the local MySQL
 * and PostgreSQL test databases. open() goes from the start screen to ADatabase through Support
 * and stores the controller, the activity and the fragment in fields that every helper shares.
 * template() and pick() click through chained dialogs. run() clears old dialogs and presses the
 * run button, and then result() or resultScreen() waits for the background task to show a dialog
 * or start the result activity. tearDown restores FETCH_LIMIT, a static field that paging tests
 * lower, and resets the shared connection.
 */
package ru.almetor.patrondb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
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
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * The SQL editor of the database screen: tables and fields, templates, format, running queries,
 * statements and scripts, and the history.
 */
@RunWith(RobolectricTestRunner.class)
public class FDbQueryTest {
    /**
     * The controller is kept so that a test can take the screen through pause, stop and destroy.
     */
    private ActivityController<ADatabase> screen;
    private ADatabase db;
    private FDbQuery query;

    @After
    public void tearDown() {
        // FETCH_LIMIT is static, so a value lowered by one test would otherwise hold for every
        // later test.
        Uses.FETCH_LIMIT = 100;
        Support.reset();
    }

    private void open(Cnt cnt) {
        screen = Support.openScreen(cnt);
        db = screen.get();
        // The fragment is found by its container id in the database screen's layout.
        query = (FDbQuery) db.getSupportFragmentManager().findFragmentById(R.id.fDbQuery);
    }

    private EditText editor() {
        return query.getEtSql();
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Chooses in the template button's chooser, then in the list it opens.
     */
    private void template(int list, int item) {
        // The template button opens a chooser of lists; the first click picks the list and the
        // second picks an item within it.
        db.findViewById(R.id.fabTFS).performClick();
        shadowOf(latest()).clickOnItem(list);
        shadowOf(latest()).clickOnItem(item);
    }

    private void pick(String table, int field) {
        query.getTvTable().performClick();
        // The table dialog lists getTableList() in order, so the item to click is the index of the
        // table object that getTables() maps from the name. For example, pick("t", 1) clicks t's
        // row and then field 1, which shows as NAME.
        shadowOf(latest()).clickOnItem(MyConnection.get().getDb().getTableList().indexOf(MyConnection.get().getDb().getTables().get(table)));
        query.getTvField().performClick();
        shadowOf(latest()).clickOnItem(field);
    }

    private void run(String sql) {
        // Clearing the dialogs first means result() cannot pick up a dialog left by an earlier
        // run.
        ShadowAlertDialog.reset();
        editor().setText(sql);
        db.findViewById(R.id.fabRun).performClick();
    }

    /**
     * Waits for the dialog that reports the result, and gives its title and message.
     */
    private static String result() {
        // A ProgressDialog is up while the statement runs, so the wait skips it and stops at the
        // dialog that reports the outcome.
        Support.waitFor(() -> latest() != null && !(latest() instanceof android.app.ProgressDialog));
        // Title and message are joined as "Title: message", for example "Done: 2 records was
        // updated".
        return shadowOf(latest()).getTitle() + ": " + shadowOf(latest()).getMessage();
    }

    private ActivityController<AResultSet> resultScreen() {
        // peek leaves the intent in the queue, and getNextStartedActivity then takes it.
        Support.waitFor(() -> shadowOf(db).peekNextStartedActivity() != null);
        final Intent intent = shadowOf(db).getNextStartedActivity();
        return Robolectric.buildActivity(AResultSet.class, intent).setup();
    }

    private static List<String> rows(AResultSet rs) {
        final TableLayout table = rs.findViewById(R.id.tlResultSet);
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            final TableRow row = (TableRow) table.getChildAt(i);
            final StringBuilder cells = new StringBuilder();
            for (int j = 0; j < row.getChildCount(); j++) {
                // Cells are joined with single spaces and the header row comes first, so a page
                // reads like "id name", "1 alpha", "2 beta".
                cells.append(j == 0 ? "" : " ").append(((TextView) row.getChildAt(j)).getText());
            }
            rows.add(cells.toString());
        }
        return rows;
    }

    @Test
    public void tableAndFieldAreChosenFromTheLoadedTables() {
        open(Support.mysql());
        query.getTvField().performClick();
        // The field chooser refuses to open until a table is chosen.
        assertEquals("Table not selected", ShadowToast.getTextOfLatestToast());
        query.getTvTable().performClick();
        assertEquals(MyConnection.get().getDb().getTables().size(), latest().getListView().getAdapter().getCount());
        pick("t", 1);
        // The table is shown as "T" although it was picked as "t".
        assertEquals("T", query.getTvTable().getText().toString());
        assertEquals("NAME", query.getTvField().getText().toString());
    }

    @Test
    public void mysqlTemplatesAreInsertedAtTheCaret() {
        open(Support.mysql());
        pick("t", 1);
        // List 0, item 6 builds an INSERT from t's fields, with a <{field: }> placeholder for each
        // value. The text columns are quoted and the others are not.
        template(0, 6);
        assertEquals("\nINSERT INTO t\n( `id`, \n `name`, \n `price`, \n `note`) \nVALUES \n(\n  <{id: }>, \n  '<{name: }>', \n  <{price: }>, \n  '<{note: }>'\n)",
                editor().getText().toString());

        editor().setText("ab");
        // With the caret at 1, between "a" and "b", the template text " t.name " goes in there and
        // gives "a t.name b".
        editor().setSelection(1);
        template(1, 4);
        assertEquals("a t.name b", editor().getText().toString());

        editor().setText("");
        template(0, 9);
        assertTrue(editor().getText().toString().contains("`id` bigint(20) NOT NULL AUTO_INCREMENT"));
        editor().setText("");
        template(0, 10);
        assertEquals("\nALTER TABLE \nt\nCHANGE COLUMN `name`\n`new_name` varchar(64) NOT NULL DEFAULT 'Def data'", editor().getText().toString());
    }

    @Test
    public void postgresTemplatesCreateAndAlterInItsOwnWay() {
        open(Support.pg("myschema"));
        pick("items", 1);
        template(0, 9);
        assertTrue(editor().getText().toString().contains("\n( \nid bigint NOT NULL,"));
        editor().setText("");
        template(0, 10);
        assertEquals("\nALTER TABLE \nitems\nRENAME COLUMN name\nTO \nnew_name", editor().getText().toString());
        editor().setText("");
        template(0, 6);
        assertTrue(editor().getText().toString().startsWith("\nINSERT INTO items\n( id, \n name, \n qty)"));
    }

    @Test
    public void formatKeepsCommentsAndClearEmptiesTheColouredEditor() {
        open(Support.mysql());
        editor().setText("select a, b -- cols\nfrom t where a = 1 order by b");
        final ForegroundColorSpan[] spans = editor().getText().getSpans(0, 6, ForegroundColorSpan.class);
        // Text set in the editor is coloured as it arrives: "select" at 0 to 6 gets rgb(155, 0,
        // 0).
        assertEquals(Color.rgb(155, 0, 0), spans[0].getForegroundColor());
        // List 4, item 0 formats the editor's SQL: keywords go to upper case and each clause
        // starts on its own line.
        template(4, 0);
        final String formatted = editor().getText().toString();
        assertTrue(formatted, formatted.startsWith("SELECT \na, b"));
        assertTrue(formatted, formatted.contains("\n-- cols"));
        assertTrue(formatted, formatted.endsWith("\nFROM \nt \nWHERE \na = 1 \nORDER BY b"));
        // a "$" in a comment, and more than ten comments with one the start of another
        final StringBuilder sql = new StringBuilder("select a -- in $");
        final StringBuilder expected = new StringBuilder("SELECT \na  \n-- in $ \n");
        for (int i = 1; i <= 11; i++) {
            sql.append("\n-- ").append(i);
            expected.append("  \n-- ").append(i).append(" \n");
        }
        editor().setText(sql.append("\nfrom t"));
        template(4, 0);
        assertEquals(expected.append(" \nFROM \nt").toString(), editor().getText().toString());
        db.findViewById(R.id.fabTFS).performClick();
        // Item 5 of the template chooser clears the editor.
        shadowOf(latest()).clickOnItem(5);
        assertEquals("", editor().getText().toString());
    }

    @Test
    public void aSelectShowsItsRowsAPageAtATime() {
        // With a limit of 2 and three rows in t, the first page shows 1 alpha and 2 beta, and the
        // next page at offset 2 shows 3 gamma.
        Uses.FETCH_LIMIT = 2;
        open(Support.mysql());
        run("select id, name from t order by id;");
        final ActivityController<AResultSet> screen = resultScreen();
        assertEquals("[id name, 1 alpha, 2 beta]", rows(screen.get()).toString());
        Support.press(screen.get(), "Next");
        // Next moves the offset by FETCH_LIMIT, here from 0 to 2.
        Support.waitFor(() -> MyConnection.get().getOffset() == 2);
        assertEquals("[id name, 3 gamma]", rows(screen.get()).toString());
        // a turned screen shows the same page
        screen.recreate();
        Support.waitFor(() -> rows(screen.get()).size() > 1);
        assertEquals("[id name, 3 gamma]", rows(screen.get()).toString());
        Support.press(screen.get(), "Previous");
        Support.waitFor(() -> MyConnection.get().getOffset() == 0);
        assertEquals("[id name, 1 alpha, 2 beta]", rows(screen.get()).toString());
    }

    @Test
    public void showAndAQueryWithItsOwnLimitAreNotPaged() {
        Uses.FETCH_LIMIT = 2;
        open(Support.mysql());
        // The query's own LIMIT 1 gives one row, although paging would allow two.
        run("select id from t order by id limit 1");
        assertEquals("[id, 1]", rows(resultScreen().get()).toString());
        run("show tables");
        // More than three rows, header included, with FETCH_LIMIT at 2 shows that SHOW results are
        // not cut into pages.
        assertTrue(rows(resultScreen().get()).size() > 3);
    }

    @Test
    public void aQueryEndingAfterTheScreenIsLeftShowsNothing() throws Exception {
        open(Support.mysql());
        editor().setText("select id from t");
        db.findViewById(R.id.fabRun).performClick();
        // A non-empty history means the query has run in the background. Because the looper is not
        // run, its result has not been delivered yet.
        Support.waitInBackground(() -> !MyConnection.get().getHistory().isEmpty());
        screen.pause().stop().destroy();
        // Idling now delivers the result to a destroyed screen, which starts no result activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(db).getNextStartedActivity());
    }

    @Test
    public void aBadQueryIsUnsuccessfulWithTheServersMessage() {
        open(Support.mysql());
        run("select * from no_such_table");
        // The server's own error text, naming the patron_test database, is shown as the message.
        assertEquals("Unsuccessful: Table 'patron_test.no_such_table' doesn't exist", result());
    }

    @Test
    public void anUpdateReportsItsCountAndDdlIsDone() throws Exception {
        final Cnt cnt = Support.mysql();
        open(cnt);
        run("update t set note = note where id <= 2");
        // The ids 1 and 2 match id <= 2, so the count is 2.
        assertEquals("Done: 2 records was updated", result());
        try {
            run("create table patron_ddl (id int)");
            assertEquals("Done: Everything must be fine", result());
        } finally {
            // The table is dropped even on failure, so the test can run again on the same server.
            Support.jdbc(cnt, "drop table if exists patron_ddl");
        }
    }

    @Test
    public void aScriptRunsStatementByStatementAndStopsAtTheFirstError() throws Exception {
        final Cnt cnt = Support.mysql();
        open(cnt);
        try {
            // DELIMITER $$ makes the procedure body, with its inner semicolons, one statement, and
            // "delimiter ;" switches back. The two calls then insert 1 each.
            run("drop table if exists patron_log;\ncreate table patron_log (n int);\n"
                    + "-- a procedure; its body keeps its own semicolons\n"
                    + "drop procedure if exists patron_log_call;\n"
                    + "DELIMITER $$\n"
                    + "create procedure patron_log_call()\nbegin\n  insert into patron_log values (1);\nend$$\n"
                    + "delimiter ;\n"
                    + "call patron_log_call(); call patron_log_call()");
            // A text holding several statements first asks how to run them. The positive button is
            // taken, and the result shows it runs them as a script.
            assertEquals("Running choice", shadowOf(latest()).getTitle().toString());
            latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("Done: Script completed successfully", result());

            run("insert into patron_log values (5);\ninsert into no_such values (1);\ninsert into patron_log values (7);");
            latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("Unsuccessful: Table 'patron_test.no_such' doesn't exist", result());

            try (Connection con = DriverManager.getConnection(cnt.getUrl(), cnt.getUser(), cnt.getPassword());
                 ResultSet rs = con.createStatement().executeQuery("select sum(n) from patron_log")) {
                rs.next();
                // The two calls give 1 + 1 and the second script's first insert gives 5. The
                // missing 7 shows the script stopped at the failing insert without undoing what
                // ran before it.
                assertEquals(1 + 1 + 5, rs.getInt(1));
            }
        } finally {
            Support.jdbc(cnt, "drop table if exists patron_log", "drop procedure if exists patron_log_call");
        }
    }

    @Test
    public void historyListsTheNewestFirstAndPutsTheChosenOneBack() {
        open(Support.mysql());
        run("select 1");
        resultScreen();
        run("update t set note = note where id = 0");
        result();
        db.findViewById(R.id.fabTFS).performClick();
        // Item 6 of the template chooser opens the history, newest first.
        shadowOf(latest()).clickOnItem(6);
        assertEquals("update t set note = note where id = 0", latest().getListView().getAdapter().getItem(0).toString());
        // Picking the older entry puts its SQL back in the editor in place of the current text.
        shadowOf(latest()).clickOnItem(1);
        assertEquals("select 1", editor().getText().toString());

        for (int i = 0; i < 40; i++) {
            MyConnection.get().addHistory(new StoredSql.Sql("q" + i, "select " + i));
        }
        // History already held two entries; after forty more it holds 32, the newest first, so q39
        // heads the list.
        assertEquals(32, MyConnection.get().getHistory().size());
        assertEquals("q39", MyConnection.get().getHistory().getFirst().getTitle());
    }
}
