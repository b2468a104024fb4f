/*
 * Robolectric tests of the card form, with the stub shop server started before each: a number the
 * server issued gives a stored card with its QR image address and a success toast, while an
 * unknown number gives an error toast and no stored card.
 */
package gr.obtedex;

import static org.junit.Assert.*;

import android.widget.EditText;

import gr.TestSupport;
import gr.obtedex.virtual_card.Vcard;
import gr.welnenia.Communication.SharedPrefencesServices;
import gr.welnenia.smartmobiles.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.server.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class CreateCardFormActivityTest {
    private CreateCardFormActivity activity;

    @Before
    public void open() throws Exception {
        ShopServer.start();
        activity = Robolectric.buildActivity(CreateCardFormActivity.class).setup().get();
    }

    private void create(String cardId) {
        ((EditText) activity.findViewById(R.id.card_input_id)).setText(cardId);
        ((EditText) activity.findViewById(R.id.register_input_name)).setText("Nikos");
        ((EditText) activity.findViewById(R.id.register_input_phone)).setText("6920000001");
        TestSupport.click(activity, "Create card");
    }

    @Test
    public void storesTheCardWithItsQrImage() throws Exception {
        String cardId = ShopServer.register("Nikos", "Papa", "6920000001", "nikos@example.com");
        // The click must return while the server is held, which shows the form does not wait on
        // the server during the click.
        assertTrue(TestSupport.doneBeforeTheServerAnswers(() -> create(cardId)));

        TestSupport.waitFor(() -> activity.getString(R.string.yourCardHasBeenCreated).equals(ShadowToast.getTextOfLatestToast()));
        SharedPrefencesServices store = new SharedPrefencesServices("domain", activity);
        // The store starts empty in each test, so the new card is in slot 0.
        Vcard card = store.loadArrayList(store.loadAmount()).get(0);
        assertEquals(cardId, card.getMemberId());
        assertEquals(activity.getString(R.string.BASE_URL) + "images/qr-" + cardId + ".png", card.getNewImageQrcodeResource());
    }

    @Test
    public void unknownCardNumberGivesAToast() throws Exception {
        // 999 is taken as a number the stub server never issued.
        create("999");

        // waitFor runs the main looper until the network answer turns into the error toast.
        TestSupport.waitFor(() -> activity.getString(R.string.wrong_url_or_connection_problem).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, new SharedPrefencesServices("domain", activity).loadAmount());
    }
}
