/*
 * Robolectric tests drive ScannerActivity with decoded scans, delivered through TestSupport.scan,
 * against the in-process ShopServer. A plain barcode shows its value in a dialog. Card-QR JSON
 * shows a confirm dialog; its neutral button leads to the card being stored in the "domain"
 * SharedPrefencesServices. Text that is not a card gives a toast. A receipt address scanned from
 * the card screen makes the server credit points, and the scanner then starts
 * ViewYourCurrentPointsActivity. ShopServer keeps its members and used receipts in static fields,
 * so each test registers its own phone number and uses its own receipt ids.
 */
package gr.welnenia.qrcode_barcode_reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import gr.TestSupport;
import gr.obtedex.ViewCardsActivity;
import gr.obtedex.ViewYourCurrentPointsActivity;
import gr.obtedex.virtual_card.Vcard;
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
public class ScannerActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // start returns at once when the server is already running, so data from earlier tests in
        // the same process stays.
        ShopServer.start();
    }

    // the menu's scanner, with the camera screen started by its button
    private ScannerActivity scanFromTheMenu(String text, BarcodeFormat format) throws Exception {
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        scanner.findViewById(R.id.read_barcode).performClick();
        TestSupport.scan(scanner, text, format);
        return scanner;
    }

    @Test
    public void plainBarcodeReadByTheCameraShowsItsValue() throws Exception {
        scanFromTheMenu("5201234567890", BarcodeFormat.CODE_128);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("5201234567890", shadowOf(dialog).getMessage());
    }

    // the text of a card's QR code, with its logo address and the address of its QR image page
    private String cardCode(String bg, String cardId, String url) {
        // The JSON is built by concatenation with no escaping, so the arguments must hold no
        // quotes.
        return "{\"bg\":\"" + bg + "\",\"id\":\"" + cardId + "\",\"name\":\"Eleni\",\"mobile\":\"6940000001\",\"url\":\""
                + url + "\",\"member_login_url\":\"" + context.getString(R.string.member_login_url) + "\"}";
    }

    // the card read from its code, once the user confirms it and the server's answer comes back
    private Vcard confirmCard(String code) throws Exception {
        scanFromTheMenu(code, BarcodeFormat.QR_CODE);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Eleni"));
        // The neutral button confirms the card; TestSupport.doneBeforeTheServerAnswers must report
        // true for the click.
        assertTrue(TestSupport.doneBeforeTheServerAnswers(() -> TestSupport.click(dialog, AlertDialog.BUTTON_NEUTRAL)));
        SharedPrefencesServices store = new SharedPrefencesServices("domain", context);
        // Polls until exactly one card is stored; loadArrayList(1).get(0) then reads that card.
        TestSupport.waitFor(() -> store.loadAmount() == 1);
        return store.loadArrayList(1).get(0);
    }

    @Test
    public void cardQrCodeAddsTheCard() throws Exception {
        String cardId = ShopServer.register("Eleni", "Papa", "6940000001", "eleni@example.com");
        // The page address is the QR generator with cid and customerid set to the new card number.
        // ShopServer's qrcode.php answers with an img whose src ends in images/qr-<cid>.png, and
        // the assertion two lines below expects the card to keep that address.
        Vcard card = confirmCard(cardCode(context.getString(R.string.bg), cardId,
                context.getString(R.string.qrcode_url_generator) + "cid=" + cardId + "&customerid=" + cardId));

        assertEquals(cardId, card.getMemberId());
        assertTrue(card.getNewImageQrcodeResource().endsWith("/images/qr-" + cardId + ".png"));
    }

    @Test
    public void cardWhosePageHasNoImageAddressIsAddedWithoutIt() throws Exception {
        // aboutUrl is used as a page that has no img, and the card must then hold the text "no
        // image".
        Vcard card = confirmCard(cardCode(context.getString(R.string.bg), "1001", context.getString(R.string.aboutUrl)));

        assertEquals("1001", card.getMemberId());
        assertEquals("no image", card.getNewImageQrcodeResource());
    }

    @Test
    public void textThatIsNotACardGivesTheJsonErrorToast() throws Exception {
        scanFromTheMenu("hello", BarcodeFormat.QR_CODE);
        assertEquals("qrcode json format error", ShadowToast.getTextOfLatestToast());

        // This is the same card JSON, except that bg is BASE_URL + "logo.png" instead of
        // R.string.bg; it must still give the JSON error and store nothing.
        scanFromTheMenu(cardCode(context.getString(R.string.BASE_URL) + "logo.png", "1001", context.getString(R.string.aboutUrl)), BarcodeFormat.QR_CODE);
        assertEquals("qrcode json format error", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new SharedPrefencesServices("domain", context).loadAmount());
    }

    // the card screen's scanner reads a receipt worth these points
    private ScannerActivity scanReceipt(Intent fromCard, String receipt, int points) throws Exception {
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, fromCard).setup().get();
        // ShopServer's receipt.php credits a receipt id only once. It answers status 500 for a
        // repeated id, and 510 when customer_id names no member.
        TestSupport.scan(scanner, context.getString(R.string.BASE_URL) + "receipt.php?id=" + receipt + "&points=" + points, BarcodeFormat.QR_CODE);
        return scanner;
    }

    // the screen that the scanner opens once the server's answer comes back
    private static Intent next(ScannerActivity scanner) throws InterruptedException {
        // peekNextStartedActivity does not consume the intent; getNextStartedActivity then does,
        // so the following call waits for a newer start.
        TestSupport.waitFor(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        return shadowOf(scanner).getNextStartedActivity();
    }

    @Test
    public void receiptScannedFromTheCardCreditsItsPointsOnce() throws Exception {
        String cardId = ShopServer.register("Kostas", "Papa", "6940000002", "kostas@example.com");
        // The card is stored on the device so that ViewCardsActivity lists it; the intent its
        // "Scan receipt" button starts is reused for all three scans.
        TestSupport.storeCard(cardId, "Kostas", "6940000002");
        ViewCardsActivity card = Robolectric.buildActivity(ViewCardsActivity.class).setup().get();
        TestSupport.click(card, "Scan receipt");
        Intent fromCard = shadowOf(card).getNextStartedActivity();

        // A one-element array, because the lambda may only assign into an effectively final local.
        ScannerActivity[] scanner = new ScannerActivity[1];
        assertTrue(TestSupport.doneBeforeTheServerAnswers(() -> scanner[0] = scanReceipt(fromCard, "R-1", 3)));
        ViewYourCurrentPointsActivity points = Robolectric.buildActivity(ViewYourCurrentPointsActivity.class, next(scanner[0])).setup().get();
        // A new member starts at 0, so a 3-point receipt gives 3 stars and a total of 3.
        assertEquals(3, ((RatingBar) points.findViewById(R.id.points)).getNumStars());
        assertEquals("3", ((TextView) points.findViewById(R.id.total_points)).getText().toString());
        assertTrue(((TextView) points.findViewById(R.id.messageText)).getText().toString().contains("3 points"));

        // Scanning R-1 again gets status 500 from the server; the scanner still starts a screen,
        // and the toast shows qr_was_scanned.
        next(scanReceipt(fromCard, "R-1", 3));
        assertEquals(context.getString(R.string.ScannerActivity_qr_was_scanned), ShadowToast.getTextOfLatestToast());

        // R-2 is worth 8, so the total becomes 3 + 8 = 11; for 8 points the rating bar is GONE and
        // the number appears in pointsTextView.
        points = Robolectric.buildActivity(ViewYourCurrentPointsActivity.class, next(scanReceipt(fromCard, "R-2", 8))).setup().get();
        assertEquals(View.GONE, points.findViewById(R.id.points).getVisibility());
        assertEquals("8", ((TextView) points.findViewById(R.id.pointsTextView)).getText().toString());
        assertEquals("11", ((TextView) points.findViewById(R.id.total_points)).getText().toString());
    }

    @Test
    public void receiptScannedFromTheMenuAsksForTheCardScreen() throws Exception {
        // Scanned from the menu rather than the card screen, the receipt still leads to a started
        // screen, plus the toast that points to the card screen.
        next(scanFromTheMenu(context.getString(R.string.BASE_URL) + "receipt.php?id=R-3&points=1", BarcodeFormat.QR_CODE));

        assertEquals(context.getString(R.string.you_can_scan_tags_from_virtual_card), ShadowToast.getTextOfLatestToast());
    }
}
