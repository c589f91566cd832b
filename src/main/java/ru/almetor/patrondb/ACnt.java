/*
 * Edits one MySQL connection profile (Cnt) that arrives in the launching intent under "cnt", and
 * hands it back as the activity result. onCreate binds the form views, and onResume fills them
 * from the profile and wires the SSH checkbox to show or hide the SSH table. The View handlers act
 * on the form: TestConnection and Ok both copy the form into the profile through saveCnt, and
 * differ only in how the password is kept. Connecter runs the test off the UI thread. It can first
 * open an SSH tunnel, which is kept in the shared MyConnection holder, and then writes Success or
 * Fail into tvCntCheck.
 */
package ru.almetor.patrondb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class ACnt extends AppCompatActivity {
    /**
     * The profile being edited: read from the intent extra in onResume, written by saveCnt and
     * returned by Ok.
     */
    Cnt cnt;
    EditText etCntName;
    EditText etCntHost;
    EditText etCntPort;
    EditText etCntUser;
    EditText etCntPassword;
    EditText etCntSchema;
    CheckBox cbCntKeepPas;
    TextView tvCntCheck;
    CheckBox cbCntUseSSH;
    EditText etCntHostSSH;
    EditText etCntUserSSH;
    EditText etCntPasswordSSH;
    EditText etCntPortSSH;
    EditText etCntLocalPortSSH;
    /**
     * Outer-activity reference for Connecter, where a bare this would mean the task; used for
     * isFinishing and as the Toast context.
     */
    final ACnt aCnt = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cnt);
        etCntName = findViewById(R.id.etCntName);
        etCntHost = findViewById(R.id.etCntHost);
        etCntPort = findViewById(R.id.etCntPort);
        etCntUser = findViewById(R.id.etCntUser);
        etCntPassword = findViewById(R.id.etCntPassword);
        etCntSchema = findViewById(R.id.etCntSchema);
        cbCntKeepPas = findViewById(R.id.cbCntKeepPas);
        tvCntCheck = findViewById(R.id.tvCntCheck);
        cbCntUseSSH = findViewById(R.id.cbCntOverSsh);
        etCntHostSSH = findViewById(R.id.etCntHostSSH);
        etCntPasswordSSH = findViewById(R.id.etCntPasswordSSH);
        etCntUserSSH = findViewById(R.id.etCntUserSSH);
        etCntPortSSH = findViewById(R.id.etCntPortSSH);
        etCntLocalPortSSH = findViewById(R.id.etCntLocalPortSSH);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every resume, and the lines below copy its values into the form.
        cnt = (Cnt) getIntent().getSerializableExtra("cnt");
        etCntName.setText(cnt.getName());
        etCntHost.setText(cnt.getHostname());
        etCntPort.setText(Integer.toString(cnt.getPort()));
        etCntUser.setText(cnt.getUser());
        etCntSchema.setText(cnt.getDatabase());
        // A null password, which is what Ok stores when Keep password is off, shows as an empty
        // field.
        etCntPassword.setText(cnt.getPassword() == null ? "" : cnt.getPassword());
        cbCntKeepPas.setChecked(cnt.isKeepPass());
        cbCntUseSSH.setChecked(cnt.useSSH);
        etCntHostSSH.setText(cnt.ssh.strSshHost);
        etCntUserSSH.setText(cnt.ssh.strSshUser);
        etCntPasswordSSH.setText(cnt.ssh.strSshPassword);
        etCntPortSSH.setText(Integer.toString(cnt.ssh.nSshPort));
        etCntLocalPortSSH.setText(Integer.toString(cnt.ssh.nLocalPort));
        // Initial visibility follows the saved SSH flag; the listener below keeps the table in
        // step with later checkbox clicks.
        findViewById(R.id.tableLayoutSsh).setVisibility(cnt.useSSH ? View.VISIBLE : View.GONE);

        cbCntUseSSH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.tableLayoutSsh).setVisibility(cbCntUseSSH.isChecked() ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Loads the MySQL JDBC driver, copies the form into cnt and starts Connecter with the short
     * URL as its progress message. If the driver class is missing, only the stack trace is printed
     * and the status text stays at the in-process message.
     */
    public void TestConnection(View view) {
        Log.i(">>>>>>>>>>>----------/", "TestConnection_");
        tvCntCheck.setText(getString(R.string.In_process) + "...");
        try {
            Class.forName("com.mysql.jdbc.Driver");
            // Test mode stores the typed password even when Keep password is unchecked, because
            // the test must log in with it.
            saveCnt(true);
            new Connecter(this, null, cnt.getUrlShort()).execute(cnt);
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies every form field into cnt. Blank ports fall back to 3306 for the database, 22 for SSH
     * and 5656 for the local end, and a non-numeric entry makes Integer.parseInt throw
     * NumberFormatException. For the password, fortest=true or a checked Keep box stores the typed
     * text, while fortest=false with Keep unchecked stores null.
     */
    private void saveCnt(boolean fortest) {
        cnt.setName(etCntName.getText().toString());
        cnt.setHostname(etCntHost.getText().toString());
        cnt.setPort(Integer.parseInt(etCntPort.getText().toString().isEmpty() ? "3306" : etCntPort.getText().toString()));
        cnt.setUser(etCntUser.getText().toString());
        cnt.setPassword(fortest || cbCntKeepPas.isChecked() ? etCntPassword.getText().toString() : null);
        cnt.setKeepPass(cbCntKeepPas.isChecked());
        cnt.setDatabase(etCntSchema.getText().toString());
        cnt.useSSH = cbCntUseSSH.isChecked();
        cnt.ssh.strSshHost = etCntHostSSH.getText().toString();
        cnt.ssh.strSshUser = etCntUserSSH.getText().toString();
        cnt.ssh.strSshPassword = etCntPasswordSSH.getText().toString();
        cnt.ssh.nSshPort = Integer.parseInt(etCntPortSSH.getText().toString().isEmpty() ? "22" : etCntPortSSH.getText().toString());
        cnt.ssh.nLocalPort = Integer.parseInt(etCntLocalPortSSH.getText().toString().isEmpty() ? "5656" : etCntLocalPortSSH.getText().toString());

    }

    /**
     * Saves without test mode, so with Keep password unchecked the returned profile carries a null
     * password. The profile then goes back under "cnt" with RESULT_OK.
     */
    public void Ok(View view) {
        Log.i("MySQL", "Ok_");
        Intent intent = new Intent();
        saveCnt(false);
        intent.putExtra("cnt", cnt);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns RESULT_CANCELED with no intent, so the caller gets no profile.
     */
    public void Cancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Shows the password field's current text in a dialog that has a single OK button.
     */
    public void showPass(View view) {
        new AlertDialog.Builder(this)
                .setMessage(etCntPassword.getText().toString())
                .setNeutralButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    /**
     * Тестовое подключение к БД
     */
    private class Connecter extends AsyncTask {

        /**
         * Created in the constructor, shown in onPreExecute and dismissed in onPostExecute.
         */
        private ProgressDialog dialog;

        public Connecter(Activity context, String sTitle, String sMessage) {
            dialog = new ProgressDialog(context);
            if (sMessage != null && !sMessage.isEmpty())
                dialog.setMessage(sMessage);
            if (sTitle != null && !sTitle.isEmpty())
                dialog.setTitle(sTitle);
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
        }

        /**
         * Replaces the SSH session held by MyConnection. It disconnects any connected session,
         * opens a new password-only session, stores it, and then forwards local port nLocalPort to
         * strRemoteHost:nRemotePort as reached from the SSH host. Forwarding comes after connect
         * because JSch needs a live session for it. Any JSchException propagates to
         * doInBackground.
         */
        private void doSshTunnel(String strSshUser, String strSshPassword, String strSshHost, int nSshPort, String strRemoteHost, int nLocalPort, int nRemotePort) throws JSchException {
            if (MyConnection.get().getSSHsession() != null && MyConnection.get().getSSHsession().isConnected()) {
                MyConnection.get().getSSHsession().disconnect();
            }
            final JSch jsch = new JSch();
            final Session session = jsch.getSession(strSshUser, strSshHost, nSshPort);
            session.setPassword(strSshPassword);
            final Properties config = new Properties();
            // The strict-host-key setting is whatever MyConnection.hostKeyChecking returns for
            // this JSch instance, host and port.
            config.put("StrictHostKeyChecking", MyConnection.hostKeyChecking(jsch, strSshHost, nSshPort));
            session.setConfig(config);
            // Limits SSH authentication to the password method.
            session.setConfig("PreferredAuthentications", "password");
            session.connect();
            MyConnection.get().setSSHsession(session);
            session.setPortForwardingL(nLocalPort, strRemoteHost, nRemotePort);
        }


        @Override
        protected Object doInBackground(Object[] params) {
            final Cnt cnt = (Cnt) params[0];
            Boolean res = true;
            if (cnt.useSSH) {
                try {
                    doSshTunnel(cnt.ssh.strSshUser, cnt.ssh.strSshPassword, cnt.ssh.strSshHost, cnt.ssh.nSshPort,
                            cnt.getHostname(), cnt.ssh.nLocalPort, cnt.getPort());
                } catch (JSchException e) {
                    e.printStackTrace();
                    return e;
                }
            }
            try {
                Log.i(cnt.getUrl(), cnt.getUser());
                // Time in seconds that the driver may wait while logging in.
                DriverManager.setLoginTimeout(20);
                // Picks the URL by the SSH flag: getUrlSSH when a tunnel was opened, getUrl
                // otherwise.
                final Connection con = cnt.useSSH ?
                        DriverManager.getConnection(
                                cnt.getUrlSSH(),
                                cnt.getUser(),
                                cnt.getPassword()
                        )
                        : DriverManager.getConnection(
                        cnt.getUrl(),
                        cnt.getUser(),
                        cnt.getPassword()
                );


                // The login counts as a success only if this query also runs; each returned
                // database name is only logged.
                final PreparedStatement stmt = con.prepareStatement("show databases;");
                final ResultSet rs = stmt.executeQuery();

                while (rs.next())
                    Log.i("RS", rs.getString(1));

                rs.close();
                con.close();
            } catch (SQLException ex) {
                // The SQL error is also shown as a Snackbar when some view has focus, then
                // returned to onPostExecute.
                if (getCurrentFocus() != null)
                    Snackbar.make(getCurrentFocus(), ex.getLocalizedMessage(), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                ex.printStackTrace();
                return ex;
            }
            return res;
        }

        @Override
        protected void onPostExecute(Object res) {
            super.onPostExecute(res);
            // Dismisses only while the dialog is showing and the activity is not finishing; an
            // IllegalArgumentException from dismiss is ignored.
            if (dialog.isShowing() && !aCnt.isFinishing())
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException ignored) {
                }
            // Examples: true shows Success; a JSchException or SQLException shows Fail... and a
            // Toast with its message; any other value shows Fail (OO) and logs an error.
            if (res != null && (res instanceof Boolean))
                if ((Boolean) res)
                    tvCntCheck.setText(R.string.Success);
                else {
                    tvCntCheck.setText(getString(R.string.Fail) + "...");
                }
            else if (res != null && (res instanceof Exception)) {
                tvCntCheck.setText(getString(R.string.Fail) + "...");
                Toast.makeText(aCnt, ((Exception) res).getLocalizedMessage(), Toast.LENGTH_LONG).show();
            } else {
                tvCntCheck.setText(getString(R.string.Fail) + " (OO)");
                Log.e("MySQL", "NO BOOL");
            }
        }
    }
}
