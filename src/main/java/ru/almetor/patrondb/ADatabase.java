/*
 * Saved queries of all connections live in one StoredSql object, read whole from the private file
 * Uses.SQL_FILE in onCreate and written whole after each addition. Each connection's list is
 * looked up by the id of the Cnt now held in MyConnection, so the menu and addSqlToList both need
 * that Cnt to be set. Picking a saved query writes its text into FDbQuery's editor and records it
 * in loaded and defaultSql.
 */
package ru.almetor.patrondb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;

/**
 * The open connection: its tables (FDbTables) beside the SQL editor (FDbQuery), and its saved
 * queries, kept in the private file Uses.SQL_FILE. Finishing closes MyConnection.
 */
public class ADatabase extends AppCompatActivity implements OnFragmentInteractionListener {
    /**
     * Bound in onCreate after setContentView, so it is null before then.
     */
    TextView tvDbTablesCnt;
    /**
     * The text FDbQuery starts its editor with.
     */
    String defaultSql;
    /**
     * The saved query last loaded into the editor.
     */
    StoredSql.Sql loaded;
    /**
     * Starts as an empty store, so a missing or unreadable file leaves an empty list rather than
     * null.
     */
    private StoredSql storedSql = new StoredSql();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On the first run the file does not exist yet; the exception is only logged and the empty
        // store stays, and the first save creates the file.
        try (ObjectInputStream in = new ObjectInputStream(openFileInput(Uses.SQL_FILE))) {
            storedSql = (StoredSql) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_database);
        tvDbTablesCnt = findViewById(R.id.tvDbTablesCnt);
    }

    /**
     * The list is the one kept for this connection's Cnt id, so queries saved under one connection
     * never show under another.
     */
    private LinkedList<StoredSql.Sql> getStoredList() {
        return storedSql.getStoredList(MyConnection.get().getCnt().getId());
    }

    /**
     * Appends in memory and then rewrites the whole store, with every connection's queries, over
     * Uses.SQL_FILE; a failed write is only logged, so the query then lasts only until the
     * activity is created again.
     */
    public void addSqlToList(StoredSql.Sql sql) {
        getStoredList().add(sql);
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(Uses.SQL_FILE, MODE_PRIVATE))) {
            out.writeObject(storedSql);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The only item, added without an id, so onOptionsItemSelected treats any selection as
        // this one.
        menu.add(R.string.Saved_SQL);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The list is fetched again each time the dialog opens, so queries saved since the screen
        // started appear; -1 preselects no row.
        new AlertDialog.Builder(this)
                .setTitle(R.string.Saved_SQL)
                .setSingleChoiceItems(new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice, getStoredList()), -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the same list the adapter shows, so it picks the row the
                        // user tapped.
                        loaded = getStoredList().get(which);
                        defaultSql = loaded.getSql();
                        ((FDbQuery) getSupportFragmentManager().findFragmentById(R.id.fDbQuery)).getEtSql().setText(defaultSql);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
        return true;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    public void finish() {
        // Closed before super.finish, so leaving the screen by back or by code ends the
        // connection; afterwards MyConnection holds neither connection nor Db, as ADatabaseTest
        // checks.
        MyConnection.get().close();
        super.finish();
    }
}
