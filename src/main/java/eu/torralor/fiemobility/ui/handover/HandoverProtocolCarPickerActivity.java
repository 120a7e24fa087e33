/*
 * Lists the cars in AppData.allCars for one form page and records the picked one, then closes. The
 * "return_type" extra decides where the choice goes: "mobile" writes to mobileFormCompletion, and
 * anything else writes to handoverFormCompletion. The car id is saved under "carID" and its driver
 * id under "driverPreSelection" for the page's idx. If allCars is empty on open, the page's query
 * is sent to DataManager.loadAllCars, with the current user's id substituted for a placeholder,
 * and the list is rebuilt when the callback returns. Each edit of the search field filters the
 * list by registration number, ignoring case, spaces and dashes.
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
import eu.torralor.fiemobility.data.dao.Car;
import eu.torralor.fiemobility.data.dao.FormPage;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.ui.util.RecyclerItemClickListener;
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;
import eu.torralor.fiemobility.util.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

public class HandoverProtocolCarPickerActivity extends AppCompatActivity {
    public Toolbar toolbar;
    public EditText searchField;

    RecyclerView recView;
    RecyclerView.LayoutManager mLayoutManager;
    DefaultRecyclerViewAdapter recListAdapter;

    public ProgressDialog progressDialog = null;

    public FormPage page = null;

    /**
     * Starts as the page's query. refreshContent may replace the OWN_USER_ID_REPLACE token with
     * the current user's id.
     */
    public String condition = "";
    /**
     * Only the value "mobile" changes where a selection is written; every other value uses the
     * handover form completion.
     */
    public String returnType = "handover";

    @Inject
    SharedPreferences sharedPreferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.handover_protocol_car_picker);
        ButterKnife.bind(this);

        this.searchField = (EditText) this.findViewById(R.id.handoverProtocolCarPickerSearchField);

        toolbar = (Toolbar) findViewById(R.id.handoverProtocolCarPickerToolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
            }
        });

        // setup toolbar
        setToolbarTitle(R.string.select_car);
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        setIconColor(Color.parseColor("#3560AE"));

        page = (FormPage) getIntent().getSerializableExtra("page");
        // The "page" extra is dereferenced at once, so callers must always supply it.
        this.condition = page.query;

        if (this.getIntent().hasExtra("return_type")) {
            this.returnType = (String) this.getIntent().getSerializableExtra("return_type");
        }

        // setup the recyclerview
        setupRecyclerView();

        // Runs before the text watcher is added, so the initial fill does not come from a search
        // event.
        refreshContent();

        // on search
        this.searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit rebuilds the whole list from allCars with the current search text;
                // nothing is fetched from the network.
                recListAdapter.updateDataProvider(generateDataProvider());
            }
        });
    }

    /**
     * Fetches cars only while allCars is empty; otherwise the cached list is shown straight away.
     * For example, if the query contains OWN_USER_ID_REPLACE and the current user's id is 7, the
     * token becomes 7 before the request is sent.
     */
    private void refreshContent() {
        // get all cars and update

        if (AppData.getInstance().allCars.size() == 0) {
            // put the current user's id into the query
            if (this.condition.contains("OWN_USER_ID_REPLACE")) {
                this.condition = this.condition.replace("OWN_USER_ID_REPLACE", AppData.getInstance().currentUser.id.toString());
            }

            this.showLoadingCircle(getResources().getString(R.string.please_wait));

            final HandoverProtocolCarPickerActivity base = this;

            DataManager.getInstance().loadAllCars(this.condition, this.getApplicationContext(), new GenericCallback() {
                @Override
                public void onSuccess(Object carsResponse) {
                    // Both branches do the same thing: the list is rebuilt from whatever allCars
                    // now holds.
                    if (carsResponse != null) {
                        base.hideLoadingCircle();
                        recListAdapter.updateDataProvider(generateDataProvider());
                    } else {
                        base.hideLoadingCircle();
                        recListAdapter.updateDataProvider(generateDataProvider());
                    }
                }

                @Override
                public void onError(Object error) {
                    base.hideLoadingCircle();
                    recListAdapter.updateDataProvider(generateDataProvider());
                }
            });
        } else {
            recListAdapter.updateDataProvider(generateDataProvider());
        }
    }

    /**
     * Sets the toolbar background color
     *
     * @param colorFrom The color in such form: 0xffff33605d.
     **/
    void setToolbarBackground(int colorFrom) {
        toolbar.setBackgroundColor(colorFrom);
    }

    /**
     * Sets the toolbar title.
     *
     * @param title The resource id for the title text.
     **/
    protected void setToolbarTitle(int title) {
        Typeface source_sans_pro_regular = Typeface.createFromAsset(getAssets(),
                "fonts/source-sans-pro.regular.ttf");

        // The title is looked up by main_toolbar_title inside this toolbar.
        TextView toolbar_title_textview = (TextView) this.toolbar.findViewById(R.id.main_toolbar_title);
        toolbar_title_textview.setGravity(Gravity.LEFT);
        toolbar_title_textview.setText(title);
        toolbar_title_textview.setTypeface(source_sans_pro_regular);
    }

    /**
     * Sets the toolbar title text color.
     *
     * @param title The title text color in such form: 0xffff33605d.
     **/
    protected void setToolbarTextColor(int title) {
        TextView toolbar_title_textview = (TextView) this.toolbar.findViewById(R.id.main_toolbar_title);
        toolbar_title_textview.setTextColor(title);
    }

    /**
     * Sets the color of the toolbar icons.
     *
     * @param icon_color The icon color in such form: 0xffff33605d.
     **/
    protected void setIconColor(int icon_color) {
        final PorterDuffColorFilter TEXT_VIEW_PRESSED_FILTER = new PorterDuffColorFilter(icon_color, PorterDuff.Mode.SRC_ATOP);

        for (int i = 0; i < toolbar.getChildCount(); ++i) {
            View v = toolbar.getChildAt(i);

            if (v instanceof ImageButton) {
                ((ImageButton) v).setColorFilter(TEXT_VIEW_PRESSED_FILTER);
            }
        }
    }

    /**
     * Assumes showLoadingCircle created a dialog first; if progressDialog is still null this
     * throws.
     */
    public void hideLoadingCircle() {
        progressDialog.dismiss();
    }

    public void showLoadingCircle(String message) {
        // A new dialog replaces the field on each call, so hideLoadingCircle and onDestroy reach
        // only the most recent one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        try {
            // A failed show is ignored silently.
            progressDialog.show();
        } catch (Exception ex) {
        }
    }

    private void setupRecyclerView() {
        Typeface source_sans_pro_regular = Typeface.createFromAsset(getAssets(),
                "fonts/source-sans-pro.regular.ttf");
        Typeface source_sans_pro_extralight = Typeface.createFromAsset(getAssets(),
                "fonts/source-sans-pro.extralight.ttf");

        recView = (RecyclerView) findViewById(R.id.handoverProtocolCarPickerRecycler);
        recView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        recView.setLayoutManager(mLayoutManager);

        recListAdapter = new DefaultRecyclerViewAdapter(this.generateDataProvider(), source_sans_pro_regular, source_sans_pro_extralight, this.getApplicationContext(), this);
        recView.setAdapter(recListAdapter);

        final HandoverProtocolCarPickerActivity base = this;

        recView.addOnItemTouchListener(
                new RecyclerItemClickListener(getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        HashMap<String, Object> map = recListAdapter.getItems()
                                .get(position);

                        if (map != null && map.containsKey("type") && (map.get("type").toString()).equals("handover_protocol_car_picker")) {
                            // The row's "id" was filled from car.id in generateDataProvider, so
                            // its string form parses back to the same number.
                            Long carID = Long.parseLong(map.get("id").toString());

                            Car car = AppData.getInstance().findCarById(carID);

                            if (car != null) {
                                // Selects which form completion gets the choice. Both branches
                                // then store carID, set or remove driverPreSelection, and finish.
                                if (base.returnType.equals("mobile")) {
                                    AppData.getInstance().mobileFormCompletion.saveFormData(base.page.idx, "carID", carID.toString());
                                    // pre-select the car's driver
                                    Long driverID = car.getDriverID();
                                    if (driverID != null) {
                                        AppData.getInstance().mobileFormCompletion.saveFormData(base.page.idx, "driverPreSelection", driverID.toString());
                                    } else {
                                        // Removing the key makes sure a driver pre-selected for an
                                        // earlier car does not carry over to one that has no
                                        // driver.
                                        AppData.getInstance().mobileFormCompletion.removeFormData(base.page.idx, "driverPreSelection");
                                    }

                                    finish();
                                    overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);

                                } else {
                                    AppData.getInstance().handoverFormCompletion.saveFormData(base.page.idx, "carID", carID.toString());
                                    // pre-select the car's driver
                                    Long driverID = car.getDriverID();
                                    if (driverID != null) {
                                        AppData.getInstance().handoverFormCompletion.saveFormData(base.page.idx, "driverPreSelection", driverID.toString());
                                    } else {
                                        AppData.getInstance().handoverFormCompletion.removeFormData(base.page.idx, "driverPreSelection");
                                    }

                                    finish();
                                    overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
                                }
                            }
                        }
                    }
                })
        );
    }

    /**
     * Normalises the search text once, then builds a row for each matching car. For example, "
     * AB-12 " becomes "ab12". Cars without a system registration show their main description
     * instead, with an "ordered" label when the contract status is ORDERED in any case.
     */
    private ArrayList<HashMap<String, Object>> generateDataProvider() {
        ArrayList<HashMap<String, Object>> dataSet = new ArrayList<HashMap<String, Object>>();
        String search = this.searchField.getText().toString().toLowerCase().trim().replaceAll(" ", "").replaceAll("-", "");

        for (Car car : AppData.getInstance().allCars) {
            if (this.carMatchesSearch(car, search)) {
                HashMap carRow = new HashMap<String, Object>();
                carRow.put("type", "handover_protocol_car_picker");
                carRow.put("view", "car");
                carRow.put("id", car.id);
                carRow.put("img", AppUtil.getMakeImage(car.getMake(), getApplicationContext()));
                // check reg and model number
                if (car.getRegNoSystem().equals("")) {
                    if (car.getContractStatus().toUpperCase().equals("ORDERED")) {
                        carRow.put("reg", car.getMainDescription());
                        carRow.put("model", getResources().getString(R.string.ordered));
                    } else {
                        carRow.put("reg", car.getMainDescription());
                    }
                } else {
                    carRow.put("reg", car.getRegNoSystem());
                    carRow.put("model", car.getModel());
                }

                dataSet.add(carRow);
            }
        }

        return dataSet;
    }

    /**
     * Matches when the search is empty or null, or when the car's registration, normalised the
     * same way as the search, contains it as a substring. For example, "AB-123 C" becomes
     * "ab123c", which matches "b12". A car with an empty registration never matches a non-empty
     * search.
     */
    private Boolean carMatchesSearch(Car car, String trimmedLowerCaseSearch) {
        // no search at all
        if (trimmedLowerCaseSearch == null || "".equals(trimmedLowerCaseSearch)) {
            return true;
        }

        // check if reg no contains search
        if (car.getRegNoSystem().toLowerCase().trim().replaceAll(" ", "").replaceAll("-", "").contains(trimmedLowerCaseSearch))
            return true;

        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a dialog that is still showing so it does not outlive the activity's window.
        if (this.progressDialog != null && this.progressDialog.isShowing())
            this.progressDialog.cancel();
    }
}
