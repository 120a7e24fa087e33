/*
 * Entry screen for accidents, with buttons to start a new FNOL form, open the submitted-forms
 * list, call the accident-management phone number and open accident FAQ entries. In onCreate a
 * background task loads the drafts saved on the device through AppData.initMobileFormList while a
 * loading circle shows. Starting a form first makes sure AppData.fnolForm holds a definition,
 * fetching it through DataManager when it is missing, then gives a clone to a new
 * MobileFormController. The emergency call asks for confirmation and then for CALL_PHONE
 * permission with request code 123. onRequestPermissionsResult places the call once that
 * permission is granted.
 */
package eu.torralor.fiemobility.ui.accident;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import butterknife.ButterKnife;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.dao.FormCompletion;
import eu.torralor.fiemobility.data.dao.MobileFormController;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.ui.faq.FAQCategoryActivity;
import eu.torralor.fiemobility.ui.util.CommonActivity;

import javax.inject.Inject;

public class AccidentOverviewActivity extends CommonActivity  {
    private Integer completedCount = 0;
    private Integer pendingCount = completedCount;

    @Inject
    SharedPreferences sharedPreferences;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accident_overview);

        ButterKnife.bind(this);

        setToolbarTitle(R.string.damage_report);
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        setIconColor(Color.parseColor("#3560AE"));

        Typeface regular = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        Typeface light = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.extralight.ttf");
        TextView t;

        t = (TextView) findViewById(R.id.accContactLabel);
        t.setTypeface(light);

        t = (TextView) findViewById(R.id.accManagerLabel);
        t.setTypeface(regular);

        Button btnStartFNOL ;
        btnStartFNOL = (Button) findViewById(R.id.accFNOLButton);
        btnStartFNOL.setTypeface(regular);

        Button btnSubmittedFNOL = (Button) findViewById(R.id.accFNOLSubmittedButton);
        btnSubmittedFNOL.setTypeface(regular);

        // When canUseFNOL is false, both FNOL buttons are GONE. The start button still gets its
        // listener below, but it cannot be tapped while hidden.
        if ( !AppData.getInstance().canUseFNOL() ) {
            btnStartFNOL.setVisibility(View.GONE);
            btnSubmittedFNOL.setVisibility(View.GONE);
        } else {
            btnSubmittedFNOL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AccidentOverviewActivity.this,AccidentFNOLCompletedActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }
            });
        }

        btnStartFNOL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFNOL();
            }
        });

        Button btnCall = (Button)findViewById(R.id.accEmergencyCall);
        // t points at accManagerLabel again, so the text set further down goes to that label.
        t = (TextView) findViewById(R.id.accManagerLabel);
        t.setTypeface(regular);

        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryCallEmergency();
            }
        });

        Button btnImportantInfo = (Button)findViewById(R.id.accImportantBtn);
        btnImportantInfo.setTypeface(regular);

        btnImportantInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadImportantInfo();
            }
        });

        String not_available = getResources().getString(R.string.no_information);
        // Shows the manager name, or the no_information text when the setting is null or its name
        // is empty.
        t.setText( AppData.getInstance().accidentManagementSetting != null && !"".equals(AppData.getInstance().accidentManagementSetting.name) ?
                AppData.getInstance().accidentManagementSetting.name : not_available);

        // the accident drafts saved on this device; LoadFromDiskOperation hides the circle
        showLoadingCircle(getResources().getString(R.string.please_wait));
        loadFromDisk();
    }

    public void loadFromDisk() {
        new LoadFromDiskOperation(this).execute();
    }

    /**
     * doInBackground runs off the UI thread, and onPostExecute runs back on the UI thread, where
     * it hides the circle.
     */
    private final class LoadFromDiskOperation extends AsyncTask<Void, Void, String> {

        AccidentOverviewActivity act = null;
        public LoadFromDiskOperation(AccidentOverviewActivity act) {
            this.act = act;
        }

        protected String doInBackground(Void... params) {
            // The result is passed on as text through toString, so a true result arrives in
            // onPostExecute as "true".
            return AppData.getInstance().initMobileFormList(getApplicationContext()).toString();
        }

        protected void onPostExecute(final String result) {
            hideLoadingCircle();
            if ("true".equals(result)){

            }

            act.hideLoadingCircle();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the current module to ACCIDENTS. The drawer is refreshed with true only when the
        // module actually changed, otherwise with false.
        if (!"ACCIDENTS".equals(AppData.getInstance().currentModule) ) {
            AppData.getInstance().currentModule = "ACCIDENTS";
            refreshDrawerUI(true);
        } else {
            refreshDrawerUI(false);
        }
    }

    private void tryCallEmergency() {
        // Both the setting and its phone must be non-null; otherwise the tap does nothing.
        if (null != AppData.getInstance().accidentManagementSetting &&  null != AppData.getInstance().accidentManagementSetting.phone) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.emergency_call)
                    .setMessage(AppData.getInstance().accidentManagementSetting.phone);
            AlertDialog alertDialog = builder.create();
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.call), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    doCallEmergency();
                }
            });
            // The button colours are set after show because AlertDialog.getButton returns the
            // button views only once the dialog is shown.
            alertDialog.show();
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#BCBCBC"));
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#3560AE"));

        }
    }

    private void doCallEmergency(){
        // The number is read again when the call is placed, and it forms a tel: URI. ACTION_CALL
        // dials directly and needs the CALL_PHONE permission.
        String value = AppData.getInstance().accidentManagementSetting.phone;
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + value));

        if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ) {
            // The request code 123 must match the case in onRequestPermissionsResult, which
            // repeats the call after the user grants the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 123);
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 123: {

                // Only the first result is checked because only one permission was requested. An
                // empty result or a denial does nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doCallEmergency();
                }
                return;
            }
        }
    }

    /**
     * The FAQ is refreshed before the screen opens. On error only the circle is hidden, and
     * nothing opens.
     */
    private void loadImportantInfo() {
        showLoadingCircle(getResources().getString(R.string.loading_data));
        DataManager.getInstance().refreshFAQ(getApplicationContext(), new GenericCallback() {
            @Override
            public void onSuccess(Object result) {
                hideLoadingCircle();
                openImportantInfo();
            }

            @Override
            public void onError(Object result) {
                hideLoadingCircle();
            }
        });
    }

    private void openImportantInfo() {
        // CLEAR_TOP reuses an existing FAQCategoryActivity in the back stack, and the extra passes
        // ACCIDENT as the category to show.
        Intent intent = new Intent(this, FAQCategoryActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("category", "ACCIDENT");
        startActivity(intent);
    }

    /**
     * Every path ends in onFormLoaded_FNOL. The form is fetched over the network only when
     * fnolForm is null and getFNOL returns a non-null identifier.
     */
    public void openFNOL() {
        if ( null == AppData.getInstance().fnolForm ) {
            String fnol = AppData.getInstance().getFNOL();
            if( null != fnol ) {
                showLoadingCircle(getResources().getString(R.string.loading_data));
                DataManager.getInstance().loadMobileForm(fnol, getApplicationContext(), new GenericCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        hideLoadingCircle();
                        onFormLoaded_FNOL();
                    }

                    // Errors also continue to the form, using whatever fnolForm holds; without one
                    // the user is told and stays here.
                    @Override
                    public void onError(Object result) {
                        hideLoadingCircle();
                        onFormLoaded_FNOL();
                    }
                });
            } else {
                onFormLoaded_FNOL();
            }
        } else {
            onFormLoaded_FNOL();
        }
    }

    /**
     * Starts a new, empty completion on a clone of the shared FNOL form definition. The definition
     * stored in AppData is not handed out itself. Without a definition only a notice is shown.
     */
    private void onFormLoaded_FNOL() {
        if (null == AppData.getInstance().fnolForm) {
            showDialog(R.string.notice, R.string.no_connection);
            return;
        }
        MobileFormController mfController = new MobileFormController();
        FormCompletion fc = new FormCompletion();
        mfController.form = AppData.getInstance().fnolForm.clone();
        mfController.formCompletion = fc;
        mfController.returnActivity = AccidentOverviewActivity.class;
        // The controller is stored in AppData before show is called, so it is already available
        // when the form screen starts.
        AppData.getInstance().mobileFormCompletion = mfController;
        mfController.show(this);
    }
}
