/*
 * Entry screen of the handover protocol module, with three buttons: completed forms, pending forms
 * and a new form. The completed button shows a count fetched from the server, and the pending
 * button shows the size of AppData's temporary list. onCreate fills both counts at once, shows a
 * spinner and requests the completed count. Either callback then starts a background task that
 * calls initHandoverProtocolList, after which the pending count is redrawn and the spinner hidden.
 * onResume redraws both counts, so returning from the screens opened here updates them.
 */
package eu.torralor.fiemobility.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.dao.Form;
import eu.torralor.fiemobility.data.dao.FormCompletion;
import eu.torralor.fiemobility.data.dao.HandoverForm;
import eu.torralor.fiemobility.data.dao.HandoverFormController;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.ui.handover.HandoverProtocolPendingActivity;
import eu.torralor.fiemobility.ui.util.CommonActivity;

import javax.inject.Inject;

public class HandoverProtocolOverviewActivity extends CommonActivity {

    @Inject SharedPreferences sharedPreferences;

    private String cond = "";

    /**
     * Shown on the completed button. It stays 0 until the count request returns a non-null value,
     * and it keeps its last value on error.
     */
    private Integer completedCount = 0;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handover_protocol_overview);
        ButterKnife.bind(this);

        setToolbarTitle(R.string.HANDOVERPROTOCOL);
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        setIconColor(Color.parseColor("#3560AE"));

        Typeface ssp = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        Typeface sspLight = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.extralight.ttf");

        TextView handoverModuleSubLabel = (TextView) findViewById(R.id.handoverModuleSubLabel);
        handoverModuleSubLabel.setTypeface(sspLight);
        handoverModuleSubLabel.setText(AppData.getInstance().getModuleSubLabel("HANDOVERPROTOCOL",getApplicationContext()));

        Button handoverNewFormButton = (Button) findViewById(R.id.handoverNewFormButton);
        handoverNewFormButton.setTypeface(ssp);
        handoverNewFormButton.setText(R.string.new_handover_form);

        this.refreshPendingCount();
        this.refreshCompletedCount();


        showLoadingCircle(getResources().getString(R.string.please_wait));
        DataManager.getInstance().loadAllHandoverFormsCount(cond, getApplicationContext(),new GenericCallback() {
            @Override public void onSuccess(Object response) {

                // The response is cast straight to Integer, so the count callback must deliver an
                // Integer.
                if (response != null) {
                    completedCount = (Integer)response;
                }

                // The spinner shown above is hidden only when the disk load posts its result, on
                // both the success and the error path.
                loadFromDisk();
                refreshCompletedCount();
            }
            @Override public void onError(Object error) {
                loadFromDisk();
                refreshCompletedCount();
            }
        });


        Button handoverDoneButton = (Button)findViewById(R.id.handoverDoneButton);
        handoverDoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(HandoverProtocolOverviewActivity.this, HandoverProtocolCompletedActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
        });

        // Captured so the inner listeners can pass this activity to show() and start activities
        // from it.
        final AppCompatActivity activity = this;
        handoverNewFormButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View arg0) {
                // Nothing happens when no form template is loaded. Otherwise a controller is built
                // that pairs the template's clone() with an empty FormCompletion. It is stored in
                // AppData.handoverFormCompletion as the current completion before show() is
                // called.
                if (AppData.getInstance().handoverForm != null){
                    HandoverFormController frmCtrl  = new HandoverFormController();
                    FormCompletion frmCompl =  new FormCompletion();

                    Form frmTemp = AppData.getInstance().handoverForm.clone();

                    frmCtrl.form = frmTemp;
                    frmCtrl.formCompletion = frmCompl;
                    AppData.getInstance().handoverFormCompletion = frmCtrl;
                    frmCtrl.show(activity);
                }
            }
        });

        Button handoverPendingButton = (Button)findViewById(R.id.handoverPendingButton);
        handoverPendingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(activity, HandoverProtocolPendingActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
        });
    }


    private void refreshCompletedCount()
    {
        Typeface ssp = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");

        // The label is looked up by name at runtime. With completedCount 3 the button reads the
        // label followed by " (3)".
        String termLabelCompleted = getApplicationContext().getResources().getString(getApplicationContext().getResources().getIdentifier("completed_handover_form", "string", getApplicationContext().getPackageName()));
        Button handoverDoneButton = (Button)findViewById(R.id.handoverDoneButton);
        handoverDoneButton.setTypeface(ssp);
        handoverDoneButton.setText(termLabelCompleted + " (" + completedCount + ")");
    }

    private void refreshPendingCount()
    {
        Typeface ssp = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");

        String termLabelPending = getApplicationContext().getResources().getString(getApplicationContext().getResources().getIdentifier("pending_handover_form", "string", getApplicationContext().getPackageName()));
        Button handoverPendingButton = (Button)findViewById(R.id.handoverPendingButton);
        handoverPendingButton.setTypeface(ssp);
        // The pending count is read from handoverFormsTemp on each call, so the button changes
        // only when this method runs again.
        handoverPendingButton.setText(termLabelPending + " (" + AppData.getInstance().handoverFormsTemp.size() + ")");
    }

    @Override public void onResume()
    {
        super.onResume();
        this.refreshPendingCount();
        this.refreshCompletedCount();
    }


    /**
     * Each call starts a new task. With the default AsyncTask executor, tasks started this way run
     * one after another.
     */
    public void loadFromDisk() {
        new HandoverProtocolOverviewActivity.LoadFromDiskOperation(this).execute();
    }



    /**
     * As an inner class it calls the outer activity's methods directly, and act refers to that
     * same activity.
     */
    private final class LoadFromDiskOperation extends AsyncTask<Void, Void, String> {

        HandoverProtocolOverviewActivity act = null;

        public LoadFromDiskOperation(HandoverProtocolOverviewActivity act)
        {
            this.act = act;
        }

        @Override protected String doInBackground(Void... params) {
            // Runs off the main thread, so only the list loading happens here, and every view
            // update waits for onPostExecute.
            return AppData.getInstance().initHandoverProtocolList(getApplicationContext()).toString();
        }

        @Override protected void onPostExecute(String result) {
            hideLoadingCircle();
            if ("true".equals(result)) {}

            // Runs on the main thread after loading, so the pending button shows the list size as
            // initHandoverProtocolList left it.
            refreshPendingCount();


            act.hideLoadingCircle();
        }
    }

}
