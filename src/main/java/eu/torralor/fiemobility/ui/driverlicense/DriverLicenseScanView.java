/*
 * Camera screen that reads a driver license QR code, photographs the card and sends both to the
 * server. A Vision barcode detector is fed by a camera source drawing into a surface view. The
 * first frame holding a code latches qrfound, takes a picture and records the code text. The
 * picture callback encodes the JPEG and calls checkScannedCode, whose success triggers
 * uploadScannedImage with that same code and image. Camera start waits for both a created surface
 * and the camera permission, whichever comes last.
 */
package eu.torralor.fiemobility.ui.driverlicense;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Base64;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import butterknife.ButterKnife;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.ui.util.CommonActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.inject.Inject;

public class DriverLicenseScanView extends CommonActivity {

    public Toolbar toolbar;
    BarcodeDetector barcodeDetector;
    SurfaceView cameraPreview;
    CameraSource cameraSource;
    /**
     * Request code for the camera permission; onRequestPermissionsResult only acts on this value.
     */
    final int RequestCameraIDPermission = 1001;
    TextView codeInfo, scanResult;
    /**
     * hash and the text of codeInfo both hold the scanned code; scannedImage holds the Base64 JPEG
     * built in the picture callback.
     */
    String hash, scannedImage;
    /**
     * Latch set on the first detection so that later frames, which keep arriving until the camera
     * is released, take no further pictures.
     */
    Boolean qrfound = false;
    ProgressDialog progressDialog;
    Button scanButton;
    ImageView checkmark, redCross;
    Button done;
    CameraSource.PictureCallback jpegCallback;

    @Inject
    SharedPreferences sharedPreferences;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RequestCameraIDPermission: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Re-checks the live permission state before touching the camera, so startup
                    // goes ahead only when permission is actually granted.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    try {
                        // surfaceCreated returned without starting the camera while permission was
                        // pending, so the camera is started here into the already created surface.
                        cameraSource.start(cameraPreview.getHolder());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_license_scan_view);
        ButterKnife.bind(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.getBackground().setAlpha(0);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);

        setToolbarTitle(R.string.driver_license);
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        setIconColor(Color.parseColor("#3560AE"));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        cameraPreview = (SurfaceView) findViewById(R.id.surfaceView);
        codeInfo = (TextView) findViewById(R.id.code_info);
        scanButton = (Button) findViewById(R.id.scanNow);
        checkmark = (ImageView) findViewById(R.id.checkmark);
        redCross = (ImageView) findViewById(R.id.redCross);
        scanResult = (TextView) findViewById(R.id.driving_scan_result);
        done = (Button) findViewById(R.id.done);

        // Only QR codes are detected; other barcode formats on the card are ignored.
        barcodeDetector =
                new BarcodeDetector.Builder(this)
                        .setBarcodeFormats(Barcode.QR_CODE)
                        .build();

        // Preview size and frame rate are requests; the camera source may pick the nearest
        // supported values.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(1280, 1024)
                .setRequestedFps(30.0f)
                .setAutoFocusEnabled(true)
                .build();

        jpegCallback = new CameraSource.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] bytes) {
                // The camera delivers JPEG bytes, which are decoded, recompressed at quality 65 of
                // 100 and Base64 encoded with the DEFAULT flag, which wraps lines.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 65, stream);
                scannedImage = Base64.encodeToString(stream.toByteArray(),Base64.DEFAULT);

                // The server check starts only once the picture exists, so scannedImage is set
                // before uploadScannedImage can read it.
                checkScannedCode();
            }
        };

        cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Without permission, this asks for it and returns; onRequestPermissionsResult
                // starts the camera once permission is granted.
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(DriverLicenseScanView.this, new String[]{Manifest.permission.CAMERA}, RequestCameraIDPermission);
                    return;
                }
                try {
                    cameraSource.start(cameraPreview.getHolder());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stopping on surface loss frees the camera while the screen is hidden;
                // surfaceCreated starts it again on return.
                cameraSource.stop();
            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> qrcodes = detections.getDetectedItems();
                // Only the first frame with at least one code passes, because qrfound stays true
                // for the life of this screen instance.
                if (qrcodes.size() != 0 && !qrfound) {

                    cameraSource.takePicture(null, jpegCallback);
                    qrfound = true;

                    // The vibration and view changes are posted to the UI thread, since detections
                    // arrive on the detector's processing thread.
                    codeInfo.post(new Runnable() {
                        @Override
                        public void run() {

                            //create vibration
                            Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(500);

                            //display QR code
                            codeInfo.setText(qrcodes.valueAt(0).displayValue);
                            // checkScannedCode reads hash, so the check relies on this posted
                            // runnable having run before the picture callback fires; with several
                            // codes in view, only the first in the array is used.
                            hash = qrcodes.valueAt(0).displayValue;

                        }
                    });
                }
            }
        });
    }

    /**
     * Shows a loading dialog and asks the server about hash. On success it marks the card valid,
     * keeps done disabled while uploadScannedImage runs and releases the camera; on failure it
     * shows the error state with a try-again button.
     */
    private void checkScannedCode(){
        showLoadingCircle(getString(R.string.please_wait));

        DataManager.getInstance().checkDriverLicenseWithHash(hash, getApplicationContext(), new GenericCallback() {
            @Override
            public void onSuccess(Object response) {
                hideLoadingCircle();

                scanButton.setVisibility(View.GONE);
                checkmark.setVisibility(View.VISIBLE);
                done.setVisibility(View.VISIBLE);
                done.setEnabled(false);
                done.setText(getString(R.string.please_wait));
                scanResult.setText(getString(R.string.driver_license_check_success));

                uploadScannedImage();
                // Releasing the camera ends preview and detection for good, so a new attempt needs
                // a fresh instance of this screen.
                cameraSource.release();
            }

            @Override
            public void onError(Object errorMessage) {
                hideLoadingCircle();

                scanButton.setVisibility(View.GONE);
                redCross.setVisibility(View.VISIBLE);
                scanResult.setText(getString(R.string.driver_license_check_error));
                done.setVisibility(View.VISIBLE);
                done.setText(getString(R.string.try_again));
                // Try again opens a fresh instance of this screen in place of this one, with a new
                // detector, camera and cleared latch.
                done.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(DriverLicenseScanView.this, DriverLicenseScanView.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });
    }


    private void uploadScannedImage(){
        // Sends the code text shown in codeInfo together with the encoded photo; only this call's
        // result re-enables done, with a different action for success and for failure.
        DataManager.getInstance().uploadDriverLicenseWithHash(codeInfo.getText().toString(), scannedImage, getApplicationContext(), new GenericCallback() {
            @Override
            public void onSuccess(Object response) {
                scanButton.setVisibility(View.GONE);
                checkmark.setVisibility(View.VISIBLE);
                done.setVisibility(View.VISIBLE);
                done.setEnabled(true);
                done.setText(getString(R.string.done));
                scanResult.setText(getString(R.string.driver_license_check_success));
                done.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Done opens a new start screen on top of this one without finishing it.
                        Intent intent = new Intent(DriverLicenseScanView.this, DriverLicense.class);
                        startActivity(intent);
                    }
                });
            }

            @Override
            public void onError(Object errorMessage) {
                scanButton.setVisibility(View.GONE);
                redCross.setVisibility(View.VISIBLE);
                scanResult.setText(getString(R.string.driver_license_check_error));
                done.setVisibility(View.VISIBLE);
                done.setEnabled(true);
                done.setText(getString(R.string.try_again));
                done.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // As after a failed check, try again replaces this screen with a fresh
                        // instance.
                        Intent intent = new Intent(DriverLicenseScanView.this, DriverLicenseScanView.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });
    }

}
