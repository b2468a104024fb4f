package gr.welnenia.qrcode_barcode_reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.google.zxing.BarcodeFormat;

import gr.TestSupport;
import gr.welnenia.smartmobiles.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    @Test
    public void plainBarcodeReadByTheCameraShowsItsValue() throws Exception {
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        scanner.findViewById(R.id.read_barcode).performClick();
        TestSupport.scan(scanner, "5201234567890", BarcodeFormat.CODE_128);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("5201234567890", shadowOf(dialog).getMessage());
    }
}
