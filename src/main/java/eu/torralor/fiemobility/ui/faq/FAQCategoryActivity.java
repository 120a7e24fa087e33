/*
 * Lists the FAQ entries from AppData.faq whose "category" parameter equals the category received
 * in the intent. generateDataProvider builds the row maps for DefaultRecyclerViewAdapter:
 * separators interleaved with item rows, or a single "empty" row when nothing matches. As a side
 * effect it sets hasData, and setupRecyclerView reads hasData to decide whether taps are handled.
 * A tapped item opens FAQDetailActivity with the category and the item id. The activity styles its
 * own toolbar through local helper methods.
 */
package eu.torralor.fiemobility.ui.faq;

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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.dao.PortalContentItem;
import eu.torralor.fiemobility.ui.util.RecyclerItemClickListener;
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

public class FAQCategoryActivity extends AppCompatActivity {

    @Inject
    SharedPreferences sharedPreferences;

    public Toolbar toolbar;

    RecyclerView categoryListView;
    DefaultRecyclerViewAdapter categoryListAdapter;
    RecyclerView.LayoutManager mLayoutManager;

    /**
     * Read from the intent in onCreate; it must be set before setupRecyclerView, because
     * generateDataProvider filters by it.
     */
    private String category = "";
    /**
     * Written by generateDataProvider and read right after it in setupRecyclerView, so the adapter
     * has to be built before the check.
     */
    private Boolean hasData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_category);
        ButterKnife.bind(this);

        // The toolbar field is assigned here; every toolbar helper below dereferences it, so they
        // must run after this line.
        setSupportActionBar(toolbar = (Toolbar) findViewById(R.id.toolbar));
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        toolbar.setNavigationOnClickListener(v -> finish());

        Bundle b = getIntent().getExtras();
        category = b.getString("category");

        // The label is passed to setToolbarTitle(int), so getFAQCategoryLabel returns a string
        // resource id.
        setToolbarTitle(AppData.getInstance().getFAQCategoryLabel(category));
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        setIconColor(Color.parseColor("#3560AE"));

        setupRecyclerView();
    }

    private void setupRecyclerView() {
        Typeface regularFont = Typeface.createFromAsset(this.getAssets(), "fonts/source-sans-pro.regular.ttf");
        Typeface lightFont = Typeface.createFromAsset(this.getAssets(), "fonts/source-sans-pro.extralight.ttf");

        categoryListView = findViewById(R.id.faqCategoryListView);
        categoryListView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        categoryListView.setLayoutManager(mLayoutManager);
        // generateDataProvider runs as an argument here, which fills hasData before the check
        // below.
        categoryListAdapter = new DefaultRecyclerViewAdapter(generateDataProvider(),regularFont, lightFont, this.getApplicationContext(), this);
        categoryListView.setAdapter(categoryListAdapter);

        // The click listener is attached only when at least one item row exists, so the "empty"
        // placeholder row is never tappable.
        if(hasData){
            categoryListView.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The position indexes the whole row list, separators included. For example,
                    // in [separator, itemA, separator, itemB, separator], position 3 is itemB.
                    // Only rows typed "item" that hold a PortalContentItem under "obj" open a
                    // detail screen, so taps on separators do nothing.
                    HashMap<String,Object> dataSet = categoryListAdapter.getItems().get(position);
                    if(dataSet != null && dataSet.containsKey("type")){
                        if(dataSet.get("type").toString().equals("item")){
                            if(dataSet.containsKey("obj")){
                                if(dataSet.get("obj") instanceof PortalContentItem) {
                                    openDetail((PortalContentItem)dataSet.get("obj"));
                                }
                            }
                        }
                    }
                }
            }));
        }

    }


    /**
     * FAQDetailActivity reads "category" with getString and "item" with getInt, so the id must be
     * put as an int-compatible value.
     */
    private void openDetail(PortalContentItem item) {
        Intent i = new Intent(this, FAQDetailActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("category", this.category);
        i.putExtra("item", item.id);
        startActivity(i);
    }

    /**
     * Returns a new map on each call, so no two rows share a map.
     */
    private HashMap<String,Object> generateSeparator() {
        HashMap<String,Object> separator = new HashMap<String,Object>();
        separator.put("type", "separator");
        separator.put("color", "#ebebeb");
        return separator;
    }

    private ArrayList<HashMap<String,Object>> generateDataProvider(){
        ArrayList<HashMap<String,Object>> result = new ArrayList<>();
        // The leading separator is always the first row, which is why size 1 below means "no
        // match".
        result.add(generateSeparator());

        for (PortalContentItem item : AppData.getInstance().faq) {
            String cat = item.getParamByName("category");
            // Items without a "category" parameter are skipped, and a null category on this screen
            // matches nothing.
            if(cat != null && cat.equals(category)) {
                HashMap<String,Object> itemRow = new HashMap<String,Object>();
                itemRow.put("type", "item");
                itemRow.put("text", item.title);
                itemRow.put("obj", item);
                result.add(itemRow);
                result.add(generateSeparator());
            }
        }

        // Each match adds two rows. For example, 2 matches give 1 + 2×2 = 5 rows and hasData is
        // true; 0 matches leave 1 row, so an empty row and a separator are appended, giving 3
        // rows.
        if(result.size() > 1){
            hasData = true;
        }
        else{
            HashMap<String,Object> emptyRow = new HashMap<String,Object>();
            emptyRow.put("type", "empty");
            emptyRow.put("text", getResources().getString(R.string.no_data));
            result.add(emptyRow);
            result.add(generateSeparator());

            hasData = false;
        }

        return result;
    }

    void setToolbarBackground(int color){
        toolbar.setBackgroundColor(color);
    }

    /**
     * Loads the regular font from assets on every call and left-aligns the custom title view
     * inside the toolbar.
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
     * Tints every ImageButton that is a direct child of the toolbar. The navigation button created
     * by setNavigationIcon is one of these, which is why the icon is set before this runs.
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
