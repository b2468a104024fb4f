/*
 * Robolectric tests of the card screen: stepping through stored cards with wrap-around, zooming
 * the QR image, keeping the shown card on rotation, an inbox label that follows the card shown,
 * leaving when there are no cards, deleting a card and opening the member page.
 */
package gr.obtedex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import gr.TestSupport;
import gr.obtedex.virtual_card.Vcard;
import gr.welnenia.Communication.SharedPrefencesServices;
import gr.welnenia.smartmobiles.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.server.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ViewCardsActivityTest {

    private static String text(ViewCardsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCardsWrapsZoomsAndKeepsTheCardOnRotation() {
        // The cards go to slots 0 and 1, so Anna is card 1 of 2 and is shown first.
        TestSupport.storeCard("1001", "Anna", "6900000001");
        TestSupport.storeCard("1002", "Nikos", "6900000002");
        ActivityController<ViewCardsActivity> controller = Robolectric.buildActivity(ViewCardsActivity.class).setup();
        ViewCardsActivity activity = controller.get();

        assertEquals("Anna", text(activity, R.id.name));
        assertEquals("1001", text(activity, R.id.memberId));
        assertNotNull(((ImageView) activity.findViewById(R.id.barcode)).getDrawable());
        assertEquals("Card 1 of 2", ShadowToast.getTextOfLatestToast());

        // "<" from the first card wraps to the last, Nikos; ">" returns to Anna and then moves on
        // to Nikos, card 1002.
        TestSupport.click(activity, "<");
        assertEquals("Nikos", text(activity, R.id.name));
        TestSupport.click(activity, ">");
        assertEquals("Anna", text(activity, R.id.name));
        TestSupport.click(activity, ">");
        assertEquals("1002", text(activity, R.id.memberId));

        // A click on the QR image hides button2, and a second click shows it again.
        activity.findViewById(R.id.qrcode).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.button2).getVisibility());
        activity.findViewById(R.id.qrcode).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button2).getVisibility());

        // recreate() stands for rotation: the new activity must still show Nikos, not the first
        // card.
        activity = controller.recreate().get();
        assertEquals("Nikos", text(activity, R.id.name));
    }

    @Test
    public void swipingAsksTheInboxOfTheCardShown() throws Exception {
        ShopServer.start();
        String anna = ShopServer.register("Anna", "Papa", "6950000001", "anna@example.com");
        TestSupport.storeCard(anna, "Anna", "6950000001");
        TestSupport.storeCard(ShopServer.register("Nikos", "Papa", "6950000002", "nikos@example.com"), "Nikos", "6950000002");
        // Only Anna gets a receipt, so the label reads new message for her and plain inbox once
        // the screen moves on to Nikos.
        TestSupport.get(RuntimeEnvironment.getApplication().getString(R.string.BASE_URL) + "receipt.php?id=swipe-1&points=1&customer_id=" + anna);
        ViewCardsActivity activity = Robolectric.buildActivity(ViewCardsActivity.class).setup().get();
        TestSupport.waitFor(() -> text(activity, R.id.inboxButton).equals(activity.getString(R.string.inboxNewMessage)));

        TestSupport.click(activity, ">");
        TestSupport.waitFor(() -> text(activity, R.id.inboxButton).equals(activity.getString(R.string.inbox)));
    }

    @Test
    public void withoutCardsGoesBackToTheMenu() {
        // With no stored cards the screen shows a toast, starts the menu and finishes.
        ViewCardsActivity activity = Robolectric.buildActivity(ViewCardsActivity.class).setup().get();

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ViewCardsActivity_dont_have_cards), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletingACardReloadsTheRest() {
        TestSupport.storeCard("1001", "Anna", "6900000001");
        TestSupport.storeCard("1002", "Nikos", "6900000002");
        ViewCardsActivity activity = Robolectric.buildActivity(ViewCardsActivity.class).setup().get();

        // Delete asks in a dialog; the test takes its neutral button as the confirming one.
        TestSupport.click(activity, "Delete");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The dialog runs its listener from the main looper, so the looper is idled before the
        // store is read.
        ShadowLooper.idleMainLooper();

        SharedPrefencesServices store = new SharedPrefencesServices("domain", activity);
        assertEquals(1, store.loadAmount());
        // The screen restarts itself with an intent; building from that intent shows Nikos, who
        // moved down from slot 1 to slot 0 when Anna's slot was removed.
        Intent reload = shadowOf(activity).getNextStartedActivity();
        ViewCardsActivity reloaded = Robolectric.buildActivity(ViewCardsActivity.class, reload).setup().get();
        assertEquals("Nikos", text(reloaded, R.id.name));
    }

    @Test
    public void memberPageOpensTheCardsLoginAddress() {
        Vcard card = TestSupport.storeCard("1001", "Anna", "6900000001");
        ViewCardsActivity activity = Robolectric.buildActivity(ViewCardsActivity.class).setup().get();
        // Member opens a WebViewActivity on the stored card's login address.
        TestSupport.click(activity, "Member");

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(card.getMember_login_url(), shadowOf((WebView) page.findViewById(R.id.browser)).getLastLoadedUrl());
    }
}
