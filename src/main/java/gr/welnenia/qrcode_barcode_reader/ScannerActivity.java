/*
 * Scans a barcode through BarcodeCaptureActivity and acts on what comes back. onCreate builds the
 * screen and, if started with a "memberId" extra, launches the capture at once; otherwise the read
 * button launches it with the chosen focus and flash options. onActivityResult takes the returned
 * Barcode and executeRoutine splits by format: plain barcodes are shown in a dialog, a QR holding
 * a valid URL is requested in the background and its answer parsed into a ReceiptBonus for
 * ViewYourCurrentPointsActivity, and any other QR is parsed as a Vcard, confirmed by the user, has
 * its image fetched and is saved. The failure branches after a scan send the user to MainActivity
 * with "isAsked" set to true.
 */
package gr.welnenia.qrcode_barcode_reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import gr.obtedex.MainActivity;
import gr.obtedex.ViewYourCurrentPointsActivity;
import gr.obtedex.virtual_card.ReceiptBonus;
import gr.obtedex.virtual_card.Vcard;
import gr.welnenia.Communication.BackgroundExecutor;
import gr.welnenia.Communication.SharedPrefencesServices;
import gr.welnenia.smartmobiles.R;

import org.json.JSONException;

public class ScannerActivity extends Activity implements View.OnClickListener{
    private static final String TAG = "BarcodeMain";
    private TextView statusMessage;
    private TextView barcodeValue;
    private CompoundButton autoFocus;
    private CompoundButton useFlash;
    /**
     * Sent as both the name and the value of an extra on the automatic launch from onCreate, which
     * the button launch does not send.
     */
    public static final String fromViewCardsActivityTag="ViewCardsActivity";

    /**
     * Amount stored by happyPathExecution after it writes the card at index 0.
     */
    private final int numberOfFiles = 1;
    /**
     * Name handed to SharedPrefencesServices for the store that receives scanned cards.
     */
    final String folder="domain";
    private BackgroundExecutor backgroundExecutorGetImage;
    private BackgroundExecutor backgroundExecutorVarification;
    private BackgroundExecutor backgroundExecutorReceiptBonus;

    /**
     * Used for both capture launches and checked in onActivityResult; results with any other code
     * go to the superclass.
     */
    public static final int RC_BARCODE_CAPTURE = 9001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With a memberId the capture starts immediately with autofocus on. The layout is still
        // set up below, so statusMessage exists by the time the capture result arrives.
        if(getIntent().getStringExtra("memberId")!=null){
            Intent intent = new Intent(this, BarcodeCaptureActivity.class);
            intent.putExtra("AutoFocus", true);
            intent.putExtra(fromViewCardsActivityTag, fromViewCardsActivityTag);
            intent.putExtra("AutoFocus", true);
            startActivityForResult(intent, RC_BARCODE_CAPTURE);
        }
        setContentView(R.layout.activity_scanner);

        statusMessage = findViewById(R.id.status_message);
        barcodeValue = findViewById(R.id.barcode_value);

        autoFocus = findViewById(R.id.auto_focus);
        useFlash = findViewById(R.id.use_flash);

        View getCameraButton = findViewById(R.id.read_barcode);
        getCameraButton.setOnClickListener(this);
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.read_barcode) {
            Intent intent = new Intent(this, BarcodeCaptureActivity.class);
            // The checkbox states are forwarded here, whereas the automatic launch in onCreate
            // only sends autofocus.
            intent.putExtra("AutoFocus", autoFocus.isChecked());
            intent.putExtra("UseFlash", useFlash.isChecked());

            startActivityForResult(intent, RC_BARCODE_CAPTURE);
        }
    }

    /**
     * Called when an activity you launched exits, giving you the requestCode
     * you started it with, the resultCode it returned, and any additional
     * data from it.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Built before the result is examined and passed down, so both format routines can set its
        // message and buttons before showing it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Scan Result");

        if (requestCode == RC_BARCODE_CAPTURE) {
            // Only a SUCCESS result with data carries a Barcode under the "Barcode" key; other
            // result codes are shown through getStatusCodeString inside the barcode_error text.
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    statusMessage.setText(getString(R.string.barcode_success));
                    Log.d(TAG, "Barcode read: " + barcode.displayValue);
                    executeRoutine(barcode, builder);
                } else {
                    statusMessage.setText(R.string.barcode_failure);
                    Log.d(TAG, "No barcode captured, intent data is null");
                }
            } else {
                statusMessage.setText(String.format(getString(R.string.barcode_error),
                        CommonStatusCodes.getStatusCodeString(resultCode)));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Barcode.QR_CODE goes to the QR handling; every other format just has its value displayed.
     */
    private void executeRoutine(Barcode barcode, AlertDialog.Builder builder){
        if(barcode.format==Barcode.QR_CODE){
            qrCodeFormatRoutine(barcode, builder);
        }
        else{
            barCodeFormatRoutine(barcode, builder);
        }
    }
    /**
     * Shows the raw value under the "Scan Result" title with no buttons set, and the user stays on
     * this screen.
     */
    private void barCodeFormatRoutine(Barcode barcode, AlertDialog.Builder builder){
        builder.setMessage(barcode.displayValue);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void qrCodeFormatRoutine(final Barcode barcode, final AlertDialog.Builder builder){
        final String qrCodeResult = barcode.displayValue;
        // URLUtil.isValidUrl decides between a receipt-bonus URL, requested below, and
        // virtual-card JSON, handled in the else branch.
        if(URLUtil.isValidUrl(qrCodeResult)){
            Intent mIntent = this.getIntent();
            String memberId = mIntent.getStringExtra("memberId");
            String url=qrCodeResult;
            if(memberId!=null) {
                // The id is appended with "&", so the scanned URL is expected to carry a query
                // already; a value ending in "?r=5" with memberId "42" becomes
                // "...?r=5&customer_id=42".
                url = url + "&customer_id=" + memberId;
            }
            // the answer is awaited off the main thread and handled when it arrives
            backgroundExecutorReceiptBonus = new BackgroundExecutor(url) {
            @Override
            protected void onPostExecute(String result) {
            try {
                // A null result means the request produced no answer, so the connection error text
                // is shown and the user goes to MainActivity.
                if(result==null){
                    Toast.makeText(ScannerActivity.this, getString(R.string.ScannerActivity_server_connection_error), Toast.LENGTH_LONG).show();
                    Intent newIntent = new Intent(ScannerActivity.this, MainActivity.class);
                    newIntent.putExtra("isAsked", true);
                    startActivity(newIntent);
                    Log.d("result185","einai null");
                    return;
                }
                Log.d("result185",result);
                // The response is parsed into a ReceiptBonus, which qrcodeIsUrl passes on to the
                // points screen.
                qrcodeIsUrl(ReceiptBonus.makeReceiptBonusFromJsonFormat(result));
            }
            catch (IllegalArgumentException e){
                // Parsing failures are split by message: a message equal to the
                // you_can_scan_tags_from_virtual_card string shows that text, and any other shows
                // ScannerActivity_qr_was_scanned.
                if(e.getMessage().equals(getString(R.string.you_can_scan_tags_from_virtual_card))){
                    Toast.makeText(ScannerActivity.this, getString(R.string.you_can_scan_tags_from_virtual_card), Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(ScannerActivity.this, getString(R.string.ScannerActivity_qr_was_scanned), Toast.LENGTH_LONG).show();
                }
                Intent newIntent = new Intent(ScannerActivity.this, MainActivity.class);
                newIntent.putExtra("isAsked", true);
                startActivity(newIntent);
                return;
            }
            catch (JSONException e) {
                Log.d("den ftiAXNEI VCARD","den ftiAXNEI VCARD");
                // Malformed JSON in the response gets the same fixed format-error text as an
                // unparsable card QR below.
                Toast.makeText(ScannerActivity.this, "qrcode json format error", Toast.LENGTH_LONG).show();
                Intent newIntent = new Intent(ScannerActivity.this, MainActivity.class);
                newIntent.putExtra("isAsked", true);
                startActivity(newIntent);
                return;
            }
            }
            };
            Log.d("url", url);
            // The request starts only after the callback is defined; its answer reaches
            // onPostExecute above.
            backgroundExecutorReceiptBonus.execute();
        }
        else {
            // A non-URL QR is read as virtual-card JSON; a null return marks content that could
            // not be turned into a Vcard.
            final Vcard virtualCard = Vcard.makeVcardFromQrcodeJsonFormat(qrCodeResult);
            if(virtualCard==null){
                Toast.makeText(this, "qrcode json format error", Toast.LENGTH_LONG).show();
                Intent newIntent = new Intent(this, MainActivity.class);
                newIntent.putExtra("isAsked", true);
                startActivity(newIntent);
                return;
            }
            backgroundExecutorVarification = new BackgroundExecutor(virtualCard.getUrl());
            //ask the user to confirm the results.
            builder.setMessage(this.getString(R.string.virtual_card_information_name) + virtualCard.getMemberName()+this.getString(R.string.virtual_card_information_phone) + virtualCard.getPhoneNumber()+this.getString(R.string.virtual_card_information_question));
            // The image download starts only once the user presses this button, so cancelling
            // fetches and saves nothing.
            builder.setNeutralButton(getString(R.string.createCard), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // the image is fetched off the main thread and the card stored when it arrives
                    backgroundExecutorGetImage = new BackgroundExecutor(virtualCard.getUrl()) {
                        @Override
                        protected void onPostExecute(String result) {
                        // No answer from the card's URL ends the flow with the
                        // wrong_url_or_connection_problem text.
                        if(result==null){
                            Toast.makeText(ScannerActivity.this, getString(R.string.wrong_url_or_connection_problem), Toast.LENGTH_LONG).show();
                            Intent newIntent = new Intent(ScannerActivity.this, MainActivity.class);
                            newIntent.putExtra("isAsked", true);
                            startActivity(newIntent);
                            return;
                        }
                        // The HTML answer is handed to the card to take its image from before
                        // happyPathExecution serializes the card.
                        virtualCard.setQrcodeImageResourceFromHtmlImageTag(result);
                        happyPathExecution(qrCodeResult, virtualCard);
                        }
                    };
                    backgroundExecutorGetImage.execute();
                }
            }).setNegativeButton(getString(R.string.register_prompt_cancel), new DialogInterface.OnClickListener() {
                // Cancelling returns to MainActivity without storing the card.
                public void onClick(DialogInterface dialog, int id) {
                    Intent newIntent = new Intent(ScannerActivity.this, MainActivity.class);
                    newIntent.putExtra("isAsked", true);
                    startActivity(newIntent);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Writes the card's JSON at index 0 and then stores the amount as numberOfFiles (1), so a new
     * card takes the place of whatever was at that index.
     */
    public void happyPathExecution(String qrCodeResult, Vcard virtualCard){
        SharedPrefencesServices sharedPrefencesServices = new SharedPrefencesServices(folder, ScannerActivity.this);
        sharedPrefencesServices.loadAmount();
        sharedPrefencesServices.saveJsonObject(0,virtualCard.toJSON());
        sharedPrefencesServices.saveAmount(numberOfFiles);
        Toast.makeText(ScannerActivity.this, getString(R.string.yourCardHasBeenCreated), Toast.LENGTH_LONG).show();
        Intent newIntent = new Intent(ScannerActivity.this, MainActivity.class);
        newIntent.putExtra("isAsked", true);
        startActivity(newIntent);
    }

    /**
     * The ReceiptBonus travels as the "receiptBonus" extra, which requires it to be Parcelable or
     * Serializable for putExtra to accept it.
     */
    public void qrcodeIsUrl(ReceiptBonus receiptBonus){
        Intent newIntent = new Intent(ScannerActivity.this, ViewYourCurrentPointsActivity.class);
        newIntent.putExtra("receiptBonus", receiptBonus);
        startActivity(newIntent);
    }

    /**
     * Public with a View parameter, the form needed for an android:onClick layout attribute;
     * unlike the other routes to MainActivity it also finishes this activity.
     */
    public void backOnClick(View v){
        Intent newIntent = new Intent(ScannerActivity.this, MainActivity.class);
        newIntent.putExtra("isAsked", true);
        startActivity(newIntent);
        finish();
    }
}
