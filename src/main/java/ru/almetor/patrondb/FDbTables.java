/*
 * Loads the table and column list of the database open in the MyConnection singleton and shows it
 * in an expandable list, one group per table with its columns as children. refreshDB picks
 * LoadTables (MySQL) or LoadTablesPg (PostgreSQL) by the stored server type and hands it the
 * shared JDBC Connection. The task reads the metadata off the UI thread into a Db of Table and
 * Field objects, stores it in MyConnection, and calls refreshTables to rebuild the adapter.
 * onResume redraws from that cached Db without a query. The floating button reloads on tap and
 * reconnects on long press through ConnectTo or ConnectToPg, which may open an SSH tunnel first
 * and store the new Connection and session in MyConnection.
 */
package ru.almetor.patrondb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement OnFragmentInteractionListener
 * to handle interaction events.
 * Use the {@link FDbTables#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FDbTables extends Fragment {
    /**
     * Host activity, set in onAttach and cleared in onDetach; onButtonPressed forwards only while
     * it is set.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Assigned in onCreateView; refreshTables puts a new adapter on it each time it runs, so the
     * view must exist before any load task finishes.
     */
    ExpandableListView evlTables;
    ArrayList<Map<String, String>> groupData;
    ArrayList<ArrayList<Map<String, String>>> childData;
    Map<String, String> m;

    // 1st level data
    String[] groups = new String[]{AppContext.get().getApplicationContext().getString(R.string.No_tables)};

    // 2nd-level data
    ArrayList<Map<String, String>> childDataItem;
    String[] phonesHTC = new String[]{};

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; the
     * state lives in MyConnection, not in constructor arguments.
     */
    public FDbTables() {
        // Required empty public constructor
    }

    /**
     * One button with two gestures: a tap reloads the table list and a long press reconnects to
     * the server.
     */
    private FloatingActionButton fabRefreshDB;

    /**
     * Factory method to create a new instance of this fragment.
     * The parameters are not used.
     *
     * @return A new instance of fragment FDbTables.
     */
    public static FDbTables newInstance(String param1, String param2) {
        FDbTables fragment = new FDbTables();
        // An empty Bundle is still attached, so getArguments() returns a Bundle rather than null.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loading starts before the view exists. The View argument is never read by refreshDB, so
        // null is fine here. With no stored connection settings, this only shows a toast.
        refreshDB(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_db_tables, container, false);
        // The list that refreshTables fills; the id must match the layout's ExpandableListView.
        evlTables = view.findViewById(R.id.elvTables);

        fabRefreshDB = view.findViewById(R.id.fabDBrefresh);
        // Long press rebuilds the JDBC connection, and the SSH tunnel if one is set, from the
        // stored Cnt settings. It does not reload the tables afterwards.
        fabRefreshDB.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // No stored settings means there is nothing to reconnect to. Returning true marks
                // the long press as handled, so the tap listener does not fire for the same
                // gesture.
                final Cnt cnt = MyConnection.get().getCnt();
                if (cnt == null) {
                    Toast.makeText(getActivity(), R.string.Fail_to_open, Toast.LENGTH_SHORT).show();
                    return true;
                }
                // The server type picks the matching connect task. Any other value throws on the
                // UI thread and stops the app.
                switch (cnt.getServer()) {
                    case MYSQL:
                        // The title is null, so the progress dialog shows only the message.
                        new ConnectTo(getActivity(), null, getString(R.string.Attempt_to_reconnect)).execute(cnt);
                        break;
                    case POSTGRES:
                        new ConnectToPg(getActivity(), null, getString(R.string.Attempt_to_reconnect)).execute(cnt);
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown database");
                }
                return true;
            }
        });
        // A tap reloads the metadata, but only if a Db was loaded earlier; a cached Db is the sign
        // that a load worked before.
        fabRefreshDB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // It tests the cached Db, not the Connection, so after a failed first load the tap
                // shows the snackbar instead of retrying.
                if (MyConnection.get().getDb() != null) {
                    refreshDB(view);
                } else {
                    // A Snackbar needs an anchor view. If nothing has focus, the message is
                    // skipped without any error.
                    if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                        Snackbar.make(getActivity().getCurrentFocus(), getString(R.string.Connection_is_closed), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                }
            }
        });

        return view;
    }

    /**
     * Passes the Uri to the host listener, or does nothing if the fragment is detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Only calls super; all setup is in onCreate and onCreateView.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the fragment redraws the list from the Db cached in MyConnection without
        // querying the server. Before the first successful load nothing is drawn here.
        if (MyConnection.get().getDb() != null) {
            refreshTables(MyConnection.get().getDb());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so it is not held after detach.
        mListener = null;
    }

    /**
     * Turns the cached Db into the two parallel lists that SimpleExpandableListAdapter needs. It
     * also writes the table count into the host's tvDbTablesCnt, so the host must be an ADatabase.
     * It returns at once when the fragment is detached. Example: tables users(id, name) and
     * logs(msg) give the count 2, groups USERS and LOGS, and child lists [id, name] and [msg], in
     * the key order of db.getTables().
     */
    private void refreshTables(Db db) {
        if (getActivity() == null) {
            return;
        }
        ((ADatabase) getActivity()).tvDbTablesCnt.setText(getString(R.string.Tables) + ": " + db.getTables().size());
        //fill groups
        // список атрибутов групп для чтения
        String groupFrom[] = new String[]{"tableName", "description"};
        // список ID view-элементов, в которые будет помещены атрибуты групп
        int groupTo[] = new int[]{android.R.id.text1, android.R.id.text2};
        // создаем коллекцию для коллекции групп
        ArrayList<Map<String, String>> groupData = new ArrayList<Map<String, String>>();

        //fill children
        // создаем коллекцию для коллекции элементов
        ArrayList<ArrayList<Map<String, String>>> childData = new ArrayList<ArrayList<Map<String, String>>>();
// список атрибутов элементов для чтения
        String childFrom[] = new String[]{"fieldName"};
        // список ID view-элементов, в которые будет помещены атрибуты
        // элементов
        int childTo[] = new int[]{android.R.id.text1};
        // These local lists hide the fields of the same names; only the adapter built below keeps
        // them. The i-th child list must belong to the i-th group, so both are appended in the
        // same pass.
        for (final String table : db.getTables().keySet()) {
            // заполняем список атрибутов для каждой группы
            Map<String, String> m = new HashMap<String, String>();
            // The upper-cased name becomes text1 of the two-line group row.
            m.put(groupFrom[0], table.toUpperCase());
            // Table.toString supplies text2, the second line of the group row.
            m.put(groupFrom[1], db.getTables().get(table).toString());
            groupData.add(m);
            //===============================================
            ArrayList<Map<String, String>> childDataItem = new ArrayList<Map<String, String>>();
            for (final Field field : db.getTables().get(table).getFields()) {
// заполняем список атрибутов для каждого элемента
                m = new HashMap<String, String>();
                // Each column is one single-line child row showing Field.toString.
                m.put(childFrom[0], field.toString());
                childDataItem.add(m);
            }
// добавляем в коллекцию коллекций
            childData.add(childDataItem);
        }
        // создаем адаптер
        SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(
                getActivity(),
                groupData,
                android.R.layout.simple_expandable_list_item_2,
                groupFrom,
                groupTo,
                childData,
                android.R.layout.simple_list_item_1,
                childFrom,
                childTo);

        // Replacing the adapter redraws the whole list from the new data.
        evlTables.setAdapter(adapter);
    }

    /**
     * Starts a background reload with the Connection stored in MyConnection; the View argument is
     * not read. If that Connection is null, the task fails on it, returns null, and the user sees
     * the connection-closed snackbar.
     */
    public void refreshDB(final View view) {
        // Without stored settings the server type is unknown, so the load is not started.
        if (MyConnection.get().getCnt() == null) {
            Toast.makeText(this.getActivity(), R.string.Fail_to_open, Toast.LENGTH_SHORT).show();
            return;
        }
        // The PostgreSQL loader also honours the schema settings; any other server type throws.
        switch (MyConnection.get().getCnt().getServer()) {
            case MYSQL:
                new LoadTables(getActivity(), null, getString(R.string.Tables_are_being_loaded)).execute(MyConnection.get().getConnection());
                break;
            case POSTGRES:
                new LoadTablesPg(getActivity(), null, getString(R.string.Tables_are_being_loaded)).execute(MyConnection.get().getConnection());
                break;
            default:
                throw new IllegalArgumentException("Unknown database");
        }
    }

    /**
     * Reconnects to PostgreSQL off the UI thread, opening an SSH tunnel first when the settings
     * ask for one. doInBackground returns either the Cnt on success or the exception that stopped
     * it, and onPostExecute tells them apart by type.
     */
    private class ConnectToPg extends AsyncTask {
        /**
         * Created in the constructor on the given activity, shown in onPreExecute and dismissed in
         * onPostExecute.
         */
        private ProgressDialog dialog;

        public ConnectToPg(Activity activity, String title, String msg) {
            dialog = new ProgressDialog(activity);
            // A null or empty message or title is simply not set on the dialog.
            if (msg != null && !msg.isEmpty()) {
                dialog.setMessage(msg);
            }
            if (title != null && !title.isEmpty()) {
                dialog.setTitle(title);
            }
        }

        protected void onPreExecute() {
            dialog.show();
        }

        /**
         * Opens a password-authenticated SSH session and forwards local port nLocalPort to
         * strRemoteHost:nRemotePort, where that host is resolved from the SSH server's side. Any
         * session already connected in MyConnection is closed first, so only one tunnel is kept.
         */
        private void doSshTunnel(String strSshUser, String strSshPassword, String strSshHost, int nSshPort, String strRemoteHost, int nLocalPort,
                int nRemotePort) throws JSchException {
            if (MyConnection.get().getSSHsession() != null && MyConnection.get().getSSHsession().isConnected()) {
                MyConnection.get().getSSHsession().disconnect();
            }

            final JSch jsch = new JSch();
            final Session session = jsch.getSession(strSshUser, strSshHost, nSshPort);
            session.setPassword(strSshPassword);

            final Properties config = new Properties();
            // The StrictHostKeyChecking value comes from MyConnection.hostKeyChecking, which gets
            // the same JSch instance and host and port that this session uses.
            config.put("StrictHostKeyChecking", MyConnection.hostKeyChecking(jsch, strSshHost, nSshPort));
            session.setConfig(config);

            // Only password authentication is tried, matching the setPassword call above.
            session.setConfig("PreferredAuthentications", "password");

            session.connect();
            // The session is stored before forwarding is set up. If setPortForwardingL throws, the
            // connected session is still recorded and the next tunnel attempt disconnects it.
            MyConnection.get().setSSHsession(session);
            session.setPortForwardingL(nLocalPort, strRemoteHost, nRemotePort);
        }


        protected Object doInBackground(Object[] params) {
            try {
                // Loads the PostgreSQL JDBC driver class so DriverManager can find it. If it is
                // not on the classpath, the exception becomes the task result and is shown as a
                // toast.
                Class.forName("org.postgresql.Driver");
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
                return ex;
            }
            // The only parameter is the Cnt with the host, port, credentials and optional SSH
            // settings.
            final Cnt cnt = (Cnt) params[0];
            if (cnt.useSSH) {
                try {
                    // The tunnel must be up before the JDBC connection is opened. Its remote end
                    // is the database host and port from the Cnt.
                    doSshTunnel(
                            cnt.ssh.strSshUser,
                            cnt.ssh.strSshPassword,
                            cnt.ssh.strSshHost,
                            cnt.ssh.nSshPort,
                            cnt.getHostname(),
                            cnt.ssh.nLocalPort,
                            cnt.getPort()
                    );
                } catch (JSchException ex) {
                    ex.printStackTrace();
                    return ex;
                }
            }
            Connection con;
            try {
                // DriverManager gives up a login after 10 seconds. The setting is global, so it
                // also applies to other connections made through DriverManager.
                DriverManager.setLoginTimeout(10);
                con = DriverManager.getConnection(cnt.getUrl(), cnt.getUser(), cnt.getPassword());
                // The search path is set only when the settings name a schema; otherwise the
                // server default is used.
                if (cnt.getSchema() != null && !cnt.getSchema().isEmpty()) {
                    MyConnection.setSearchPath(con, cnt.getSchema());
                }
            } catch (SQLException e) {
                e.printStackTrace();
                return e;
            }
            // The shared Connection is replaced only after the connection and search-path steps
            // succeed; any failure returns earlier and leaves the old one in place.
            MyConnection.get().setConnection(con);
            return cnt;
        }

        protected void onPostExecute(Object result) {
            // If the fragment is no longer attached, there is no activity to show results in, so
            // the result is dropped.
            if (getActivity() == null)
                return;
            // The dialog is dismissed only while it shows and the activity is not finishing. An
            // IllegalArgumentException, thrown when the dialog's window is already gone, is
            // swallowed.
            if (dialog.isShowing() && !getActivity().isFinishing()) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                }
            }
            super.onPostExecute(result);

            // A Cnt result means doInBackground reached the end, so a Connection was stored.
            if (result != null && result instanceof Cnt) {
                final Cnt cnt = (Cnt) result;
                if (MyConnection.get().getConnection() == null) {
                    Toast.makeText(getActivity(), getString(R.string.Fail_to_open) + cnt.getName(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), MyConnection.get().getCnt().getName() + " " + getString(R.string.was_reconnected), Toast.LENGTH_SHORT).show();
                    // The toast reads the name from the Cnt stored before this call; setCnt then
                    // stores the Cnt that was just connected.
                    MyConnection.get().setCnt(cnt);
                }
            } else if (result != null && result instanceof Exception) {
                // SQL, SSH and driver-loading failures all end here and show their localized
                // message.
                final Exception ex = (Exception) result;
                Toast.makeText(getActivity(), ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            } else {
                // Fallback for any other result. Like the others, it is shown only when some view
                // has focus.
                if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                    Snackbar.make(getActivity().getCurrentFocus(), "Unexpected error", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        }
    }

    /**
     * MySQL version of ConnectToPg: same SSH, timeout and result handling, with the MySQL driver
     * and no search-path step.
     */
    private class ConnectTo extends AsyncTask {
        /**
         * Same dialog lifecycle as in ConnectToPg.
         */
        private ProgressDialog dialog;

        public ConnectTo(Activity activity, String title, String msg) {
            dialog = new ProgressDialog(activity);
            if (msg != null && !msg.isEmpty()) {
                dialog.setMessage(msg);
            }
            if (title != null && !title.isEmpty()) {
                dialog.setTitle(title);
            }
        }

        protected void onPreExecute() {
            dialog.show();
        }

        /**
         * Same tunnel logic as ConnectToPg.doSshTunnel: any old session is closed, password auth
         * is used, and the session is stored before the local port forward is added.
         */
        private void doSshTunnel(String strSshUser, String strSshPassword, String strSshHost, int nSshPort, String strRemoteHost, int nLocalPort, int nRemotePort) throws JSchException {
            if (MyConnection.get().getSSHsession() != null && MyConnection.get().getSSHsession().isConnected()) {
                MyConnection.get().getSSHsession().disconnect();
            }

            final JSch jsch = new JSch();
            final Session session = jsch.getSession(strSshUser, strSshHost, nSshPort);
            session.setPassword(strSshPassword);

            final Properties config = new Properties();
            config.put("StrictHostKeyChecking", MyConnection.hostKeyChecking(jsch, strSshHost, nSshPort));
            session.setConfig(config);

            session.setConfig("PreferredAuthentications", "password");

            session.connect();
            MyConnection.get().setSSHsession(session);
            session.setPortForwardingL(nLocalPort, strRemoteHost, nRemotePort);
        }


        protected Object doInBackground(Object[] params) {
            try {
                // Loads the MySQL Connector/J driver class; if it is missing, the exception is
                // returned and shown as a toast.
                Class.forName("com.mysql.jdbc.Driver");
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
                return ex;
            }
            final Cnt cnt = (Cnt) params[0];
            if (cnt.useSSH) {
                try {
                    // The tunnel forwards to the database host and port from the Cnt and must be
                    // open before getConnection runs.
                    doSshTunnel(cnt.ssh.strSshUser, cnt.ssh.strSshPassword, cnt.ssh.strSshHost, cnt.ssh.nSshPort, cnt.getHostname(), cnt.ssh.nLocalPort, cnt.getPort());
                } catch (JSchException ex) {
                    ex.printStackTrace();
                    return ex;
                }
            }
            Connection con;
            try {
                // Same 10-second global login timeout as the PostgreSQL task.
                DriverManager.setLoginTimeout(10);
                con = DriverManager.getConnection(cnt.getUrl(), cnt.getUser(), cnt.getPassword());
            } catch (SQLException e) {
                e.printStackTrace();
                return e;
            }
            // The shared Connection is replaced only when getConnection succeeded.
            MyConnection.get().setConnection(con);
            return cnt;
        }

        protected void onPostExecute(Object result) {
            if (getActivity() == null)
                return;
            // Same guarded dismiss as ConnectToPg; a window that is already gone is ignored.
            if (dialog.isShowing() && !getActivity().isFinishing()) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                }
            }

            if (result != null && result instanceof Cnt) {
                final Cnt cnt = (Cnt) result;
                if (MyConnection.get().getConnection() == null) {
                    // On this path the name comes from the Cnt stored in MyConnection, not from
                    // the result.
                    Toast.makeText(getActivity(), getString(R.string.Fail_to_open) + " " + MyConnection.get().getCnt().getName(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), MyConnection.get().getCnt().getName() + " " + getString(R.string.was_reconnected), Toast.LENGTH_SHORT).show();
                    // The connected settings become the current ones only after the success toast.
                    MyConnection.get().setCnt(cnt);
                }
            } else if (result != null && result instanceof Exception) {
                final Exception ex = (Exception) result;
                Toast.makeText(getActivity(), ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            } else {
                if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                    Snackbar.make(getActivity().getCurrentFocus(), "Unexpected error", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        }
    }

    /**
     * Reads MySQL metadata: SHOW FULL TABLES lists each table with its type, then SHOW FULL
     * COLUMNS gives the columns of each one. It returns a Db, or null on any SQL error or null
     * reference, which onPostExecute reports as a closed connection.
     */
    private class LoadTables extends AsyncTask {
        private ProgressDialog dialog;

        public LoadTables(Activity activity, String title, String msg) {
            dialog = new ProgressDialog(activity);
            if (msg != null && !msg.isEmpty()) {
                dialog.setMessage(msg);
            }
            if (title != null && !title.isEmpty()) {
                dialog.setTitle(title);
            }
        }

        protected void onPreExecute() {
            dialog.show();
        }

        protected Object doInBackground(Object[] params) {
            try {
                final Connection cnn = (Connection) params[0];
                // Column 1 is the table name and column 2 the table type, such as BASE TABLE or
                // VIEW.
                final ResultSet rsMeta = cnn.prepareStatement("show full tables;").executeQuery();
                final Db db = new Db(MyConnection.get().getCnt().getName());
                while (rsMeta.next()) {
                    // Backticks inside the name are doubled before quoting, so a table named a`b
                    // is queried as `a``b`.
                    final String tableName = rsMeta.getString(1);
                    // table name is quoted as an identifier
                    ResultSet rsFields = cnn.prepareStatement("SHOW FULL COLUMNS FROM  `" + tableName.replace("`", "``") + "`").executeQuery();
                    // Lower-casing and testing the prefix marks views: VIEW gives true and BASE
                    // TABLE gives false.
                    final Table table = new Table(tableName, rsMeta.getString(2).toLowerCase().startsWith("view"));
                    while (rsFields.next()) {
                        // Each Field takes the Field, Type, Key, Null, Extra and Comment columns
                        // of SHOW FULL COLUMNS, in that order.
                        table.addField(
                                new Field(
                                        rsFields.getString("Field"),
                                        rsFields.getString("Type"),
                                        rsFields.getString("Key"),
                                        rsFields.getString("Null"),
                                        rsFields.getString("Extra"),
                                        rsFields.getString("Comment")
                                )
                        );
                    }
                    // The per-table statement is closed through its result set, which closes the
                    // result set too, so statements do not pile up over the loop.
                    rsFields.getStatement().close();
                    db.addTable(table);
                }
                rsMeta.getStatement().close();
                return db;
            } catch (SQLException | NullPointerException e) {
                e.printStackTrace();
                return null;
            }
        }

        protected void onPostExecute(Object db) {
            if (getActivity() == null)
                return;
            // Same guarded dismiss as the connect tasks.
            if (dialog.isShowing() && !getActivity().isFinishing()) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                }
            }
            if (db != null && db instanceof Db) {
                // The new Db is cached first, so refreshTables and later onResume calls both read
                // it.
                MyConnection.get().setDb((Db) db);
                refreshTables(MyConnection.get().getDb());
                Toast.makeText(getActivity(), MyConnection.get().getCnt().getName() + " " + getString(R.string.was_refreshed), Toast.LENGTH_SHORT).show();
            } else {
                if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                    // A null result gives the connection-closed message whatever the actual error
                    // was.
                    Snackbar.make(getActivity().getCurrentFocus(), getString(R.string.Connection_is_closed), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        }
    }

    /**
     * Reads PostgreSQL metadata: information_schema.tables lists the relations, then columns come
     * from information_schema.columns for views or from the GET_FIELDS catalog query for tables.
     * Any exception gives a null result.
     */
    private class LoadTablesPg extends AsyncTask {
        private ProgressDialog dialog;
        // One row a column: a column in several constraints or indexes comes once, with its
        // primary key row first
        private static final String GET_FIELDS = "SELECT DISTINCT ON (c.relname, f.attname) \n" +
                "c.relname AS table, \n" +
                "f.attname AS column,  \n" +
                "pg_catalog.format_type(f.atttypid,f.atttypmod) AS type, \n" +
                "f.attnotnull AS notnull,  \n" +
                "i.relname as index_name, \n" +
                "CASE  \n" +
                "    WHEN i.oid<>0 THEN 't'  \n" +
                "    ELSE 'f'  \n" +
                "END AS is_index,  \n" +
                "CASE  \n" +
                "    WHEN p.contype = 'p' THEN 't'  \n" +
                "    ELSE 'f'  \n" +
                "END AS primarykey,  \n" +
                "CASE  \n" +
                "    WHEN p.contype = 'u' THEN 't' \n" +
                "    WHEN p.contype = 'p' THEN 't' \n" +
                "    ELSE 'f'\n" +
                "END AS uniquekey,\n" +
                "CASE\n" +
                "    WHEN f.atthasdef = 't' THEN pg_get_expr(d.adbin, d.adrelid) \n" +
                "END AS default " +
                " FROM pg_attribute f  \n" +
                "JOIN pg_class c ON c.oid = f.attrelid  \n" +
                "JOIN pg_type t ON t.oid = f.atttypid  \n" +
                "LEFT JOIN pg_attrdef d ON d.adrelid = c.oid AND d.adnum = f.attnum  \n" +
                "LEFT JOIN pg_namespace n ON n.oid = c.relnamespace  \n" +
                "LEFT JOIN pg_constraint p ON p.conrelid = c.oid AND f.attnum = ANY (p.conkey)  \n" +
                "LEFT JOIN pg_class AS g ON p.confrelid = g.oid \n" +
                "LEFT JOIN pg_index AS ix ON f.attnum = ANY(ix.indkey) and c.oid = f.attrelid and c.oid = ix.indrelid \n" +
                "LEFT JOIN pg_class AS i ON ix.indexrelid = i.oid \n" +
                "\n" +
                "WHERE c.relkind = 'r'::char  \n" +
                "AND n.nspname = ? \n" +
                "AND c.relname = ? \n" +
                "AND f.attnum > 0 \n" +
                "ORDER BY c.relname,f.attname, primarykey DESC;";

        /**
         * Same dialog setup as the other tasks.
         */
        public LoadTablesPg(Activity activity, String title, String msg) {
            dialog = new ProgressDialog(activity);
            if (msg != null && !msg.isEmpty()) {
                dialog.setMessage(msg);
            }
            if (title != null && !title.isEmpty()) {
                dialog.setTitle(title);
            }
        }

        protected void onPreExecute() {
            dialog.show();
        }

        protected Object doInBackground(Object[] params) {
            try {
                final Connection cnn = (Connection) params[0];
                // The schema filter is added only when the settings name a schema. The placeholder
                // is bound with getPgSchemaDefault() below.
                final boolean bySchema = MyConnection.get().getCnt().getSchema() != null && !MyConnection.get().getCnt().getSchema().isEmpty();
                // The two system schemas are always left out. Result columns are 1 name, 2 type, 3
                // schema; the schema is later passed to the column queries.
                final PreparedStatement psMeta = cnn.prepareStatement("SELECT table_name, table_type, table_schema FROM information_schema.tables  WHERE table_schema != 'information_schema' and table_schema != 'pg_catalog' "
                        + (bySchema ? " and table_schema = ?" : ""));
                if (bySchema) {
                    psMeta.setString(1, MyConnection.get().getCnt().getPgSchemaDefault());
                }
                final ResultSet rsMeta = psMeta.executeQuery();
                // Table name .... Table type
                final Db db = new Db(MyConnection.get().getCnt().getName());
                while (rsMeta.next()) {
                    final String tableName = rsMeta.getString(1);

                    ResultSet rsFields;
                    // information_schema reports VIEW for views, which the lower-cased prefix test
                    // turns into true; BASE TABLE gives false.
                    final Table table = new Table(tableName, rsMeta.getString(2).toLowerCase().startsWith("view"));
                    // Views are read from information_schema.columns because GET_FIELDS keeps only
                    // relkind 'r', so for a view it would return no rows.
                    if (table.isView()) {
                        // column_name is_nullable data_type
                        final PreparedStatement psColumns = cnn.prepareStatement("SELECT * FROM information_schema.columns WHERE table_name = ? AND table_schema = ?");
                        psColumns.setString(1, tableName);
                        // The table's own schema from column 3 limits the lookup, so tables with
                        // the same name in other schemas are not mixed in.
                        psColumns.setString(2, rsMeta.getString(3));
                        rsFields = psColumns.executeQuery();
                        while (rsFields.next()) {
                            // View columns get the fixed key NoKey and empty extra and comment
                            // texts; is_nullable already holds YES or NO.
                            table.addField(
                                    new Field(
                                            rsFields.getString("column_name"),
                                            rsFields.getString("data_type"),
                                            "NoKey",
                                            rsFields.getString("is_nullable"),
                                            "",
                                            ""
                                    )
                            );
                        }
                    } else {
                        // The schema is bound first and the table name second, matching the order
                        // of the two placeholders in GET_FIELDS.
                        final PreparedStatement psFields = cnn.prepareStatement(GET_FIELDS);
                        psFields.setString(1, rsMeta.getString(3));
                        psFields.setString(2, tableName);
                        rsFields = psFields.executeQuery();
                        while (rsFields.next()) {
                            // The catalog's 't' text values are mapped to the MySQL-style labels
                            // used by Field: a primary-key flag becomes pri, and notnull 't'
                            // becomes Null NO, otherwise YES.
                            final Field field = new Field(
                                    rsFields.getString("column"),
                                    rsFields.getString("type"),
                                    "t".equals(rsFields.getString("primarykey")) ? "pri" : "",
                                    "t".equals(rsFields.getString("notnull")) ? "NO" : "YES",
                                    "",
                                    ""
                            );
                            table.addField(field);
                        }
                    }
                    // Whichever statement produced the columns is closed through its result set
                    // before the next table.
                    rsFields.getStatement().close();
                    db.addTable(table);
                }
                rsMeta.getStatement().close();
                return db;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        protected void onPostExecute(Object db) {
            if (getActivity() == null)
                return;
            // Same guarded dismiss as the other tasks.
            if (dialog.isShowing() && !getActivity().isFinishing()) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                }
            }
            if (db != null && db instanceof Db) {
                // The new Db is cached first and then drawn, as in LoadTables.
                MyConnection.get().setDb((Db) db);
                refreshTables(MyConnection.get().getDb());
                Toast.makeText(getActivity(), MyConnection.get().getCnt().getName() + " " + getString(R.string.was_refreshed), Toast.LENGTH_SHORT).show();
            } else {
                // Shown only when some view has focus to anchor the snackbar.
                if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                    Snackbar.make(getActivity().getCurrentFocus(), getString(R.string.Connection_is_closed), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        }
    }
}
