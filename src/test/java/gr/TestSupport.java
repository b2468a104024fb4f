package gr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import gr.obtedex.virtual_card.Vcard;
import gr.welnenia.Communication.BackgroundExecutor;
import gr.welnenia.Communication.SharedPrefencesServices;
import gr.welnenia.qrcode_barcode_reader.BarcodeCaptureActivity;
import gr.welnenia.qrcode_barcode_reader.ScannerActivity;
import gr.welnenia.smartmobiles.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stub.server.ShopServer;

/** What the tests do as a user or the phone would. */
public final class TestSupport {

    // stores a card in the next slot, with the addresses the form gives it
    public static Vcard storeCard(String memberId, String name, String phone) {
        Context context = RuntimeEnvironment.getApplication();
        // The member id serves as both cid and customerid; the login address takes the id as
        // username and the phone as password.
        Vcard vcard = new Vcard(context.getString(R.string.bg), memberId, name, phone,
                context.getString(R.string.qrcode_url_generator) + "cid=" + memberId + "&customerid=" + memberId,
                context.getString(R.string.member_login_url) + "username=" + memberId + "&password=" + phone);
        SharedPrefencesServices store = new SharedPrefencesServices("domain", context);
        // Writes at slot amount and then raises the amount, so the slots stay 0 to amount-1.
        int amount = store.loadAmount();
        store.saveJsonObject(amount, vcard.toJSON());
        store.saveAmount(amount + 1);
        return vcard;
    }

    // the body of a GET, fetched as the app fetches it
    public static String get(String url) {
        try {
            return new BackgroundExecutor(url).execute().get();
        } catch (Exception e) {
            // Wraps the checked exceptions of get(), so a failed fetch fails the test.
            throw new AssertionError(e);
        }
    }

    // runs the main looper until the condition holds, for answers that come back from the network
    public static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s, before the final assert.
        for (int i = 0; i < 100 && !condition.get(); i++) {
            // The real sleep lets network threads progress; idleFor then runs the main-looper
            // tasks they posted.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.get());
    }

    // a step that the user or the phone takes
    public interface Step {
        void run() throws Exception;
    }

    // takes the step while the server is kept from answering; true when it is done before the server answers
    public static boolean doneBeforeTheServerAnswers(Step step) throws Exception {
        // held: the monitor is taken; release: the step is over.
        CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        Thread server = new Thread(() -> {
            // Held for the whole step; anything in ShopServer that needs this monitor waits for
            // release.
            synchronized (ShopServer.class) {
                held.countDown();
                try {
                    // Bounded at 10 s so the thread can't hang forever; after a timeout the result
                    // is false.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        server.start();
        // The step starts only once the monitor is held.
        held.await();
        step.run();
        // Both must hold: a thread that gave up after 10 s makes this false, even though release
        // is still 1.
        boolean waiting = server.isAlive() && release.getCount() == 1;
        release.countDown();
        server.join();
        return waiting;
    }

    // clicks the dialog's button; the dialog runs its listener from the main looper
    public static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The click's listener is posted; idle runs it before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // clicks the view of the screen that shows this text
    public static void click(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // Matching is case-insensitive and on contained text; only the first match is clicked, and
        // get(0) throws when nothing matches.
        views.get(0).performClick();
    }

    // the camera screen that the scanner started sees text as format; its result goes back to the scanner
    public static void scan(ScannerActivity scanner, String text, BarcodeFormat format) throws WriterException {
        // The scanner's own request intent is reused, so the reply matches that request.
        Intent capture = shadowOf(scanner).getNextStartedActivityForResult().intent;
        shadowOf(scanner).clearNextStartedActivities();
        // Granted before setup so that onCreate opens the camera at once instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BarcodeCaptureActivity camera = Robolectric.buildActivity(BarcodeCaptureActivity.class, capture).setup().get();
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, 640, 480);
        // NV21 size: 640*480 luminance bytes plus half as many chroma bytes, 460800 in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // Dark modules become luminance 0 and light ones 255; the chroma bytes stay 0 and
                // aren't read.
                frame[y * 640 + x] = matrix.get(x, y) ? 0 : (byte) 255;
            }
        }
        // Feeds the frame to the callback of the activity's private camera, as a live preview
        // would.
        shadowOf((Camera) ReflectionHelpers.getField(camera, "camera")).invokePreviewCallback(frame);
        // Delivers the capture screen's result to the scanner as its activity result.
        shadowOf(scanner).receiveResult(capture, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }
}
