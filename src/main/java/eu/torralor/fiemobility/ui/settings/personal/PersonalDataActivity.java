/*
 * Builds the rows as maps from string keys to values, each with a "type" key naming the kind of
 * row, and hands the list to DefaultRecyclerViewAdapter together with both fonts. The list is
 * built once in onCreate from AppData's current user and its driverData. Later changes to AppData
 * show only when the screen is created again.
 */
package eu.torralor.fiemobility.ui.settings.personal;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.dao.User;
import eu.torralor.fiemobility.ui.util.CommonActivity;
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the current user's name and e-mail, then the other driver data columns the app profile
 * lists in DRIVER_FIELDS, one label / value row each.
 */
public class PersonalDataActivity extends CommonActivity {

    RecyclerView personalDataListView;
    DefaultRecyclerViewAdapter personalDataListAdapter;
    RecyclerView.LayoutManager mLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_data);

        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        setToolbarTitle(R.string.personal_data);
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        setIconColor(Color.parseColor("#3560AE"));

        Typeface fontRegular = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        Typeface fontLight = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.extralight.ttf");
        personalDataListView = (RecyclerView) findViewById(R.id.personalDataListView);
        // Declares that changes to the adapter's content do not alter the RecyclerView's own size.
        personalDataListView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        personalDataListView.setLayoutManager(mLayoutManager);
        personalDataListAdapter = new DefaultRecyclerViewAdapter(generateDataProvider(), fontRegular, fontLight, getApplicationContext(), this);
        personalDataListView.setAdapter(personalDataListAdapter);
    }

    /**
     * A thin row placed between two item rows. Every separator gets the same grey.
     */
    private HashMap<String, Object> generateSeparator() {
        HashMap<String, Object> separator = new HashMap<String, Object>();
        separator.put("type", "separator");
        separator.put("color", "#ebebeb");
        return separator;
    }

    private HashMap<String, Object> generateItem(String label, String value) {
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("type", "item_left_right");
        item.put("left", label);
        // A null value becomes an empty string, so the "right" entry is never null and the row
        // shows a blank value.
        item.put("right", value != null ? value : "");
        item.put("colorLeft", "#333333");
        item.put("colorRight", "#666666");
        return item;
    }

    /**
     * The order is: header, first name, last name, e-mail, then the remaining driver columns in
     * the order getDriverColumns gives them. A separator comes before every item row after the
     * first.
     */
    private ArrayList<HashMap<String, Object>> generateDataProvider() {
        ArrayList<HashMap<String, Object>> dataProvider = new ArrayList<HashMap<String, Object>>();
        User user = AppData.getInstance().currentUser;
        // Without a current user the list stays empty, without even the header.
        if (user == null) return dataProvider;

        HashMap<String, Object> header = new HashMap<String, Object>();
        header.put("type", "header");
        header.put("text", getResources().getString(R.string.account));
        dataProvider.add(header);

        dataProvider.add(generateItem(getResources().getString(R.string.first_name), user.getFirstName()));
        dataProvider.add(generateSeparator());
        dataProvider.add(generateItem(getResources().getString(R.string.last_name), user.getLastName()));
        dataProvider.add(generateSeparator());
        dataProvider.add(generateItem(getResources().getString(R.string.email), user.getEmail()));

        // the column keys are shown as their labels, e.g. "Cost_Center" as "Cost Center"; the
        // keys of the rows above are not repeated
        for (String column : AppData.getInstance().getDriverColumns()) {
            if ("Employee_First_Name".equals(column) || "Employee_Last_Name".equals(column) || "Driver_Email".equals(column)) continue;
            // The separator goes before each added row, so none trails the last row.
            dataProvider.add(generateSeparator());
            // Every underscore becomes a space, e.g. "Company_Car_Type" is shown as "Company Car
            // Type". A null from driverData shows as an empty value through generateItem.
            dataProvider.add(generateItem(column.replace("_", " "), user.driverData.get(column)));
        }
        return dataProvider;
    }
}
