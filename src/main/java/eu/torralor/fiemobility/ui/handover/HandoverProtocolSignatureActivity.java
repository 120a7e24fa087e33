/*
 * Collects one signature for the current page of the shared form completion in
 * AppData.handoverFormCompletion. The FormPage comes from the "page" intent extra: its idx selects
 * the completion page, and its name keys the signature attachment. initSigViews chooses between
 * showing a stored signature image and the drawing pane, and initUI labels the signer and wires
 * Reset and Continue. Continue stores a newly drawn signature before calling nextPage, while back
 * navigation calls prevPage on the same controller. The close button either saves the whole
 * completion in SaveToDiskOperation or leaves without saving, and both paths return to
 * HandoverProtocolOverviewActivity.
 */
package eu.torralor.fiemobility.ui.handover;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import com.kyanogen.signatureview.SignatureView;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.dao.FormCompletionAttachment;
import eu.torralor.fiemobility.data.dao.FormCompletionPage;
import eu.torralor.fiemobility.data.dao.FormPage;
import eu.torralor.fiemobility.data.dao.User;
import eu.torralor.fiemobility.ui.HandoverProtocolOverviewActivity;
import eu.torralor.fiemobility.util.CachedBitmap;

import java.util.Date;

import javax.inject.Inject;

/**
 * Extends AppCompatActivity directly, so it carries its own toolbar styling and loading-dialog
 * helpers.
 */
public class HandoverProtocolSignatureActivity extends AppCompatActivity {

    public Toolbar toolbar ;
    public User driver;
    /**
     * Created lazily by showLoadingCircle and then reused, so it stays null until the first save
     * is started.
     */
    public ProgressDialog progressDialog = null;
    /**
     * Set in onCreate from the intent, and then read by every view setup and click handler.
     */
    public FormPage page = null ;

    @Inject
    SharedPreferences sharedPreferences ;

    private ImageView existingSignatureView;
    private TextView statusTextView ;
    private TextView labelTextView ;
    private ProgressBar progressBar ;

    private TextView nameTextView;
    private SignatureView signaturePane ;
    private Button resetButton;
    private Button continueButton ;
    /**
     * Views are looked up before the toolbar helpers and init methods use them. page must be read
     * before initProgressView and initUI, since both dereference it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.handover_protocol_signature_view);

        ButterKnife.bind(this);

        statusTextView = (TextView) findViewById(R.id.handoverProtocolProgressStatusLabel_Sig) ;
        labelTextView = (TextView) findViewById(R.id.handoverProtocolProgressNameLabel_Sig) ;
        progressBar = (ProgressBar) findViewById(R.id.handoverProtocolProgressBar_Sig) ;



        toolbar = (Toolbar) findViewById(R.id.handoverProtocolSignatureViewToolbar);
        setSupportActionBar(toolbar);




        // Set back button
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling prevPage before finishing keeps the controller's page position in step
                // with the screen being left.
                AppData.getInstance().handoverFormCompletion.prevPage();
                finish();
                overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
            }
        });


        ImageView closeButton = (ImageView) findViewById(R.id.handover_toolbar_right_button) ;
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickClose();
            }
        });

        existingSignatureView = (ImageView) findViewById(R.id.handoverProtocolSignatureExistingImageView);
        nameTextView = (TextView) findViewById(R.id.handoverProtocolSignatureLabel);
        signaturePane = (SignatureView) findViewById(R.id.handoverProtocolSignaturePane);
        resetButton = (Button) findViewById(R.id.handoverProtocolSignatureReset);
        continueButton = (Button) findViewById(R.id.handoverProtocolSignatureContinueButton);

        setToolbarTitle(R.string.HANDOVERPROTOCOL);
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        setIconColor(Color.parseColor("#3560AE"));


        page = (FormPage) getIntent().getSerializableExtra("page");

        initProgressView();
        initUI();


    }

    /**
     * Shows the drawing pane by default. It switches to the stored image only when the completion
     * page has exactly one attachment and that attachment is found under page.name. A page holding
     * two attachments therefore shows the pane even if one of them is the signature.
     */
    private void initSigViews () {
        existingSignatureView.setVisibility(View.GONE);
        signaturePane.setVisibility(View.VISIBLE);


        FormCompletionPage formCompletionPage = AppData.getInstance().handoverFormCompletion.getFormCompletionPage(page.idx);

        if (formCompletionPage.attachments.size() == 1) {

            FormCompletionAttachment attachment = formCompletionPage.findAttachment(page.name);
            if (attachment != null) {
                existingSignatureView.setVisibility(View.VISIBLE);
                signaturePane.setVisibility(View.GONE);

                existingSignatureView.setImageBitmap(attachment.image.getBitmap());
            }
        }

    }

    /**
     * The signer label depends on page.type. "SINGATURE_DRIVER_1" and "SINGATURE_DRIVER_2" use the
     * matching driver's name, or the number 1 or 2 when no driver is found. Any other type uses
     * the current user's name. For example, a driver-2 page without a driver 2 reads as the
     * signature string followed by " - 2".
     */
    private void initUI() {
        initSigViews();

        String signatureLabelString = "" ;

        if (page.type.equals("SINGATURE_DRIVER_1")) {
            User user1 = AppData.getInstance().handoverFormCompletion.findDriver1();
            if (user1 != null) {
               signatureLabelString = getResources().getString(R.string.signature) + " - "+user1.getName() ;
            } else {
                signatureLabelString = getResources().getString(R.string.signature) + " - 1" ;
            }
        } else
        if (page.type.equals("SINGATURE_DRIVER_2")){

            User user2 = AppData.getInstance().handoverFormCompletion.findDriver2();


            if (user2!= null) {
               signatureLabelString = getResources().getString(R.string.signature) + " - "+user2.getName() ;
            } else {
                signatureLabelString = getResources().getString(R.string.signature) + " - 2" ;
            }
        } else
        {

           signatureLabelString = getResources().getString(R.string.signature) + " - "+AppData.getInstance().currentUser.getName() ;
        }

        nameTextView.setText(signatureLabelString);

        // Reset brings back an empty pane and deletes the stored attachment for page.name, so
        // Continue then needs a new drawing.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signaturePane.clearCanvas();

                signaturePane.setVisibility(View.VISIBLE);
                existingSignatureView.setVisibility(View.GONE);

                FormCompletionPage formCompletionPage = AppData.getInstance().handoverFormCompletion.getFormCompletionPage(page.idx);
                if (formCompletionPage != null) {
                    // If attachment exists, we need to remove it

                    FormCompletionAttachment formCompletionAttachment =
                            formCompletionPage.findAttachment(page.name);

                    if (formCompletionAttachment != null) {
                        formCompletionPage.removeAttachmentByType(page.name);
                    }
                }
            }
        });


        final HandoverProtocolSignatureActivity activity = this;
        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Whether the page counts as signed is judged from whichever view is visible: a
                // non-empty drawing on the pane, or the same single stored attachment that
                // initSigViews checks for.
                Boolean signed = false ;
                FormCompletionPage formCompletionPage = null ;


                if (signaturePane.getVisibility() == View.VISIBLE) {
                    if (!signaturePane.isBitmapEmpty()) {
                        signed = true ;
                    }
                } else {

                    formCompletionPage = AppData.getInstance().handoverFormCompletion.getFormCompletionPage(page.idx);

                    FormCompletionAttachment formCompletionAttachment =
                            formCompletionPage.findAttachment(page.name);

                    if (formCompletionPage.attachments.size() == 1 &&  formCompletionAttachment != null) {
                        signed = true ;
                    }


                }


                if (!signed) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    builder.setTitle(R.string.notice);
                    builder.setMessage(R.string.please_sign);


                    builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog dialog = builder.create();

                    dialog.show();

                } else {

                    if (signed ) {

                        if (signaturePane.getVisibility() == View.VISIBLE) {


                            // A drawn signature is wrapped as a "Signature.jpg" attachment typed
                            // with page.name and saved at page.idx before the move to the next
                            // page. If getSignatureBitmap returns null, the click does nothing.
                            Bitmap bmp = signaturePane.getSignatureBitmap();


                            if (bmp != null) {
                                FormCompletionAttachment attachment = new FormCompletionAttachment();
                                attachment.filename = "Signature.jpg";
                                attachment.image = new CachedBitmap(bmp, new Date(), "from-sig-pane.jpg");
                                attachment.type = page.name;

                                AppData.getInstance().handoverFormCompletion.saveFormData(page.idx, page.name, attachment);

                                AppData.getInstance().handoverFormCompletion.nextPage(activity);
                            }

                        } else {
                            // An existing signature is already stored for this page
                            AppData.getInstance().handoverFormCompletion.nextPage(activity);
                        }

                    }

                }






            }

        });

    }

    /**
     * Shows the controller's status label and overall percentage beside the page title.
     * setProgress with the boolean argument animates the change and needs API level 24.
     */
    private void initProgressView() {
        statusTextView.setText(AppData.getInstance().handoverFormCompletion.getStatusLabel());
        labelTextView.setText(page.getTitle());

        progressBar.setProgress(AppData.getInstance().handoverFormCompletion.getStatusPercentage().intValue(), true);
    }

    void setToolbarBackground(int color) {
        toolbar.setBackgroundColor(color);

    }

    /**
     * Writes into the custom title TextView inside the toolbar layout, left-aligned and in the
     * regular font. The font is loaded from assets again on each call.
     */
    protected void setToolbarTitle(int title) {

        Typeface mediumTypeface = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");

        TextView textView = (TextView) toolbar.findViewById(R.id.handover_toolbar_title);


        textView.setGravity(Gravity.LEFT);
        textView.setText(title);
        textView.setTypeface(mediumTypeface);

    }

    protected void setToolbarTextColor(int color) {

        TextView textView = (TextView) toolbar.findViewById(R.id.handover_toolbar_title);

        textView.setTextColor(color);
    }

    /**
     * Tints every direct ImageButton child of the toolbar using SRC_ATOP. The navigation button
     * only exists once setNavigationIcon has run, which is why onCreate calls this afterwards.
     */
    protected void setIconColor(int color) {

        PorterDuffColorFilter filter =
                new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);


        for (int i = 0; i < toolbar.getChildCount(); i++) {

            View child = toolbar.getChildAt(i);


            if (child instanceof ImageButton) {
                ((ImageButton)child).setColorFilter(filter);
            }
        }

    }



    @Override
    public void onBackPressed() {
        // The system back button steps the form completion back like the toolbar arrow.
        AppData.getInstance().handoverFormCompletion.prevPage();
        super.onBackPressed();
    }

    /**
     * Re-running initSigViews here means that on return from a later page the signature stored in
     * the meantime is shown. On first start it runs after initUI's own call.
     */
    @Override
    protected void onResume() {
        super.onResume();

        initSigViews();

    }


    /**
     * Offers three choices: save and close, close without saving, or cancel. Saving shows the
     * loading dialog and hands the write to SaveToDiskOperation.
     */
    public void onClickClose() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final HandoverProtocolSignatureActivity activity = this ;

        builder.setPositiveButton(R.string.closeSave, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {



                dialog.cancel();


                activity.showLoadingCircle(getResources().getString(R.string.please_wait));

                new HandoverProtocolSignatureActivity.SaveToDiskOperation(activity).execute();
            }
        });

        builder.setNegativeButton(R.string.closeWithoutSave, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // With FLAG_ACTIVITY_CLEAR_TOP, if the overview is already in the task, the
                // activities above it, this one included, are closed rather than a new screen
                // being stacked on top.
                Intent intent = new Intent(activity, HandoverProtocolOverviewActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
        });

        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setTitle(R.string.close);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Every exception is caught and printed, including the one raised when no dialog has been
     * created yet.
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


    /**
     * Reuses a single dialog and replaces its message on each call; a failure to show it is caught
     * and printed.
     */
    public void showLoadingCircle(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(message);
        try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a dialog that is still showing so that it does not outlive the activity's
        // window.
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.cancel();
        }
    }

    /**
     * Writes only the current form completion, then returns to the overview once it is saved.
     */
    private final class SaveToDiskOperation extends AsyncTask<Void, Void, String> {

        /**
         * Used as the Toast context and as the origin of the intent back to the overview.
         */
        HandoverProtocolSignatureActivity act = null ;

        public SaveToDiskOperation (HandoverProtocolSignatureActivity act) {
            this.act = act ;
        }




        @Override
        protected String doInBackground(Void... voids) {
            // The string form of saveLocally's result is what onPostExecute checks against "true".
            return AppData.getInstance().handoverFormCompletion.saveLocally(getApplicationContext()).toString();
        }

        @Override
        protected void onPostExecute(String s) {

            hideLoadingCircle();
            // On failure the user stays on this screen after the message, and can try again or
            // close without saving.
            if (!"true".equals(s)) {
                Toast.makeText(act, R.string.could_not_save_data, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(act, HandoverProtocolOverviewActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
        }
    };




}
