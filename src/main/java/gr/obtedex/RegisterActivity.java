/*
 * Registers a user with the server from a four-field form. A click first checks for an active
 * network and then for empty fields, and only then asks for confirmation. On confirmation, a
 * worker thread sends the values as URL-encoded query parameters and blocks for the answer. The
 * outcome message is then shown in a dialog on the UI thread. The input fields are stored in
 * member fields by registerClick and read later by makeRequest, so the request always uses the
 * values from the latest click.
 */
package gr.obtedex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import gr.welnenia.Communication.BackgroundExecutor;
import gr.welnenia.smartmobiles.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RegisterActivity extends AppCompatActivity {

    private String name, lastname, phone, email, customerID;
    /**
     * Kept so that dialogs and runOnUiThread have the activity available inside callbacks.
     */
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        activity = this;
    }

    public void backOnClick(View v){

        Intent mainMenuActivity = new Intent(this,MainActivity.class);
        // Tells MainActivity to skip its GPS prompt on return.
        mainMenuActivity.putExtra("isAsked",true);
        startActivity(mainMenuActivity);
        finish();
    }

    public void registerClick(View v) {

        EditText inputName = findViewById(R.id.register_input_name);
        EditText inputLastName = findViewById(R.id.register_input_surname);
        EditText inputPhone = findViewById(R.id.register_input_phone);
        EditText inputEmail = findViewById(R.id.register_input_email);

        //GET THE INFORMATIONS OF THE USER FROM THE INPUT
        name = inputName.getText().toString();
        lastname = inputLastName.getText().toString();
        phone = inputPhone.getText().toString();
        email = inputEmail.getText().toString();

        // Connectivity is checked before the fields, so with no network the missing-internet toast
        // is shown even if fields are empty.
        if(isConnectedToTheInternet()) {
            // Only exactly empty text is rejected; a field holding just spaces passes.
            if (name.equals("") || lastname.equals("") || phone.equals("") || email.equals("")) {
                Toast.makeText(RegisterActivity.this, R.string.register_required_fields, Toast.LENGTH_SHORT).show();

            } else {
                displayPromptToContinue(activity);
            }
        }else{
            Toast.makeText(RegisterActivity.this, getString(R.string.register_internet_required), Toast.LENGTH_SHORT).show();

        }
    }

    private boolean isConnectedToTheInternet() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, hence the null check before
        // isConnected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public void displayPromptToContinue(final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String message = getString(R.string.register_continue_registration);
        builder.setMessage(message)
                .setPositiveButton(getString(R.string.register_prompt_ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // the request is awaited off the main thread and its answer shown on it
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final String message = makeRequest();
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                displayPrompt(activity, message);
                                            }
                                        });
                                    }
                                }).start();
                                // The confirmation dialog closes at once, while the request
                                // continues on the thread.
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(getString(R.string.register_prompt_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        builder.create().show();
    }

    /**
     * Runs on the worker thread, because get() blocks until the background request ends. A null or
     * "failure" answer becomes the failure text. Any other answer becomes the success text
     * followed by ": " and the server's reply; for example, "42" becomes the success text plus ":
     * 42". Any exception also yields the failure text.
     */
    private String makeRequest() {
        String message = "";
        // Each value is encoded, so a name of "Ann Lee" is sent as "name=Ann+Lee".
        String requestAdress = getString(R.string.register_url) + "?name=" +
                encode(name) + "&lastname=" + encode(lastname) + "&phone=" + encode(phone) + "&email=" + encode(email);

        BackgroundExecutor bgExecutor = new BackgroundExecutor(requestAdress);

        try {
            message = bgExecutor.execute().get();

            if (message == null || message.equals("failure")) {
                message = getString(R.string.register_failure_registration);

            } else {
                message = getString(R.string.register_success_registration) + ": " + message;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            message = getString(R.string.register_failure_registration);

        }
        return message;
    }

    // encodes a value for use as a query parameter
    private static String encode(String value) {
        try {
            // UTF-8 is always available on Java platforms, so returning the raw value is only a
            // formal fallback.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Shows the registration outcome with a single button that only closes the dialog.
     */
    public void displayPrompt(Activity activity, String message) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setPositiveButton(getString(R.string.register_prompt_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int id) {
                                dialog.dismiss();
                            }
                        });

        builder.create().show();
    }

}
