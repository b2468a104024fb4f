/*
 * Scanner screen: opens the back camera once the camera permission is held, shows its preview on a
 * SurfaceView and tries to decode every preview frame with zxing. The preview starts only when
 * both the camera and the surface exist, so startCamera and surfaceCreated each try it, and
 * whichever runs second succeeds. The first decoded frame stops the frame callback and finishes
 * the screen with a gms Barcode extra named "Barcode" and result code SUCCESS; the camera is
 * released on destroy.
 */
package gr.welnenia.qrcode_barcode_reader;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Camera screen: shows the back camera's preview, decodes its frames with zxing and returns the
 * first code read as a Barcode extra with CommonStatusCodes.SUCCESS.
 */
public class BarcodeCaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "Barcode-reader";
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera;
    private SurfaceHolder surface; // the preview's surface while it exists

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            // The answer arrives in onRequestPermissionsResult under this request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denied or cancelled request, which gives empty results, closes the screen with no
        // result set.
        if (requestCode == RC_HANDLE_CAMERA_PERM && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            finish();
        }
    }

    private void startCamera() {
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // The intent extras "AutoFocus" and "UseFlash" switch on continuous focus and the torch;
        // both are off when absent.
        if (getIntent().getBooleanExtra("AutoFocus", false)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        if (getIntent().getBooleanExtra("UseFlash", false)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        camera.setParameters(parameters);
        camera.setPreviewCallback(this);
        startPreview();
    }

    private void startPreview() {
        if (camera == null || surface == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(surface);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Could not start the camera preview", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            // Only the first width×height bytes, the luminance plane of the frame, are read; a
            // frame with no code throws NotFoundException and the preview keeps running.
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
            // Clearing the callback first keeps later frames from decoding again and setting a
            // second result while the screen finishes.
            camera.setPreviewCallback(null);
            Barcode barcode = new Barcode();
            barcode.rawValue = result.getText();
            barcode.displayValue = result.getText();
            barcode.format = formatOf(result.getBarcodeFormat());
            Intent intent = new Intent();
            intent.putExtra("Barcode", barcode);
            setResult(CommonStatusCodes.SUCCESS, intent);
            finish();
        } catch (NotFoundException e) {
            // no code in this frame: wait for the next one
        } finally {
            // reset() clears the inner readers' state after every frame, found or not, before the
            // next decode.
            reader.reset();
        }
    }

    // gms names its format constants as zxing names its formats; 0 for one that gms doesn't name
    private static int formatOf(BarcodeFormat format) {
        // Looks up the public static field of gms Barcode named as the zxing format, e.g. QR_CODE
        // gives the value of Barcode.QR_CODE.
        try {
            return Barcode.class.getField(format.name()).getInt(null);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera is null when the permission was refused, so it is checked; releasing it frees
        // the device camera for other apps.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
