/*
 * Drives ACnt under Robolectric against a live MySQL server and an SSH server, both set up through
 * Support. The tests check the fields filled from the extra, the defaults that Ok applies to
 * emptied port fields, what Cancel and Show do, and the outcome of the Test button. The SSH test
 * also checks that the host key kept after the first connect makes a different key fail.
 */
package ru.almetor.patrondb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The MySQL connection editor, as AMain starts it: a Cnt in the extra "cnt".
 */
@RunWith(RobolectricTestRunner.class)
public class ACntTest {

    @After
    public void tearDown() {
        Support.reset();
    }

    private static ACnt start(Cnt cnt) {
        return Robolectric.buildActivity(ACnt.class, new Intent().putExtra("cnt", cnt)).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void fieldsComeFromTheExtraAndOkReturnsTheEditedCnt() {
        final ACnt a = start(Support.mysql());
        assertEquals("localhost", text(a, R.id.etCntHost));
        assertEquals("3306", text(a, R.id.etCntPort));
        assertEquals("patron_test", text(a, R.id.etCntSchema));
        assertEquals("patron", text(a, R.id.etCntPassword));
        assertEquals(View.GONE, a.findViewById(R.id.tableLayoutSsh).getVisibility());
        // Ticking the checkbox turns the SSH table from GONE to VISIBLE.
        a.findViewById(R.id.cbCntOverSsh).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tableLayoutSsh).getVisibility());

        type(a, R.id.etCntName, "edited");
        // Each emptied port field falls back to its default: 3306 for MySQL, then 22 and 5656 for
        // the SSH and local ports, as asserted below.
        type(a, R.id.etCntPort, "");
        type(a, R.id.etCntPortSSH, "");
        type(a, R.id.etCntLocalPortSSH, "");
        ((CheckBox) a.findViewById(R.id.cbCntKeepPas)).setChecked(false);
        // With keep-password unticked, the returned Cnt carries no password.
        Support.press(a, "Ok");

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        final Cnt cnt = (Cnt) shadowOf(a).getResultIntent().getSerializableExtra("cnt");
        assertEquals("edited", cnt.getName());
        assertEquals(3306, cnt.getPort());
        assertEquals(22, cnt.ssh.nSshPort);
        assertEquals(5656, cnt.ssh.nLocalPort);
        assertTrue(cnt.useSSH);
        assertNull(cnt.getPassword());
        // Ok also finishes the editor after setting the result.
        assertTrue(a.isFinishing());
    }

    @Test
    public void keptPasswordIsReturnedAndTheEyeShowsIt() {
        final ACnt a = start(Support.mysql());
        type(a, R.id.etCntPassword, "secret");
        // Show opens a dialog whose message is the password as typed.
        Support.press(a, "Show");
        assertEquals("secret", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Support.press(a, "Ok");
        assertEquals("secret", ((Cnt) shadowOf(a).getResultIntent().getSerializableExtra("cnt")).getPassword());
    }

    @Test
    public void cancelReturnsNothing() {
        final ACnt a = start(Support.mysql());
        Support.press(a, "Cancel");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // Cancel leaves no result intent, and AMain's onActivityResult ignores a missing intent.
        assertNull(shadowOf(a).getResultIntent());
    }

    @Test
    public void testConnectionSucceedsAndFailsWithTheDriversMessage() {
        final ACnt a = start(Support.mysql());
        Support.press(a, "Test");
        Support.waitFor(() -> !text(a, R.id.tvCntCheck).startsWith("In process"));
        assertEquals("Success", text(a, R.id.tvCntCheck));

        type(a, R.id.etCntPassword, "wrong");
        Support.press(a, "Test");
        Support.waitFor(() -> !text(a, R.id.tvCntCheck).startsWith("In process"));
        assertEquals("Fail...", text(a, R.id.tvCntCheck));
        // MySQL's own "Access denied" text reaches the toast.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Access denied"));
    }

    @Test
    public void testConnectionThroughSshTunnel() throws Exception {
        final ACnt a = start(Support.overSsh(Support.mysql(), 15661));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tableLayoutSsh).getVisibility());
        Support.press(a, "Test");
        Support.waitFor(() -> !text(a, R.id.tvCntCheck).startsWith("In process"));
        assertEquals("Success", text(a, R.id.tvCntCheck));

        // The host's key is kept from the first connection; a key other than the kept one is refused
        final File knownHosts = new File(a.getFilesDir(), Uses.KNOWN_HOSTS_FILE);
        // The first successful connect wrote the server's key into the file.
        assertTrue(knownHosts.length() > 0);
        // Replaces the kept entries with newly generated RSA and ECDSA keys under
        // [localhost]:2222, so the key the server presents no longer matches the one kept for that
        // host.
        try (FileOutputStream out = new FileOutputStream(knownHosts)) {
            for (int type : new int[]{KeyPair.RSA, KeyPair.ECDSA}) {
                out.write("[localhost]:2222 ".getBytes());
                // The RSA key has 2048 bits and the ECDSA key 256, and each is written with an
                // empty comment after its host.
                KeyPair.genKeyPair(new JSch(), type, type == KeyPair.RSA ? 2048 : 256).writePublicKey(out, "");
            }
        }
        Support.press(a, "Test");
        Support.waitFor(() -> !text(a, R.id.tvCntCheck).startsWith("In process"));
        assertEquals("Fail...", text(a, R.id.tvCntCheck));
        // The refused key shows as "HostKey has been changed" in the toast.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("HostKey has been changed"));
    }
}
