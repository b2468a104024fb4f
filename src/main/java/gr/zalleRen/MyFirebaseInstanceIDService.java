package gr.zalleRen;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        //Get hold of the registration token; its value is kept out of the log
        FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token");
    }

}
