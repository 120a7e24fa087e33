/*
 * NFC screen that checks a driver license by the ID of its tag instead of a QR code. A tag arrives
 * either in the launching intent or, while this screen is in front, through foreground dispatch
 * set up in onResume and delivered to onNewIntent. handleIntent turns the tag ID into a hex hash
 * and calls checkScannedCode, whose success calls uploadScannedImage with that hash and a fixed
 * image string. Devices without an NFC adapter get a message, and the screen closes.
 */
package eu.torralor.fiemobility.ui.driverlicense;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.ui.util.CommonActivity;

import javax.inject.Inject;

public class DriverLicenseScanViewRFID extends CommonActivity {
    public Toolbar toolbar;
    TextView codeInfo, scanResult;
    String hash, scannedImage;
    ProgressDialog progressDialog;
    Button scanButton;
    ImageView checkmark, redCross;
    Button done;
    /**
     * Set in onCreate; when it would be null the screen finishes there, and the framework then
     * skips onResume and onPause.
     */
    private NfcAdapter mNfcAdapter;
    /**
     * MIME type that the foreground dispatch filter accepts for NDEF messages.
     */
    public static final String MIME_TEXT_PLAIN = "text/plain";

    @Inject
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_license_scan_view_rfid);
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

        codeInfo = (TextView) findViewById(R.id.code_info);
        scanButton = (Button) findViewById(R.id.scanNow);
        checkmark = (ImageView) findViewById(R.id.checkmark);
        redCross = (ImageView) findViewById(R.id.redCross);
        scanResult = (TextView) findViewById(R.id.driving_scan_result);
        done = (Button) findViewById(R.id.done);


        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter == null) {
            Toast.makeText(this, R.string.nfc_not_available, Toast.LENGTH_LONG).show();
            finish();
            // Returning here skips handleIntent, which would otherwise run on a screen that is
            // already closing.
            return;
        }
        // Handles the launching intent too, so a tag that opened this screen is checked at once; a
        // plain launch has another action and is ignored.
        handleIntent(getIntent());

    }


    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        // The pending intent targets this activity's own class with SINGLE_TOP, so the running
        // instance gets the tag through onNewIntent rather than a new copy being started.
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

        IntentFilter[] filters=new IntentFilter[1];
        // Dispatch is limited to NDEF_DISCOVERED with a text/plain payload; the tech list is
        // empty.
        String[][] techList=new String[][]{};
        filters[0]=new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);

        try {
            filters[0].addDataType(MIME_TEXT_PLAIN);
        }
        catch (IntentFilter.MalformedMimeTypeException e) {
            // addDataType throws only for a malformed type; MIME_TEXT_PLAIN is constant, so this
            // is reached only if that constant is changed to an invalid value.
            throw new RuntimeException("Check your mime type.");
        }

        adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Foreground dispatch may only be enabled while the screen is resumed and must be turned
        // off in onPause, so the two calls are paired.
        setupForegroundDispatch(this, mNfcAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        mNfcAdapter.disableForegroundDispatch(this);
    }

    /**
     * A tag found while this screen is on top arrives here through the SINGLE_TOP dispatch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // The manifest's filter delivers TECH_DISCOVERED, the foreground dispatch NDEF_DISCOVERED.
        // Intents with any other action are ignored, leaving hash unset and making no server call.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            // The tag extra carries the discovered tag, and its ID alone becomes the hash.
            Tag myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            myTag.getTechList();
            hash = this.readTagID(myTag);
            checkScannedCode();
        }
    }

    /**
     * Formats each ID byte as two uppercase hex digits, with a negative byte printed as its
     * unsigned value, so bytes 0x04, 0xA1 and 0xFF give "04A1FF". An empty ID gives an empty
     * string.
     */
    public String readTagID(Tag tag) {
        byte[] tagId = tag.getId();
        StringBuilder hex = new StringBuilder();
        for (byte b : tagId) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();

    }


    /**
     * Same server check as the camera screen, but on success the upload starts with no camera to
     * release; done stays disabled until the upload answers.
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
            }

            @Override
            public void onError(Object errorMessage) {
                hideLoadingCircle();

                scanButton.setVisibility(View.GONE);
                redCross.setVisibility(View.VISIBLE);
                scanResult.setText(getString(R.string.driver_license_check_error));
                done.setVisibility(View.VISIBLE);
                done.setText(getString(R.string.try_again));
                done.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Try again opens a new instance of this screen in place of this one.
                        Intent intent = new Intent(DriverLicenseScanViewRFID.this, DriverLicenseScanViewRFID.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });
    }


    private void uploadScannedImage(){
        // No photo is taken on this path, so every upload from this screen sends this same encoded
        // constant as the image.
        String encodedOneXOne = "R0lGODlhAQABAAAAACH5BAEKAAEALAAAAAABAAEAAAICTAEAOw==";
        // codeInfo is never set on this screen, so hash is passed directly.
        DataManager.getInstance().uploadDriverLicenseWithHash(hash, encodedOneXOne, getApplicationContext(), new GenericCallback() {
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
                        // Done closes this screen and returns to whatever started it, unlike the
                        // camera screen, which opens a new start screen.
                        finish();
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
                        // Try again after a failed upload also replaces this screen with a new
                        // instance waiting for a tag.
                        Intent intent = new Intent(DriverLicenseScanViewRFID.this, DriverLicenseScanViewRFID.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });
    }

}
