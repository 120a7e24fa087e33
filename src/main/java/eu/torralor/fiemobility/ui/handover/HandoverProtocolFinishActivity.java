/*
 * Shows the last page of the handover protocol form and runs its save and submit paths. A recycler
 * list shows a progress row and a finish row, and the toolbar close button offers three choices:
 * save locally, leave without saving, or stay. Submitting chains several asynchronous steps. The
 * form is sent to the server, each attachment is uploaded to the returned record id one at a time,
 * and any local copy of the form is dropped and the stored list rewritten. Then the server is told
 * the form is finished. The step methods share savedID, attachments and the upload counter, and
 * read the form state held by the AppData singleton. One progress dialog stays up from the first
 * step until a final success or any error.
 */
package eu.torralor.fiemobility.ui.handover;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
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
import eu.torralor.fiemobility.data.dao.TempForm;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.ui.HandoverProtocolOverviewActivity;
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

public class HandoverProtocolFinishActivity extends AppCompatActivity {
    public Toolbar toolbar;

    /**
     * Created lazily by showLoadingCircle on its first call and reused by every later call, so it
     * stays null until a spinner has been shown once.
     */
    public ProgressDialog progressDialog = null;
    /**
     * The server record id from a successful submit, starting at 0. It is used for each attachment
     * upload and for the final finishHandoverForm call.
     */
    public Long savedID = 0L;
    /**
     * Replaced at submit success by a cloned list from the form completion, so the uploads walk a
     * fixed list.
     */
    public ArrayList<FormCompletionAttachment> attachments = new ArrayList<>();
    /**
     * Index of the next attachment to upload. It is reset when the server creates a new record, so
     * a second submit from the same screen uploads every attachment to that record.
     */
    Integer attachmentUploadCounter = 0;
    @Inject
    SharedPreferences sharedPreferences;

    // Recycler view
    RecyclerView recView;
    DefaultRecyclerViewAdapter recListAdapter;
    RecyclerView.LayoutManager mLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife binding and before any findViewById call
        // below.
        setContentView(R.layout.handover_protocol_finish_view);
        ButterKnife.bind(this);

        toolbar = (Toolbar) findViewById(R.id.handoverProtocolFinishViewToolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps the shared form completion back one page before closing, the same as
                // onBackPressed does for the system back button.
                AppData.getInstance().handoverFormCompletion.prevPage();
                finish();
                // Runs right after finish(). The incoming screen gets no animation and this one
                // slides out to the right.
                overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
            }
        });

        final ImageView buttonRight = (ImageView) findViewById(R.id.handover_toolbar_right_button);
        buttonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickClose();
            }
        });

        setToolbarTitle(R.string.HANDOVERPROTOCOL);
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        // Runs after setNavigationIcon has made the toolbar create its navigation ImageButton, so
        // that button gets the tint.
        setIconColor(Color.parseColor("#3560AE"));

        setupRecyclerView();
    }

    private void setupRecyclerView() {

        // The constant named bold loads the regular-weight file, and DEFAULT_FONT loads the
        // extralight one. The adapter receives them in that order.
        final Typeface DEFAULT_FONT_BOLD = Typeface.createFromAsset(this.getAssets(),
                "fonts/source-sans-pro.regular.ttf");

        final Typeface DEFAULT_FONT = Typeface.createFromAsset(this.getAssets(),
                "fonts/source-sans-pro.extralight.ttf");

        recView = (RecyclerView) findViewById(R.id.handoverProtocolFinishViewRecycler);
        // The list is built once and its size does not depend on item contents, so RecyclerView
        // can skip relayouts of itself.
        recView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        recView.setLayoutManager(mLayoutManager);

        recListAdapter = new DefaultRecyclerViewAdapter(generateDataProvider(), DEFAULT_FONT_BOLD, DEFAULT_FONT, getApplicationContext(), this);
        recView.setAdapter(recListAdapter);
    }


    void setToolbarBackground(int resource) {
        toolbar.setBackgroundColor(resource);
    }

    protected void setToolbarTitle(int resource) {
        Typeface mTextViewFont = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        TextView title = (TextView) toolbar.findViewById(R.id.handover_toolbar_title);
        title.setGravity(Gravity.LEFT);
        title.setText(resource);
        title.setTypeface(mTextViewFont);
    }

    protected void setToolbarTextColor(int color) {
        TextView title = (TextView) toolbar.findViewById(R.id.handover_toolbar_title);
        title.setTextColor(color);
    }

    protected void setIconColor(int color) {
        // SRC_ATOP keeps each icon's shape and transparency and replaces its visible pixels with
        // the given color.
        final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        // tint all image buttons of the toolbar
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View v = toolbar.getChildAt(i);
            if (v instanceof ImageButton) {
                ((ImageButton) v).setColorFilter(colorFilter);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // The system back button steps the form completion back like the toolbar arrow.
        AppData.getInstance().handoverFormCompletion.prevPage();
        super.onBackPressed();
    }

    public void onClickClose() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final HandoverProtocolFinishActivity activity = this;

        builder.setPositiveButton(R.string.closeSave, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The choice dialog is closed before the progress spinner opens. The move to the
                // overview waits for SaveToDiskOperation to report success.
                dialog.cancel();

                activity.showLoadingCircle(HandoverProtocolFinishActivity.this.getResources().getString(R.string.please_wait));
                new SaveToDiskOperation(activity).execute();
            }
        });

        builder.setNegativeButton(R.string.closeWithoutSave, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // CLEAR_TOP finishes the activities above an overview that is already on the back
                // stack, this one included. Unlike the back arrow, this path does not step the
                // form back a page.
                Intent startMain = new Intent(activity, HandoverProtocolOverviewActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(startMain);
            }
        });

        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setTitle(R.string.close);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds three rows, each a map read by the adapter through its "type" key. They are a
     * separator, a progress row with the status label, the percentage and the submit label, and a
     * finish row that carries only its type.
     */
    private ArrayList<HashMap<String, Object>> generateDataProvider() {
        ArrayList<HashMap<String, Object>> list_data = new ArrayList<>();

        list_data.add(generateSeparator());

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("type", "handover_protocol_progress");
        map.put("status", AppData.getInstance().handoverFormCompletion.getStatusLabel());
        map.put("pct", AppData.getInstance().handoverFormCompletion.getStatusPercentage());
        map.put("name", getResources().getString(R.string.submit));
        list_data.add(map);
        map = new HashMap<String, Object>();
        map.put("type", "handover_protocol_finish");
        list_data.add(map);


        return list_data;
    }

    private HashMap<String, Object> generateSeparator() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("type", "separator");
        map.put("color", "#ebebeb");
        return map;
    }

    /**
     * The catch also covers a spinner that was never created, where progressDialog is still null,
     * and a dialog whose window is already gone.
     */
    public void hideLoadingCircle() {
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLoadingCircle(String text) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(text);
        try {
            // Showing a dialog can throw when the activity window is no longer valid. In that case
            // the error is only logged and the flow continues.
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClickSaveLocally() {
        showLoadingCircle(getResources().getString(R.string.please_wait));
        new SaveToDiskOperation(this).execute();
    }

    /**
     * A background task for serializing current state to the disk.
     */
    private final class SaveToDiskOperation extends AsyncTask<Void, Void, String> {
        /**
         * Held so the intent in onPostExecute can name the activity. As an inner class it also
         * calls the outer activity's methods directly.
         */
        HandoverProtocolFinishActivity act = null;

        public SaveToDiskOperation(HandoverProtocolFinishActivity act) {
            this.act = act;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Whatever saveLocally returns is turned into text. onPostExecute counts only the
            // exact text "true" as success.
            return AppData.getInstance().handoverFormCompletion.saveLocally(getApplicationContext()).toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // The spinner is hidden before either outcome, so the failure note or the overview is
            // never covered by it.
            hideLoadingCircle();
            if (!"true".equals(result)) {
                showNoteDialog(R.string.could_not_save_data);
                return;
            }

            // The overview opens once the form is saved.
            Intent startMain = new Intent(act, HandoverProtocolOverviewActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startMain);
        }
    }

    /**
     * A background task for serializing all stored handover protocols to the disk.
     */
    private final class SaveAllToDiskOperation extends AsyncTask<Void, Void, String> {
        HandoverProtocolFinishActivity act = null;

        public SaveAllToDiskOperation(HandoverProtocolFinishActivity act) {
            this.act = act;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Rewrites the whole stored protocol list, from which allAttachmentsSaved has just
            // removed the submitted form. The activity is passed as the context.
            return AppData.getInstance().saveHandoverProtocolsLocally(this.act).toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // Hands over on the main thread to submitFinished, which asks the server to mark
            // savedID as finished.
            act.submitFinished();
        }
    }

    /**
     * First step of the submit chain, which goes from here to saveAllAttachments, then
     * allAttachmentsSaved, then an optional SaveAllToDiskOperation, and finally submitFinished.
     * The spinner opened here is closed only by the final success dialog or by an error at any
     * step.
     */
    public void onClickSubmit() {
        showLoadingCircle(getResources().getString(R.string.please_wait));
        // submit form to server
        TempForm tform = new TempForm();
        tform.form = AppData.getInstance().handoverFormCompletion.form;
        tform.formCompletion = AppData.getInstance().handoverFormCompletion.formCompletion;
        // reset saved flag
        AppData.getInstance().handoverFormCompletion.saveStatus = false;

        final HandoverProtocolFinishActivity activity = this;
        DataManager.getInstance().submitHandoverForm(tform, getApplicationContext(), new GenericCallback() {
            @Override
            public void onSuccess(Object result) {
                // Success needs a Long id above zero. For example, an id of 42 sets savedID to 42,
                // snapshots the attachments, sets the counter to 0 and starts uploading attachment
                // 0 to record 42. A null, 0 or negative id shows the could-not-save note instead.
                if (result != null) {
                    Long iResult = (Long) result;
                    if (iResult > 0L) {
                        activity.savedID = (Long) result;
                        activity.attachments = AppData.getInstance().handoverFormCompletion.formCompletion.getClonedAttachments();
                        activity.attachmentUploadCounter = 0;
                        activity.saveAllAttachments();
                    } else {
                        activity.hideLoadingCircle();
                        activity.showNoteDialog(R.string.could_not_save_data);
                    }
                } else {
                    activity.hideLoadingCircle();
                    activity.showNoteDialog(R.string.could_not_save_data);
                }
            }

            @Override
            public void onError(Object error) {
                activity.hideLoadingCircle();
                activity.showNoteDialog(R.string.could_not_save_data);
            }
        });
    }

    /**
     * Uploads the attachment at the counter, and each success callback increments the counter and
     * calls this method again. Uploads therefore run strictly one after another. With two
     * attachments the counter goes 0, 1, 2, and at 2 the size check fails and allAttachmentsSaved
     * runs. An empty list goes straight to allAttachmentsSaved.
     */
    private void saveAllAttachments() {
        final HandoverProtocolFinishActivity activity = this;

        if (attachments.size() > this.attachmentUploadCounter) {
            FormCompletionAttachment attachment = attachments.get(this.attachmentUploadCounter);
            DataManager.getInstance().saveHandoverFormAttachment(this.savedID, attachment, this.getApplicationContext(), new GenericCallback() {
                @Override
                public void onSuccess(Object result) {
                    activity.attachmentUploadCounter += 1;
                    activity.saveAllAttachments();
                }

                @Override
                public void onError(Object error) {
                    // An upload error ends the chain at the current counter, and
                    // finishHandoverForm is not called for this record.
                    activity.hideLoadingCircle();
                    activity.showNoteDialog(R.string.could_not_save_data);
                }
            });
        } else {
            allAttachmentsSaved();
        }
    }

    private void allAttachmentsSaved() {
        // A non-null localId marks a form that was stored locally before. Its entry is removed
        // from handoverFormsTemp, and the rest is rewritten to disk before the finish call.
        if (AppData.getInstance().handoverFormCompletion.localId != null) {
            int index = AppData.getInstance().findHandoverProtocolByIndexLocalId(AppData.getInstance().handoverFormCompletion.localId);
            // A negative index means no stored entry matched. Nothing is removed, but the list is
            // still rewritten.
            if (index >= 0) {
                AppData.getInstance().handoverFormsTemp.remove(index);
            }
            new SaveAllToDiskOperation(this).execute();
        } else {
            // A form that was never stored locally has nothing to drop, so it goes straight to the
            // finish call.
            submitFinished();
        }
    }

    public void submitFinished() {
        final HandoverProtocolFinishActivity activity = this;

        // Tells the server that record savedID is complete. Success shows a notice whose only
        // button, labelled cancel, opens the overview. An error shows the could-not-save note and
        // stays on this screen.
        DataManager.getInstance().finishHandoverForm(this.savedID, getApplicationContext(), new GenericCallback() {
            @Override
            public void onSuccess(Object result) {
                activity.hideLoadingCircle();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.notice);
                builder.setMessage(R.string.Handover_Form_Saved_Note);
                builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Intent startMain = new Intent(activity, HandoverProtocolOverviewActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(startMain);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public void onError(Object error) {
                activity.hideLoadingCircle();
                activity.showNoteDialog(R.string.could_not_save_data);
            }
        });
    }

    /**
     * A notice with a single neutral button that only closes it and does not navigate anywhere.
     */
    public void showNoteDialog(int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(HandoverProtocolFinishActivity.this);
        builder.setTitle(R.string.notice);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A spinner still showing when the activity is destroyed is cancelled here, so it does not
        // outlive the activity's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }
}
