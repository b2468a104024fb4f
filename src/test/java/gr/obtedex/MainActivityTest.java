/*
 * Robolectric tests of the main menu and the screens around it: the menu's start-up work, its
 * buttons with and without stored cards, the back buttons of other screens, and, against the stub
 * shop server, the sending of a stored card's token and an inbox icon that turns to a new-message
 * image after a receipt and back once the inbox is opened.
 */
package gr.obtedex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import gr.TestSupport;
import gr.services.WifiChecker;
import gr.welnenia.Communication.SharedPrefencesServices;
import gr.welnenia.smartmobiles.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * GPS is switched off before every test; the first test then expects the location prompt and
     * the coarse-location permission request.
     */
    @Before
    public void locationOff() {
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }

    @Test
    public void startShowsMenuStartsWifiCheckerAndAsksForLocation() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.inbox));
        // The first service the menu starts must be WifiChecker.
        assertEquals(WifiChecker.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(context.getString(R.string.main_prompt_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void noLocationPromptWhenReachedWithIsAsked() {
        // With the extra isAsked set to true the menu shows no location prompt, as it is started
        // when reached through the back buttons.
        Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class).putExtra("isAsked", true)).setup();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void infoPageOpensItsAddress() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.click(activity, "About");

        // The started intent is fed to a real WebViewActivity to check the address its browser
        // loads.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(context.getString(R.string.aboutUrl), shadowOf((WebView) page.findViewById(R.id.browser)).getLastLoadedUrl());
    }

    @Test
    public void inboxAndPromotionsWithoutCardToast() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String noCards = context.getString(R.string.ViewCardsActivity_dont_have_cards);
        // Drops what setup started, so the final null check covers only the two clicks.
        shadowOf(activity).clearNextStartedActivities();

        TestSupport.click(activity, "Promotions");
        assertEquals(noCards, ShadowToast.getTextOfLatestToast());
        // Reset so the next assertion sees the inbox click's own toast, not the one left by
        // Promotions.
        ShadowToast.reset();
        activity.findViewById(R.id.inbox).performClick();
        assertEquals(noCards, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backButtonsReturnToTheMenu() {
        // Back from registration starts the menu with isAsked true and finishes itself; for the
        // inbox screen's Back only the menu and the finishing are checked.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TestSupport.click(register, "Back");
        Intent menu = shadowOf(register).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
        assertTrue(menu.getBooleanExtra("isAsked", false));
        assertTrue(register.isFinishing());

        InboxWebView inbox = Robolectric.buildActivity(InboxWebView.class).setup().get();
        TestSupport.click(inbox, "Back");
        assertEquals(MainActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
        assertTrue(inbox.isFinishing());
    }

    @Test
    public void startSendsTheTokenOfTheStoredCard() throws Exception {
        ShopServer.start();
        String cardId = ShopServer.register("Anna", "Papa", "6930000001", "anna@example.com");
        TestSupport.storeCard(cardId, "Anna", "6930000001");
        // Building the menu must finish while the server is held; the stored card's token flag is
        // then awaited through the network answer.
        assertTrue(TestSupport.doneBeforeTheServerAnswers(() -> Robolectric.buildActivity(MainActivity.class).setup()));

        TestSupport.waitFor(() -> new SharedPrefencesServices("domain", context).loadArrayList(1).get(0).isTokenInDB());
    }

    @Test
    public void inboxShowsNewMessagesAndOpeningItMarksThemRead() throws Exception {
        ShopServer.start();
        String phone = "6930000002", base = context.getString(R.string.BASE_URL);
        String cardId = ShopServer.register("Anna", "Papa", phone, "anna2@example.com");
        TestSupport.storeCard(cardId, "Anna", phone);
        // A receipt for the card's customer, which the test expects to appear as a new inbox
        // message.
        TestSupport.get(base + "receipt.php?id=inbox-1&points=2&customer_id=" + cardId);

        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView icon = menu.findViewById(R.id.inbox);
        // The icon's background is checked by the drawable resource it was created from.
        TestSupport.waitFor(() -> shadowOf(icon.getBackground()).getCreatedFromResId() == R.drawable.new_message);
        ViewCardsActivity card = Robolectric.buildActivity(ViewCardsActivity.class).setup().get();
        TextView label = card.findViewById(R.id.inboxButton);
        TestSupport.waitFor(() -> label.getText().toString().equals(context.getString(R.string.inboxNewMessage)));
        // The card screen must also end up with a logo image.
        TestSupport.waitFor(() -> ((ImageView) card.findViewById(R.id.logo)).getDrawable() != null);

        shadowOf(menu).clearNextStartedActivities();
        icon.performClick();
        InboxWebView inbox = Robolectric.buildActivity(InboxWebView.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        // The inbox page is the inbox address with the card's phone appended.
        assertEquals(context.getString(R.string.inboxUrlLocation) + phone, shadowOf((WebView) inbox.findViewById(R.id.iboxwebView)).getLastLoadedUrl());
        // Opening the inbox must make the server report no new messages for that phone; a fresh
        // menu then shows the plain inbox icon.
        TestSupport.waitFor(() -> "0".equals(TestSupport.get(base + "android-sms-history-inbox.php?action=have-new-inbox&phone=" + phone)));
        ImageView again = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.inbox);
        TestSupport.waitFor(() -> shadowOf(again.getBackground()).getCreatedFromResId() == R.drawable.inbox);
    }

    @Test
    public void promotionsOpenThePageOfTheCardsCustomer() {
        // No server is needed here: the promotions address only carries the stored card's member
        // number as customer_id.
        TestSupport.storeCard("1001", "Anna", "6900000001");
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(menu).clearNextStartedActivities();
        TestSupport.click(menu, "Promotions");

        PromotionsWebView page = Robolectric.buildActivity(PromotionsWebView.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        assertEquals(context.getString(R.string.serverLocationForPromotion) + "?customer_id=1001",
                shadowOf((WebView) page.findViewById(R.id.iboxwebView)).getLastLoadedUrl());
    }
}
