/*
 * Shows a single FAQ entry, found in AppData by the id and category passed in the intent. The list
 * is built at once with a header row and a text row. If the entry has an attachment named "image",
 * the attachment is downloaded behind a loading dialog and decoded from Base64 into
 * customHeaderFile. After success or error, setupRecyclerView rebuilds the list with an image row
 * first. Without an attachment, the list is rebuilt right away with the category's stock image.
 */
package eu.torralor.fiemobility.ui.faq;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.dao.PortalContentItem;
import eu.torralor.fiemobility.data.dao.PortalContentItemAttachment;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.DocumentModel;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

public class FAQDetailActivity extends AppCompatActivity {

    @Inject
    SharedPreferences sharedPreferences;

    public Toolbar toolbar;

    RecyclerView faqDetailListView;
    DefaultRecyclerViewAdapter faqDetailListAdapter;
    RecyclerView.LayoutManager mLayoutManager;

    private String category;
    private PortalContentItem item;
    /**
     * Gates the image row: while it is false, generateDataProvider leaves the image out, so the
     * first list shows only the header and text.
     */
    private Boolean dataLoaded = false;

    private ProgressDialog progressDialog;

    /**
     * Holds the decoded attachment bytes. It stays null when the content is null or empty or the
     * load fails, and then the category image is used instead.
     */
    byte[] customHeaderFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_detail);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar = (Toolbar) findViewById(R.id.toolbar));
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        toolbar.setNavigationOnClickListener(v -> finish());

        Bundle b = getIntent().getExtras();
        category = b.getString("category");
        // Bundle.getInt yields 0 when the "item" extra is absent.
        Integer faqid = b.getInt("item");

        // The lookup must find the entry: item is dereferenced below and in generateDataProvider
        // without a check.
        item = AppData.getInstance().getFAQById(faqid);

        setToolbarTitle(AppData.getInstance().getFAQCategoryLabel(category));
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        setIconColor(Color.parseColor("#3560AE"));

        // The first build runs before any download, so the title and text appear immediately.
        setupRecyclerView();

        PortalContentItemAttachment img = item.getAttachmentByName("image");
        if(img != null){
            showLoadingCircle(getResources().getString(R.string.loading_data));
            // The attachment id is passed as a string together with the "CONTENT_ATTACHMENT"
            // document type.
            DataManager.getInstance().loadDocument("CONTENT_ATTACHMENT", img.id.toString(), getApplicationContext(), new GenericCallback() {
                @Override
                public void onSuccess(Object data) {
                    hideLoadingCircle();
                    dataLoaded = true;

                    // Only a non-empty DocumentModel content is decoded; any other payload leaves
                    // customHeaderFile null.
                    if(data != null && (data instanceof DocumentModel)){
                        String content = ((DocumentModel)data).getContent();
                        if (content != null && !"".equals(content)) {
                            customHeaderFile = Base64.decode(content, Base64.DEFAULT);
                        }
                    }

                    // Rebuilding creates a new adapter whose list now starts with the image row.
                    setupRecyclerView();
                }

                @Override
                public void onError(Object error) {
                    hideLoadingCircle();
                    // On error dataLoaded still becomes true while customHeaderFile stays null, so
                    // the rebuilt list shows the category image.
                    dataLoaded = true;

                    setupRecyclerView();
                }
            });
        }
        else{
            // Without an attachment there is nothing to wait for, and the category image is shown
            // at once.
            dataLoaded = true;
            setupRecyclerView();
        }

    }

    /**
     * Dismisses the dialog from the last showLoadingCircle call, so it must follow a show.
     */
    public void hideLoadingCircle(){
        progressDialog.dismiss();
    }

    public void showLoadingCircle(String text){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(text);
        progressDialog.show();
    }

    /**
     * Each call creates a new layout manager and adapter and replaces the old ones, which is how
     * the list is refreshed after the download.
     */
    private void setupRecyclerView() {
        Typeface regularFont = Typeface.createFromAsset(this.getAssets(), "fonts/source-sans-pro.regular.ttf");
        Typeface lightFont = Typeface.createFromAsset(this.getAssets(), "fonts/source-sans-pro.extralight.ttf");

        faqDetailListView = findViewById(R.id.faqDetailListView);
        faqDetailListView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        faqDetailListView.setLayoutManager(mLayoutManager);
        faqDetailListAdapter = new DefaultRecyclerViewAdapter(generateDataProvider(),regularFont, lightFont, this.getApplicationContext(), this);
        faqDetailListView.setAdapter(faqDetailListAdapter);
    }

    private ArrayList<HashMap<String,Object>> generateDataProvider(){
        ArrayList<HashMap<String,Object>> result = new ArrayList<>();

        // With an attachment, the list is [header, text] before the response, [image(custom),
        // header, text] after a successful load, and [image(category), header, text] after an
        // error.
        if(dataLoaded) {
            if (customHeaderFile != null) {
                HashMap<String, Object> imageRow = new HashMap<String, Object>();
                imageRow.put("type", "image");
                imageRow.put("custom", customHeaderFile);
                result.add(imageRow);
            } else {
                HashMap<String, Object> imageRow = new HashMap<String, Object>();
                imageRow.put("type", "image");
                imageRow.put("category", AppData.getInstance().getFAQCategoryImage(category));
                result.add(imageRow);
            }
        }

        HashMap<String,Object> headerRow = new HashMap<String,Object>();
        headerRow.put("type", "header");
        // The title and text rows come from the item found in onCreate and do not change between
        // rebuilds.
        headerRow.put("text", item.title);
        result.add(headerRow);


        HashMap<String,Object> textRow = new HashMap<String,Object>();
        textRow.put("type", "text");
        textRow.put("text", item.text);
        result.add(textRow);


        return result;
    }

    void setToolbarBackground(int color){
        toolbar.setBackgroundColor(color);
    }

    protected void setToolbarTitle(int titleRes) {
        Typeface regularFont = Typeface.createFromAsset(this.getAssets(), "fonts/source-sans-pro.regular.ttf");

        TextView title = toolbar.findViewById(R.id.main_toolbar_title);
        title.setGravity(Gravity.LEFT);

        title.setText(titleRes);
        title.setTypeface(regularFont);
    }

    protected void setToolbarTextColor(int color){
        ((TextView)toolbar.findViewById(R.id.main_toolbar_title)).setTextColor(color);
    }

    protected void setIconColor(int color) {
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        final int numChildren = toolbar.getChildCount();
        for (int i = 0; i < numChildren; ++i) {
            final Object child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                final ImageButton imageButton = (ImageButton) child;
                imageButton.setColorFilter(filter);
            }
        }
    }

}
