/*
 * An activity that shows a live camera preview, captures one JPEG, keeps it as Base64 text in
 * scannedImage and uploads it through DataManager. The preview starts when the surface is created,
 * after asking for camera permission if needed, and stops when the surface is destroyed. The
 * take_photo button gets a new click listener at each stage: first it shoots a picture, then after
 * capture it uploads, and after a successful upload it opens DriverLicense. The cancel button
 * appears only between capture and upload.
 */
package eu.torralor.fiemobility.ui.driverlicense;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import butterknife.ButterKnife;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.ui.util.CommonActivity;

import java.io.IOException;

public class DriverLicenseUploadView extends CommonActivity {
    public Toolbar toolbar;

    SurfaceView cameraPreview;
    TextView scanResult;
    Button take_photo;
    Button cancel;
    BarcodeDetector barcodeDetector;
    CameraSource cameraSource;
    /**
     * Request code that links the permission request made in surfaceCreated to its answer in
     * onRequestPermissionsResult.
     */
    final int RequestCameraIDPermission = 1001;

    /**
     * Base64 text of the last captured JPEG, made with the DEFAULT flag, which inserts line
     * breaks. It stays null until jpegCallback runs, and uploadScannedImage sends it.
     */
    String scannedImage;
    String hash;

    /**
     * Built in onCreate and handed to takePicture by the first take_photo listener. It receives
     * the JPEG bytes and moves the screen into the upload stage.
     */
    CameraSource.PictureCallback jpegCallback;

    /**
     * Starts the preview after the user grants the permission asked for in surfaceCreated. The
     * surface already exists at that point, so its holder can be used directly. An empty
     * grantResults array, as with an interrupted request, or a denial leaves the preview
     * unstarted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RequestCameraIDPermission: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    try {
                        // A start failure is only printed, and the preview then stays blank.
                        cameraSource.start(cameraPreview.getHolder());
                    } catch (IOException ie) {
                        ie.printStackTrace();
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_license_upload_view);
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

        toolbar.setNavigationOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        cameraPreview = (SurfaceView) findViewById(R.id.surfaceView);
        take_photo = (Button) findViewById(R.id.take_photo);
        cancel = (Button) findViewById(R.id.cancel);
        scanResult = (TextView)findViewById(R.id.driving_scan_result);

        // Only QR codes are detected. The CameraSource below is built around this detector, so
        // preview frames go to it.
        barcodeDetector =
                new BarcodeDetector.Builder(this)
                        .setBarcodeFormats(Barcode.QR_CODE)
                        .build();

        // This is a requested size; the camera uses the closest size it supports.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(640, 480)
                .build();

        jpegCallback = new CameraSource.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data) {
                scannedImage = Base64.encodeToString(data, Base64.DEFAULT);
                scanResult.setVisibility(View.INVISIBLE);
                take_photo.setText(R.string.upload);
                cancel.setVisibility(View.VISIBLE);
                // After release this CameraSource cannot be started again. Retaking a photo
                // therefore goes through a new instance of this activity, which cancel launches in
                // place of this one.
                cameraSource.release();
                // Replaces the shoot listener set in onCreate, so the same button now uploads
                // instead of taking another picture.
                take_photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both callbacks in uploadScannedImage hide this loading circle again.
                        showLoadingCircle(getResources().getString(R.string.uploading_data));
                        uploadScannedImage();
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Starts a fresh copy of this activity and finishes the current one, which
                        // gives a new, unreleased CameraSource for the retake.
                        Intent intent = new Intent(DriverLicenseUploadView.this, DriverLicenseUploadView.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        };


        // The camera can only draw once the surface exists. surfaceCreated is therefore where the
        // preview starts, and surfaceDestroyed stops it, for example when the activity leaves the
        // screen.
        cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(final SurfaceHolder surfaceHolder) {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(DriverLicenseUploadView.this, new String[]{Manifest.permission.CAMERA}, RequestCameraIDPermission);

                } else {
                    try {
                        cameraSource.start(cameraPreview.getHolder());
                    } catch (IOException ie) {
                        ie.printStackTrace();
                    }
                }
            }


            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                cameraSource.stop();
            }
        });


        // Initial stage: a tap captures a photo. The null shutter callback means nothing runs at
        // the moment of capture.
        take_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraSource.takePicture(null, jpegCallback);
            }
        });
    }

    /**
     * Sends scannedImage through DataManager. On success the button reads done, cancel is hidden,
     * and a tap opens DriverLicense without finishing this activity. On error a dialog is shown
     * and take_photo keeps its upload listener, so another tap retries with the same image.
     */
    private void uploadScannedImage(){
        GenericCallback gc = new GenericCallback() {
            @Override
            public void onSuccess(Object result) {
                hideLoadingCircle();
                take_photo.setText(R.string.done);
                cancel.setVisibility(View.INVISIBLE);
                take_photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(DriverLicenseUploadView.this, DriverLicense.class);
                        startActivity(intent);
                    }
                });
            }

            @Override
            public void onError(Object result) {
                hideLoadingCircle();
                showDialog(R.string.error, R.string.could_not_save_data);
            }
        };

        DataManager.getInstance().uploadDriverLicense(scannedImage, getApplicationContext(), gc);

    }
}
