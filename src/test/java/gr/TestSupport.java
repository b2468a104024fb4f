package gr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What the tests do as a user or the phone would. */
public final class TestSupport {

    // stores a card in the next slot, with the addresses the form gives it
    public static Vcard storeCard(String memberId, String name, String phone) {
        Context context = RuntimeEnvironment.getApplication();
        Vcard vcard = new Vcard(context.getString(R.string.bg), memberId, name, phone,
                context.getString(R.string.qrcode_url_generator) + "cid=" + memberId + "&customerid=" + memberId,
                context.getString(R.string.member_login_url) + "username=" + memberId + "&password=" + phone);
        SharedPrefencesServices store = new SharedPrefencesServices("domain", context);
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
            throw new AssertionError(e);
        }
    }

    // runs the main looper until the condition holds, for answers that come back from the network
    public static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.get(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.get());
    }

    // clicks the view of the screen that shows this text
    public static void click(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    // the camera screen that the scanner started sees text as format; its result goes back to the scanner
    public static void scan(ScannerActivity scanner, String text, BarcodeFormat format) throws WriterException {
        Intent capture = shadowOf(scanner).getNextStartedActivityForResult().intent;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BarcodeCaptureActivity camera = Robolectric.buildActivity(BarcodeCaptureActivity.class, capture).setup().get();
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, 640, 480);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                frame[y * 640 + x] = matrix.get(x, y) ? 0 : (byte) 255;
            }
        }
        shadowOf((Camera) ReflectionHelpers.getField(camera, "camera")).invokePreviewCallback(frame);
        shadowOf(scanner).receiveResult(capture, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }
}
