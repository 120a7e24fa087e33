/*
 * Shows one signature page of a mobile form completion: the user either keeps a stored signature
 * image or draws a new one, then continues to the next page. The page to show arrives as the
 * serialized "page" intent extra. All form state is read from and written to the shared completion
 * held by AppData, keyed by page.idx and page.name. The toolbar arrow and system back step that
 * completion back with prevPage before closing. The close button offers to save to disk or leave
 * without saving.
 */
package eu.torralor.fiemobility.ui.mobileform;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import eu.torralor.fiemobility.data.dao.MobileFormController;
import eu.torralor.fiemobility.data.dao.User;
import eu.torralor.fiemobility.util.CachedBitmap;

import java.util.Date;

import javax.inject.Inject;

public class MoblieFormSignatureActivity extends AppCompatActivity {

    /**
     * Styled in onCreate; setIconColor walks its child views, so it must be set before any colour
     * helper runs.
     */
    public Toolbar toolbar;
    public ProgressDialog progressDialog = null;
    /**
     * Read from the intent in onCreate and required by every later step, since all of them
     * dereference it.
     */
    public FormPage page = null;

    private TextView statusTextView;
    private TextView labelTextView;
    private ProgressBar progressBar;
    private ImageView existingSignatureView;
    private TextView nameTextView;
    private SignatureView signaturePane;
    private Button resetButton;
    private Button continueButton;

    public User driver;

    @Inject
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The "page" extra is read before initProgressView and initUI because both use page at
        // once.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.handover_protocol_signature_view);

        ButterKnife.bind(this);

        statusTextView = (TextView) findViewById(R.id.handoverProtocolProgressStatusLabel_Sig);
        labelTextView = (TextView) findViewById(R.id.handoverProtocolProgressNameLabel_Sig);
        progressBar = (ProgressBar) findViewById(R.id.handoverProtocolProgressBar_Sig);

        toolbar = (Toolbar) findViewById(R.id.handoverProtocolSignatureViewToolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        // prevPage runs before finish so the completion's page position matches the page shown
        // underneath.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppData.getInstance().mobileFormCompletion.prevPage();
                finish();
                overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
            }
        });

        ImageView toolbarRightButton = (ImageView) findViewById(R.id.handover_toolbar_right_button);
        toolbarRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickClose();
            }
        });

        existingSignatureView = (ImageView) findViewById(R.id.handoverProtocolSignatureExistingImageView);
        nameTextView = (TextView) findViewById(R.id.handoverProtocolSignatureLabel);
        signaturePane = (SignatureView) findViewById(R.id.handoverProtocolSignaturePane);
        resetButton = (Button) findViewById(R.id.handoverProtocolSignatureReset);
        continueButton = (Button) findViewById(R.id.handoverProtocolSignatureContinueButton);

        setToolbarTitle(AppData.getInstance().mobileFormCompletion.form.getTitle());

        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        // Runs after setNavigationIcon, so the navigation button already exists as an ImageButton
        // child and is tinted too.
        setIconColor(Color.parseColor("#3560AE"));

        Bundle extras = getIntent().getExtras();
        page = (FormPage)getIntent().getSerializableExtra("page");

        initProgressView();
        initUI();
    }

    /**
     * Defaults to the drawing pane and switches to the stored image only when the page has exactly
     * one attachment and it is found under page.name; a page with two attachments still shows the
     * empty pane.
     */
    private void initSigViews() {
        existingSignatureView.setVisibility(View.GONE);
        signaturePane.setVisibility(View.VISIBLE);

        FormCompletionPage completionPage = AppData.getInstance().mobileFormCompletion.getFormCompletionPage(page.idx);

        if (completionPage.attachments.size() == 1) {
            FormCompletionAttachment existingSignature = completionPage.findAttachment(page.name);
            if (existingSignature != null) {
                existingSignatureView.setVisibility(View.VISIBLE);
                signaturePane.setVisibility(View.GONE);
                existingSignatureView.setImageBitmap(existingSignature.image.getBitmap());
            }
        }
    }

    private void initUI() {
        initSigViews();
        String drivername;

        // The label falls back to a number when no driver is found, for example type
        // "SINGATURE_DRIVER_1" with no first driver gives the signature string followed by " - 1";
        // any other type uses the current user's name.
        if(page.type.equals("SINGATURE_DRIVER_1")) {
            User driver1 = AppData.getInstance().mobileFormCompletion.findDriver1();
            drivername = (driver1 != null)
                    ? getResources().getString(R.string.signature) + " - " + driver1.getName()
                    : getResources().getString(R.string.signature) + " - 1" ;
        } else if(page.type.equals("SINGATURE_DRIVER_2")) {
            User driver2 = AppData.getInstance().mobileFormCompletion.findDriver2();
            drivername = (driver2 != null)
                    ? getResources().getString(R.string.signature) + " - " + driver2.getName()
                    : getResources().getString(R.string.signature) + " - 2" ;
        } else {
            drivername = getResources().getString(R.string.signature) + " - " +
                    AppData.getInstance().currentUser.getName();
        }

        nameTextView.setText(drivername);



        // Reset also deletes the stored attachment, so a later onResume shows the empty pane
        // rather than the old image.
        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signaturePane.clearCanvas();
                signaturePane.setVisibility(View.VISIBLE);
                existingSignatureView.setVisibility(View.GONE);

                FormCompletionPage completionPage = AppData.getInstance().mobileFormCompletion.getFormCompletionPage(page.idx);
                if (completionPage != null && completionPage.findAttachment(page.name) != null) {
                    completionPage.removeAttachmentByType(page.name);
                }
            }
        });

        final MoblieFormSignatureActivity activity = this;
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ready means a stored attachment is reused without saving; exist means there is
                // something to accept at all.
                Boolean isSignatureReady = false;
                Boolean isSignatureExist = false;

                // With the pane visible, ready stays false, so a drawn signature always goes
                // through the save branch below.
                if (signaturePane.getVisibility() == View.VISIBLE) {
                    isSignatureExist = !signaturePane.isBitmapEmpty();

                } else {
                    FormCompletionPage completionPage = AppData.getInstance().mobileFormCompletion.getFormCompletionPage(page.idx);
                    isSignatureReady = completionPage.attachments.size() == 1  && completionPage.findAttachment(page.name) != null;
                    // An already stored signature counts as signed
                    isSignatureExist = isSignatureReady;
                }

                // Neither a drawing nor a stored image: the user is asked to sign and stays on
                // this page.
                if (!isSignatureExist) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.notice);
                    builder.setMessage(R.string.please_sign);
                    builder
                            .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                } else if (isSignatureReady) {
                    AppData.getInstance().mobileFormCompletion.nextPage(activity);
                } else {
                    // If the pane yields no bitmap, nothing is saved and the page does not
                    // advance.
                    Bitmap bitmap = signaturePane.getSignatureBitmap();
                    if (bitmap != null) {
                        FormCompletionAttachment formCompletionAttachment = new FormCompletionAttachment();
                        formCompletionAttachment.filename = "Signature.jpg";
                        formCompletionAttachment.image = new CachedBitmap(bitmap, new Date(), "from-sig-pane.jpg");
                        formCompletionAttachment.type = page.name;

                        // Saved under the same page.idx and page.name that initSigViews and the
                        // reset handler look up, so a return to this page shows it as the stored
                        // image.
                        AppData.getInstance().mobileFormCompletion.saveFormData(page.idx, page.name, formCompletionAttachment);
                        AppData.getInstance().mobileFormCompletion.nextPage(activity);
                    }
                }
            }
        });
    }

    private void initProgressView() {
        statusTextView.setText(AppData.getInstance().mobileFormCompletion.getStatusLabel());
        labelTextView.setText(page.getTitle());
        // Percentage from the completion, truncated to an int and animated.
        progressBar.setProgress(AppData.getInstance().mobileFormCompletion.getStatusPercentage().intValue(), true);
    }

    void setToolbarBackground(int color)
    {
        toolbar.setBackgroundColor(color);
    }

    protected void setToolbarTitle(String title)
    {
        // The font is loaded from the assets on each call.
        Typeface type = Typeface.createFromAsset(getAssets(),"fonts/source-sans-pro.regular.ttf");

        TextView toolbarTitle = toolbar.findViewById(R.id.handover_toolbar_title);
        toolbarTitle.setGravity(Gravity.LEFT);
        toolbarTitle.setText(title);
        toolbarTitle.setTypeface(type);
    }
    protected void setToolbarTextColor(int color)
    {
        TextView toolbarText = toolbar.findViewById(R.id.handover_toolbar_title);
        toolbarText.setTextColor(color);
    }
    protected void setIconColor(int color)
    {
        // SRC_ATOP keeps each icon's shape and replaces its colour; only ImageButton children are
        // tinted, so text views are left alone.
        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        int count = toolbar.getChildCount();

        for (int i=0; i<count; i++){
            View v = toolbar.getChildAt(i);
            if(v instanceof android.widget.ImageButton){
                ((android.widget.ImageButton)v).setColorFilter(filter);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on the first start after initUI, and again after coming back from a later
        // page, so the stored image reflects any signature saved meanwhile.
        initSigViews();
    }

    // The system back steps the completion back as the toolbar arrow does.
    @Override
    public void onBackPressed() {
        AppData.getInstance().mobileFormCompletion.prevPage();
        super.onBackPressed();
    }

    public void onClickClose() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final MoblieFormSignatureActivity activity = this;
        builder.setPositiveButton(R.string.closeSave, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // To save local changes
                dialog.cancel();
                // The progress dialog is shown before the save operation starts; the operation
                // receives this activity.
                activity.showLoadingCircle(getResources().getString(R.string.please_wait));
                new MobileFormController.SaveToDiskOperation_FNOL(activity, getApplicationContext()).execute();
            }
        });
        builder.setNegativeButton(R.string.closeWithoutSave, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Back to activity
                Intent intent = new Intent(activity, AppData.getInstance().mobileFormCompletion.returnActivity).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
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

        final AlertDialog alert = builder.create();
        alert.show();
    }

    public void hideLoadingCircle() {
        // Expects showLoadingCircle to have created the dialog; any exception is printed instead
        // of propagating.
        try {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLoadingCircle(String message) {
        // One dialog is created lazily and reused, with only its message changed per call.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(message);
        try {
            // Showing can throw if the activity window can no longer host a dialog; the error is
            // only printed.
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A dialog still open when the activity is destroyed is cancelled so it does not outlive
        // its window.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.cancel();
    }
}
