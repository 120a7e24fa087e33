/*
 * Shows the contact entries under the "CONTACT" category using the detail layout. The list is
 * built once in onCreate with no network call. It starts with the category image row, then holds a
 * header, a contact text and a blank spacer for each entry in AppData.contacts. The toolbar is
 * styled through the same kind of local helpers as the other FAQ sub-screens.
 */
package eu.torralor.fiemobility.ui.faq;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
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
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

public class FAQHotlineActivity extends AppCompatActivity {

    @Inject
    SharedPreferences sharedPreferences;

    public Toolbar toolbar;

    RecyclerView faqDetailListView;
    DefaultRecyclerViewAdapter faqDetailListAdapter;
    RecyclerView.LayoutManager mLayoutManager;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the detail layout, which is why the list view is looked up by the
        // faqDetailListView id.
        setContentView(R.layout.activity_faq_detail);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar = (Toolbar) findViewById(R.id.toolbar));
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        toolbar.setNavigationOnClickListener(v -> finish());

        // The fixed "CONTACT" key matches the one FAQActvity's hotline tile routes here.
        setToolbarTitle(AppData.getInstance().getFAQCategoryLabel("CONTACT"));
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        setIconColor(Color.parseColor("#3560AE"));

        setupRecyclerView();
    }


    /**
     * Dismisses the dialog created by the latest showLoadingCircle call, so a show must come
     * first.
     */
    public void hideLoadingCircle(){
        progressDialog.dismiss();
    }

    /**
     * Each call creates a new dialog and overwrites the reference to any earlier one.
     */
    public void showLoadingCircle(String text){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(text);
        progressDialog.show();
    }

    /**
     * Creates a new layout manager and adapter from the current contact list each time it is
     * called.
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

    /**
     * For 2 contacts the list holds 1 + 3×2 = 7 rows; with no contacts it holds only the image
     * row.
     */
    private ArrayList<HashMap<String,Object>> generateDataProvider(){
        ArrayList<HashMap<String,Object>> result = new ArrayList<>();

        HashMap<String,Object> imageRow = new HashMap<String,Object>();
        imageRow.put("type", "image");
        imageRow.put("category", AppData.getInstance().getFAQCategoryImage("CONTACT"));
        result.add(imageRow);

        for (PortalContentItem item : AppData.getInstance().contacts) {
            HashMap<String,Object> headerRow = new HashMap<String,Object>();
            headerRow.put("type", "header");
            headerRow.put("text", item.title);
            result.add(headerRow);

            HashMap<String,Object> textRow = new HashMap<String,Object>();
            textRow.put("type", "text");
            // getContactContent supplies the body text here, not the item's plain text field.
            textRow.put("text", item.getContactContent());
            result.add(textRow);

            // The spacer is a "text" row holding three spaces, so the adapter renders it as a
            // blank line between contacts.
            HashMap<String,Object> spacerRow = new HashMap<String,Object>();
            spacerRow.put("type", "text");
            spacerRow.put("text", "   ");
            result.add(spacerRow);
        }

        return result;
    }

    void setToolbarBackground(int color){
        toolbar.setBackgroundColor(color);
    }

    /**
     * Loads the regular font on every call and left-aligns the title view inside the toolbar.
     */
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

    /**
     * Tints each ImageButton that is a direct toolbar child, including the navigation button set
     * earlier in onCreate, so it must run after setNavigationIcon.
     */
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
