/*
 * Shows the drive-to-work screen as a list: one intro row, then one row per month, built from the
 * shared AppData drive-to-work data. Loading goes through DataManager, and both the success and
 * error callbacks end in listRefreshed. That method rebuilds the rows from whatever AppData holds
 * afterwards. Row view holders call back into this activity to edit the distance, close a month or
 * report the yearly limit. Each of these server actions shows the progress dialog and then reloads
 * the list.
 */
package eu.torralor.fiemobility.drivetowork;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.ui.util.CommonActivity;
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;
import eu.torralor.fiemobility.util.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

/**
 * DriveToWorkOverview Activity for displaying the different months for the drive to work,
 * including the date picker and the close button for each month.
 */
public class DriveToWorkOverviewActivity extends CommonActivity {

    @Inject
    SharedPreferences sharedPreferences;

    /**
     * Created lazily on the first showLoadingCircle call and reused after that.
     */
    public ProgressDialog progressDialog = null;

    RecyclerView recView;
    DefaultRecyclerViewAdapter driveToWorkAdapter;
    RecyclerView.LayoutManager mLayoutManager;
    SwipeRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.drive_to_work_overview);
        ButterKnife.bind(this);

        setToolbarTitle(R.string.drive_to_work);
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        setIconColor(Color.parseColor("#3560AE"));

        setupRecyclerView();
    }

    /**
     * The adapter starts with rows from the current AppData, which may be empty on the first open.
     * The first load then runs with the progress dialog; a pull-to-refresh reloads with only the
     * swipe spinner.
     */
    public void setupRecyclerView() {
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        Typeface tfLight = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.extralight.ttf");

        refreshLayout = findViewById(R.id.driveToWorkViewRecyclerSwipeRefreshLayout);

        recView = (RecyclerView) findViewById(R.id.driveToWorkViewRecycler);
        recView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        recView.setLayoutManager(mLayoutManager);

        // specify an adapter
        driveToWorkAdapter = new DefaultRecyclerViewAdapter(generateDataProvider(), tf, tfLight, getApplicationContext(), this);
        recView.setAdapter(driveToWorkAdapter);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // The swipe spinner stays visible until listRefreshed turns it off.
                refreshLayout.setRefreshing(true);
                // Passing false avoids a progress dialog on top of the swipe spinner.
                loadData(false);
            }
        });

        loadData(true);
    }

    /**
     * Each row is a map whose "type" key names the row kind: the intro row first, then the months
     * in list order. When AppData has no drive-to-work data, the list is empty.
     */
    private ArrayList<HashMap<String, Object>> generateDataProvider() {
        ArrayList<HashMap<String, Object>> res = new ArrayList<>();
        // One lock icon instance is shared by all month rows.
        final Drawable lockIcon = getResources().getDrawable(R.drawable.ic_baseline_lock_24);

        if(AppData.getInstance().driveToWorkData != null) {
            Typeface tfLight = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.extralight.ttf");
            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");

            HashMap<String, Object> topMessage = new HashMap<String, Object>();
            topMessage.put("type", "drivetowork_top");
            topMessage.put("label", AppData.getInstance().driveToWorkData.intro);
            topMessage.put("font", tfLight);
            topMessage.put("fontBold", tf);
            res.add(topMessage);

            for (DriveToWorkDataItem it : AppData.getInstance().driveToWorkData.items) {
                HashMap<String, Object> obj = new HashMap<>();
                obj.put("type", "drivetowork_month");
                obj.put("item", it);
                obj.put("font", tfLight);
                obj.put("fontBold", tf);
                // Stores precomputed label text, such as "3 days", not the list of days.
                obj.put("days", getDaysLabel(it));
                obj.put("icon", lockIcon);
                res.add(obj);
            }
        }

        return res;
    }

    /**
     * Uses the singular only for exactly one day. A size of 0 or 3 gives "0 " or "3 " plus the
     * plural string, and a null item gives "-".
     */
    public String getDaysLabel(
            DriveToWorkDataItem it
    ) {
        if(it != null) {
            if (it.days.size() == 1) {
                return "1 " + getResources().getString(R.string.day);
            } else {
                return "" + it.days.size() + " " + getResources().getString(R.string.days);
            }
        } else {
            return "-";
        }
    }

    /**
     * The callback ignores its result and just rebuilds from AppData. Error and success take the
     * same path, so the spinner and dialog are always cleared.
     */
    public void loadData(
            Boolean showLoading
    ) {
        if(showLoading) {
            showLoadingCircle(getResources().getString(R.string.please_wait));
        }

        DataManager.getInstance().loadDriveToWorkList(getApplicationContext(), new GenericCallback() {
            @Override
            public void onSuccess(Object res) {
                listRefreshed();
            }

            @Override
            public void onError(Object res) {
                listRefreshed();
            }
        });
    }

    /**
     * Stops both loading indicators, then replaces the adapter rows with a fresh build from
     * AppData.
     */
    public void listRefreshed() {
        refreshLayout.setRefreshing(false);
        hideLoadingCircle();
        driveToWorkAdapter.updateDataProvider(generateDataProvider());
    }

    /**
     * called from ViewHolder
     */
    public void onClickEditMileage() {
        // Prefills the field with the current distance, or leaves it empty when there is no data
        // or no distance.
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.Work_Distance_KM);

        String mileage = "";
        if(AppData.getInstance().driveToWorkData != null && AppData.getInstance().driveToWorkData.distanceToWork != null) {
            mileage = "" + AppData.getInstance().driveToWorkData.distanceToWork;
        }

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(mileage);
        input.setRawInputType(Configuration.KEYBOARD_12KEY);
        alert.setView(input);

        alert.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Passes the raw text on; saveNewDistance decides whether it is usable.
                saveNewDistance(input.getText().toString());
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // NOTHING
            }
        });

        alert.show();
    }

    public void saveNewDistance(
            String mileageInKm
    ) {
        // Input that is not an integer, such as an empty field, is dropped silently, with no
        // request and no dialog.
        if(AppUtil.isInteger(mileageInKm)) {
            showLoadingCircle(getResources().getString(R.string.please_wait));
            DataManager.getInstance().saveDriveToWorkDistance(mileageInKm, getApplicationContext(), new GenericCallback() {
                @Override
                public void onSuccess(Object res) {
                    // Reloads on both outcomes, so the shown distance is whatever the reloaded
                    // data holds.
                    loadData(true);
                }

                @Override
                public void onError(Object res) {
                    loadData(true);
                }
            });
        }
    }

    /**
     * Reuses the single dialog and only updates its message. Any exception from show is printed
     * and swallowed, so the caller goes on.
     */
    @Override
    public void showLoadingCircle(String msg)
    {
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(msg);

        try {
            progressDialog.show();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * If no dialog was ever created, the null access throws inside the try and is caught, so the
     * call does nothing.
     */
    @Override
    public void hideLoadingCircle()
    {
        try {
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Called from ViewHolder.
     */
    public void onClickCloseMonth(
            final Integer month,
            final Integer year
    ) {
        // Only the submit button goes on to doCloseMonth. The month and year are final so the
        // listener can use them.
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.close);
        alert.setMessage(R.string.confirm_close_month);

        alert.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                doCloseMonth(month, year);
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // NOTHING
            }
        });

        alert.show();
    }

    /**
     * The dialog stays up through the reload: loadData(true) shows the same dialog again, and
     * listRefreshed hides it.
     */
    private void doCloseMonth(
            Integer month,
            Integer year
    ) {
        showLoadingCircle(getResources().getString(R.string.please_wait));

        DataManager.getInstance().closeDriveToWork(month, year, getApplicationContext(), new GenericCallback() {
            @Override
            public void onSuccess(Object res) {
                loadData(true);
            }

            @Override
            public void onError(Object res) {
                loadData(true);
            }
        });
    }

    /**
     * Called from ViewHolder when the user has reached the limit
     * for his drive to work so he can't add any more dates.
     */
    public void hasReachedLimit()
    {
        // A notice with a single button, which just dismisses it.
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.notice);
        alert.setMessage(R.string.drive_to_work_limit_reached);
        alert.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // NOTHING
            }
        });
        alert.show();
    }

}
