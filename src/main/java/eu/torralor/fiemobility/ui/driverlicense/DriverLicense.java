/*
 * Entry screen for driver license control: it styles the toolbar and a label, then routes the scan
 * button to one of three screens and the second button to the recently scanned list. The scan
 * route is decided on each click from the shared AppData singleton, so a change there takes effect
 * without recreating this screen.
 */
package eu.torralor.fiemobility.ui.driverlicense;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.ui.util.CommonActivity;

import javax.inject.Inject;

public class DriverLicense extends CommonActivity {
    @Inject
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_license);
        ButterKnife.bind(this);

        setToolbarTitle(R.string.driver_license_control);
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        setIconColor(Color.parseColor("#3560AE"));

        Typeface.createFromAsset(getAssets(),"fonts/source-sans-pro.regular.ttf");
        Typeface extralightTypeface = Typeface.createFromAsset(getAssets(),"fonts/source-sans-pro.extralight.ttf");

        // TEXT VIEW
        TextView dlDrivingLabel = (TextView) findViewById(R.id.dlDrivingLabel);
        dlDrivingLabel.setTypeface(extralightTypeface);


        // SCANNER
        Button scanner = (Button)findViewById(R.id.scanner);
        scanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When license use is allowed, the configured logic picks the reader: only the
                // exact string "RFID" opens the NFC screen, and any other value, whatever its
                // case, opens the camera QR scanner.
                if(AppData.getInstance().canUseDriverLicense()){
                	if(AppData.getInstance().getDLCLogic().equals("RFID")){
		                Intent intent = new Intent(DriverLicense.this, DriverLicenseScanViewRFID.class);
		                startActivity(intent);
	                }
                	else {
		                Intent intent = new Intent(DriverLicense.this, DriverLicenseScanView.class);
		                startActivity(intent);
	                }
                } else {
                    // Without permission to use the license, the click leads to the upload screen
                    // instead of either scanner.
                    Intent intent = new Intent(DriverLicense.this, DriverLicenseUploadView.class);
                    startActivity(intent);
                }

            }
        });

        // RECENTLY SCANNED
        Button scannedRecently = (Button)findViewById(R.id.dlScannedRecently);
        scannedRecently.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click starts a new list screen on top of this one, which stays on the back
                // stack.
                Intent intent = new Intent(DriverLicense.this, RecentlyScanned.class);
                startActivity(intent);
            }
        });

    }
}
