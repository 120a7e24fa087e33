/*
 * Shows one page of the handover protocol form as a list of radio, text-area and input rows, and
 * writes every edit into the shared AppData.getInstance().handoverFormCompletion object. The
 * FormPage comes from the "page" intent extra; onCreate reads it, seeds defaults for a first
 * visit, and then builds the adapter from a list of maps, each tagged by a "type" key. The public
 * callbacks below (value updates, continue, date and time pickers) save into the completion store
 * under page.idx, and the picker callbacks then rebuild the rows. The date and time dialogs report
 * only the picked values, so the field key travels in currentDatePickerKey or currentTimePickerKey
 * between opening a dialog and its set callback. Leaving through the toolbar arrow or the back
 * button steps the completion back with prevPage, while close offers a background save, a discard
 * or a cancel.
 */
package eu.torralor.fiemobility.ui.handover;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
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
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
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
import eu.torralor.fiemobility.data.dao.FormPageItem;
import eu.torralor.fiemobility.ui.HandoverProtocolOverviewActivity;
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;
import eu.torralor.fiemobility.util.AppUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.inject.Inject;

/**
 * Implements both picker listeners so the activity itself receives the result of every date and
 * time dialog it opens.
 */
public class HandoverProtocolInputsViewActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener,
                                                                                     TimePickerDialog.OnTimeSetListener {


    /**
     * Assigned in onCreate before any styling helper runs; each helper dereferences it to reach
     * the title view or the icon buttons.
     */
    public Toolbar toolbar;

    /**
     * Created anew by showLoadingCircle and dismissed by hideLoadingCircle; it stays null until
     * the first save starts.
     */
    public ProgressDialog progressDialog = null;
    /**
     * The page being edited; its idx selects the matching FormCompletionPage in the completion
     * store.
     */
    public FormPage page = null;


    /**
     * Key of the field the open date dialog will fill; onDateSet writes to whatever key this holds
     * when the user confirms.
     */
    public String currentDatePickerKey = null;
    public String currentTimePickerKey = null;


    @Inject
    SharedPreferences sharedPreferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.handover_protocol_inputs_view);
        ButterKnife.bind(this);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.handoverProtocolInputsViewToolbar);
        setSupportActionBar(myToolbar);
        toolbar = myToolbar;

        myToolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps the completion back one page before finishing, the same as onBackPressed,
                // so the shared page position matches the screen shown once this one closes.
                AppData.getInstance().handoverFormCompletion.prevPage();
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


        // These helpers need the toolbar field from above, so they must run after it is assigned.
        setToolbarTitle(R.string.HANDOVERPROTOCOL);
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        // Runs after setNavigationIcon so the navigation button can be among the ImageButton
        // children it tints.
        setIconColor(Color.parseColor("#3560AE"));




        // Must come before initData and setupRecyclerView, because both dereference page.
        page = (FormPage) getIntent().getSerializableExtra("page");

        initData();
        setupRecyclerView();

    }

    /**
     * Seeds defaults only when the completion page exists and holds no params yet, i.e. on a first
     * visit: each RADIO gets "N" and each INPUT or TEXTAREA gets an empty string; other item types
     * get nothing. On later visits params is non-empty, so stored answers are kept.
     */
    private void initData() {
        FormCompletionPage fcp = AppData.getInstance().handoverFormCompletion.getFormCompletionPage(page.idx);

        if (fcp != null && fcp.params.size() == 0) {

            // do init
            for (FormPageItem item : page.items) {
                if (item.type.equals("RADIO")) {
                    AppData.getInstance().handoverFormCompletion.saveFormData(page.idx, item.name, "N");
                }
                else if (item.type.equals("INPUT") || item.type.equals("TEXTAREA")) {
                    AppData.getInstance().handoverFormCompletion.saveFormData(page.idx, item.name, "");
                }
            }
        }
    }


    // -> [START] Recycler View

    RecyclerView                                recView;
    RecyclerView.LayoutManager                  mLayoutManager;
    DefaultRecyclerViewAdapter                  recListAdapter;

    private void setupRecyclerView() {
        Typeface plainTypeface     = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        Typeface extralightTypeface = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.extralight.ttf");

        recView = (RecyclerView) findViewById(R.id.handoverProtocolInputsViewRecycler);
        recView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        recView.setLayoutManager(mLayoutManager);

        // The adapter receives this activity as its last argument alongside the two typefaces
        // loaded above.
        recListAdapter = new DefaultRecyclerViewAdapter(this.generateDataProvider(), plainTypeface, extralightTypeface, getApplicationContext(), this);

        recView.setAdapter(recListAdapter);
    }


    /**
     * A thin divider row; the adapter picks its layout from "type" and tints it with "color".
     */
    private HashMap<String, Object> generateSeparator() {
        HashMap<String, Object> dataElement = new HashMap<>();
        dataElement.put("type", "separator");
        dataElement.put("color", "#ebebeb");
        return dataElement;
    }


    /**
     * Builds the rows in a fixed order: separator, progress, one row per RADIO, TEXTAREA or INPUT
     * item in page.items order, then the next button. A page with a RADIO and an INPUT gives five
     * maps; items of any other type add no row. Values are reread from the store on every call, so
     * a rebuild shows the latest saved answers.
     */
    private ArrayList<HashMap<String,Object>> generateDataProvider(){
        ArrayList<HashMap<String,Object>> dataProvider = new ArrayList<>();

        HashMap<String, Object> dataElement = null;

        dataProvider.add(generateSeparator());

        // progress
        dataElement = new HashMap<>();
        dataElement.put("type",     "handover_protocol_progress");
        // Status label and percentage are read from the completion object each time, so they
        // follow page moves made elsewhere.
        dataElement.put("status",   AppData.getInstance().handoverFormCompletion.getStatusLabel());
        dataElement.put("pct",      AppData.getInstance().handoverFormCompletion.getStatusPercentage());
        dataElement.put("name", page.getTitle());
        dataProvider.add(dataElement);

        FormCompletionPage fcp = AppData.getInstance().handoverFormCompletion.getFormCompletionPage(page.idx);

        for (FormPageItem item : page.items) {
            String currentValue = "";

            if (item.type.equals("RADIO")) {
                currentValue = fcp.getParamByName(item.name);

                dataElement = new HashMap<>();
                // Radio rows carry their stored value under "status", while the text rows below
                // use "content".
                dataElement.put("type",     "handover_protocol_input_radio");
                dataElement.put("key",      item.name);
                dataElement.put("status", currentValue);
                dataElement.put("label", item.getLabel());

                dataProvider.add(dataElement);
            }
            else if (item.type.equals("TEXTAREA")) {
                currentValue = fcp.getParamByName(item.name);

                dataElement = new HashMap<>();
                dataElement.put("type",     "handover_protocol_input_textarea");
                dataElement.put("key",      item.name);
                dataElement.put("content",    currentValue);
                dataElement.put("label", item.getLabel());

                dataProvider.add(dataElement);
            }
            else if (item.type.equals("INPUT")) {
                currentValue = fcp.getParamByName(item.name);
                dataElement = new HashMap<>();
                dataElement.put("type",     "handover_protocol_input_field");
                dataElement.put("key",      item.name);
                dataElement.put("content",    currentValue);
                // Only INPUT rows pass item.content on, under "contentType".
                dataElement.put("contentType", item.content);
                dataElement.put("label", item.getLabel());

                dataProvider.add(dataElement);
            }


        }



        // The next-button row is always added last, whatever the page holds.
        dataElement = new HashMap<>();
        dataElement.put("type",     "handover_protocol_input_next_button");
        dataProvider.add(dataElement);


        return dataProvider;
    }



    // <- [END] Recycler View



    void setToolbarBackground(int color) {
        toolbar.setBackgroundColor(color);
    }

    /**
     * Takes a string resource id; the title is left-aligned and set in the regular asset font.
     */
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

    /**
     * SRC_ATOP replaces the colour of the icon's drawn pixels with the given colour and keeps its
     * transparency.
     */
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
     * Without this prevPage the store would stay on this page while the previous screen is shown.
     */
    @Override
    public void onBackPressed() {
        // The system back button steps the form completion back like the toolbar arrow.
        AppData.getInstance().handoverFormCompletion.prevPage();
        super.onBackPressed();
    }

    /**
     * Rebuilds the rows whenever this screen returns to the front, so changes made while another
     * screen was on top appear. onCreate has already created the adapter by the time this first
     * runs.
     */
    @Override
    protected void onResume(){
        super.onResume();
        recListAdapter.updateDataProvider(this.generateDataProvider());
    }



    /**
     * Offers three choices: save to disk and go to the overview, go to the overview without
     * saving, or stay. Neither exit calls prevPage.
     */
    public void onClickClose() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        HandoverProtocolInputsViewActivity base = this;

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
                // already in the task, this one included, instead of stacking a new copy on top.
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

        HandoverProtocolInputsViewActivity act = null;

        public SaveToDiskOperation(HandoverProtocolInputsViewActivity act) {
            super();
            this.act = act;
        }

        protected String doInBackground(Void... v) {

            // Whatever saveLocally returns is turned into text, and only the exact text "true"
            // counts as success.
            return AppData.getInstance().handoverFormCompletion.saveLocally(getApplicationContext()).toString();
        }

        protected void onPostExecute(String result) {

            // Dismisses the spinner before branching, so it closes on both success and failure.
            hideLoadingCircle();

            // On failure the user stays on this page with a toast, and the form keeps its
            // in-memory answers.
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

    public void showLoadingCircle(String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        // Any exception from show is caught and ignored, so the caller still goes on to start the
        // save.
        try { progressDialog.show(); } catch(Exception e) { }
    }



    /**
     * Saves one value under the current page; unlike the picker callbacks, it does not rebuild the
     * rows.
     */
    public void onUpdateKeyValue(String key, String value) {

        AppData.getInstance().handoverFormCompletion.saveFormData(page.idx, key, value);

    }


    /**
     * The completion object receives this activity and decides whether and where to move on.
     */
    public void onClickContinue() {
        // try to go to the next page
        AppData.getInstance().handoverFormCompletion.nextPage(this);
    }


    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Starts from now, so only year, month and day change; the time part is dropped by the
        // date-only format.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        // DatePicker months are zero-based like Calendar.MONTH, so month 2 is passed straight
        // through and formats as "03".
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DATE, dayOfMonth);

        String newDate = AppUtil.formatDate(c.getTime(), "yyyy-MM-dd");
        AppData.getInstance().handoverFormCompletion.saveFormData(page.idx, currentDatePickerKey, newDate);
        // Rebuilds the rows so the field shows the date just picked.
        recListAdapter.updateDataProvider(this.generateDataProvider());
    }

    /**
     * A null key clears the remembered key and opens no dialog. Otherwise the dialog starts on
     * today, or on the stored date when it is non-empty and AppUtil.mysqlDateStringToDate returns
     * a date for it.
     */
    public void onClickOpenDatePicker(String key)  {
        if (key == null) {
            currentDatePickerKey = null;
            return;
        }

        currentDatePickerKey = key;

        Calendar cal = Calendar.getInstance();
        FormCompletionPage fcp = AppData.getInstance().handoverFormCompletion.getFormCompletionPage(page.idx);

        if (fcp != null) {
            String d = fcp.getParamByName(currentDatePickerKey);

            if (d != null && !"".equals(d)) {
                Date storedDate = AppUtil.mysqlDateStringToDate(d);
                if (storedDate != null) {
                    cal.setTime(storedDate);
                }
            }
        }


        DatePickerDialog dialog = new DatePickerDialog(
                this,
                this,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DATE));

        // Caps the picker at the current moment, so future days cannot be chosen.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
    }


    /**
     * A null key clears the remembered key and opens no dialog. The dialog starts at 08:00 unless
     * the stored value splits on ":" into exactly two parts: "14:30" gives hour 14 and minute 30,
     * while "14:30:00" splits into three parts and keeps 08:00.
     */
    public void onClickOpenTimePicker(String key)  {
        if (key == null) {
            currentTimePickerKey = null;
            return;
        }

        currentTimePickerKey = key;

        Integer hour = 8;
        Integer minute = 0;

        FormCompletionPage fcp = AppData.getInstance().handoverFormCompletion.getFormCompletionPage(page.idx);

        if (fcp != null) {
            String v = fcp.getParamByName(currentTimePickerKey);

            if (v != null && !"".equals(v) && v.contains(":")) {
                String[] vals = v.split(":");

                if (vals.length == 2) {
                    hour = Integer.parseInt(vals[0]);
                    minute = Integer.parseInt(vals[1]);
                }
            }
        }

        // 24 Hour (true)
        TimePickerDialog dialog = new TimePickerDialog(
                this,
                this,
                hour,
                minute,
                true);

        dialog.show();
    }


    /**
     * Formats as zero-padded 24-hour "HH:mm", so hour 9 and minute 5 are saved as "09:05", the
     * two-part form onClickOpenTimePicker reads back.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);

        String v = AppUtil.formatDate(c.getTime(), "HH:mm");
        AppData.getInstance().handoverFormCompletion.saveFormData(page.idx, currentTimePickerKey, v);

        recListAdapter.updateDataProvider(this.generateDataProvider());
    }


}
