/*
 * Shows the car-selection page of the mobile form completion held in AppData.mobileFormCompletion.
 * DefaultRecyclerViewAdapter renders a status row with the completion's progress and a car row
 * from a list of key/value maps. The page comes from the "page" intent extra. refreshContent reads
 * that page's stored params and, when a carID is present, loads the car and then its driver,
 * rebuilding the list after each outcome. onResume repeats this, so a car picked in
 * HandoverProtocolCarPickerActivity (opened by onClickEdit) appears on return. Back steps call
 * prevPage, onClickContinue calls nextPage only once a car is loaded, and onClickClose offers
 * saving or leaving the form.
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
import eu.torralor.fiemobility.data.dao.Car;
import eu.torralor.fiemobility.data.dao.FormCompletionPage;
import eu.torralor.fiemobility.data.dao.FormPage;
import eu.torralor.fiemobility.data.dao.MobileFormController;
import eu.torralor.fiemobility.data.dao.User;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.ui.handover.HandoverProtocolCarPickerActivity;
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;
import eu.torralor.fiemobility.util.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

public class MobileFormCarActivity extends AppCompatActivity {

    @Inject
    SharedPreferences sharedPreferences;

    /**
     * Toolbar that is associated
     * with this activity to display
     * the form title.
     */
    public Toolbar toolbar;

    /**
     * Set only by loadCar's callbacks. While it is null the car row shows a prompt and
     * onClickContinue refuses to advance.
     */
    public Car car = null;
    /**
     * Driver of car as loaded by loadDriver; it stays null when the car has no driver ID or the
     * lookup fails, and the row then omits the driver name.
     */
    public User driver = null;

    RecyclerView recView;
    RecyclerView.LayoutManager mLayoutManager;

    /**
     * Built once in setupRecyclerView; each later change replaces its whole data provider through
     * updateDataProvider.
     */
    DefaultRecyclerViewAdapter recListAdapter;

    /**
     * One dialog, created lazily by showLoadingCircle and reused for every wait.
     */
    public ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.handover_protocol_car_view);

        ButterKnife.bind(this);

        //UI Setup
        toolbar = findViewById(R.id.handoverProtocolCarViewToolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as onBackPressed: the completion steps back, then the activity closes with
                // a slide-out to the right.
                AppData.getInstance().mobileFormCompletion.prevPage();
                finish();
                overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
            }
        });

        ImageView right = findViewById(R.id.handover_toolbar_right_button);
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickClose();
            }
        });

        // Requires mobileFormCompletion to be set in AppData before this activity starts; its form
        // supplies the title.
        setToolbarTitle(AppData.getInstance().mobileFormCompletion.form.getTitle());
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        // Runs after setNavigationIcon, so the navigation button already exists among the
        // toolbar's children and gets the tint.
        setIconColor(Color.parseColor("#3560AE"));

        //Get extras from intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // page must be set before setupRecyclerView and refreshContent below, which both read
            // it; without the extra it stays null.
            page = (FormPage)getIntent().getSerializableExtra("page");
        }

        setupRecyclerView();

        refreshContent();
    }

    private void setupRecyclerView() {
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        Typeface fontLight = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.extralight.ttf");

        recView = (RecyclerView)findViewById(R.id.handoverProtocolCarViewRecycler);
        recView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        recView.setLayoutManager(mLayoutManager);

        // car is still null at this point, so the first list shows the select-car prompt until
        // loadCar finishes.
        recListAdapter = new DefaultRecyclerViewAdapter(generateDataProvider(), font, fontLight, getApplicationContext(), this);
        recView.setAdapter(recListAdapter);
    }

    /*
    Toolbar customization.
     */
    void setToolbarBackground(int color) {
        toolbar.setBackgroundColor(color);
    }
    protected void setToolbarTitle(String title) {
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        TextView tvTitle = (TextView)toolbar.findViewById(R.id.handover_toolbar_title);
        tvTitle.setGravity(Gravity.LEFT);
        tvTitle.setText(title);
        tvTitle.setTypeface(typeFace);
    }
    protected void setToolbarTextColor(int color) {
        TextView tvTitle = (TextView)toolbar.findViewById(R.id.handover_toolbar_title);
        tvTitle.setTextColor(color);
    }
    protected void setIconColor(int color) {
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        // Only direct children that are ImageButtons are tinted; SRC_ATOP keeps each icon's shape
        // and replaces its colour.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            final View v = toolbar.getChildAt(i);
            if(v instanceof ImageButton){
                ((ImageButton)v).setColorFilter(filter);
            }
        }
    }

    /**
     * Rebuilt from scratch on every call so it reflects the current car, driver and completion
     * status; rows come out as separator, progress, car.
     */
    private ArrayList<HashMap<String, Object>> generateDataProvider() {
        ArrayList<HashMap<String, Object>> dataProvider = new ArrayList<HashMap<String, Object>>();

        dataProvider.add(generateSeparator());

        /* STATUS BAR */
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("type", "handover_protocol_progress");
        item.put("status", AppData.getInstance().mobileFormCompletion.getStatusLabel());
        item.put("pct", AppData.getInstance().mobileFormCompletion.getStatusPercentage());
        item.put("name", page.getTitle());
        dataProvider.add(item);

        /* SELECT CAR */
        HashMap<String, Object> carItem = new HashMap<String, Object>();
        carItem.put("type", "handover_protocol_car");
        // Model, make image and driver are added only together with a car; with no car the row
        // carries just type and reg.
        if (car != null) {
            carItem.put("reg", car.getRegNoSystem());
            carItem.put("model", car.getModel());
            carItem.put("img", AppUtil.getMakeImage(car.getMake(), getApplicationContext()));

            if (driver != null) {
                carItem.put("driver", driver.getName());
            }
        }
        else {
            // Here reg holds the resource id of the prompt string, not a registration text.
            carItem.put("reg", R.string.please_select_car);
        }
        dataProvider.add(carItem);

        return dataProvider;
    }

    private HashMap<String, Object> generateSeparator() {
        HashMap<String, Object> separator = new HashMap<String, Object>();
        separator.put("type", "separator");
        separator.put("color", "#ebebeb");
        return separator;
    }

    /**
     * Runs each time the activity comes back to the front, including after the car picker started
     * by onClickEdit closes, so params stored in the meantime are read and the car is reloaded.
     */
    @Override
    protected void onResume() {
        super.onResume();

        refreshContent();
    }

    // The system back steps the completion back as the toolbar arrow does.
    @Override
    public void onBackPressed() {
        // The completion steps back before the default handling closes the activity.
        AppData.getInstance().mobileFormCompletion.prevPage();
        super.onBackPressed();
    }

    public void onClickClose() {
        // Captured because inside the listeners "this" refers to the anonymous class.
        final MobileFormCarActivity base = this;

        androidx.appcompat.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.closeSave, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                dialogInterface.cancel();

                showLoadingCircle(getResources().getString(R.string.please_wait));

                // Saving is handed to a separate operation that receives this activity and the
                // application context; this handler only puts up the waiting dialog.
                new MobileFormController.SaveToDiskOperation_FNOL(base, getApplicationContext()).execute();
            }
        });
        builder.setNegativeButton(R.string.closeWithoutSave, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                // Leaving without saving returns to the activity recorded in the completion.
                // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above it if it is already in the
                // task, this one included.
                Intent intent = new Intent(base, AppData.getInstance().mobileFormCompletion.returnActivity).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                base.startActivity(intent);
            }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                dialogInterface.cancel();
            }
        });
        builder.setTitle(R.string.close);

        // Get the AlertDialog from create()
        final androidx.appcompat.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * The form page this activity edits, taken from the intent; its idx selects the stored
     * completion page and its title names the progress row.
     */
    public FormPage page = null;

    /**
     * Dismisses the dialog if it is showing. Any exception is caught, including progressDialog
     * still being null.
     */
    public void hideLoadingCircle() {
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLoadingCircle(String message) {
        // The dialog is created on first use and reused afterwards, so a later call only changes
        // the message.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }

        progressDialog.setMessage(message);
        // Any exception from show is printed and swallowed, so callers carry on without a visible
        // dialog.
        try {
            progressDialog.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClickEdit() {
        Intent intent = new Intent(this, HandoverProtocolCarPickerActivity.class);
        // The picker gets the same page plus the return_type marker "mobile"; when it closes,
        // onResume reloads the car from the page params.
        intent.putExtra("page", page);
        intent.putExtra("return_type", "mobile");

        this.startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    public void onClickContinue() {
        // Advancing needs a loaded car; a selection whose load failed leaves car null and gets the
        // notice instead.
        if (car != null) {
            AppData.getInstance().mobileFormCompletion.nextPage(this);
        }
        else {
            androidx.appcompat.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.notice);
            builder.setMessage(R.string.please_select_car);

            builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    dialogInterface.cancel();
                }
            });

            // Get the AlertDialog from create()
            final androidx.appcompat.app.AlertDialog dialog = builder.create();

            dialog.show();
        }
    }

    public void refreshContent() {
        // Reads the stored answers for this page by its idx. With no stored page, no params or no
        // carID value, the current car and driver stay as they are and nothing is loaded.
        FormCompletionPage completionPage = AppData.getInstance().mobileFormCompletion.getFormCompletionPage(page.idx);
        if (completionPage != null && completionPage.params.size() > 0) {
            if (completionPage.params.containsKey("carID")) {
                if (completionPage.params.get("carID") != null) {
                    // The stored carID is text parsed to a Long: "42" loads car 42, while
                    // non-numeric text makes Long.parseLong throw NumberFormatException.
                    loadCar(Long.parseLong(completionPage.params.get("carID")));
                }
            }
        }
    }

    private void loadCar(Long carId) {
        // When the car has a driver the circle stays up across both requests; whichever callback
        // ends the chain hides it.
        showLoadingCircle(getResources().getString(R.string.please_wait));

        final MobileFormCarActivity base = this;

        DataManager.getInstance().loadCar(carId.toString(), this.getApplicationContext(), new GenericCallback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    base.car = (Car)data;

                    // The loaded car is added to AppData.allCarsSingle only when findCarById knows
                    // no car with that id, so repeated refreshes add no duplicates.
                    if (AppData.getInstance().findCarById(base.car.id) == null) {
                        AppData.getInstance().allCarsSingle.add(base.car);
                    }

                    // With a driver ID the list rebuild waits for loadDriver; without one the row
                    // is rebuilt now with no driver name.
                    Long driverID = base.car.getDriverID();
                    if (driverID != null) {
                        loadDriver(driverID, base);
                    }
                    else {
                        base.driver = null;
                        base.hideLoadingCircle();

                        recListAdapter.updateDataProvider(generateDataProvider());
                    }
                }
                else {
                    // A null result and an error both clear car and driver, so the row falls back
                    // to the prompt and Continue is refused.
                    base.car = null;
                    base.driver = null;
                    base.hideLoadingCircle();

                    recListAdapter.updateDataProvider(generateDataProvider());
                }
            }

            @Override
            public void onError(Object data) {
                base.car = null;
                base.driver = null;
                base.hideLoadingCircle();

                recListAdapter.updateDataProvider(generateDataProvider());
            }
        });
    }

    /**
     * Takes base explicitly so its callbacks set the driver on the same activity that started
     * loadCar.
     */
    private void loadDriver(Long driverId, MobileFormCarActivity base) {
        DataManager.getInstance().loadDriver(driverId.toString(), this.getApplicationContext(), new GenericCallback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    base.driver = (User)data;
                    base.hideLoadingCircle();

                    recListAdapter.updateDataProvider(generateDataProvider());
                }
                else {
                    // A missing driver still leaves the car shown; only the driver name is
                    // omitted.
                    base.driver = null;
                    base.hideLoadingCircle();

                    recListAdapter.updateDataProvider(generateDataProvider());
                }
            }

            @Override
            public void onError(Object data) {
                base.driver = null;
                base.hideLoadingCircle();

                recListAdapter.updateDataProvider(generateDataProvider());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A dialog still showing is cancelled so it does not outlive the activity's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }
}
