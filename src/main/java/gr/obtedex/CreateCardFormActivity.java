/*
 * Collects a card id, name and phone from a form, builds a Vcard from them with a QR-code URL and
 * a login URL, and fetches the card's image in the background. When the fetch ends, onPostExecute
 * either shows an error or attaches the image to the card and saves it as the single stored card.
 * Both outcomes open MainActivity with the "isAsked" extra, so the main screen does not prompt to
 * enable GPS.
 */
package gr.obtedex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import gr.obtedex.virtual_card.Vcard;
import gr.welnenia.Communication.BackgroundExecutor;
import gr.welnenia.Communication.SharedPrefencesServices;
import gr.welnenia.smartmobiles.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CreateCardFormActivity extends AppCompatActivity {

    private EditText cardInputIdEditText, registerInputNameEditText, registerInputPhoneEditText;
    /**
     * Replaced on every registerClick, so only the most recent fetch is referenced here.
     */
    private BackgroundExecutor backgroundExecutorGetImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_card_form);

        cardInputIdEditText = findViewById(R.id.card_input_id);
        registerInputNameEditText = findViewById(R.id.register_input_name);
        registerInputPhoneEditText = findViewById(R.id.register_input_phone);


    }

    public void registerClick(View view) {
        String bg = getResources().getString(R.string.bg);
        String cardId = cardInputIdEditText.getText().toString();
        String phone = registerInputPhoneEditText.getText().toString();
        String name = registerInputNameEditText.getText().toString();

        // The card id fills both query parameters, and each value is URL-encoded. For example, a
        // card id of "A B" gives "cid=A+B&customerid=A+B" after the resource prefix.
        String qrCodeUrl = getResources().getString(R.string.qrcode_url_generator) + "cid=" + encode(cardId) + "&" + "customerid=" + encode(cardId);
        // The phone number is sent as the password. A phone of "+30 1" is encoded to "%2B30+1", so
        // '+' and spaces survive in the query string.
        String loginUrl = getResources().getString(R.string.member_login_url) + "username=" + encode(cardId) + "&" + "password=" + encode(phone);

        // Final so that the anonymous executor below can read it when the fetch completes.
        final Vcard vcard = new Vcard(bg, cardId, name, phone, qrCodeUrl, loginUrl);

        // the image is fetched off the main thread and the card stored when it arrives
        backgroundExecutorGetImage = new BackgroundExecutor(vcard.getUrl()) {
            @Override
            protected void onPostExecute(String image) {

            // A null result means the fetch failed. The card is not saved, and the user is
            // returned to the main screen.
            if (image == null) {

               Toast.makeText(CreateCardFormActivity.this, getString(R.string.wrong_url_or_connection_problem), Toast.LENGTH_LONG).show();
                Intent mainMenuActivity = new Intent(CreateCardFormActivity.this, MainActivity.class);
                mainMenuActivity.putExtra("isAsked",true);
                startActivity(mainMenuActivity);
              return;

            }
            // The image must be attached before toJSON, so that the saved JSON includes it.
            vcard.setQrcodeImageResourceFromHtmlImageTag(image);

            SharedPrefencesServices prefencesServices = new SharedPrefencesServices("domain", CreateCardFormActivity.this);
            prefencesServices.loadAmount();
            // the form always stores a single card in the first slot
            prefencesServices.saveJsonObject(0, vcard.toJSON());
            // The stored count is set to 1, matching the single slot written above. MainActivity
            // reads this count to decide whether a card exists.
            prefencesServices.saveAmount(1);
            Toast.makeText(CreateCardFormActivity.this, getString(R.string.yourCardHasBeenCreated), Toast.LENGTH_LONG).show();
            Intent mainMenuActivity = new Intent(CreateCardFormActivity.this, MainActivity.class);
            mainMenuActivity.putExtra("isAsked",true);
            Log.d("vcard",vcard.toJSON());
            startActivity(mainMenuActivity);

            }
        };
        backgroundExecutorGetImage.execute();
    }

    // encodes a value for use as a query parameter
    private static String encode(String value) {
        try {
            // UTF-8 is a charset every Java platform must support, so the fallback that returns
            // the raw value is not expected to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * No "isAsked" extra is passed here. MainActivity may therefore show the GPS prompt again if
     * GPS is off.
     */
    public void backOnClick(View v) {
        Intent mainMenuActivity = new Intent(this, MainActivity.class);
        startActivity(mainMenuActivity);
        finish();
    }


}
