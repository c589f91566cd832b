/*
 * Drives ACntPg under Robolectric against a live PostgreSQL server, and an SSH server, both set up
 * through Support. The tests check the fields filled from the extra, the Cnt that Ok returns, and
 * the text the Test button leaves in tvCntCheckPg. Support.reset runs after each test.
 */
package ru.almetor.patrondb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The PostgreSQL connection editor, as AMain starts it: a Cnt in the extra "cnt".
 */
@RunWith(RobolectricTestRunner.class)
public class ACntPgTest {

    @After
    public void tearDown() {
        Support.reset();
    }

    private static ACntPg start(Cnt cnt) {
        // setup takes the activity through create, start and resume, so its fields are filled
        // before the test reads them.
        return Robolectric.buildActivity(ACntPg.class, new Intent().putExtra("cnt", cnt)).setup().get();
    }

    private static String check(ACntPg a) {
        return ((TextView) a.findViewById(R.id.tvCntCheckPg)).getText().toString();
    }

    private static void testConnection(ACntPg a) {
        Support.press(a, "Test");
        // The check runs in the background; the label leaves its "In process" text once the
        // result, Success or Fail..., is in.
        Support.waitFor(() -> !check(a).startsWith("In process"));
    }

    @Test
    public void theSchemaIsEditedAndAnEmptyPortFallsBackTo5432() {
        // etCntSchemaNamePg holds the schema, and etCntSchemaPg holds the database, patron_test.
        final ACntPg a = start(Support.pg("myschema"));
        assertEquals("myschema", ((TextView) a.findViewById(R.id.etCntSchemaNamePg)).getText().toString());
        assertEquals("patron_test", ((TextView) a.findViewById(R.id.etCntSchemaPg)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.tableLayoutSshPg).getVisibility());
        ((EditText) a.findViewById(R.id.etCntSchemaNamePg)).setText("other");
        ((EditText) a.findViewById(R.id.etCntPortPg)).setText("");
        Support.press(a, "Ok");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        final Cnt cnt = (Cnt) shadowOf(a).getResultIntent().getSerializableExtra("cnt");
        assertEquals("other", cnt.getSchema());
        // An emptied port field falls back to 5432, the PostgreSQL default.
        assertEquals(5432, cnt.getPort());
        // The password the Cnt came with is returned unchanged.
        assertEquals("patron", cnt.getPassword());
    }

    @Test
    public void testConnectionSucceedsAndFailsWithTheDriversMessage() {
        final ACntPg a = start(Support.pg(""));
        testConnection(a);
        assertEquals("Success", check(a));
        ((EditText) a.findViewById(R.id.etCntPasswordPg)).setText("wrong");
        testConnection(a);
        assertEquals("Fail...", check(a));
        // The driver's own message reaches the toast, and it is printed when the assertion fails.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("password authentication failed"));
    }

    @Test
    public void testConnectionThroughSshTunnel() {
        final ACntPg a = start(Support.overSsh(Support.pg(""), 15662));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tableLayoutSshPg).getVisibility());
        testConnection(a);
        assertEquals("Success", check(a));
        // After the check, the tunnel's session stays in MyConnection, still connected.
        assertTrue(MyConnection.get().getSSHsession().isConnected());
    }
}
