/*
 * Shows the privacy policy as a scrolling list and lets the user proceed only once every checkbox
 * item is switched on. generateDataProvider turns the shared AppData policy items into typed row
 * maps for DefaultRecyclerViewAdapter: a logo row, one row per TEXT, LINK or CHECKBOX item, then a
 * Proceed button. The row view holders call back into this activity: switch taps fill
 * switchesChecked, link taps go to onClickLink, and the button runs onClickProceed.
 * allSwitchesChecked walks the same policy list with the same counting as generateDataProvider, so
 * both must keep indexing items the same way. Acceptance is then reported through DataManager, and
 * the activity hands over to MainActivity.
 */
package eu.torralor.fiemobility.ui.privacypolicy;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.MainActivity;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.dao.PrivacyPolicyDataItem;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class PrivacyPolicyActivity extends AppCompatActivity {
    RecyclerView recView;
    DefaultRecyclerViewAdapter recListAdapter;
    RecyclerView.LayoutManager mLayoutManager;
    /**
     * Last reported state per policy item index, which is the position in AppData's list and not
     * the row position. A key stays absent until its switch is first tapped.
     */
    HashMap<Integer, Boolean> switchesChecked = new HashMap<Integer, Boolean>();
    /**
     * Assigned only by showLoadingCircle; hideLoadingCircle relies on it having been set first.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy_activity);
        ButterKnife.bind(this);
        setupRecyclerView();
    }

    /**
     * Sets up the privacy policy item list
     */
    private void setupRecyclerView() {
        Typeface fontRegular = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        Typeface fontLight = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.extralight.ttf");
        this.recView = (RecyclerView) findViewById(R.id.privacyPolicyViewRecycler);
        this.recView.setHasFixedSize(true); // Improving Performance
        this.mLayoutManager = new LinearLayoutManager(this);
        this.recView.setLayoutManager(this.mLayoutManager);
        this.recListAdapter = new DefaultRecyclerViewAdapter(generateDataProvider(),
                fontRegular, fontLight, getApplicationContext(), this);
        this.recView.setAdapter(this.recListAdapter);
    }

    /**
     * Rows always start with the logo and end with the button, so row positions run one ahead of
     * item indices. For example, items TEXT, CHECKBOX, LINK give the rows logo, text (item_idx 0),
     * checkbox (1), link (2), button.
     */
    private ArrayList<HashMap<String, Object>> generateDataProvider() {
        ArrayList<HashMap<String, Object>> dataObj = new ArrayList<HashMap<String, Object>>();
        // -------------------------------------------------------------------------------------------------------------------
        // 1. Logo
        HashMap<String, Object> dataItem = new HashMap<String, Object>();
        dataItem.put("type", "privacy_logo");
        // The logo row carries its own freshly loaded extralight font inside its map.
        dataItem.put("font", Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.extralight.ttf"));
        dataObj.add(dataItem);
        // -------------------------------------------------------------------------------------------------------------------
        Integer idx = 0;
        for (PrivacyPolicyDataItem item : AppData.getInstance().privacyPolicyItems) {
            // TEXT
            if (item.type.equals("TEXT")) {
                HashMap<String, Object> dataText = new HashMap<String, Object>();
                dataText.put("type", "privacy_text");
                dataText.put("text", item.text);
                dataText.put("item_idx", idx);
                dataObj.add(dataText);
            } else if (item.type.equals("LINK")) {
                HashMap<String, Object> dataLink = new HashMap<String, Object>();
                dataLink.put("type", "privacy_link");
                dataLink.put("text", item.text);
                dataLink.put("link", item.link);
                dataLink.put("item_idx", idx);
                dataObj.add(dataLink);
            } else if (item.type.equals("CHECKBOX")) {
                HashMap<String, Object> dataCheckbox = new HashMap<String, Object>();
                dataCheckbox.put("type", "privacy_checkbox");
                dataCheckbox.put("text", item.text);
                dataCheckbox.put("item_idx", idx);
                dataObj.add(dataCheckbox);
            }
            idx += 1;
        }
        // *************************************************************
        // Proceed Button
        HashMap<String, Object> dataButton = new HashMap<String, Object>();
        dataButton.put("type", "privacy_button");
        dataButton.put("text", "Proceed");
        dataObj.add(dataButton);
        // *************************************************************
        return dataObj;
    }

    /**
     * onClickLink, opens https links only
     * @param link link to open
     */
    public void onClickLink(String link) {
        if (link != null && link.toLowerCase().startsWith("https://")) {
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // NO_HISTORY keeps the viewer out of the back stack once the user leaves it; NEW_TASK
            // together with MULTIPLE_TASK starts it in a fresh task.
            browse.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(browse);
        }
    }

    /**
     * onSwitchChanged
     * @param item_idx item_index
     * @param isChecked isChecked
     */
    public void onClickSwitch(int item_idx, Boolean isChecked) {
        // mark hashmap
        this.switchesChecked.put(item_idx, isChecked);
    }

    /**
     * allSwitchesChecked
     * @return processing result
     */
    public Boolean allSwitchesChecked() {
        // Returns false at the first CHECKBOX item whose index is missing from switchesChecked or
        // mapped to false, so an untouched switch counts as declined. With no CHECKBOX items the
        // result is true. Example: for items TEXT, CHECKBOX, CHECKBOX with only index 1 switched
        // on, the loop returns false at index 2.
        Integer idx = 0;
        for (PrivacyPolicyDataItem item : AppData.getInstance().privacyPolicyItems) {
            if (item.type.equals("CHECKBOX")) {
                if (!this.switchesChecked.containsKey(idx) || this.switchesChecked.get(idx) == false) {
                    return false;
                }
            }
            idx += 1;
        }
        return true;
    }


    /**
     * onClickProceed
     */
    public void onClickProceed() {
        // When everything is accepted, the flow continues asynchronously in savePrivacyAccepted;
        // otherwise a notice dialog appears and the user stays on the list.
        if (allSwitchesChecked()) {
            savePrivacyAccepted();
        } else {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.please_accept_privacy_policy)
                    .setTitle(R.string.notice);
            //Creating dialog box
            AlertDialog alert = builder.create();
            // The OK button is attached to the created dialog rather than to the builder, and it
            // only dismisses the dialog.
            alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            alert.show();
        }
    }

    private void savePrivacyAccepted() {
        // The progress dialog stays up until one of the two callbacks hides it.
        showLoadingCircle(this.getResources().getString(R.string.please_wait));
        PrivacyPolicyActivity activity = this;
        // report acceptance, handled asynchronously
        DataManager.getInstance().privacyPolicyAccepted(this.getApplicationContext(), new GenericCallback() {
            @Override
            public void onSuccess(Object result) {
                // Success and error take the same path: the dialog is hidden and MainActivity
                // replaces this screen either way, so a failed report does not keep the user here.
                PrivacyPolicyActivity.this.hideLoadingCircle();
                // switch to Main Activity
                Intent intent = new Intent(PrivacyPolicyActivity.this.getBaseContext(), MainActivity.class);
                // SINGLE_TOP reuses MainActivity if it is already at the top of the stack instead
                // of creating another instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
                activity.finishAndRemoveTask();
            }

            @Override
            public void onError(Object info) {
                PrivacyPolicyActivity.this.hideLoadingCircle();
                // switch to Main Activity
                Intent intent = new Intent(PrivacyPolicyActivity.this.getBaseContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
                activity.finishAndRemoveTask();
            }
        });
    }

    /**
     * showLoadingCircle
     */
    private void showLoadingCircle(String reason) {
        // Each call creates a new dialog and replaces the reference, so hideLoadingCircle can only
        // dismiss the latest one.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(reason);
        this.progressDialog.show();
    }

    /**
     * hideLoadingCircle
     */
    private void hideLoadingCircle() {
        this.progressDialog.dismiss();
    }

}
