/*
 * Draws a JDBC ResultSet as a TableLayout of text: a header row of column labels, then one row per
 * record. On first creation it walks the ResultSet MyConnection already holds. The page buttons,
 * and a re-creation of the screen, run FetchPage, which builds the paged SQL with
 * FDbQuery.addPaging and Uses.FETCH_LIMIT on a background thread. Back on the UI thread, FetchPage
 * closes the old result's statement, stores the new result and its offset in MyConnection, and
 * draws the new page.
 */
package ru.almetor.patrondb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Shows the rows of MyConnection's result set, a page at a time. The page buttons run
 * MyConnection's SQL again at the next or previous offset.
 */
public class AResultSet extends AppCompatActivity {
    TableLayout tlResultSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_set);
        tlResultSet = findViewById(R.id.tlResultSet);
        // A turned screen fetches its page again: the rows of the result set were read already
        if (savedInstanceState == null)
            showResultSet(MyConnection.get().getResultSet());
        else
            new FetchPage(MyConnection.get().getOffset()).execute();
    }

    /**
     * Clears the table first, so a new page replaces the old one. The ResultSet is read forward to
     * its end, so it cannot be drawn a second time. An SQLException partway through keeps the rows
     * already drawn and shows an alert.
     */
    private void showResultSet(ResultSet rs) {
        tlResultSet.removeAllViews();
        try {
            final ResultSetMetaData meta = rs.getMetaData();
            final TableRow header = new TableRow(this);
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                addCell(header, meta.getColumnLabel(i));
            }
            tlResultSet.addView(header);
            while (rs.next()) {
                final TableRow row = new TableRow(this);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    addCell(row, rs.getString(i));
                }
                tlResultSet.addView(row);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            showError(e);
        }
    }

    private void addCell(TableRow row, String text) {
        final TextView tv = new TextView(this);
        tv.setPadding(8, 4, 8, 4);
        // SQL NULL shows as the word NULL, so it looks different from an empty string.
        tv.setText(text == null ? "NULL" : text);
        row.addView(tv);
    }

    private void showError(Exception e) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.Unsuccessful)
                .setMessage(e.getLocalizedMessage())
                .setNeutralButton(android.R.string.yes, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public void nextPage(View view) {
        // MyConnection works out the next offset; the stored offset changes only when the fetch
        // succeeds.
        new FetchPage(MyConnection.get().getOtherOffset(true)).execute();
    }

    public void previousPage(View view) {
        new FetchPage(MyConnection.get().getOtherOffset(false)).execute();
    }

    /**
     * Runs MyConnection's SQL again at the given offset and shows the new page.
     */
    private class FetchPage extends AsyncTask<Void, Void, Object> {
        private final int offset;
        private final ProgressDialog dialog = new ProgressDialog(AResultSet.this);

        FetchPage(int offset) {
            this.offset = offset;
            dialog.setMessage(getString(R.string.Select_is_running));
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
        }

        @Override
        protected Object doInBackground(Void... voids) {
            try {
                // Each page opens its own Statement, which is closed through getStatement once the
                // page is replaced or dropped.
                return MyConnection.get().getConnection().createStatement()
                        .executeQuery(FDbQuery.addPaging(MyConnection.get().getSql(), Uses.FETCH_LIMIT, offset));
            } catch (SQLException e) {
                e.printStackTrace();
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // A screen turned or left meanwhile shows nothing; a turned one fetches its own page
            if (isDestroyed()) {
                // Nothing else refers to a result that will not be shown, so its statement is
                // closed here.
                try {
                    if (result instanceof ResultSet)
                        ((ResultSet) result).getStatement().close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return;
            }
            dialog.dismiss();
            if (result instanceof Exception) {
                showError((Exception) result);
                return;
            }
            try {
                // The previous page's statement is closed only after the new query has succeeded,
                // so a failed fetch leaves the page on screen and its result in place.
                MyConnection.get().getResultSet().getStatement().close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            MyConnection.get().setResultSet((ResultSet) result);
            // The offset is recorded only on success, so next and previous pages count from the
            // page actually shown.
            MyConnection.get().setOffset(offset);
            showResultSet((ResultSet) result);
        }
    }
}
