/*
 * Shows the stored virtual cards one at a time and lets the user step through them, delete the
 * current one, open its login page, scan a label for it or open its inbox. onCreate loads the card
 * count and list from shared preferences, picks a starting index from the saved state or from
 * preferences, and hands that card to loadLayout. loadLayout fills the views and keeps the card's
 * login URL, member id and phone number in fields that the button handlers read later. After every
 * card change, existNewInbox posts the card's phone number to the server and relabels the inbox
 * button from the reply on the main thread. When state is saved, the current index is written to
 * both the bundle and preferences.
 */
package gr.obtedex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.squareup.picasso.Picasso;

import gr.obtedex.virtual_card.CircleList;
import gr.obtedex.virtual_card.Vcard;
import gr.welnenia.Communication.BackgroundExecutor;
import gr.welnenia.Communication.SharedPrefencesServices;
import gr.welnenia.qrcode_barcode_reader.ScannerActivity;
import gr.welnenia.smartmobiles.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ViewCardsActivity extends AppCompatActivity {
    private CircleList<Vcard> vcards;
    private TextView name, memberId, inboxButton;
    private TextView button2;
    private ImageView qrcode, barcode, logo;
    private View cardBackGround;
    private View topBackground;
    public final static String memberLoginUrlTag = "member_login_url";
    public final static String memberIdTag = "memberId";
    private String member_login_url;
    private String memberIdStr,phoneNumber;
    private SharedPrefencesServices prefencesServices;
    private int amount;
    /**
     * Stays false when onCreate leaves early because there are no cards, so onSaveInstanceState
     * never reads the list, which is never loaded in that case.
     */
    private boolean saveToInstanceState = false;
    /**
     * The two states that zoomInOnClick toggles between for the QR code image.
     */
    private final int WITHOUT_ZOOM = 0, WITHZOOM_IN = 1;
    private int zoom = WITHOUT_ZOOM;
    private String srcFromImage;
    private BackgroundExecutor backgroundExecutorSetTokenToDb;
    private Handler mHandler;
    /**
     * One client is shared by both server requests made from this screen.
     */
    private OkHttpClient client = new OkHttpClient();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefencesServices = new SharedPrefencesServices("domain", this);
        amount = prefencesServices.loadAmount();

        // With no cards there is nothing to show, so the user is sent to MainActivity with isAsked
        // set. This activity then finishes and returns before any layout or list is loaded.
        if (amount == 0) {
            Toast.makeText(this, getString(R.string.ViewCardsActivity_dont_have_cards),
                    Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("isAsked", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_view_cards);
        saveToInstanceState = true;
        cardBackGround = findViewById(R.id.card);
        topBackground = findViewById(R.id.topBackground);
        vcards = prefencesServices.loadCircleList(amount);
        name = findViewById(R.id.name);
        memberId = findViewById(R.id.memberId);
        logo = findViewById(R.id.logo);
        qrcode = findViewById(R.id.qrcode);
        button2 = findViewById(R.id.button2);
        barcode = findViewById(R.id.barcode);
        inboxButton=findViewById(R.id.inboxButton);
        if (savedInstanceState == null) {

            // A fresh start resumes at the index that onSaveInstanceState last wrote to
            // preferences.
            int savedIdx = prefencesServices.loadStartingPointOfCircleList();
            savedIdx = checkArrayInBounds(savedIdx);
            vcards.setStartingPoint(savedIdx);
            setBackground(cardBackGround, savedIdx);
            loadLayout(vcards.get(savedIdx),savedIdx);
            existNewInbox(vcards.get(savedIdx).getPhoneNumber());

        } else {

            // After recreation, such as a rotation, the index comes from the bundle key written in
            // onSaveInstanceState.
            int passedIdx = savedInstanceState.getInt("index");
            passedIdx = checkArrayInBounds(passedIdx);
            vcards.setStartingPoint(passedIdx);
            setBackground(cardBackGround, passedIdx);
            loadLayout(vcards.get(passedIdx),passedIdx);
            existNewInbox(vcards.get(passedIdx).getPhoneNumber());

        }

    }


    public void changeToLeftListener(View view) {

        // loadLayout sets the phoneNumber field from the new card before existNewInbox reads it,
        // so the inbox check matches the card now shown.
        loadLayout(vcards.getPreviousElement(), vcards.getCurrentIndex());
        existNewInbox(phoneNumber);

    }

    public void changeToRightListener(View view) {

        // Uses the same order as the left button, moving the other way through the list.
        loadLayout(vcards.getNextElement(), vcards.getCurrentIndex());
        existNewInbox(phoneNumber);

    }

    public void backListener(View view) {

        // Returns to MainActivity with isAsked set and closes this screen.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("isAsked", true);
        startActivity(intent);
        finish();
    }


    public void deleteOnClick(View view) {
        AlertDialog.Builder alert_dialog_builder = new AlertDialog.Builder(this);
        // The delete relaunches this same activity, so onCreate reloads the count and list from
        // preferences, including its redirect when the count is zero.
        final Intent intent = new Intent(this, ViewCardsActivity.class);
        alert_dialog_builder.setMessage(getString(R.string.ViewCardsActivity_delete_vCards));
        alert_dialog_builder.setNeutralButton(getString(R.string.ViewCardsActivity_deleteBtn), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                //Delete current vCard
                prefencesServices.deleteVcard(vcards.getCurrentIndex(), amount);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                ViewCardsActivity.this.finish();

            }
        }).setNegativeButton(getString(R.string.register_prompt_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //nothing happen;
            }
        });

        AlertDialog alertDialog = alert_dialog_builder.create();
        alertDialog.show();
    }


    /**
     * Fills the screen from one card and stores its login URL, member id and phone number.
     * openWebView, labelScan, openInbox and the arrow handlers read these fields afterwards.
     * vcardId only chooses the background colour, by its parity.
     */
    public void loadLayout(final Vcard vcard, int vcardId) {

            member_login_url = vcard.getMember_login_url();
            memberIdStr = vcard.getMemberId();
            phoneNumber=vcard.getPhoneNumber();

        setBackground(cardBackGround, vcardId);

            Picasso.with(getApplicationContext()).load(vcard.getNewImageQrcodeResource()).into(qrcode);
            Picasso.with(getApplicationContext()).load(vcard.getImageResource()).into(logo);
            name.setText(vcard.getMemberName());
            memberId.setText(vcard.getMemberId());

            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            try {
                // Draws the member id as a CODE_128 barcode bitmap of 160 by 100 pixels. If
                // encoding fails, the trace is printed and the barcode view keeps whatever it
                // showed before.
                BitMatrix bitMatrix = multiFormatWriter.encode(memberIdStr, BarcodeFormat.CODE_128, 160, 100);
                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
                barcode.setImageBitmap(bitmap);

            } catch (WriterException e) {
                e.printStackTrace();
            }


            // A brief toast shows the value from getCurrentIndexFromAll, and the delayed cancel
            // below cuts it short after 500 ms.
            final Toast t = Toast.makeText(this, vcards.getCurrentIndexFromAll(), Toast.LENGTH_SHORT);

            t.show();
            // Handler() binds to the calling thread's looper, which is the main one here because
            // onCreate and the click handlers run on it.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    t.cancel();
                }
            }, 500);

        }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Skipped when onCreate left early, because vcards was never loaded then. The index goes
        // to the bundle for recreation and to preferences for the next fresh start.
        if (saveToInstanceState) {
            outState.putInt("index", vcards.getCurrentIndex());
            prefencesServices.saveStartingPointOfCircleList(vcards.getCurrentIndex());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Falls back to 0 for any index outside 0 to amount - 1. For example, with amount 3, index 5
     * or -1 becomes 0, while 2 stays 2.
     */
    public int checkArrayInBounds(int index) {

        if (index < 0 || index > amount - 1) {
            index = 0;
        }


        return index;

    }


    /**
     * Toggles the QR code between zoomed in and normal with the matching animation. button2 is
     * hidden while zoomed and shown again on zoom out.
     */
    public void zoomInOnClick(View view) {

        if (zoom == WITHOUT_ZOOM) {

            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in);
            qrcode.startAnimation(animation);
            zoom = WITHZOOM_IN;
            button2.setVisibility(View.GONE);


        } else if (zoom == WITHZOOM_IN) {

            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out);
            qrcode.startAnimation(animation);
            zoom = WITHOUT_ZOOM;
            button2.setVisibility(View.VISIBLE);


        }
    }


    /**
     * Colours the given view and the top bar alike, by index parity and orientation. Even in
     * portrait uses colorPrimary, even in landscape and odd in portrait use colorAccent, and odd
     * in landscape uses the green_l drawable. For example, index 3 in landscape gets green_l.
     */
    public void setBackground(View v, int idx) {

        int currentorientation = getResources().getConfiguration().orientation;
        if (idx % 2 == 0) {

            if (currentorientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                v.setBackground(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
                topBackground.setBackground(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
            } else {
                v.setBackground(new ColorDrawable(getResources().getColor(R.color.colorAccent)));
                topBackground.setBackground(new ColorDrawable(getResources().getColor(R.color.colorAccent)));

            }


        } else {

            if (currentorientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                v.setBackground(new ColorDrawable(getResources().getColor(R.color.colorAccent)));
                topBackground.setBackground(new ColorDrawable(getResources().getColor(R.color.colorAccent)));
            } else {
                v.setBackgroundResource(R.drawable.green_l);
                topBackground.setBackgroundResource(R.drawable.green_l);
            }

        }


    }

    public void openWebView(View v) {
        Intent webView = new Intent(this, WebViewActivity.class);
        // Passes the login URL of the card last loaded, and WebViewActivity reads it back under
        // the same key.
        webView.putExtra(memberLoginUrlTag, member_login_url);
        startActivity(webView);
    }

    public void labelScan(View v) {
        Intent labelScan = new Intent(this, ScannerActivity.class);
        // Sends the current member id to the scanner screen under memberIdTag.
        labelScan.putExtra(memberIdTag, memberIdStr);
        startActivity(labelScan);

    }
    public void openInbox(View view){
        // The mark-as-read request runs in the background and is not waited for, so the inbox page
        // may open before the server has handled it.
        markedAllAsRead(phoneNumber);
        Intent labelScan = new Intent(this, InboxWebView.class);
        // The inbox address is the inboxUrlLocation string with the current phone number appended.
        labelScan.putExtra("FROM_VIEW_CARDS",getString(R.string.inboxUrlLocation)+phoneNumber);
        Log.d("inboxUrlLocation",getString(R.string.inboxUrlLocation)+phoneNumber);
        startActivity(labelScan);
    }


    /**
     * Posts the phone number with action have-new-inbox to the inbox script under BASE_URL, then
     * sets the inbox button label from the reply.
     */
    private void existNewInbox(String phoneNumber) {

        FormBody formBody = new FormBody.Builder()
                .add("phone", phoneNumber)
                .add("action","have-new-inbox")
                .build();

        Request request = new Request.Builder()
                .url(getResources().getString(R.string.BASE_URL) + "android-sms-history-inbox.php")
                .post(formBody)
                .build();


       client.newCall(request).enqueue(new okhttp3.Callback() {


            @Override
            public void onFailure(Call call, IOException e) {
               // On a network failure the trace is printed and the inbox label keeps its previous
               // text.
               e.printStackTrace();

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // OkHttp calls back on a worker thread, so the body is read here and the view
                // update is posted to the main looper.
                final String connectionResponse = response.body().string();
                mHandler = new Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                            // A reply of exactly "0" means no new messages and anything else marks
                            // new ones.
                              if (connectionResponse.equals("0")){
                                  inboxButton.setText(getResources().getString(R.string.inbox));
                              }else {
                                  inboxButton.setText(getResources().getString(R.string.inboxNewMessage));
                              }
                    }

                });

                   }
        });
        }

    /**
     * Posts the phone number with action mark-all-as-read to the same script as existNewInbox, and
     * the reply body is ignored.
     */
    private void markedAllAsRead(String phoneNumber) {

        FormBody formBody = new FormBody.Builder()
                .add("phone", phoneNumber)
                .add("action","mark-all-as-read")
                .build();

        Request request = new Request.Builder()
                .url(getResources().getString(R.string.BASE_URL) + "android-sms-history-inbox.php")
                .post(formBody)
                .build();


        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();

            }

            @Override
            public void onResponse(Call call, final Response response) {
                // Closing the response releases its connection, since nothing is read from it.
                response.close();

            }

        });

    }

}
