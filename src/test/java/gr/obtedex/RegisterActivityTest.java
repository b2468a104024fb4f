/*
 * Robolectric tests of registration, with the stub shop server started before each: a complete
 * form asks for confirmation, and confirming shows a dialog with the success text and the new card
 * number; an empty field or a missing network stops at a toast, with no dialog at all.
 */
package gr.obtedex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import gr.TestSupport;
import gr.welnenia.smartmobiles.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    private RegisterActivity activity;

    @Before
    public void open() throws Exception {
        ShopServer.start();
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    private void fill(String name, String surname, String phone, String email) {
        ((EditText) activity.findViewById(R.id.register_input_name)).setText(name);
        ((EditText) activity.findViewById(R.id.register_input_surname)).setText(surname);
        ((EditText) activity.findViewById(R.id.register_input_phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.register_input_email)).setText(email);
        TestSupport.click(activity, "Register");
    }

    @Test
    public void registersAMemberAndShowsTheCardNumber() throws Exception {
        fill("Maria", "Papa", "6910000001", "maria@example.com");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming must return while the server is held, so the click does not wait for the
        // server; the answer then arrives as a second dialog.
        assertTrue(TestSupport.doneBeforeTheServerAnswers(() -> TestSupport.click(confirm, AlertDialog.BUTTON_POSITIVE)));
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);

        String answer = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message must be the success text, a colon, a space and digits, e.g. "<success text>:
        // 17".
        assertTrue(answer, answer.matches(activity.getString(R.string.register_success_registration) + ": \\d+"));
    }

    @Test
    public void emptyFieldOrNoNetworkGiveAToast() {
        fill("Maria", "", "6910000002", "maria@example.com");
        assertEquals(activity.getString(R.string.register_required_fields), ShadowToast.getTextOfLatestToast());

        // From here on there is no active network, so the second, complete form must stop at the
        // connectivity check.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fill("Maria", "Papa", "6910000002", "maria@example.com");
        assertEquals(activity.getString(R.string.register_internet_required), ShadowToast.getTextOfLatestToast());
        // Neither form got as far as the confirmation dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
