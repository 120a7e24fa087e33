/*
 * Shows one image page of a handover form. It builds the page as a list of row maps: a separator,
 * a progress row, a top area, and one row per captured attachment. That list goes to a shared
 * recycler adapter. Camera and gallery results become attachments saved through the form
 * completion held by the AppData singleton, and the list is then rebuilt; removing or commenting
 * an image also rebuilds it. The page comes from the "page" intent extra and must be set before
 * the list is built, since every row builder reads it. Back navigation steps the completion back
 * one page, and close either saves in a background task or leaves without saving, heading to the
 * overview.
 */
package eu.torralor.fiemobility.ui.handover;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.dao.FormCompletionAttachment;
import eu.torralor.fiemobility.data.dao.FormCompletionPage;
import eu.torralor.fiemobility.data.dao.FormPage;
import eu.torralor.fiemobility.data.dao.User;
import eu.torralor.fiemobility.ui.HandoverProtocolOverviewActivity;
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;
import eu.torralor.fiemobility.util.CachedBitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.inject.Inject;

/**
 * One activity per form page of image type; all captured data lives in the shared completion
 * object, not here.
 */
public class HandoverProtocolImagesActivity extends AppCompatActivity {
    RecyclerView.LayoutManager mLayoutManager;

    public Toolbar toolbar;

    RecyclerView recView;
    DefaultRecyclerViewAdapter recListAdapter;

    /**
     * Created lazily on the first showLoadingCircle call and reused afterwards; onDestroy cancels
     * it if it is still showing.
     */
    public ProgressDialog progressDialog = null;

    @Inject
    SharedPreferences sharedPreferences;

    public User driver;
    /**
     * The page's idx selects the completion page, its name prefixes attachment keys, and its min
     * is the image count required by onClickContinue.
     */
    public FormPage page = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.handover_protocol_images_view);
        ButterKnife.bind(this);

        toolbar = findViewById(R.id.handoverProtocolImagesViewToolbar);
        setSupportActionBar(toolbar);

        // Back Arrow
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps the shared completion back before finishing, so its current page matches
                // the activity shown underneath.
                AppData.getInstance().handoverFormCompletion.prevPage();
                finish();
                overridePendingTransition(R.anim.no_animation,R.anim.slide_out_right);
            }
        });

        // Close Button
        ImageView closeButton = (ImageView) findViewById(R.id.handover_toolbar_right_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickClose();
            }
        });

        // Style toolbar
        this.setToolbarTitle(R.string.HANDOVERPROTOCOL);
        this.setToolbarBackground(Color.parseColor("#F8F8F8"));
        this.setToolbarTextColor(Color.parseColor("#3560AE"));
        this.setIconColor(Color.parseColor("#3560AE"));

        // Must run before setupRecyclerView, because generateDataProvider dereferences page.
        this.page = (FormPage) getIntent().getSerializableExtra("page");

        setupRecyclerView();
    }

    private void setupRecyclerView() {
        Typeface fontRegular = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        Typeface fontExtraLight = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.extralight.ttf");

        // May boost performance if items do not change dimensions in each update.
        this.recView = findViewById(R.id.handoverProtocolImagesViewRecycler);
        this.recView.setHasFixedSize(true);

        this.mLayoutManager = new LinearLayoutManager(this);

        this.recView.setLayoutManager(this.mLayoutManager);
        // The activity itself goes to the adapter together with the row list and both fonts; the
        // public click handlers below are not called from within this class.
        this.recListAdapter = new DefaultRecyclerViewAdapter(generateDataProvider(), fontRegular, fontExtraLight, getApplicationContext(), this);
        this.recView.setAdapter(recListAdapter);
    }

    /* Toolbar Style-Functions */
    void setToolbarBackground(int color) {
        toolbar.setBackgroundColor(color);
    }

    protected void setToolbarTitle(int rid) {
        Typeface mFont = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.handover_toolbar_title);
        toolbarTitle.setGravity(Gravity.LEFT);
        toolbarTitle.setText(rid);
        toolbarTitle.setTypeface(mFont);
    }

    protected void setToolbarTextColor(int color) {
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.handover_toolbar_title);
        toolbarTitle.setTextColor(color);
    }

    protected void setIconColor(int color) {
        final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        // Only direct children are checked; the navigation arrow set in onCreate is an ImageButton
        // child of the Toolbar and gets tinted.
        for(int i = 0; i < toolbar.getChildCount(); i++) {
            final View v = toolbar.getChildAt(i);
            if(v instanceof ImageButton) {
                ((ImageButton)v).setColorFilter(colorFilter);
            }
        }
    }

    /**
     * Separator rows carry only a type and a hex color string for the adapter.
     */
    private HashMap<String, Object> generateSeparator() {
        HashMap<String, Object> separator = new HashMap<>();
        separator.put("type", "separator");
        separator.put("color", "#ebebeb");
        return separator;
    }

    /**
     * Row order is fixed: separator, progress, top area, then one taken-image row per attachment.
     * Example: page name "front" with two attachments, the second with an empty description,
     * yields keys front_1 and front_2, with comments taken from the first description and "#2".
     */
    private ArrayList<HashMap<String, Object>> generateDataProvider() {
        ArrayList<HashMap<String, Object>> data = new ArrayList<>();
        data.add(generateSeparator());

        HashMap<String, Object> element = new HashMap<>();
        element.put("type", "handover_protocol_progress");
        element.put("status", AppData.getInstance().handoverFormCompletion.getStatusLabel());
        element.put("pct", AppData.getInstance().handoverFormCompletion.getStatusPercentage());
        element.put("name", this.page.getTitle());
        data.add(element);

        HashMap<String, Object> top = new HashMap<>();
        top.put("type", "handover_protocol_images_top");
        top.put("label", this.page.getNote());
        // A null gallery flag counts as off; the adapter receives "1" or "0" as strings.
        top.put("gallery", (this.page.gallery != null && this.page.gallery) ? "1" : "0");
        top.put("image_hint", (this.page.imageHint != null) ? this.page.imageHint : "");
        data.add(top);

        // Without a completion page only the three header rows are returned.
        FormCompletionPage fcp = AppData.getInstance().handoverFormCompletion.getFormCompletionPage(this.page.idx);
        if(fcp != null) {
            // The key is rebuilt from list position starting at 1, not read from att.type, which
            // is passed separately under "id".
            Integer idx = 1;
            for (FormCompletionAttachment att : fcp.attachments) {
                String type = this.page.name + "_" + idx;

                HashMap<String, Object> el = new HashMap<>();
                el.put("type", "handover_protocol_images_taken");
                el.put("idx", idx);
                el.put("key", type);
                el.put("img", att.image);
                el.put("id", att.type);

                // desc must be non-null; an empty description is shown as "#" plus the row
                // position.
                if(att.desc.equals("")) {
                    el.put("comment", "#"+idx);
                } else {
                    el.put("comment", att.desc);
                }

                data.add(el);

                idx++;
            }
        }

        return data;
    }

    @Override
    public void onBackPressed() {
        // The system back button steps the form completion back like the toolbar arrow.
        AppData.getInstance().handoverFormCompletion.prevPage();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds on every resume so changes made to the shared completion while away are shown.
        this.recListAdapter.updateDataProvider(generateDataProvider());
    }

    public void onClickClose() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final HandoverProtocolImagesActivity activity = this;
        builder.setPositiveButton(R.string.closeSave, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                activity.showLoadingCircle(getResources().getString(R.string.please_wait));
                // Saving runs off the UI thread; the spinner shown just before is hidden in
                // onPostExecute.
                new SaveToDiskOperation(activity).execute();
            }
        });
        builder.setNegativeButton(R.string.closeWithoutSave, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Leaves without saving; FLAG_ACTIVITY_CLEAR_TOP returns to an overview already in
                // the task and finishes the activities above it, this one included.
                Intent intent = new Intent(activity, HandoverProtocolOverviewActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setTitle(R.string.close);
        builder.create().show();
    }

    public void hideLoadingCircle() {
        try {
            // A dialog that was never created, or whose window is gone, ends in the catch block
            // and is only logged.
            if(this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLoadingCircle(String label) {
        // The single dialog instance is reused, with its message replaced on each call.
        if(this.progressDialog == null) { this.progressDialog = new ProgressDialog(this); }
        this.progressDialog.setMessage(label);
        try {
            this.progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Image Gallery
    public void onClickGallery() {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 112 is matched in onActivityResult as the gallery result.
        startActivityForResult(pickPhoto , 112);
    }

    // Camera Photo
    public void onClickTakePhoto() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission is requested whether or not a rationale is due. After the grant the camera
            // is not opened automatically; the user has to tap again.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 110);
        } else {
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            // Request code 111 is matched as the camera result; with no output URI supplied, the
            // camera returns a thumbnail bitmap in the "data" extra.
            startActivityForResult(intent, 111);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 110: {
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
                // Reads the thumbnail bitmap the capture intent returns in its extras.
                Bitmap photo = (Bitmap) data.getExtras().get("data");

                FormCompletionPage fcp = AppData.getInstance().handoverFormCompletion.getFormCompletionPage(this.page.idx);
                if(fcp != null) {
                    // Numbers the new image after the existing ones: with two attachments present
                    // it becomes Image-3.jpg with type name_3, matching the key
                    // generateDataProvider derives for that position.
                    Integer idx = fcp.attachments.size()+1;
                    FormCompletionAttachment att = new FormCompletionAttachment();
                    att.filename = "Image-"+idx+".jpg";
                    // The current time in milliseconds keeps cache names apart between captures.
                    att.image = new CachedBitmap(photo, new Date(), "from-camera"+new Date().getTime()+".jpg");
                    att.type = this.page.name + "_"+ idx;
                    att.desc = "";

                    // If no completion page exists, the captured image is dropped without notice.
                    AppData.getInstance().handoverFormCompletion.saveFormData(this.page.idx, this.page.name, att);
                }
            } else if (requestCode == 112 && resultCode == Activity.RESULT_OK) {
                final Uri imageUri = data.getData();
                // Loads the full picked image through the content resolver; a failing read is
                // caught below.
                Bitmap photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);

                FormCompletionPage fcp = AppData.getInstance().handoverFormCompletion.getFormCompletionPage(this.page.idx);
                if(fcp != null) {
                    Integer idx = fcp.attachments.size()+1;
                    FormCompletionAttachment att = new FormCompletionAttachment();
                    att.filename = "Image-"+idx+".jpg";
                    att.image = new CachedBitmap(photo, new Date(), "from-gallery"+new Date().getTime()+".jpg");
                    att.type = this.page.name + "_"+ idx;
                    att.desc = "";

                    AppData.getInstance().handoverFormCompletion.saveFormData(this.page.idx, this.page.name, att);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Also runs for cancelled results, which leaves the rows unchanged.
        this.recListAdapter.updateDataProvider(generateDataProvider());
    }

    public void onClickContinue() {
        Boolean isCaptured = false;
        FormCompletionPage fcp = AppData.getInstance().handoverFormCompletion.getFormCompletionPage(this.page.idx);

        // A minimum of 0 passes without reading the completion page. Otherwise, for example, min 3
        // with 2 attachments fails the check and shows the notice.
        if(this.page.min.equals(0)) {
            isCaptured = true;
        } else if(this.page.min <= fcp.attachments.size()) {
            isCaptured = true;
        }

        if(isCaptured) {
            // The completion decides where to go next and gets this activity to start it from.
            AppData.getInstance().handoverFormCompletion.nextPage(this);
        } else {
            // Warning: Not all images captured!
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.notice);
            // The page note doubles as the warning text.
            builder.setMessage(this.page.getNote());
            builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a spinner still open when the activity is destroyed, for instance during a save.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.cancel();
        }
    }

    // taken cameraimage on-click
    public void onClickTakenImage(String imageTypeKey) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final HandoverProtocolImagesActivity activity = this;
        builder.setPositiveButton(R.string.comment, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                openDialogComment(imageTypeKey);
            }
        });
        builder.setNegativeButton(R.string.remove, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                FormCompletionPage fcp = AppData.getInstance().handoverFormCompletion.getFormCompletionPage(activity.page.idx);
                if(fcp != null) {
                    // Removal is followed by refreshImageNames with the page name; the rebuilt
                    // rows take keys from position, so after removing the first of three images
                    // the other two show as name_1 and name_2.
                    fcp.removeAttachmentByType(imageTypeKey);
                    fcp.refreshImageNames(activity.page.name);
                }

                activity.recListAdapter.updateDataProvider(generateDataProvider());
                dialog.cancel();
            }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    // comment on image dialog
    private void openDialogComment(String imageTypeKey) {
        // The entered text is applied only when OK is pressed; Cancel discards it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.comment);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        final HandoverProtocolImagesActivity activity = this;
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FormCompletionPage fcp = AppData.getInstance().handoverFormCompletion.getFormCompletionPage(activity.page.idx);
                // Nothing is updated when the page has no attachments; otherwise the attachment is
                // matched by imageTypeKey.
                if(fcp != null && fcp.attachments.size() > 0) {
                    fcp.updateAttachmentComment(imageTypeKey, input.getText().toString());
                    activity.recListAdapter.updateDataProvider(generateDataProvider());
                }

                dialog.cancel();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /* START: Save to disk operation */
    private final class SaveToDiskOperation extends AsyncTask<Void, Void, String> {
        /**
         * Used as the context for the toast and the overview intent once saving finishes.
         */
        HandoverProtocolImagesActivity act = null;
        public SaveToDiskOperation(HandoverProtocolImagesActivity act) {
            this.act = act;
        }

        @Override
        protected String doInBackground(Void... params) {
            // The result of saveLocally is turned into text; onPostExecute treats only the exact
            // string "true" as success.
            return AppData.getInstance().handoverFormCompletion.saveLocally(getApplicationContext()).toString();
        }

        @Override
        protected void onPostExecute(final String success) {
            // Hides the spinner before either outcome is handled.
            hideLoadingCircle();

            if (!"true".equals(success)) {
                // On failure the user stays on this page with the data still in memory, and only a
                // toast is shown.
                Toast.makeText(act, R.string.could_not_save_data, Toast.LENGTH_LONG).show();
                return;
            }

            // The overview is opened once the save succeeded.
            Intent intent = new Intent(act, HandoverProtocolOverviewActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
    /* END: Save to disk operation */

}
