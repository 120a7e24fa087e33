/*
 * Shows a single-choice form page of the handover protocol: each entry of page.values becomes a
 * tappable row. A tap saves the chosen FormPageListValue for this page in the shared
 * AppData.getInstance().handoverFormCompletion object and asks it to move to the next page. The
 * page comes from the "page" intent extra, and the rows are rebuilt on every resume so the stored
 * choice is marked. Close offers a background save followed by the overview, going to the overview
 * without saving, or staying.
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
import android.widget.Toast;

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
import eu.torralor.fiemobility.ui.HandoverProtocolOverviewActivity;
import eu.torralor.fiemobility.ui.util.RecyclerItemClickListener;
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

/**
 * Each row tap saves the choice and advances the form at once; this screen has no separate next
 * button.
 */
public class HandoverProtocolListViewActivity extends AppCompatActivity {


    public Toolbar toolbar;

    /**
     * Created by showLoadingCircle and dismissed by hideLoadingCircle; it stays null until the
     * first save starts.
     */
    public ProgressDialog progressDialog = null;
    /**
     * The page whose values are listed; its idx keys the saved choice and its name keys the lookup
     * of that choice.
     */
    public FormPage page = null;


    @Inject
    SharedPreferences sharedPreferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.handover_protocol_list_view);
        ButterKnife.bind(this);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.handoverProtocolListViewToolbar);
        setSupportActionBar(myToolbar);
        toolbar = myToolbar;

        myToolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow only finishes with a slide-out animation; it calls nothing on the
                // completion object.
                finish();
                overridePendingTransition(
                        R.anim.no_animation,
                        R.anim.slide_out_right);
            }
        });

        ImageView closeButton = (ImageView) findViewById(R.id.handover_toolbar_right_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickClose();
            }
        });


        setToolbarTitle(R.string.HANDOVERPROTOCOL);
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        setIconColor(Color.parseColor("#3560AE"));




        // Must be read before setupRecyclerView, which builds the rows from it.
        page = (FormPage) getIntent().getSerializableExtra("page");

        setupRecyclerView();

    }

    // -> [START] Recycler View

    RecyclerView                                recView;
    RecyclerView.LayoutManager                  mLayoutManager;
    DefaultRecyclerViewAdapter                  recListAdapter;

    /**
     * Creates the list with the asset typefaces and attaches a tap listener that maps a row back
     * to its FormPageListValue.
     */
    private void setupRecyclerView() {
        Typeface plainTypeface     = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        Typeface extralightTypeface = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.extralight.ttf");

        recView = (RecyclerView) findViewById(R.id.handoverProtocolListViewRecycler);
        recView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        recView.setLayoutManager(mLayoutManager);

        recListAdapter = new DefaultRecyclerViewAdapter(this.generateDataProvider(), plainTypeface, extralightTypeface, getApplicationContext(), this);

        recView.setAdapter(recListAdapter);

        HandoverProtocolListViewActivity self = this;

        recView.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                // The position counts every adapter row, the separator and progress rows included,
                // so only rows typed "handover_protocol_list_item" react.
                HashMap<String,Object> map = recListAdapter.getItems().get(position);

                if (map != null && map.containsKey("type")) {
                    if (map.get("type").toString().equals("handover_protocol_list_item")) {
                        String value = map.get("value").toString();

                        // "idx" is the entry's index in page.values, recorded when the row was
                        // built: with the two leading rows, position 2 holds idx 0.
                        Integer idx = Integer.parseInt(map.get("idx").toString());

                        // get the real item
                        FormPageListValue selected = self.page.values.get(idx);

                        // save this data
                        AppData.getInstance().handoverFormCompletion.saveFormData(self.page.idx, selected);
                        // Runs right after the save, so the completion object advances with the
                        // choice already stored.
                        AppData.getInstance().handoverFormCompletion.nextPage(self);
                    }
                }



            }
        }));
    }


    private HashMap<String, Object> generateSeparator() {
        HashMap<String, Object> dataElement = new HashMap<>();
        dataElement.put("type", "separator");
        dataElement.put("color", "#ebebeb");
        return dataElement;
    }


    /**
     * Builds the rows in order: separator, progress, then one row per entry of page.values, each
     * marked as selected or not.
     */
    private ArrayList<HashMap<String,Object>> generateDataProvider(){
        ArrayList<HashMap<String,Object>> dataProvider = new ArrayList<>();

        HashMap<String, Object> dataElement = null;

        dataProvider.add(generateSeparator());

        // progress
        dataElement = new HashMap<>();
        dataElement.put("type",     "handover_protocol_progress");
        dataElement.put("status",   AppData.getInstance().handoverFormCompletion.getStatusLabel());
        dataElement.put("pct",      AppData.getInstance().handoverFormCompletion.getStatusPercentage());
        dataElement.put("name", page.getTitle());
        dataProvider.add(dataElement);

        // check the selected value(s)

        FormCompletionPage fcp = AppData.getInstance().handoverFormCompletion.getFormCompletionPage(page.idx);

        String selected = null;
        // A stored choice is read only when the page holds exactly one param, looked up under
        // page.name; otherwise no row is marked.
        if (fcp != null && fcp.params.size() == 1) {
            selected = fcp.params.get(page.name);
        }

        Integer idx = 0;

        for (FormPageListValue item : page.values) {
            dataElement = new HashMap<>();
            dataElement.put("type", "handover_protocol_list_item");
            dataElement.put("label", item.getLabel());
            dataElement.put("value", item.value);
            // Post-increment, so the first value gets 0 and the index matches page.values.get in
            // the tap handler.
            dataElement.put("idx", idx++);

            if (selected != null && selected.equals(item.value)) {
                // The flag is the string "1" or "0", and it is set only when the stored text
                // equals the entry's value.
                dataElement.put("selected", "1");
            }
            else {
                dataElement.put("selected", "0");
            }

            dataProvider.add(dataElement);
        }



        return dataProvider;
    }


    // <- [END] Recycler View



    void setToolbarBackground(int color) {
        toolbar.setBackgroundColor(color);
    }

    protected void setToolbarTitle(int title) {
        Typeface plainTypeface = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.handover_toolbar_title);

        toolbarTitle.setGravity(Gravity.LEFT);
        toolbarTitle.setText(title);
        toolbarTitle.setTypeface(plainTypeface);
    }

    protected void setToolbarTextColor(int color) {
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.handover_toolbar_title);
        toolbarTitle.setTextColor(color);
    }

    protected void setIconColor(int color) {
        // set icon color
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        for(int i=0; i < toolbar.getChildCount(); i++){
            View v = toolbar.getChildAt(i);
            if(v instanceof ImageButton){
                ((ImageButton)v).setColorFilter(colorFilter);
            }
        }
    }


    /**
     * Rebuilds the rows on each return to this screen, so a choice saved before moving on shows as
     * selected when the user comes back.
     */
    @Override
    protected void onResume(){
        super.onResume();
        recListAdapter.updateDataProvider(this.generateDataProvider());
    }



    /**
     * Same three-way dialog as the inputs page: save and go to the overview, go there without
     * saving, or cancel.
     */
    public void onClickClose() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        HandoverProtocolListViewActivity base = this;

        builder.setPositiveButton(R.string.closeSave, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // do save locally
                base.showLoadingCircle(getResources().getString(R.string.please_wait));
                new SaveToDiskOperation(base).execute();
            }
        });
        builder.setNegativeButton(R.string.closeWithoutSave, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an overview that is
                // already in the task, this one included.
                Intent i = new Intent(base, HandoverProtocolOverviewActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                base.startActivity(i);
            }
        });
        builder.setNeutralButton(R.string.cancel,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setTitle(R.string.close);


        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }



    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread. The overview
     * opens once saveLocally succeeded.
     */
    private final class SaveToDiskOperation extends AsyncTask<Void, Void, String> {

        HandoverProtocolListViewActivity act = null;

        public SaveToDiskOperation(HandoverProtocolListViewActivity act) {
            super();
            this.act = act;
        }

        protected String doInBackground(Void... v) {

            // The result is turned into text, and onPostExecute treats only the exact text "true"
            // as success.
            return AppData.getInstance().handoverFormCompletion.saveLocally(getApplicationContext()).toString();
        }

        protected void onPostExecute(String result) {

            // Dismisses the spinner before branching, so it closes on both success and failure.
            hideLoadingCircle();

            // On failure a toast appears and the user stays on this page.
            if (!"true".equals(result)) {
                Toast.makeText(act, R.string.could_not_save_data, Toast.LENGTH_LONG).show();
                return;
            }

            Intent i = new Intent(act, HandoverProtocolOverviewActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(i);

        }

    }

    public void hideLoadingCircle() {
        progressDialog.dismiss();
    }

    /**
     * Each call replaces the field with a new dialog; any exception from show is caught and
     * ignored, so the save still starts.
     */
    public void showLoadingCircle(String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        try { progressDialog.show(); } catch(Exception e) { }
    }








}
