/*
 * Shows one car's details and, for the chart tabs, data from eight separate loads. onCreate
 * resolves the car from AppData, builds the first rows and starts loadData, which fires eight
 * DataManager requests. Each callback stores its result in loaded, decrements pendingLoads and
 * rebuilds the whole row list, so the ANALYTICS and TOOLS tabs show a loading row until all eight
 * have answered, successfully or not. Tab switches, cost-setting changes and the add-mileage tool
 * only rebuild or navigate from data already loaded. onResume reloads everything when
 * AppData.carDetailNeedsRefresh is set.
 */
package eu.torralor.fiemobility.ui.cars;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.ToolsEntry;
import eu.torralor.fiemobility.data.dao.Car;
import eu.torralor.fiemobility.data.dao.Cost;
import eu.torralor.fiemobility.data.dao.DrivenDistance;
import eu.torralor.fiemobility.data.dao.FuelConsumption;
import eu.torralor.fiemobility.data.dao.Mileage;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.ui.util.CommonActivity;
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;
import eu.torralor.fiemobility.util.AppUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Detail screen of one car (extra "carId", a Long) with the tabs INFO (contract and car fields),
 * ANALYTICS (mileage, distance, consumption and cost charts) and TOOLS (add mileage).
 */
public class CarDetailActivity extends CommonActivity {

    /**
     * Expected to be "INFO", "ANALYTICS" or "TOOLS"; any other value leaves only the profile and
     * tab rows, or the loading row while loads are pending.
     */
    public String selectedTab = "INFO";

    // Read and changed by CostSettingsFragment.
    public String costPeriod = "MONTH";
    /**
     * The subset of allExpenseCodes that generateCost sums; it is reset to every code each time
     * the costs load finishes, so a choice made in the cost settings does not survive a reload.
     */
    public ArrayList<String> expenseCodesToDisplay = new ArrayList<String>();
    public ArrayList<String> allExpenseCodes = new ArrayList<String>();

    /**
     * Taken from the "carId" extra, -1 when the extra is absent.
     */
    private Long carId;
    private Car car;

    /**
     * Holds the rows; every change of state replaces the whole list through updateDataProvider
     * rather than editing single rows.
     */
    private DefaultRecyclerViewAdapter listAdapter;

    /**
     * Results of the eight loads by name. A failed load leaves its name out.
     */
    private HashMap<String, Object> loaded = new HashMap<String, Object>();
    /**
     * Loads still unanswered: loadData sets it to 8 and each callback lowers it by one, so it
     * reaches zero only after every request has called back.
     */
    private int pendingLoads = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BaseActivity's setContentView wraps the layout in the drawer and sets toolbar, which is
        // null before this call.
        setContentView(R.layout.activity_car_detail);

        // Replaces the drawer button with a back arrow that just closes this screen.
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setToolbarTitle(R.string.car);
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        // Called after the arrow is set, because setIconColor tints only the toolbar buttons that
        // exist at that moment.
        setIconColor(Color.parseColor("#3560AE"));

        carId = getIntent().getLongExtra("carId", -1);
        car = AppData.getInstance().findCarById(carId);
        // Finishing before any list is built means generateDataProvider never runs with a null
        // car; onResume checks car as well.
        if (car == null) {
            finish();
            return;
        }

        final Typeface typeRegular = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        final Typeface typeLight   = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.extralight.ttf");

        RecyclerView listView = (RecyclerView) findViewById(R.id.carDetailListView);
        listView.setLayoutManager(new LinearLayoutManager(this));
        // The first rows show the INFO tab, which needs none of the loads.
        listAdapter = new DefaultRecyclerViewAdapter(generateDataProvider(), typeRegular, typeLight, getApplicationContext(), this);
        listView.setAdapter(listAdapter);

        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();

        // SubmitMileageActivity sets the flag after a saved reading.
        if (car != null && AppData.getInstance().carDetailNeedsRefresh) {
            loadData();
        }
    }

    private void loadData() {
        // Cleared before the loads start, so a reading saved while they run sets the flag again
        // and triggers another reload on the next resume.
        AppData.getInstance().carDetailNeedsRefresh = false;
        loaded.clear();
        // Must equal the number of load calls below; with fewer callbacks the count never reaches
        // zero and the charts never replace the loading row.
        pendingLoads = 8;

        String id = carId.toString();
        // The country averages post the field "country": the user's country id.
        String countryId = AppData.getInstance().country != null ? AppData.getInstance().country.id.toString() : null;

        DataManager.getInstance().loadMileages(id, getApplicationContext(), storeAs("mileages"));
        DataManager.getInstance().loadDrivenDistances(id, getApplicationContext(), storeAs("distances"));
        DataManager.getInstance().loadFuelConsumptions(id, getApplicationContext(), storeAs("consumptions"));
        DataManager.getInstance().loadCosts(id, getApplicationContext(), storeAs("costs"));
        DataManager.getInstance().loadDrivenDistancesAverage(id, getApplicationContext(), storeAs("distanceAverage"));
        DataManager.getInstance().loadDrivenDistancesCountryAverage(countryId, getApplicationContext(), storeAs("distanceCompanyAverage"));
        DataManager.getInstance().loadFuelConsumptionAverage(id, getApplicationContext(), storeAs("consumptionAverage"));
        DataManager.getInstance().loadFuelConsumptionCountryAverage(countryId, getApplicationContext(), storeAs("consumptionCompanyAverage"));

        // Rebuilds at once so a chart or tools tab switches to the loading row straight away.
        listAdapter.updateDataProvider(generateDataProvider());
    }

    private GenericCallback storeAs(final String name) {
        return new GenericCallback() {
            @Override
            public void onSuccess(Object data) {
                // Null data on success is kept out like a failure, so list() and the averages
                // treat that name as absent.
                if (data != null) {
                    loaded.put(name, data);
                }
                // Runs on success and on error alike; otherwise a failed request would hold the
                // screen in the loading state.
                loadFinished(name);
            }

            @Override
            public void onError(Object error) {
                loadFinished(name);
            }
        };
    }

    private void loadFinished(String name) {
        if ("costs".equals(name)) {
            // All expense codes are shown until the user picks others in the cost settings.
            allExpenseCodes = AppUtil.getAvailableExpenseCodesFromList(this.<Cost>list("costs"));
            expenseCodesToDisplay = new ArrayList<String>(allExpenseCodes);
        } else if ("mileages".equals(name)) {
            // Oldest reading first, so the last one is the latest; one without a date comes first.
            Collections.sort(this.<Mileage>list("mileages"), new Comparator<Mileage>() {
                @Override
                public int compare(Mileage m1, Mileage m2) {
                    return Objects.toString(m1.informationDate, "").compareTo(Objects.toString(m2.informationDate, ""));
                }
            });
        }
        pendingLoads--;
        // Every finished load rebuilds, but the charts only appear once the count hits zero.
        listAdapter.updateDataProvider(generateDataProvider());
    }

    @SuppressWarnings("unchecked")
    private <T> ArrayList<T> list(String name) {
        return loaded.containsKey(name) ? (ArrayList<T>) loaded.get(name) : new ArrayList<T>();
    }

    public void onClickTabButton(String tab) {
        // Only rebuilds from data already loaded; switching tabs starts no request.
        selectedTab = tab;
        listAdapter.updateDataProvider(generateDataProvider());
    }

    public void openCostSettings() {
        CostSettingsFragment costSettings = new CostSettingsFragment();
        // The fragment gets this activity before showing, so it can read and change costPeriod and
        // expenseCodesToDisplay.
        costSettings.act = this;
        costSettings.show(getSupportFragmentManager(), "costSettings");
    }

    public void clickApplyCostChanges() {
        // generateCost reads costPeriod and expenseCodesToDisplay afresh, so a rebuild is enough
        // to apply new settings.
        listAdapter.updateDataProvider(generateDataProvider());
    }

    public void onClickTool(ToolsEntry entry) {
        // Only the add-mileage entry is handled; null or any other module is ignored.
        if (entry == null || !"ADD_MILEAGE".equals(entry.module)) {
            return;
        }
        ArrayList<Mileage> mileages = list("mileages");
        // "time" and "status" block the submission with a notice; any other result opens the
        // submit screen.
        String check = AppUtil.canSubmitMileage(car, mileages);
        if ("time".equals(check)) {
            showDialog(R.string.notice, R.string.mileage_submitted_recently);
        } else if ("status".equals(check)) {
            showDialog(R.string.notice, R.string.mileage_contract_not_running);
        } else {
            Intent intent = new Intent(this, SubmitMileageActivity.class);
            // Sent as a primitive long to match the getLongExtra read in onCreate.
            intent.putExtra("carId", carId.longValue());
            // The latest reading, last after the sort in loadFinished, is passed along; with no
            // readings both extras are left out.
            if (mileages.size() > 0) {
                Mileage latest = mileages.get(mileages.size() - 1);
                intent.putExtra("mileage", latest.mileage);
                intent.putExtra("infoDate", latest.informationDate);
            }
            startActivity(intent);
        }
    }

    /**
     * Every row is a map whose "type" key names the row kind; the other keys depend on that kind.
     */
    private HashMap<String, Object> row(String type) {
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("type", type);
        return item;
    }

    private HashMap<String, Object> header(int textRes) {
        HashMap<String, Object> header = row("header");
        header.put("text", getResources().getString(textRes));
        return header;
    }

    private ArrayList<HashMap<String, Object>> generateDataProvider() {
        ArrayList<HashMap<String, Object>> listToSet = new ArrayList<HashMap<String, Object>>();

        // The profile and tab rows come first on every tab.
        HashMap<String, Object> profile = row("car_profile");
        profile.put("top", car.getMainDescription());
        profile.put("sub", car.getValue("Reg_No"));
        profile.put("image", car.image);
        listToSet.add(profile);

        listToSet.add(row("car_tabs"));

        if ("INFO".equals(selectedTab)) {
            listToSet.add(generateDuration());

            // One separator and one label/value row per configured car column, with underscores
            // shown as spaces: "Reg_No" is labelled "Reg No".
            for (String key : AppData.getInstance().getCarColumns()) {
                HashMap<String, Object> separator = row("separator");
                separator.put("color", "#ebebeb");
                listToSet.add(separator);

                HashMap<String, Object> field = row("item_left_right");
                field.put("left", key.replace("_", " "));
                field.put("right", car.getValue(key));
                field.put("colorLeft", "#333333");
                field.put("colorRight", "#888888");
                listToSet.add(field);
            }
        } else if (pendingLoads > 0) {
            listToSet.add(row("loading"));
        } else if ("ANALYTICS".equals(selectedTab)) {
            listToSet.add(header(R.string.mileage));
            listToSet.add(generateMileages());
            listToSet.add(generateDistancePerMonth());
            listToSet.add(header(R.string.consumption));
            listToSet.add(generateConsumptionPerMonth());
            listToSet.add(generateConsumptionComparison());

            // The cost header carries the action that opens the cost settings, and the section
            // appears only when the app profile allows car costs.
            if (AppData.getInstance().canShowCarCost()) {
                HashMap<String, Object> costHeader = header(R.string.costs);
                costHeader.put("showSettings", true);
                costHeader.put("settingsAction", "CostSettings");
                listToSet.add(costHeader);
                listToSet.add(generateCost());
            }
        } else if ("TOOLS".equals(selectedTab)) {
            if (AppData.getInstance().canSubmitMileage()) {
                ToolsEntry addMileage = new ToolsEntry();
                addMileage.module = "ADD_MILEAGE";
                addMileage.image = R.drawable.module_cars;
                addMileage.title = getResources().getString(R.string.add_mileage);
                addMileage.info = getResources().getString(R.string.add_mileage_sub);

                HashMap<String, Object> tools = row("tools");
                tools.put("obj", addMileage);
                listToSet.add(tools);
            } else {
                HashMap<String, Object> empty = row("empty");
                empty.put("text", getResources().getString(R.string.no_information));
                listToSet.add(empty);
            }
        }

        return listToSet;
    }

    private HashMap<String, Object> generateDuration() {
        // Either date may fail to parse, in which case its label shows "-".
        Date start = AppUtil.mysqlDateStringToDate(car.getValue("Contract_Start_Date"));
        Date end = AppUtil.mysqlDateStringToDate(car.getValue("Contract_End_Date"));

        HashMap<String, Object> duration = row("duration");
        // Percent, truncated as on the car card: 0.357 gives 35.
        duration.put("progress", ((Double) (car.getContractDurationProgress() * 100)).intValue());
        duration.put("startLabel", start != null ? AppUtil.formatDate(start, "dd.MM.yyyy") : "-");
        duration.put("endLabel", end != null ? AppUtil.formatDate(end, "dd.MM.yyyy") : "-");
        // With the end still ahead, the remaining time is labelled, e.g. 45 days passed to
        // labelizeDateDiff plus the "remaining" text; an ended or unknown end shows the contract
        // duration caption instead.
        duration.put("progressSub", end != null && end.after(new Date())
                ? AppUtil.labelizeDateDiff(AppUtil.dateDiffInDays(new Date(), end), this) + " " + getResources().getString(R.string.remaining)
                : getResources().getString(R.string.Contract_Duration));
        return duration;
    }

    private HashMap<String, Object> generateMileages() {
        ArrayList<String> xValues = new ArrayList<String>();
        ArrayList<Entry> carMileages = new ArrayList<Entry>();
        // With no readings both stay at the Integer extremes and go to the row unchanged.
        Integer min = Integer.MAX_VALUE;
        Integer max = Integer.MIN_VALUE;

        for (Mileage m : this.<Mileage>list("mileages")) {
            // The marker shows the reading date it finds in the entry's data.
            carMileages.add(new Entry(m.mileage.floatValue(), xValues.size(), m.informationDate));
            xValues.add(m.informationDate);
            min = Math.min(min, m.mileage);
            max = Math.max(max, m.mileage);
        }

        HashMap<String, Object> mileages = row("mileages");
        mileages.put("xValues", xValues);
        mileages.put("carMileages", carMileages);
        mileages.put("contractMileages", new ArrayList<Entry>());
        mileages.put("min", min);
        mileages.put("max", max);
        return mileages;
    }

    private HashMap<String, Object> generateDistancePerMonth() {
        ArrayList<String> xValues = new ArrayList<String>();
        ArrayList<BarEntry> chartData = new ArrayList<BarEntry>();

        for (DrivenDistance dd : this.<DrivenDistance>list("distances")) {
            // Same index pairing as the mileage chart: each bar's x equals its period label's
            // position.
            chartData.add(new BarEntry(dd.distance.floatValue(), xValues.size()));
            xValues.add(dd.period);
        }

        HashMap<String, Object> distance = row("distance_per_month");
        distance.put("xValues", xValues);
        distance.put("chartData", chartData);
        distance.put("yourAverage", formatDistance("distanceAverage"));
        distance.put("companyAverage", formatDistance("distanceCompanyAverage"));
        return distance;
    }

    /**
     * A missing average shows "-"; otherwise 1234.6 is rounded to 1235, formatted without decimals
     * and followed by the country's unit, and trim drops the trailing space when there is no
     * country.
     */
    private String formatDistance(String name) {
        if (!loaded.containsKey(name)) {
            return "-";
        }
        String unit = AppData.getInstance().country != null ? AppData.getInstance().country.distanceUnit : "";
        return (AppUtil.formatNumber((double) Math.round((Double) loaded.get(name)), 0, true) + " " + unit).trim();
    }

    private HashMap<String, Object> generateConsumptionPerMonth() {
        ArrayList<String> xValues = new ArrayList<String>();
        ArrayList<BarEntry> chartData = new ArrayList<BarEntry>();
        // Starts at 0.0, so an empty list gives a maximum of 0 and negative values never lower it.
        Double max = 0.0;

        for (FuelConsumption fc : this.<FuelConsumption>list("consumptions")) {
            chartData.add(new BarEntry(fc.fuelConsumption.floatValue(), xValues.size()));
            xValues.add(fc.period);
            max = Math.max(max, fc.fuelConsumption);
        }

        HashMap<String, Object> consumption = row("consumption_per_month");
        consumption.put("xValues", xValues);
        consumption.put("chartData", chartData);
        consumption.put("max", max);
        return consumption;
    }

    private HashMap<String, Object> generateConsumptionComparison() {
        // Each value is "" (shown as "-") or numeric text.
        String stated = car.getFuelConsumption();

        HashMap<String, Object> comparison = row("consumption_comparison");
        // Each average is passed as the text of whatever object its load delivered, or "" when
        // that load is absent.
        comparison.put("yourAverage", loaded.containsKey("consumptionAverage") ? loaded.get("consumptionAverage").toString() : "");
        comparison.put("statedAverage", AppUtil.isDouble(stated) ? stated : "");
        comparison.put("companyAverage", loaded.containsKey("consumptionCompanyAverage") ? loaded.get("consumptionCompanyAverage").toString() : "");
        return comparison;
    }

    /**
     * One bar per costPeriod (e.g. "2024-03", "2024 Q1", "2024", or a single total) with the sum of
     * the gross amounts of the expense codes in expenseCodesToDisplay, oldest period first.
     */
    private HashMap<String, Object> generateCost() {
        // The TreeMap keeps period keys in text order, which gives oldest first for these formats:
        // "2024-03" before "2024-11", "2024 Q1" before "2024 Q2".
        TreeMap<String, Double> sums = new TreeMap<String, Double>();

        for (Cost cost : this.<Cost>list("costs")) {
            Date date = AppUtil.mysqlDateStringToDate(cost.expenseDate);
            // A cost whose date does not parse or whose code is not selected is left out of every
            // sum.
            if (date == null || !expenseCodesToDisplay.contains(cost.expenseCode)) {
                continue;
            }
            // Any costPeriod other than MONTH, QUARTER or YEAR puts every cost into one "total"
            // bar.
            String period = getResources().getString(R.string.total);
            if ("MONTH".equals(costPeriod)) {
                period = AppUtil.formatDate(date, "yyyy-MM");
            } else if ("QUARTER".equals(costPeriod)) {
                // The month number as text ("5" for May) is parsed and turned into a quarter by
                // getQuarterByMonth, prefixed by the year.
                period = AppUtil.formatDate(date, "yyyy") + " Q" + AppUtil.getQuarterByMonth(Integer.parseInt(AppUtil.formatDate(date, "M")));
            } else if ("YEAR".equals(costPeriod)) {
                period = AppUtil.formatDate(date, "yyyy");
            }
            // Costs in one period add up: gross amounts 100.0 and 50.5 dated March 2024 give
            // "2024-03" a bar of 150.5.
            sums.put(period, (sums.containsKey(period) ? sums.get(period) : 0.0) + cost.grossAmount);
        }

        ArrayList<String> xValues = new ArrayList<String>();
        ArrayList<BarEntry> chartData = new ArrayList<BarEntry>();
        for (Map.Entry<String, Double> sum : sums.entrySet()) {
            // As in the other charts, each bar's x index equals its label's position in xValues.
            chartData.add(new BarEntry(sum.getValue().floatValue(), xValues.size()));
            xValues.add(sum.getKey());
        }

        HashMap<String, Object> cost = row("car_cost");
        cost.put("xValues", xValues);
        cost.put("chartData", chartData);
        return cost;
    }
}
