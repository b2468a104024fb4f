/*
 * Main menu screen. onCreate requests coarse location and may prompt to enable GPS. It chains a
 * crash handler that restarts WifiChecker and starts that service. It sends each stored card's
 * token to the server on a worker thread, and asks the server whether the current card has unread
 * inbox messages. Cards live in SharedPrefencesServices under "domain" as a count plus JSON
 * entries stored by index. getVcardIfCardExistElseReturnNull picks the current card from the saved
 * starting point, and the promotions, inbox and unread checks all go through it. The remaining
 * click handlers open other screens, passing page URLs taken from string resources.
 */
package gr.obtedex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import gr.obtedex.virtual_card.CircleList;
import gr.obtedex.virtual_card.Vcard;
import gr.welnenia.Communication.BackgroundExecutor;
import gr.welnenia.Communication.SharedPrefencesServices;
import gr.welnenia.qrcode_barcode_reader.ScannerActivity;
import gr.welnenia.smartmobiles.R;
import gr.services.WifiChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity {

    //INITIALIZATION OF REQUEST CODES
    private static final int PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION = 1001;
    private SharedPrefencesServices prefencesServices;
    private CircleList<Vcard> vcards;
    /**
     * Set when the launching intent carries the "isAsked" extra. It suppresses the GPS prompt for
     * screens that return here.
     */
    private boolean isAsked = false;
    /**
     * Intent key under which promotionButton passes the member id; PromotionsWebView reads the
     * same constant.
     */
    public static final String CUSTOMER_ID_TAG = "customer_id";
    private String customerID;
    TextView textView;
    /**
     * Reassigned for each card that setTokenToDb sends.
     */
    private BackgroundExecutor backgroundExecutorSetTokenToDb;
    /**
     * Shared by the unread check and the mark-as-read request.
     */
    private OkHttpClient client = new OkHttpClient();
    private Handler mHandler;
    /**
     * Its background shows whether unread messages exist; existNewInbox sets it.
     */
    private ImageView inbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //initialize prefence service
        prefencesServices = new SharedPrefencesServices("domain", this);
        //check if gps is asked


        if (getIntent().hasExtra("isAsked")) {
            // Only the presence of the extra matters, not its value.
            isAsked = true;
        }
        //REQUESTS FOR PERMISSIONS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permission requests exist only from API 23 on. Earlier versions grant
            // permissions at install time.
            if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION);
            }
        }
        boolean GpsStatus = false;
        LocationManager lm = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            // If the check throws, GpsStatus stays false, and the prompt is shown unless isAsked
            // is set.
            GpsStatus = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }catch (Exception e){}
        final Activity activity = this;
        // Captured before the replacement below so that the new handler can pass each exception on
        // to it.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // restart the wifi checker service whenever an uncaught exception occurs, then hand the
        // exception on to the handler that was set before
        Thread.setDefaultUncaughtExceptionHandler( new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {


                    stopService(new Intent(activity, WifiChecker.class));
                    startService(new Intent(activity, WifiChecker.class));
                    defaultHandler.uncaughtException(thread, e);


            }
        });

        // Example: GPS off and launched from CreateCardFormActivity with "isAsked" means no
        // prompt; GPS off and launched without the extra means the prompt is shown.
        if(!GpsStatus && !isAsked){
            displayPromptForEnablingGPS(this);
        }

        startServices();
        //set the credentials to database, off the main thread as it waits for the server
        new Thread(new Runnable() {
            @Override
            public void run() {
                setTokenToDb();
            }
        }).start();
        inbox = findViewById(R.id.inbox);

        // The unread check runs only when a card is stored, since it needs that card's phone
        // number.
        Vcard vcard = getVcardIfCardExistElseReturnNull();
        if(vcard != null){
            existNewInbox(vcard.getPhoneNumber());
        }

    }

   public void onClickRegister(View view) {
        Intent registerActivity = new Intent(MainActivity.this, RegisterActivity.class);
        startActivity(registerActivity);
    }

    public void onClickMakeNewCard(View view){
        Intent getCardActivity = new Intent(MainActivity.this, ScannerActivity.class);
        startActivity(getCardActivity);
    }

    public void onClickViewCards(View view){
        Intent viewCardsActivity = new Intent(MainActivity.this, ViewCardsActivity.class);
        startActivity(viewCardsActivity);
    }

    /**
     * Walks the stored cards in slot order. Each card not yet marked as registered is sent to its
     * script URL, and the call blocks on get(). A null or "-1" answer stops the whole loop. For
     * example, with 3 cards where card 0 is already registered and card 1 fails, card 2 is not
     * tried. On success the card is marked and rewritten to its own slot. Interrupted and
     * execution errors are only logged, and the loop continues with the next card.
     */
    public void setTokenToDb(){
        int amount = prefencesServices.loadAmount();
        // With no stored cards there is nothing to send.
        if (amount == 0){
            return;
        }
        ArrayList<Vcard> vcardArrayList = prefencesServices.loadArrayList(amount);
        int index = 0;
        for (Vcard v:
                vcardArrayList ) {
            Log.d("script",v.getUrlOfScriptThatSaveTokenInDB());
            if(!v.isTokenInDB()) {
                String setTokenInDBUrl = v.getUrlOfScriptThatSaveTokenInDB();
                backgroundExecutorSetTokenToDb = new BackgroundExecutor(setTokenInDBUrl);
                try {
                    String UU_id = backgroundExecutorSetTokenToDb.execute().get();
                    if (UU_id == null || UU_id.equals("-1")) {
                        return;
                    } else {
                        v.setTokenInDB(true);
                        prefencesServices.saveJsonObject(index, v.toJSON());
                        Log.d("amount",""+amount);
                        Log.d("index",""+index);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
            // Advances for every card, registered or not, so index always equals the card's
            // storage slot for saveJsonObject.
            index++;
        }
    }

    public void startServices() {
        Intent wifiChecker = new Intent(this, WifiChecker.class);
        this.startService(wifiChecker);
    }

    /**
     * Static, so it can be shown on any activity. OK opens the system location settings; cancel
     * only closes the dialog.
     */
    public static void displayPromptForEnablingGPS(Activity activity) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final String action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
        final String message = activity.getString(R.string.main_prompt_text);
        builder.setMessage(message)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int id) {
                                activity.startActivity(new Intent(action));
                                d.dismiss();
                            }
                        })
                .setNegativeButton(activity.getString(R.string.register_prompt_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int id) {
                                d.cancel();
                            }
                        });
        builder.create().show();
    }

    /**
     * This handler and the website, Facebook, terms and privacy handlers all pass their URL under
     * the same "member_login_url" key, which WebViewActivity reads.
     */
    public void aboutOnClick(View view) {
        Intent i = new Intent(MainActivity.this, WebViewActivity.class);
        String aboutUrl = getResources().getString(R.string.aboutUrl);
        i.putExtra("member_login_url", aboutUrl);
        startActivity(i);
    }

    public void termsOnClick(View view) {
        Intent i = new Intent(MainActivity.this, WebViewActivity.class);
        String termsUrl = getResources().getString(R.string.termsUrl);
        i.putExtra("member_login_url", termsUrl);
        startActivity(i);
    }

    public void privacyOnClick(View view) {
        Intent i = new Intent(MainActivity.this, WebViewActivity.class);
        String privacyUrl = getResources().getString(R.string.privacyUrl);
        i.putExtra("member_login_url", privacyUrl);
        startActivity(i);
    }

    /**
     * Needs a stored card; without one, a toast is shown and nothing opens.
     */
    public void promotionButton(View view) {
        Intent i = new Intent(MainActivity.this, PromotionsWebView.class);
        Vcard vcard =  getVcardIfCardExistElseReturnNull();
        if (vcard == null) {
            Toast.makeText(MainActivity.this, getString(R.string.ViewCardsActivity_dont_have_cards), Toast.LENGTH_LONG).show();
            return;
        }
        String customerID = vcard.getMemberId();
        i.putExtra(CUSTOMER_ID_TAG, customerID);
        startActivity(i);
    }

    public void visitOurWebsiteOnClick(View v) {
        Intent i = new Intent(MainActivity.this, WebViewActivity.class);
        String visitOurWebsiteUrl = getResources().getString(R.string.visitOurWebsiteUrl);
        i.putExtra("member_login_url", visitOurWebsiteUrl);
        startActivity(i);
    }

    public void facebookOnClickPage(View v) {
        Intent i = new Intent(MainActivity.this, WebViewActivity.class);
        String facebookUrl = getResources().getString(R.string.facebookUrl);
        i.putExtra("member_login_url", facebookUrl);
        startActivity(i);
    }

    public void onClickMakeNewCardForm(View v) {
        Intent createNewCardForm = new Intent(MainActivity.this, CreateCardFormActivity.class);
        startActivity(createNewCardForm);

    }

    /**
     * Rebuilds the preferences service and reloads the circle list on every call, also refreshing
     * the vcards field. The list is loaded even when the count is 0. The saved starting point is
     * clamped into range before use, and the card at that position is returned.
     */
    private Vcard getVcardIfCardExistElseReturnNull(){

        prefencesServices = new SharedPrefencesServices("domain", this);
        int amount = prefencesServices.loadAmount();
        vcards = prefencesServices.loadCircleList(amount);
        if (amount == 0) {
            return null;

        }

        int startingPoint = prefencesServices.loadStartingPointOfCircleList();
        // Example: with 2 cards, a saved point of 5 becomes 0, while 1 stays 1.
        startingPoint = checkArrayInBounds(startingPoint,amount);
        vcards.setStartingPoint(startingPoint);

        return vcards.get(startingPoint);
    }

    public void openInbox(View view) {

        // This first call only tests whether a card exists; the card is read again below.
        if(getVcardIfCardExistElseReturnNull() == null){
            Toast.makeText(MainActivity.this, getString(R.string.ViewCardsActivity_dont_have_cards), Toast.LENGTH_LONG).show();
            return;
        }

        Vcard vcard = getVcardIfCardExistElseReturnNull();

        // The request is enqueued and not awaited, so the inbox page may open before the server
        // has processed it.
        markedAllAsRead(vcard.getPhoneNumber());
        Intent selectInbox = new Intent(this, InboxWebView.class);
        // The phone number is appended to the inbox URL as is, without URL-encoding.
        selectInbox.putExtra("FROM_VIEW_CARDS",getString(R.string.inboxUrlLocation) + vcard.getPhoneNumber());
        Log.d("inboxUrlLocation",getString(R.string.inboxUrlLocation) + vcard.getPhoneNumber());
        startActivity(selectInbox);
    }

    /**
     * Posts the phone number with action "have-new-inbox" to the inbox script. An answer of
     * exactly "0" shows the plain inbox icon, and any other answer shows the new-message icon. On
     * network failure the error is only logged and the icon is left as it was.
     */
    private void existNewInbox(String phoneNumber){

        RequestBody formBody = new FormBody.Builder()
                .add("phone",phoneNumber)
                .add("action","have-new-inbox")
                .build();

        Request request = new Request.Builder()
                .url(getResources().getString(R.string.BASE_URL) + "android-sms-history-inbox.php")
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                // string() reads the whole body and closes it. It runs on OkHttp's callback
                // thread, not the main thread.
                final String answer = response.body().string();
                // View changes must happen on the main thread, so the icon update is posted to the
                // main looper.
                mHandler = new Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                            if(answer.equals("0")){
                                inbox.setBackgroundResource(R.drawable.inbox);
                            }else{
                                inbox.setBackgroundResource(R.drawable.new_message);
                            }

                    }
                });
            }
        });

    }

    /**
     * Same endpoint as existNewInbox, with action "mark-all-as-read". The server's answer is
     * ignored.
     */
    private void markedAllAsRead(String phoneNumber){
        RequestBody formBody = new FormBody.Builder()
                .add("phone",phoneNumber)
                .add("action","mark-all-as-read")
                .build();

        Request request = new Request.Builder()
                .url(getResources().getString(R.string.BASE_URL) + "android-sms-history-inbox.php")
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Closing the response releases the connection even though the body is never read.
                response.close();
            }
        });

    }

    /**
     * Valid positions are 0 through amount − 1; anything else maps to 0. With amount 3: -1 gives
     * 0, 3 gives 0, and 2 gives 2.
     */
    private int checkArrayInBounds(int startingPoint, int amount){
        if((startingPoint < 0) || startingPoint > (amount - 1)){
            return  0;
        }

        return startingPoint;
    }

}
