/*
 * Shows one form page of text, multiline and yes/no inputs as a RecyclerView list, and writes each
 * change into the form completion held by the AppData singleton. onCreate reads the FormPage from
 * the "page" intent extra. initData then stores default values for a page with nothing saved yet,
 * and generateDataProvider turns the page items and their stored values into maps for the adapter.
 * The public onUpdateKeyValue, onClickContinue and picker-opening methods are not called inside
 * this class; they are entry points for other code. Picker results arrive in onDateSet and
 * onTimeSet, which write to the key remembered by the matching open call. The list is rebuilt on
 * every resume and after each picker result, so it always reflects the stored data.
 */
package eu.torralor.fiemobility.ui.mobileform;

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
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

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
import eu.torralor.fiemobility.data.dao.MobileFormController;
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;
import eu.torralor.fiemobility.util.AppUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.inject.Inject;

/**
 * Implements both picker listeners so the date and time dialogs it opens report back to this same
 * activity.
 */
public class MobileFormInputsViewActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    public Toolbar toolbar;

    RecyclerView recView;

    /**
     * Set by showLoadingCircle and dismissed by hideLoadingCircle; it stays null until the first
     * show.
     */
    public ProgressDialog progressDialog = null;

    DefaultRecyclerViewAdapter recListAdapter;
    RecyclerView.LayoutManager mLayoutManager;

    @Inject
    SharedPreferences sharedPreferences;

    /**
     * The page being shown, read from the intent in onCreate; its idx selects the completion page
     * that every read and write here uses.
     */
    public FormPage page = null;

    /**
     * Field name that the open date picker writes to. onClickOpenDatePicker sets it and onDateSet
     * reads it, so only one date target is tracked at a time; currentTimePickerKey works the same
     * way for times.
     */
    public String currentDatePickerKey = null;
    public String currentTimePickerKey = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.handover_protocol_inputs_view);

        ButterKnife.bind(this);

        this.toolbar = (Toolbar) findViewById(R.id.handoverProtocolInputsViewToolbar);
        setSupportActionBar(toolbar);
        this.toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Steps the shared completion back one page before finishing, as onBackPressed
                // does for the system back key.
                AppData.getInstance().mobileFormCompletion.prevPage();
                MobileFormInputsViewActivity.this.finish();
                // Called right after finish so the closing screen slides out to the right instead
                // of using the default transition.
                MobileFormInputsViewActivity.this.overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
            }
        });

        ImageView closeButton =(ImageView) findViewById(R.id.handover_toolbar_right_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobileFormInputsViewActivity.this.onClickClose();
            }
        });


        this.setToolbarTitle(AppData.getInstance().mobileFormCompletion.form.getTitle());

        this.setToolbarBackground(Color.parseColor("#F8F8F8"));
        this.setToolbarTextColor(Color.parseColor("#3560AE"));
        // Runs after setSupportActionBar and setNavigationIcon so the navigation ImageButton
        // already exists as a toolbar child and gets tinted.
        this.setIconColor(Color.parseColor("#3560AE"));


        getIntent().getExtras();
        // Precondition: the launching intent must carry a FormPage under "page", because initData
        // and generateDataProvider both use it without a null check.
        page = (FormPage) getIntent().getSerializableExtra("page");


        // initData must run before setupRecyclerView so the defaults it stores appear in the first
        // list build.
        this.initData();
        this.setupRecyclerView();
    }


    private void initData() {

        // Defaults are stored only when the completion page exists and holds no params. A page
        // that already has entries keeps what the user typed, and a missing completion page is
        // left alone.
        FormCompletionPage completionPage = AppData.getInstance().mobileFormCompletion.getFormCompletionPage(page.idx);
        if (completionPage != null && completionPage.params.size() == 0) {

            // prefill defaults for a page that has no data yet
            for (FormPageItem item : page.items) {

                // RADIO starts as "N", INPUT and TEXTAREA as an empty string, or an INPUT with a
                // fill key as the driver's value for it. Other item types get no entry.
                if (item.type.equals("RADIO")) {
                    AppData.getInstance().mobileFormCompletion.saveFormData(page.idx, item.name, "N");
                } else if (item.type.equals("INPUT") && item.fill != null && AppData.getInstance().currentUser.driverData.get(item.fill) != null) {
                    AppData.getInstance().mobileFormCompletion.saveFormData(page.idx, item.name, AppData.getInstance().currentUser.driverData.get(item.fill));
                } else if (item.type.equals("INPUT") || item.type.equals("TEXTAREA")) {
                    AppData.getInstance().mobileFormCompletion.saveFormData(page.idx, item.name, "");
                }
            }

        }

    }





    private void setupRecyclerView() {

        // Both fonts are loaded from the app assets and handed to the adapter together with the
        // first data provider.
        Typeface tfRegular = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        Typeface tfLight = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.extralight.ttf");

        this.recView = (RecyclerView) findViewById(R.id.handoverProtocolInputsViewRecycler);
        // Tells the RecyclerView that its own size does not change when the adapter content
        // changes.
        this.recView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        recView.setLayoutManager(mLayoutManager);

        recListAdapter = new DefaultRecyclerViewAdapter(generateDataProvider(), tfRegular, tfLight, getApplicationContext(), this);
        recView.setAdapter(recListAdapter);
    }

    private HashMap<String, Object> generateSeparator() {

        // Each call returns a new map, so every separator row is a separate object.
        HashMap<String, Object> sep = new HashMap<String, Object>();
        sep.put("type", "separator");
        sep.put("color", "#ebebeb");

        return sep;
    }

    /**
     * Rows go in display order: separator, progress header, one row per RADIO, TEXTAREA or INPUT
     * item, then the next button. Items of any other type get no row; for example, items RADIO,
     * DATE, INPUT give five rows: separator, progress, radio, input, next.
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


        // Item rows read values from this page directly, so a page with any RADIO, TEXTAREA or
        // INPUT item requires a completion page at page.idx.
        FormCompletionPage completionPage = AppData.getInstance().mobileFormCompletion.getFormCompletionPage(page.idx);

        for (FormPageItem item : page.items) {

            if (item.type.equals("RADIO")) {

                String dataValue = completionPage.getParamByName(item.name);

                HashMap<String, Object> p = new HashMap<String, Object>();
                p.put("type", "handover_protocol_input_radio");
                p.put("key", item.name);
                // The radio row gets the stored string as its status, which is "N" right after
                // initData seeds the page.
                p.put("status", dataValue);
                p.put("label", item.getLabel());
                dataProvider.add(p);



            } else if (item.type.equals("TEXTAREA")) {

                String dataValue = completionPage.getParamByName(item.name);

                HashMap<String, Object> p = new HashMap<String, Object>();
                p.put("type", "handover_protocol_input_textarea");
                p.put("key", item.name);
                p.put("content", dataValue);

                String label = item.getLabel();
                // A positive minimum length is appended to the label. If R.string.characters reads
                // "characters", min 20 turns "Remarks" into "Remarks (20 characters)"; a min of
                // null or 0 leaves the label unchanged.
                if (item.min != null && item.min > 0) {
                    label = label + " (" + item.min + " " + getResources().getString(R.string.characters) + ")";
                }

                p.put("label", label);
                dataProvider.add(p);



            } else if (item.type.equals("INPUT")) {

                String dataValue = completionPage.getParamByName(item.name);

                HashMap<String, Object> p = new HashMap<String, Object>();
                p.put("type", "handover_protocol_input_field");
                p.put("key", item.name);
                p.put("content", dataValue);
                // Passes the item's content setting through unchanged as contentType.
                p.put("contentType", item.content);
                p.put("label", item.getLabel());
                dataProvider.add(p);

            }

        }


        // The next button always comes last, after all item rows.
        HashMap<String, Object> nextButton = new HashMap<String, Object>();
        nextButton.put("type", "handover_protocol_input_next_button");
        dataProvider.add(nextButton);

        return dataProvider;
    }

    void setToolbarBackground(int col) {
        this.toolbar.setBackgroundColor(col);
    }

    protected void setToolbarTitle(String title) {
        // use the TextView instead of ActionBar.setTitle

        Typeface tfRegular = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        // The title goes into the layout's own TextView inside the toolbar, left-aligned and in
        // the regular font, which is loaded from assets again on each call.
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
        // SRC_ATOP keeps each icon's shape and alpha and paints it in the given color. Only
        // ImageButton children present at the time of the call are tinted.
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
        // Rebuilding here picks up any stored values and progress status that changed while this
        // screen was hidden.
        this.recListAdapter.updateDataProvider(this.generateDataProvider());
    }

    // The system back steps the completion back as the toolbar arrow does.
    @Override
    public void onBackPressed() {
        AppData.getInstance().mobileFormCompletion.prevPage();
        super.onBackPressed();
    }


    /**
     * Offers three choices: save (shows a wait dialog, then runs the save task with this
     * activity), leave without saving by returning to the completion's returnActivity, or cancel.
     */
    public void onClickClose() {

        MobileFormInputsViewActivity self = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setPositiveButton(R.string.closeSave, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // The choice dialog is closed before the wait dialog opens, so the two are never
                // on screen together.
                dialog.cancel();

                self.showLoadingCircle(MobileFormInputsViewActivity.this.getResources().getString(R.string.please_wait));

                new MobileFormController.SaveToDiskOperation_FNOL(self, MobileFormInputsViewActivity.this.getApplicationContext()).execute();
            }
        });

        builder.setNegativeButton(R.string.closeWithoutSave, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // FLAG_ACTIVITY_CLEAR_TOP finishes every activity above an existing returnActivity
                // instance in the task, which drops the form screens.
                Intent intent = new Intent(self, AppData.getInstance().mobileFormCompletion.returnActivity ).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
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

        // Creates a new dialog on each call, replacing the reference to any earlier one. A failure
        // from show is swallowed, so the caller carries on without the dialog.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);

        try {
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * key is the field name and value is the value, passed in that order to saveFormData.
     */
    public void onUpdateKeyValue(String key, String value) {


        // Stores the value under this page's idx; the list is not rebuilt here.
        AppData.getInstance().mobileFormCompletion.saveFormData(page.idx, key, value);

    }


    public void onClickContinue() {

        // The page advances only when validateCurrentPage returns no messages. Otherwise the
        // messages follow the invalid input label in a notice; for example, messages A and B give
        // the label, ": A, B, ".
        ArrayList<String> messages = AppData.getInstance().mobileFormCompletion.validateCurrentPage(this.page);

        if (messages.size() == 0) {

            AppData.getInstance().mobileFormCompletion.nextPage(this);

        } else {

            StringBuffer text = new StringBuffer();
            text.append(getResources().getString(R.string.invalid_input));
            text.append(": ");

            for (String s : messages) {
                text.append(s);
                text.append(", ");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.notice);
            builder.setMessage(text.toString());

            builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.create().show();

        }
    }

    /// DATE PICKER

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        // Starts from the current moment and replaces only year, month and day, so the time of day
        // drops out in the yyyy-MM-dd format. monthOfYear is zero-based, as Calendar.MONTH
        // expects.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, monthOfYear);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        String datetime = AppUtil.formatDate(c.getTime(), "yyyy-MM-dd");

        // Writes to the key remembered by onClickOpenDatePicker, then rebuilds the list so the row
        // shows the new date.
        AppData.getInstance().mobileFormCompletion.saveFormData(page.idx, this.currentDatePickerKey, datetime);
        this.recListAdapter.updateDataProvider(this.generateDataProvider());
    }

    public void onClickOpenDatePicker(String key) {

        // A null key clears the remembered key and opens nothing. Otherwise the picker starts at
        // the stored date, or at today when the value is missing, empty or not parseable.
        if (key != null) {

            this.currentDatePickerKey = key;

            Calendar c = Calendar.getInstance();

            FormCompletionPage completionPage = AppData.getInstance().mobileFormCompletion.getFormCompletionPage(page.idx);
            if (completionPage != null) {

                String dataValue = completionPage.getParamByName(currentDatePickerKey);

                if (dataValue != null && !("".equals(dataValue))) {
                    // Stored text is turned back into a date with AppUtil.mysqlDateStringToDate; a
                    // null result leaves the picker on today.
                    Date currentDate = AppUtil.mysqlDateStringToDate(dataValue);
                    if (currentDate != null) {
                        c.setTime(currentDate);
                    }
                }
            }

            DatePickerDialog datePickerDialog = new DatePickerDialog(this, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

            // Dates after the moment the dialog opens cannot be picked.
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());

            datePickerDialog.show();

        } else {

            this.currentDatePickerKey = null;
        }

    }

    /// TIME PICKER



    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {

        // Only hour and minute are replaced on the current time, and HH:mm gives a 24-hour value:
        // for example, hour 7 and minute 5 become "07:05".
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);

        String time = AppUtil.formatDate(c.getTime(), "HH:mm");

        AppData.getInstance().mobileFormCompletion.saveFormData(page.idx, this.currentTimePickerKey, time);
        this.recListAdapter.updateDataProvider(this.generateDataProvider());
    }

    public void onClickOpenTimePicker(String key) {

        if (key != null) {

            this.currentTimePickerKey = key;

            // The picker starts at 08:00 unless a stored value splits on ':' into exactly two
            // parts. "14:30" opens at 14 and 30, "14:30:00" keeps the default, and parts that are
            // not numbers make Integer.parseInt throw NumberFormatException.
            Integer hour = 8;
            Integer minute = 0;

            FormCompletionPage completionPage = AppData.getInstance().mobileFormCompletion.getFormCompletionPage(page.idx);
            if (completionPage != null) {
                String dataValue = completionPage.getParamByName( this.currentTimePickerKey );
                if (dataValue != null && !("".equals(dataValue)) && dataValue.contains(":")) {

                    String[] parts = dataValue.split(":");
                    if (parts.length == 2) {
                        hour = Integer.parseInt(parts[0]);
                        minute = Integer.parseInt(parts[1]);
                    }
                }
            }

            // The last argument true selects 24-hour mode, in line with the HH:mm value that
            // onTimeSet stores.
            TimePickerDialog timePickerDialog = new TimePickerDialog(this, this, hour, minute, true);
            timePickerDialog.show();

        } else {

            this.currentTimePickerKey = null;
        }

    }

}
