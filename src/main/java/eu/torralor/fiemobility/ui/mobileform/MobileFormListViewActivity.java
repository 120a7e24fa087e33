/*
 * Shows a single-choice form page as a RecyclerView list and records the tapped choice in the form
 * completion held by the AppData singleton, then moves to the next page. onCreate reads the
 * FormPage from the "page" intent extra and builds the rows. generateDataProvider marks the option
 * whose value equals the page's stored answer, and onResume rebuilds the list so the mark follows
 * the stored data. A tap on an option row saves the matching FormPageListValue under the page's
 * idx and calls nextPage. The close button offers saving, leaving without saving, or cancelling.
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
import eu.torralor.fiemobility.data.dao.FormCompletionPage;
import eu.torralor.fiemobility.data.dao.FormPage;
import eu.torralor.fiemobility.data.dao.FormPageListValue;
import eu.torralor.fiemobility.data.dao.MobileFormController;
import eu.torralor.fiemobility.ui.util.RecyclerItemClickListener;
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

/**
 * Implements no picker listeners; all input on this screen comes from row taps.
 */
public class MobileFormListViewActivity extends AppCompatActivity {

    public Toolbar toolbar;

    RecyclerView recView;

    public ProgressDialog progressDialog = null;

    DefaultRecyclerViewAdapter recListAdapter;
    RecyclerView.LayoutManager mLayoutManager;

    @Inject
    SharedPreferences sharedPreferences;

    /**
     * Page shown, taken from the intent in onCreate. Its values list is indexed by each row's idx,
     * and its name is the key of the stored answer.
     */
    public FormPage page = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.handover_protocol_list_view);

        ButterKnife.bind(this);

        this.toolbar = (Toolbar) findViewById(R.id.handoverProtocolListViewToolbar);
        setSupportActionBar(toolbar);
        this.toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This arrow only finishes the screen and plays the slide-out animation; the
                // completion's page position is not changed here.
                MobileFormListViewActivity.this.finish();
                MobileFormListViewActivity.this.overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
            }
        });

        ImageView closeButton =(ImageView) findViewById(R.id.handover_toolbar_right_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobileFormListViewActivity.this.onClickClose();
            }
        });


        this.setToolbarTitle(AppData.getInstance().mobileFormCompletion.form.getTitle());

        this.setToolbarBackground(Color.parseColor("#F8F8F8"));
        this.setToolbarTextColor(Color.parseColor("#3560AE"));
        this.setIconColor(Color.parseColor("#3560AE"));


        getIntent().getExtras();
        page = (FormPage) getIntent().getSerializableExtra("page");


        this.setupRecyclerView();
    }

    private void setupRecyclerView() {

        Typeface tfRegular = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        Typeface tfLight = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.extralight.ttf");

        this.recView = (RecyclerView) findViewById(R.id.handoverProtocolListViewRecycler);
        this.recView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        recView.setLayoutManager(mLayoutManager);

        recListAdapter = new DefaultRecyclerViewAdapter(generateDataProvider(), tfRegular, tfLight, getApplicationContext(), this);
        recView.setAdapter(recListAdapter);

        // Taps go through RecyclerItemClickListener. The position indexes the adapter's current
        // items, which include the separator and progress rows.
        recView.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {


            @Override
            public void onItemClick(View view, int position) {

                MobileFormListViewActivity self = MobileFormListViewActivity.this;

                HashMap<String, Object> item = MobileFormListViewActivity.this.recListAdapter.getItems().get(position);

                // Only option rows react to a tap. The type check skips the separator and the
                // progress header, and null items or items without a type are ignored.
                if (item != null && item.containsKey("type") && item.get("type").toString().equals("handover_protocol_list_item")) {

                    item.get("value").toString();
                    // idx holds the option's position in page.values, so with the two leading
                    // rows, tapped row 4 maps to values index 2.
                    Integer idx = Integer.parseInt(item.get("idx").toString());

                    // store the chosen value and move on to the next page
                    FormPageListValue v = self.page.values.get(idx);
                    // This saveFormData overload takes the whole list value instead of a key and a
                    // string.
                    AppData.getInstance().mobileFormCompletion.saveFormData(self.page.idx, v);
                    AppData.getInstance().mobileFormCompletion.nextPage(self);
                }


            }
        }));
    }



    private HashMap<String, Object> generateSeparator() {

            HashMap<String, Object> sep = new HashMap<String, Object>();
            sep.put("type", "separator");
            sep.put("color", "#ebebeb");

            return sep;
        }

    /**
     * Builds a separator, a progress header and one option row per entry in page.values. There is
     * no next button, because a tap on an option advances the form.
     */
    private ArrayList<HashMap<String, Object>> generateDataProvider() {

        ArrayList<HashMap<String, Object>> dataProvider = new ArrayList<HashMap<String, Object>>();

    dataProvider.add(  generateSeparator() );

    HashMap<String, Object> progress = new HashMap<String, Object>();
        progress.put("type", "handover_protocol_progress");
        progress.put("status", AppData.getInstance().mobileFormCompletion.getStatusLabel());
        progress.put("pct", AppData.getInstance().mobileFormCompletion.getStatusPercentage());
        progress.put("name", page.getTitle());
        dataProvider.add(progress);


        FormCompletionPage completionPage = AppData.getInstance().mobileFormCompletion.getFormCompletionPage(page.idx);

        String dataValue = null;
        // A stored answer is read only when the completion page holds exactly one param, looked up
        // under page.name. An empty or missing completion page marks nothing as selected.
        if (completionPage != null && completionPage.params.size() == 1) {
            dataValue = completionPage.params.get(page.name);
        }

        Integer idx = 0;
        for (FormPageListValue listValue : page.values) {

            // idx is the zero-based position in page.values; i is the next position, assigned to
            // idx once the row is added.
            Integer i = idx.intValue() + 1;

            HashMap<String, Object> p = new HashMap<String, Object>();
            p.put("type", "handover_protocol_list_item");
            p.put("label", listValue.getLabel());
            p.put("value", listValue.value);
            p.put("idx", idx);

            // Only the option whose value equals the stored answer exactly gets "1"; every other
            // option gets "0".
            String isSelected = "0";
            if (dataValue != null && dataValue.equals(listValue.value)) {
                isSelected = "1";
            }

            p.put("selected", isSelected);

            dataProvider.add(p);
            idx = i;
        }


        return dataProvider;
    }

    void setToolbarBackground(int col) {
        this.toolbar.setBackgroundColor(col);
    }

    protected void setToolbarTitle(String title) {
        // use the TextView instead of ActionBar.setTitle

        Typeface tfRegular = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        // Uses the layout's own title TextView inside the toolbar, left-aligned in the regular
        // font, which is loaded from assets again on each call.
        TextView titleTextView = (TextView) this.toolbar.findViewById(R.id.handover_toolbar_title);
        titleTextView.setGravity(Gravity.LEFT);
        titleTextView.setText(title);
        titleTextView.setTypeface(tfRegular);
    }

    protected void setToolbarTextColor(int col) {
        TextView titleTextView = (TextView) this.toolbar.findViewById(R.id.handover_toolbar_title);
        titleTextView.setTextColor(col);
    }

    protected void setIconColor(int col) {
        // SRC_ATOP paints each icon in the given color while keeping its shape. Only ImageButton
        // children present at call time are tinted, so this must run after setNavigationIcon.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(col, PorterDuff.Mode.SRC_ATOP);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View v = toolbar.getChildAt(i);
            if (v instanceof ImageButton) {
                ((ImageButton) v).setColorFilter(filter);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here moves the selected mark and the progress status to whatever is stored
        // now.
        this.recListAdapter.updateDataProvider(this.generateDataProvider());
    }


    public void onClickClose()
    {

        // Offers three choices: save with a wait dialog while the save task runs, leave without
        // saving, or cancel.
        MobileFormListViewActivity self = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setPositiveButton(R.string.closeSave, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();

                self.showLoadingCircle(MobileFormListViewActivity.this.getResources().getString(R.string.please_wait));

                new MobileFormController.SaveToDiskOperation_FNOL(self, MobileFormListViewActivity.this.getApplicationContext()).execute();
            }
        });

        builder.setNegativeButton(R.string.closeWithoutSave, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // FLAG_ACTIVITY_CLEAR_TOP finishes every activity above an existing returnActivity
                // instance in the task.
                Intent intent = new Intent(self, AppData.getInstance().mobileFormCompletion.returnActivity).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                self.startActivity(intent);
            }
        });

        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setTitle(R.string.close);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void hideLoadingCircle() {

        // Requires an earlier showLoadingCircle, since progressDialog starts out null.
        this.progressDialog.dismiss();
    }

    public void showLoadingCircle(String message) {

        // Creates a new dialog on each call and swallows any failure from show, so the caller
        // carries on without it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);

        try {
            progressDialog.show();
        } catch (Exception e) {
        }
    }


}
