/*
 * Lets the user pick a driver for a form page from the shared AppData.allDrivers list, filtered
 * live by a search field. onCreate reads the page, whose query becomes the load condition, and the
 * return type. It then builds the list and calls refreshContent, which requests drivers through
 * DataManager only while the shared list is empty. Each keystroke rebuilds the rows through
 * generateDataProvider and driverMatchesSearch. Tapping a driver row stores its id as "driverID"
 * in the active completion page and finishes, so the screen that opened the picker can read that
 * value when it resumes.
 */
package eu.torralor.fiemobility.ui.handover;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.dao.FormPage;
import eu.torralor.fiemobility.data.dao.User;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.ui.util.RecyclerItemClickListener;
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

public class HandoverProtocolDriverPickerActivity extends AppCompatActivity {

    public ProgressDialog progressDialog = null;
    public FormPage page = null;
    public Toolbar toolbar;

    /**
     * The page's query, passed to loadAllDrivers as its condition.
     */
    public String condition = "";

    /**
     * "mobile" when opened from a mobile form's driver page; the choice is then stored there.
     */
    public String returnType = "";

    @Inject
    SharedPreferences sharedPreferences;

    RecyclerView recView;
    RecyclerView.LayoutManager mLayoutManager;
    DefaultRecyclerViewAdapter recListAdapter;

    /**
     * Its text is read in every generateDataProvider call, so it must be bound before the first
     * list build.
     */
    public EditText searchField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.handover_protocol_driver_picker);
        ButterKnife.bind(this);

        // Bound first, because setupRecyclerView builds the initial rows from the search text.
        this.searchField = (EditText)findViewById(R.id.handoverProtocolDriverPickerSearchField);
        toolbar = (Toolbar)findViewById(R.id.handoverProtocolDriverPickerToolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandoverProtocolDriverPickerActivity.this.finish();
                HandoverProtocolDriverPickerActivity.this.overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
            }
        });

        setToolbarTitle(R.string.select_driver);
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        setIconColor(Color.parseColor("#3560AE"));

        // The page is required: its query is read here and its idx on every row tap.
        this.page = (FormPage)getIntent().getSerializableExtra("page");
        this.condition = this.page.query;
        if (this.getIntent().hasExtra("return_type")) {
            this.returnType = (String) this.getIntent().getSerializableExtra("return_type");
        }

        setupRecyclerView();
        // Runs before the text watcher is attached, so the first fill does not go through
        // afterTextChanged.
        refreshContent();

        this.searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {

                // update item list
                recListAdapter.updateDataProvider(generateDataProvider());
            }
        });
    }

    void setToolbarBackground(int color) {

        toolbar.setBackgroundColor(color);
    }

    protected void setToolbarTitle(int msgid) {

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        TextView title = (TextView)toolbar.findViewById(R.id.main_toolbar_title);
        title.setGravity(Gravity.LEFT);
        title.setText(msgid);
        title.setTypeface(tf);
    }

    protected void setToolbarTextColor(int color) {

        TextView title = (TextView)toolbar.findViewById(R.id.main_toolbar_title);
        title.setTextColor(color);
    }

    protected void setIconColor(final int color) {

        final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        for(int i = 0; i < toolbar.getChildCount(); ++i) {
            final View v = toolbar.getChildAt(i);
            if(v instanceof ImageButton) {
                ((ImageButton)v).setColorFilter(colorFilter);
            }
        }
    }

    public void hideLoadingCircle() {

        // There is no null check here; it is only called from refreshContent's callbacks, after
        // showLoadingCircle has created the dialog.
        progressDialog.dismiss();
    }

    public void showLoadingCircle(String msg) {

        // Creates a new dialog on each call and replaces the reference held in progressDialog.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);

        // Any exception from show() is ignored without a trace.
        try {
            progressDialog.show();
        }
        catch(Exception e) {
        }
    }

    private void setupRecyclerView() {

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        Typeface tfLight = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.extralight.ttf");

        recView = (RecyclerView) findViewById(R.id.handoverProtocolDriverPickerRecycler);
        recView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        recView.setLayoutManager(mLayoutManager);
        recListAdapter = new DefaultRecyclerViewAdapter(generateDataProvider(), tf, tfLight, getApplicationContext(), this);
        recView.setAdapter(recListAdapter);

        final HandoverProtocolDriverPickerActivity base = this;
        recView.addOnItemTouchListener(
                new RecyclerItemClickListener(getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {

                    // Row positions map straight onto the adapter's item list; only rows typed
                    // "handover_protocol_car_picker", the driver rows built below, react to a tap.
                    @Override public void onItemClick(View view, int position) {

                        HashMap<String, Object> map = recListAdapter.getItems().get(position);
                        if((map != null) && map.containsKey("type") && map.get("type").toString().equals("handover_protocol_car_picker")) {

                            // The id is read back from its string form, then stored as a string
                            // under "driverID" for this page's idx; that single entry is what the
                            // driver screen's refreshContent looks for.
                            Long driverID = Long.parseLong(map.get("id").toString());
                            if (base.returnType.equals("mobile")) {
                                AppData.getInstance().mobileFormCompletion.saveFormData(base.page.idx, "driverID", driverID.toString());
                            } else {
                                AppData.getInstance().handoverFormCompletion.saveFormData(base.page.idx, "driverID", driverID.toString());
                            }

                            //... and return to the driver details page
                            HandoverProtocolDriverPickerActivity.this.finish();
                            HandoverProtocolDriverPickerActivity.this.overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
                        }
                    }
                })
        );
    }

    private ArrayList<HashMap<String, Object>> generateDataProvider() {

        ArrayList<HashMap<String, Object>> array = new ArrayList<HashMap<String, Object>>();
        // Normalises the search text the same way driverMatchesSearch normalises names and
        // e-mails: lower case, trimmed, with spaces and hyphens removed. For example, "Anna-Marie
        // " becomes "annamarie" and matches a user named "Anna Marie".
        String search = this.searchField.getText().toString().toLowerCase().trim().replaceAll(" ", "").replaceAll("-", "");

        for(User user : AppData.getInstance().allDrivers) {

            if(this.driverMatchesSearch(user, search)) {

                HashMap<String, Object> driverRow = new HashMap<String, Object>();
                // Driver rows reuse the car picker row type with view "driver"; the name goes
                // under "reg" and the e-mail under "model".
                driverRow.put("type", "handover_protocol_car_picker");
                driverRow.put("view", "driver");
                driverRow.put("id", user.id);
                driverRow.put("reg", user.getName());
                driverRow.put("model", user.getEmail());

                array.add(driverRow);
            }
        }

        return array;
    }

    private Boolean driverMatchesSearch(User user, String search) {

        // Starts as true, so an empty or null search lets every driver through; otherwise the
        // driver matches when the normalised name or e-mail contains the text. For example, "ann"
        // matches the name "Anna Marie", normalised to "annamarie".
        Boolean result = true;

        if((search != null) && (!"".equals(search))) {

            String name  = user.getName().toLowerCase().trim().replaceAll(" ", "").replaceAll("-", "");
            String email = user.getEmail().toLowerCase().trim().replaceAll(" ", "").replaceAll("-", "");

            if(!name.toLowerCase().contains(search) && !email.toLowerCase().contains(search)) {
                result = false;
            }
        }

        return result;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Cancels a dialog that is still showing, so it does not outlive the activity's window.
        if((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    private void refreshContent() {

        // Requests drivers only while the shared list is empty; a non-empty list from an earlier
        // load is reused as is, without a new request for this page's condition.
        if(AppData.getInstance().allDrivers.size() == 0) {

            this.showLoadingCircle(getResources().getString(R.string.please_wait));

            final HandoverProtocolDriverPickerActivity base = this;
            DataManager.getInstance().loadAllDrivers(this.condition, getApplicationContext(), new GenericCallback() {

                // Success with or without a result, and failure too, all hide the circle and
                // rebuild the rows from AppData.allDrivers, so what appears depends only on what
                // that shared list holds afterwards.
                public void onSuccess(Object object) {

                    if(object != null) {

                        base.hideLoadingCircle();
                        recListAdapter.updateDataProvider(generateDataProvider());
                    }
                    else {

                        base.hideLoadingCircle();
                        recListAdapter.updateDataProvider(generateDataProvider());
                    }
                }

                public void onError(Object object) {

                    base.hideLoadingCircle();
                    recListAdapter.updateDataProvider(generateDataProvider());
                }
            });
        }
        else {
            // With a filled list no request is made and the rows are built from it straight away.
            recListAdapter.updateDataProvider(generateDataProvider());
        }
    }
}
