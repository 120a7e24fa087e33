/*
 * Runs one image page of a mobile form completion, which lives in the shared AppData singleton,
 * and lists its rows: a separator, a progress row, a header row, and one row for each attachment
 * already stored for the page. The FormPage comes in as the serializable intent extra "page" and
 * must be read before the rows are built, because building them reads it. Photos from the camera
 * (request 111) or the gallery (112) become attachments saved through the completion. After each
 * add, remove, comment or resume, the whole row list is rebuilt and handed to the adapter. Both
 * back paths step the completion one page back, close offers save, discard or cancel, and continue
 * moves on only when the page's minimum image count is met.
 */
package eu.torralor.fiemobility.ui.mobileform;

import android.Manifest;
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
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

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
import eu.torralor.fiemobility.data.dao.MobileFormController;
import eu.torralor.fiemobility.data.dao.User;
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;
import eu.torralor.fiemobility.util.CachedBitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.inject.Inject;

public class MobileFormImagesActivity extends AppCompatActivity {

    @Inject
    SharedPreferences sharedPreferences;

    public User driver;
    public Toolbar toolbar;
    RecyclerView recView;
    RecyclerView.LayoutManager mLayoutManager;
    DefaultRecyclerViewAdapter recListAdapter;

    /**
     * Created on the first showLoadingCircle call and reused after that, so it stays null until a
     * loading circle has been shown once.
     */
    public ProgressDialog progressDialog = null;

    /**
     * Its idx is used to look up the completion page, and its name is the prefix of every
     * attachment type key, such as name_1 and name_2.
     */
    public FormPage page = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.handover_protocol_images_view);
        ButterKnife.bind(this);

        toolbar = (Toolbar) findViewById(R.id.handoverProtocolImagesViewToolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // prevPage runs before finish, as it does in onBackPressed, so both back paths
                // move the completion back by one page.
                AppData.getInstance().mobileFormCompletion.prevPage();
                finish();
                MobileFormImagesActivity.this.overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
            }
        });

        ImageView fabClose = (ImageView) findViewById(R.id.handover_toolbar_right_button);
        fabClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickClose();
            }
        });

        // The title comes from the form held by AppData's mobileFormCompletion, so that completion
        // and its form must be set before this activity starts.
        setToolbarTitle(AppData.getInstance().mobileFormCompletion.form.getTitle());
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        setIconColor(Color.parseColor("#3560AE"));

        Bundle bundle = getIntent().getExtras();
        // Must come before setupRecyclerView, because generateDataProvider reads page for the
        // title, note, gallery flag and key prefix.
        page = (FormPage) getIntent().getSerializableExtra("page");


        setupRecyclerView();
    }




    /**
     * The adapter is kept in recListAdapter so later changes can swap its rows through
     * updateDataProvider instead of building a new adapter.
     */
    private void setupRecyclerView() {
        Typeface defaultFont = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        Typeface fontLight = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.extralight.ttf");

        recView = (RecyclerView) findViewById(R.id.handoverProtocolImagesViewRecycler);
        recView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        recView.setLayoutManager(mLayoutManager);

        ArrayList<HashMap<String, Object>> items = generateDataProvider();
        recListAdapter = new DefaultRecyclerViewAdapter(items, defaultFont, fontLight, getApplicationContext(), this);

        recView.setAdapter(recListAdapter);
    }

    void setToolbarBackground(int color) {
        toolbar.setBackgroundColor(color);
    }

    protected void setToolbarTitle(String title) {
        Typeface defaultFont = Typeface.createFromAsset(getAssets(),"fonts/source-sans-pro.regular.ttf");

        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.handover_toolbar_title);
        toolbarTitle.setGravity(Gravity.LEFT);
        toolbarTitle.setText(title);
        toolbarTitle.setTypeface(defaultFont);
    }

    protected void setToolbarTextColor(int color) {
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.handover_toolbar_title);
        toolbarTitle.setTextColor(color);
    }

    /**
     * Only direct ImageButton children are tinted, and SRC_ATOP keeps each icon's shape while
     * replacing its colour. onCreate calls this after setNavigationIcon, so the navigation button
     * exists by then.
     */
    protected void setIconColor(int color) {
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View v = toolbar.getChildAt(i);

            if(v instanceof ImageButton) {
                ((ImageButton)v).setColorFilter(colorFilter);
            }
        }
    }


    /**
     * Every row map carries a "type" entry, and the other entries in the map depend on that type.
     */
    private HashMap<String, Object> generateSeparator() {
        HashMap<String, Object> separator = new HashMap<String, Object>();

        separator.put("type", "separator");
        separator.put("color", "#ebebeb");

        return separator;
    }


    /**
     * Rows are built fresh from the completion each time, in a fixed order: separator, progress,
     * images header, then the attachments. Attachment rows are numbered from 1 in list order. With
     * page name "front" and three attachments, the keys are front_1, front_2 and front_3. The "id"
     * entry holds the stored at.type, which matches the key when the types follow the same
     * numbering.
     */
    private ArrayList<HashMap<String, Object>> generateDataProvider() {
        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

        items.add(generateSeparator());

        HashMap<String, Object> progress = new HashMap<String, Object>();
        progress.put("type", "handover_protocol_progress");
        progress.put("status", AppData.getInstance().mobileFormCompletion.getStatusLabel());
        progress.put("pct", AppData.getInstance().mobileFormCompletion.getStatusPercentage());
        progress.put("name", page.getTitle());

        items.add(progress);

        HashMap<String, Object> images_top = new HashMap<String, Object>();
        images_top.put("type", "handover_protocol_images_top");
        images_top.put("label", page.getNote());
        // A null gallery flag counts as off, and the flag is passed on as the string "1" or "0".
        images_top.put("gallery", (page.gallery != null && page.gallery) ? "1" : "0");
        images_top.put("image_hint", (page.imageHint!=null) ? page.imageHint : "");

        items.add(images_top);

        // A null result means nothing is stored for this page yet, so only the three fixed rows
        // are returned.
        FormCompletionPage completionPage = AppData.getInstance().mobileFormCompletion.getFormCompletionPage(page.idx);
        if(completionPage != null) {
            Integer i = 1;
            for(FormCompletionAttachment at : completionPage.attachments) {
                String image_type = page.name+"_"+i;

                HashMap<String, Object> image_taken = new HashMap<String, Object>();
                image_taken.put("type", "handover_protocol_images_taken");
                image_taken.put("idx", i);
                image_taken.put("key", image_type);
                image_taken.put("img", at.image);
                image_taken.put("id", at.type);

                // New attachments get desc "", so the second image with no comment shows "#2".
                if(at.desc.equals("")) {
                    image_taken.put("comment", "#"+i);
                } else {
                    image_taken.put("comment", at.desc);
                }

                items.add(image_taken);

                ++i;
            }
        }

        return items;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here picks up changes made while another screen was on top. recListAdapter is
        // already set, because onCreate runs before onResume.
        recListAdapter.updateDataProvider(generateDataProvider());
    }

    // The system back steps the completion back as the toolbar arrow does.
    @Override
    public void onBackPressed() {
        AppData.getInstance().mobileFormCompletion.prevPage();
        super.onBackPressed();
    }


    /**
     * Save shows the loading circle and starts SaveToDiskOperation_FNOL with this activity.
     * Discard starts the completion's returnActivity with FLAG_ACTIVITY_CLEAR_TOP, which removes
     * the activities above an existing instance of it without saving. Neutral only closes the
     * dialog.
     */
    public void onClickClose() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

        final MobileFormImagesActivity base = this;

        builder.setPositiveButton(R.string.closeSave, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // The choice dialog is dismissed before the progress dialog appears, so the two
                // never overlap.
                dialog.cancel();
                base.showLoadingCircle(getResources().getString(R.string.please_wait));

                new MobileFormController.SaveToDiskOperation_FNOL(base, getApplicationContext()).execute();
            }
        });
        builder.setNegativeButton(R.string.closeWithoutSave, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(base, AppData.getInstance().mobileFormCompletion.returnActivity).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                base.startActivity(intent);
            }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setTitle(R.string.close);

        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Any exception is printed and swallowed. This includes a call made before any show, when
     * progressDialog is still null.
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
     * The one dialog is reused, with its message replaced on each call, and a failing show is
     * printed and ignored.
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


    public void onClickTakePhoto() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Asked for also after an earlier denial. The permission callback does not open the
            // camera, so after a grant the user taps again.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 110);
        } else {
            // Without EXTRA_OUTPUT the camera returns only a small thumbnail Bitmap in the "data"
            // extra, which onActivityResult reads.
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(cameraIntent, 111);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 110 is the camera permission request. Its result triggers nothing here beyond
        // the super call.
        switch (requestCode) {
            case 110:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // Request code 111 is the camera and 112 the gallery; only RESULT_OK goes on, so a
            // cancelled pick, whose data may be null, never reaches the getters below.
            if(requestCode == 111 && resultCode == RESULT_OK) {
                Bitmap theImage = (Bitmap) data.getExtras().get("data");

                FormCompletionPage completionPage = AppData.getInstance().mobileFormCompletion.getFormCompletionPage(page.idx);
                if(completionPage != null) {
                    // The next index is one past the current count. With two attachments stored,
                    // the new one gets filename Image-3.jpg and type name_3, and the cache name
                    // includes the current time in milliseconds.
                    Integer current_stack_index = completionPage.attachments.size() + 1;

                    FormCompletionAttachment at = new FormCompletionAttachment();
                    at.filename = "Image-" + (current_stack_index) + ".jpg";

                    at.image = new CachedBitmap(theImage, new Date(), "from-camera" + (new Date()).getTime() + ".jpg");
                    at.type = page.name + "_" + current_stack_index;
                    at.desc = "";

                    // The attachment is stored only through saveFormData. If the page lookup
                    // returned null, the captured image is dropped.
                    AppData.getInstance().mobileFormCompletion.saveFormData(page.idx, page.name, at);
                }

            } else if(requestCode == 112 && resultCode == RESULT_OK) {
                Uri uri = data.getData();
                // The full picked image is loaded through the content resolver. An I/O failure
                // falls to the outer catch, where it is printed, and no attachment is added.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);

                FormCompletionPage completionPage = AppData.getInstance().mobileFormCompletion.getFormCompletionPage(page.idx);
                if(completionPage != null) {
                    Integer current_stack_index = completionPage.attachments.size() + 1;

                    FormCompletionAttachment at = new FormCompletionAttachment();
                    at.filename = "Image-" + (current_stack_index) + ".jpg";

                    at.image = new CachedBitmap(bitmap, new Date(), "from-gallery" + (new Date()).getTime() + ".jpg");
                    at.type = page.name + "_" + current_stack_index;
                    at.desc = "";

                    AppData.getInstance().mobileFormCompletion.saveFormData(page.idx, page.name, at);
                }
        }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs for every result, including cancels and unrelated request codes, so the rows always
        // mirror the stored attachments.
        recListAdapter.updateDataProvider(generateDataProvider());
    }

    public void onClickContinue() {
        FormCompletionPage completionPage = AppData.getInstance().mobileFormCompletion.getFormCompletionPage(page.idx);

        // A min of 0 short-circuits, so completionPage is only read when the page requires images.
        // With min 2 and 1 attachment the page note is shown instead of moving on.
        if(page.min.equals(0) || page.min <= completionPage.attachments.size()) {
            // The completion decides the next screen, and this activity is passed in as the
            // context for that step.
            AppData.getInstance().mobileFormCompletion.nextPage(this);
        } else {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

            builder.setTitle(R.string.notice);
            builder.setMessage(page.getNote());

            builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            androidx.appcompat.app.AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        // A progress dialog still showing is cancelled so it is not left on a destroyed window.
        super.onDestroy();

        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    /**
     * imageTypeKey names the attachment to act on. Comment opens a text prompt for it, Remove
     * deletes it, and Cancel only closes the dialog.
     */
    public void onClickTakenImage(String imageTypeKey) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

        final MobileFormImagesActivity base = this;

        builder.setPositiveButton(R.string.comment, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                base.openDialogComment(imageTypeKey);
            }
        });
        builder.setNegativeButton(R.string.remove, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                final FormCompletionPage completionPage = AppData.getInstance().mobileFormCompletion.getFormCompletionPage(page.idx);
                if(completionPage != null) {
                    // refreshImageNames is run with the page name after the removal. The rebuilt
                    // rows then number the remaining attachments by position, so removing the
                    // second of three leaves rows 1 and 2.
                    completionPage.removeAttachmentByType(imageTypeKey);
                    completionPage.refreshImageNames(page.name);
                }

                // Removal is shown by rebuilding the rows even when the page lookup returned null.
                base.recListAdapter.updateDataProvider(generateDataProvider());
                dialog.cancel();
            }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Takes one line of plain text for the attachment named by imageTypeKey.
     */
    private void openDialogComment(final String imageTypeKey) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.comment);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        final MobileFormImagesActivity base = this;

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FormCompletionPage completionPage = AppData.getInstance().mobileFormCompletion.getFormCompletionPage(page.idx);
                if(completionPage != null) {
                    // The comment is stored, and the rows rebuilt, only when the page exists and
                    // has at least one attachment. Otherwise OK just closes the dialog.
                    if(completionPage.attachments.size() > 0) {
                        completionPage.updateAttachmentComment(imageTypeKey, input.getText().toString());
                        base.recListAdapter.updateDataProvider(generateDataProvider());
                    }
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

    /**
     * The pick returns a content Uri through request code 112, and onActivityResult decodes it
     * into an attachment.
     */
    public void onClickGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 112);
    }

}
