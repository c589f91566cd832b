/*
 * Lists the saved connections, sends one to ACnt or ACntPg for editing, and opens one on a
 * background task before handing it to ADatabase. The list is read from Uses.CNT_FILE in onCreate
 * and written back whole each time an editor returns RESULT_OK with a Cnt in the extra "cnt". open
 * first asks for a password when none is kept. ConnectTo then closes whatever MyConnection held,
 * connects off the UI thread, and on success stores the Cnt and the Connection in MyConnection
 * before starting ADatabase.
 */
package ru.almetor.patrondb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The start screen: the saved connections, kept in the private file Uses.CNT_FILE. A tap opens
 * one, a long press edits it.
 */
public class AMain extends AppCompatActivity {
    /**
     * Stays the empty list when the file cannot be read; the adapter wraps this very object, so
     * the field may be replaced only before the adapter is made.
     */
    private ArrayList<Cnt> cnts = new ArrayList<>();
    private ArrayAdapter<Cnt> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try (ObjectInputStream in = new ObjectInputStream(openFileInput(Uses.CNT_FILE))) {
            cnts = (ArrayList<Cnt>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Each row shows a Cnt's toString, the name on one line and the server with its address on
        // the next; list changes need notifyDataSetChanged to show.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, cnts);
        final ListView lvCnt = findViewById(R.id.lvCnt);
        lvCnt.setAdapter(adapter);
        lvCnt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(cnts.get(position));
            }
        });
        lvCnt.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                edit(cnts.get(position));
                return true;
            }
        });
    }

    /**
     * Called from the layout. It offers one entry per Uses.SERVER constant in declaration order,
     * so which indexes servers. The new Cnt gets a fresh id and its server's default port, and it
     * is saved only if the editor returns it.
     */
    public void addCnt(View view) {
        final Uses.SERVER[] servers = Uses.SERVER.values();
        final String[] names = new String[servers.length];
        for (int i = 0; i < servers.length; i++) {
            names[i] = Uses.SERVER_NAME.get(servers[i]);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.Server)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        edit(new Cnt(servers[which]));
                    }
                })
                .show();
    }

    private void edit(Cnt cnt) {
        // Only MYSQL goes to ACnt; every other server goes to ACntPg. The request code 1 is not
        // checked in onActivityResult.
        final Intent intent = new Intent(this, cnt.getServer() == Uses.SERVER.MYSQL ? ACnt.class : ACntPg.class);
        intent.putExtra("cnt", cnt);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancel in the editor gives RESULT_CANCELED and no intent, as ACntTest shows, so nothing
        // is saved.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        final Cnt cnt = (Cnt) data.getSerializableExtra("cnt");
        // Linear search by id. An edited Cnt keeps the id of the one it came from, so with ids [A,
        // B] a returned B replaces index 1, while a new id C runs i to 2, the size, and is
        // appended.
        int i = 0;
        while (i < cnts.size() && cnts.get(i).getId() != cnt.getId()) {
            i++;
        }
        if (i < cnts.size()) {
            cnts.set(i, cnt);
        } else {
            cnts.add(cnt);
        }
        // A password typed when a connection was opened is not saved unless it is to be kept
        for (Cnt c : cnts) {
            if (!c.isKeepPass()) {
                c.setPassword(null);
            }
        }
        // The whole list overwrites the file; a failed write is only logged, and the change then
        // lasts only until the activity is created again.
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(Uses.CNT_FILE, MODE_PRIVATE))) {
            out.writeObject(cnts);
        } catch (IOException e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Connects, asking for the password first when it was not kept.
     */
    private void open(final Cnt cnt) {
        // A kept password is already in cnt, so there is no prompt.
        if (cnt.isKeepPass()) {
            new ConnectTo(cnt).execute();
            return;
        }
        final EditText etPassword = new EditText(this);
        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle(R.string.Password)
                .setView(etPassword)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The password is set on the Cnt held in the list itself; the next save in
                        // onActivityResult clears it again unless it is kept.
                        cnt.setPassword(etPassword.getText().toString());
                        new ConnectTo(cnt).execute();
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    /**
     * Opens the connection, through the SSH tunnel when it is set, puts it into MyConnection and
     * starts ADatabase; a failure shows the driver's message.
     */
    private class ConnectTo extends AsyncTask<Void, Void, Object> {
        private final Cnt cnt;
        /**
         * Built on the UI thread when the task is constructed, then shown in onPreExecute.
         */
        private final ProgressDialog dialog = new ProgressDialog(AMain.this);

        ConnectTo(Cnt cnt) {
            this.cnt = cnt;
            // Shows host:port/database of the server itself, even when the connection goes through
            // a tunnel.
            dialog.setMessage(cnt.getUrlShort());
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
        }

        @Override
        protected Object doInBackground(Void... voids) {
            // what an earlier attempt left open, its SSH session among it
            MyConnection.get().close();
            try {
                // Loads the JDBC driver by name so that DriverManager can find it: MYSQL gets the
                // MySQL driver, and every other server gets the PostgreSQL one.
                Class.forName(cnt.getServer() == Uses.SERVER.MYSQL ? "com.mysql.jdbc.Driver" : "org.postgresql.Driver");
                if (cnt.useSSH) {
                    final JSch jsch = new JSch();
                    final Session session = jsch.getSession(cnt.ssh.strSshUser, cnt.ssh.strSshHost, cnt.ssh.nSshPort);
                    session.setPassword(cnt.ssh.strSshPassword);
                    // The policy comes from MyConnection, which checks the host and port against
                    // the kept keys; ACntTest shows that a key other than the kept one makes
                    // connect fail with "HostKey has been changed".
                    session.setConfig("StrictHostKeyChecking", MyConnection.hostKeyChecking(jsch, cnt.ssh.strSshHost, cnt.ssh.nSshPort));
                    // Only password authentication is tried, matching the single secret
                    // strSshPassword.
                    session.setConfig("PreferredAuthentications", "password");
                    session.connect();
                    // Handed to MyConnection before forwarding starts, so if setPortForwardingL
                    // fails the session is still where the next close reaches it.
                    MyConnection.get().setSSHsession(session);
                    // Forwards localhost:nLocalPort to the database host and port as the SSH
                    // server sees them; getUrl then points the driver at localhost:nLocalPort.
                    session.setPortForwardingL(cnt.ssh.nLocalPort, cnt.getHostname(), cnt.getPort());
                }
                // Ten seconds, so an unreachable server ends in a failure result instead of
                // leaving the progress dialog up.
                DriverManager.setLoginTimeout(10);
                final Connection con = DriverManager.getConnection(cnt.getUrl(), cnt.getUser(), cnt.getPassword());
                // A null or empty schema keeps the server's default search path.
                if (cnt.getServer() == Uses.SERVER.POSTGRES && cnt.getSchema() != null && !cnt.getSchema().isEmpty()) {
                    MyConnection.setSearchPath(con, cnt.getSchema());
                }
                return con;
            } catch (ClassNotFoundException | JSchException | SQLException e) {
                e.printStackTrace();
                // The exception itself becomes the result, so onPostExecute tells success from
                // failure by the result's type.
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // a screen turned meanwhile has taken its dialog's window with it
            if (!isDestroyed())
                dialog.dismiss();
            // MyConnection is filled only here, on the UI thread, before ADatabase starts and
            // reads it.
            if (result instanceof Connection) {
                MyConnection.get().setCnt(cnt);
                MyConnection.get().setConnection((Connection) result);
                startActivity(new Intent(AMain.this, ADatabase.class));
            } else {
                // Any result that is not a Connection is one of the three caught exceptions, so
                // the cast holds.
                Toast.makeText(AMain.this, ((Exception) result).getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
