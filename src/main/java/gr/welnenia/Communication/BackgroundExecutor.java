package gr.welnenia.Communication;

import android.os.AsyncTask;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches one address off the main thread; execute().get() gives the body of the answer, or null
 * when the address is bad, the connection fails or the server answers with an error status.
 */
public class BackgroundExecutor extends AsyncTask<Void, Void, String> {
    /**
     * One client is shared by every task, so they reuse its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private final String url;

    public BackgroundExecutor(String url) {
        this.url = url;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            try {
                // An error status gives null without reading the body.
                return response.isSuccessful() ? response.body().string() : null;
            } finally {
                // Closing frees the connection in both cases, including when the body was never
                // read.
                response.close();
            }
        } catch (Exception e) {
            Log.d("BackgroundExecutor", url + ": " + e);
            return null;
        }
    }
}
