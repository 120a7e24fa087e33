/*
 * Runs the last page of a mobile form completion: it shows a short summary list and drives the
 * whole submission. All state comes from the completion held in the AppData singleton.
 * onClickSubmit sends the form and its completion to the server and keeps the returned id in
 * savedID. saveAllAttachments then uploads a cloned list of attachments one at a time, each
 * callback starting the next. allAttachmentsSaved removes any matching local draft and rewrites
 * the stored list in the background, and submitFinished then tells the server the form is
 * finished. The progress dialog is shown when a submission starts and hidden on every failure and
 * at its end.
 */
package eu.torralor.fiemobility.ui.mobileform;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.dao.FormCompletionAttachment;
import eu.torralor.fiemobility.data.dao.MobileFormController;
import eu.torralor.fiemobility.data.dao.TempForm;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

public class MobileFormFinishActivity extends AppCompatActivity {

    @Inject
    SharedPreferences sharedPreferences;

    RecyclerView recView;
    RecyclerView.LayoutManager mLayoutManager;
    DefaultRecyclerViewAdapter recListAdapter;
    public Toolbar toolbar;
    /**
     * Made by the first showLoadingCircle call and reused after that, so it stays null until
     * something is shown.
     */
    public ProgressDialog progressDialog = null;
    /**
     * Server id of the submitted form, 0 until a submit succeeds. Every attachment upload and the
     * final finishMobileForm call use this id.
     */
    public Long savedID = 0L;
    /**
     * Snapshot taken at submit time, so later edits to the completion cannot change which
     * attachments are uploaded or in what order.
     */
    public ArrayList<FormCompletionAttachment> attachments = new ArrayList<>();

    /**
     * Index of the next attachment to upload. It equals attachments.size() once all of them are
     * sent.
     */
    Integer attachmentUploadCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mobile_form_finish_view);
        ButterKnife.bind(this);

        toolbar = findViewById(R.id.handoverProtocolFinishViewToolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps the shared completion back one page before closing, the same as
                // onBackPressed does for the system back.
                AppData.getInstance().mobileFormCompletion.prevPage();

                finish();
                // Only this activity slides out to the right, and the screen underneath appears
                // without an animation.
                overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
            }
        });

        ImageView closeButton = findViewById(R.id.handover_toolbar_right_button);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickClose();
            }
        });

        // Must run after setSupportActionBar and the toolbar lookup, because the title, colour and
        // icon helpers all work on the toolbar field.
        setToolbarTitle(AppData.getInstance().mobileFormCompletion.form.getTitle());
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        // Tints only the ImageButton children of the toolbar, such as the navigation arrow set
        // above, so it must come after setNavigationIcon.
        setIconColor(Color.parseColor("#3560AE"));
        setupRecyclerView();


    }

    private void setupRecyclerView() {

        final Typeface sfProRegular = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        final Typeface sfProLight = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.extralight.ttf");
        recView = findViewById(R.id.handoverProtocolFinishViewRecycler);
        recView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        recView.setLayoutManager(mLayoutManager);

        // The adapter gets the row maps built by generateDataProvider, and each map's "type" key
        // selects how that row is drawn.
        recListAdapter = new DefaultRecyclerViewAdapter(generateDataProvider(), sfProRegular, sfProLight, getApplicationContext(), this);


        recView.setAdapter(recListAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // The system back steps the completion back as the toolbar arrow does.
    @Override
    public void onBackPressed() {
        AppData.getInstance().mobileFormCompletion.prevPage();
        super.onBackPressed();
    }

    public void onClickClose() {

        // Keeps the activity reachable inside the anonymous listeners, where this means the
        // listener.
        final MobileFormFinishActivity base = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Add the buttons
        builder.setPositiveButton(R.string.closeSave, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                base.showLoadingCircle(getResources().getString(R.string.please_wait));
                // Does the same as onClickSaveLocally: show the spinner, then write the form to
                // disk in the background.
                new MobileFormController.SaveToDiskOperation_FNOL(base, getApplicationContext()).execute();
            }
        });
        builder.setNegativeButton(R.string.closeWithoutSave, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // FLAG_ACTIVITY_CLEAR_TOP brings back an existing returnActivity from the back
                // stack and removes the activities above it, this one included.
                Intent intent = new Intent(base, AppData.getInstance().mobileFormCompletion.returnActivity).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                base.startActivity(intent);
            }
        });

        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // Set other dialog properties
        builder.setTitle(R.string.close);

        // Create the AlertDialog
        AlertDialog dialog = builder.create();

        dialog.show();
    }


    /**
     * Builds three rows in display order: a separator, a progress row with the completion status,
     * and the form's finish text.
     */
    private ArrayList<HashMap<String, Object>> generateDataProvider() {

        ArrayList<HashMap<String, Object>> list = new ArrayList<>();

        list.add(generateSeparator());


// Summary
        HashMap<String, Object> map = new HashMap<>();
        map.put("type", "handover_protocol_progress");


        map.put("status", AppData.getInstance().mobileFormCompletion.getStatusLabel());
        map.put("pct", AppData.getInstance().mobileFormCompletion.getStatusPercentage());
        // The progress row is labelled with the submit string and not with a page name.
        map.put("name", getResources().getString(R.string.submit));

        list.add(map);



// Finish text
        HashMap<String, Object> finishText = new HashMap<>();
        finishText.put("type", "mobile_form_finish");
        finishText.put("text", AppData.getInstance().mobileFormCompletion.form.getFinishLabel());
        list.add(finishText);
        return list;
    }




    private HashMap<String, Object> generateSeparator() {

        HashMap<String, Object> map = new HashMap<>();

        map.put("type", "separator");
        map.put("color", "#ebebeb");

        return map;
    }


    public void hideLoadingCircle() {

        try {
            // When nothing has been shown yet, progressDialog is null and the NullPointerException
            // is caught here, so calling hide before show does nothing.
            if (progressDialog.isShowing())
                progressDialog.dismiss();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLoadingCircle(String message) {

        if (progressDialog == null)
            progressDialog = new ProgressDialog(this);

        progressDialog.setMessage(message);

        // If the dialog's window cannot be attached, for example while the activity is going away,
        // the error is printed and the app keeps running.
        try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a dialog that is still showing so it does not outlive the activity's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }

    }




    void setToolbarBackground(int colour) {
        toolbar.setBackgroundColor(colour);
    }

    protected void setToolbarTitle(String title) {

        Typeface sfProRegular = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");

        TextView tv = toolbar.findViewById(R.id.handover_toolbar_title);
        tv.setGravity(Gravity.LEFT);
        tv.setText(title);
        tv.setTypeface(sfProRegular);
    }

    protected void setToolbarTextColor(int newColour) {
        TextView tv = toolbar.findViewById(R.id.handover_toolbar_title);
        tv.setTextColor(newColour);
    }

    protected void setIconColor(int newColour) {

        // SRC_ATOP keeps each icon's shape and alpha but paints its visible pixels in the new
        // colour.
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(newColour,
                PorterDuff.Mode.SRC_ATOP);

        // Goes over direct children only, so buttons nested deeper in the toolbar layout are not
        // tinted.
        for (int x = 0; x < toolbar.getChildCount(); x++) {

            View v = toolbar.getChildAt(x);
            if (v instanceof ImageButton) {
                ImageButton imageButton = (ImageButton) v;
                imageButton.setColorFilter(porterDuffColorFilter);
            }
        }


    }


    public void onClickSaveLocally() {

        showLoadingCircle(getResources().getString(R.string.please_wait));
        new MobileFormController.SaveToDiskOperation_FNOL(this, getApplicationContext()).execute();
        return;
    }







    /**
     * Starts the submission chain: submit the form, upload its attachments, remove the local draft
     * if there is one, then finish it on the server.
     */
    public void onClickSubmit() {

        showLoadingCircle(getResources().getString(R.string.please_wait));


        TempForm mobileFormTemp = new TempForm();
        mobileFormTemp.form = AppData.getInstance().mobileFormCompletion.form;
        mobileFormTemp.formCompletion = AppData.getInstance().mobileFormCompletion.formCompletion;

        AppData.getInstance().mobileFormCompletion.saveStatus = false;


        DataManager.getInstance().submitMobileForm(mobileFormTemp,getApplicationContext(), new GenericCallback() {

            @Override
            public void onSuccess(Object data) {

                // Only a positive Long counts as a new server id. null, 0 or a negative value goes
                // to the failure dialog and stops the chain.
                if (data != null && (Long) data > 0) {
                    savedID = (Long) data;
                    // A new server record gets every attachment, also after a failed upload.
                    attachmentUploadCounter = 0;
                    // Cloned from the completion so the upload works on its own fixed list.
                    attachments = AppData.getInstance().mobileFormCompletion.formCompletion.getClonedAttachments();

                    saveAllAttachments();
                }
                else{
                    hideLoadingCircle();
                    showNoteDialog(R.string.could_not_save_data);
                }
            }
            @Override
            public void onError(Object error){
                hideLoadingCircle();
                showNoteDialog(R.string.could_not_save_data);
            }
        });
    }


    public void showNoteDialog(int message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.notice);
        builder.setMessage(message);

        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });


        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }



    // Uploads the attachments one after another, then finishes the submission
    private void saveAllAttachments() {

        // Example: with three attachments the counter walks through 0, 1 and 2, each one uploaded
        // in turn. At 3 the else branch runs. With no attachments, allAttachmentsSaved is called
        // at once.
        if (attachments.size() > attachmentUploadCounter) {

            FormCompletionAttachment attachment = attachments.get(attachmentUploadCounter);

            DataManager.getInstance().saveMobileFormAttachment(savedID, attachment, getApplicationContext(), new GenericCallback() {

                @Override
                public void onSuccess(Object data) {

                    // The counter moves on only after a successful upload. The recursion runs in
                    // the callback, so uploads never overlap.
                    attachmentUploadCounter++;
                    saveAllAttachments();
                }
                @Override
                public void onError(Object error){
                    // An upload error stops the chain and leaves the counter where it is. A later
                    // submit creates a new server record and starts again from index 0.
                    hideLoadingCircle();
                    showNoteDialog(R.string.could_not_save_data);
                }
            });
        } else {
            allAttachmentsSaved();
        }



    }


    private void allAttachmentsSaved() {
        // A non-null localId means the form also exists as a local draft. That draft is removed
        // from mobileFormsTemp, the list is written back to disk, and then the form is finished.
        if( AppData.getInstance().mobileFormCompletion.localId != null){

            // A negative index is skipped, so the list is changed only when a matching draft is
            // found.
            int ix = AppData.getInstance().findMobileFormByIndexLocalId(AppData.getInstance().mobileFormCompletion.localId);

            if( ix >= 0){
                AppData.getInstance().mobileFormsTemp.remove(ix);
            }

            // submitFinished runs in onPostExecute, on the main thread, after the list has been
            // written to disk.
            new SaveAllToDiskOperation(this).execute();
        } else{
            submitFinished();
        }
    }


    /**
     * Writes the stored mobile-form list in the background, then finishes the submitted form.
     */
    private final class SaveAllToDiskOperation extends android.os.AsyncTask<Void, Void, String> {
        /**
         * The activity whose submitFinished is called when the write is done. It is also passed to
         * saveMobileFormsLocally.
         */
        MobileFormFinishActivity act = null;

        public SaveAllToDiskOperation(MobileFormFinishActivity act) {
            this.act = act;
        }

        @Override
        protected String doInBackground(Void... params) {
            // The save result is turned into a string but not used, because onPostExecute always
            // goes on to submitFinished.
            return AppData.getInstance().saveMobileFormsLocally(this.act).toString();
        }

        @Override
        protected void onPostExecute(String result) {
            act.submitFinished();
        }
    }

    /**
     * Marks the server record savedID as finished. On success it hides the spinner and shows a
     * notice whose only button leads back to returnActivity.
     */
    public void submitFinished(){

        final AppCompatActivity base = this;
        DataManager.getInstance().finishMobileForm(savedID,getApplicationContext(), new GenericCallback() {

            @Override
            public void onSuccess(Object data) {

                hideLoadingCircle();
                AlertDialog.Builder builder = new AlertDialog.Builder(base);

                builder.setTitle(R.string.notice);
                builder.setMessage(R.string.Handover_Form_Saved_Note);

                // The one button is labelled with the cancel string, but it closes the dialog and
                // then leaves for returnActivity.
                builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Intent intent = new Intent(base, AppData.getInstance().mobileFormCompletion.returnActivity).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        base.startActivity(intent);
                    }
                });


                AlertDialog alertDialog = builder.create();

                alertDialog.show();
            }
            @Override
            public void onError(Object error){
                hideLoadingCircle();
                showNoteDialog(R.string.could_not_save_data);
            }
        });
    }
}
