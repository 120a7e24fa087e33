/*
 * Dialog for choosing how car costs are shown: one period out of MONTH, QUARTER, YEAR and TOTAL,
 * and a set of expense codes with an ALL toggle. The settings live on the host CarDetailActivity
 * in costPeriod, expenseCodesToDisplay and allExpenseCodes. Each tap changes that state, then
 * generateDataProvider rebuilds the full row list so every checked flag is derived again. The top
 * button dismisses the dialog and asks the activity to apply the changes.
 */
package eu.torralor.fiemobility.ui.cars;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.ui.util.RecyclerItemClickListener;
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

public class CostSettingsFragment extends DialogFragment {

    @Inject
    SharedPreferences sharedPreferences;
    private DefaultRecyclerViewAdapter listAdapter;
    private RecyclerView listView;
    private RecyclerView.LayoutManager mLayoutManager;
    private Button topButton;
    /**
     * Must be set before the dialog is shown: onCreateView, generateDataProvider and the tap
     * handler all read and write its cost fields.
     */
    public CarDetailActivity act;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.fragment_cost_settings, container);

        listView = (RecyclerView)view.findViewById(R.id.costSettingsListView);
        topButton = (Button)view.findViewById(R.id.topButton);

        // The window takes 90% of each screen dimension, truncated, so a 1080×1920 screen gives a
        // 972×1728 dialog.
        int width  = (int)(getResources().getDisplayMetrics().widthPixels * 0.9);
        int height = (int)(getResources().getDisplayMetrics().heightPixels * 0.9);
        getDialog().getWindow().setLayout(width, height);

        final Typeface typeRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/source-sans-pro.regular.ttf");
        final Typeface typeLight   = Typeface.createFromAsset(getContext().getAssets(), "fonts/source-sans-pro.extralight.ttf");

        topButton.setTypeface(typeRegular);

        topButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every toggle has already been written to act, so clickApplyCostChanges only needs to
            // read the current settings.
            dismiss();
            act.clickApplyCostChanges();
            }
        });

        listView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(act);
        listView.setLayoutManager(mLayoutManager);

        final ArrayList<HashMap<String, Object>>list = generateDataProvider();

        listAdapter = new DefaultRecyclerViewAdapter(list, typeRegular, typeLight, getContext(),act);

        listView.setAdapter(listAdapter);

        listView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Positions index the rows from the last updateDataProvider call; header and
                // separator rows are not "item_toggle", so taps on them do nothing.
                HashMap<String,Object> itemMap = listAdapter.getItems().get(position);

                if (itemMap != null && itemMap.containsKey("type")) {
                    String type = itemMap.get("type").toString();

                    if (type.equals("item_toggle")) {
                        if (itemMap.containsKey("key_type")) {
                            String keyType = itemMap.get("key_type").toString();

                            // Single choice: costPeriod becomes the tapped key, and rebuilding the
                            // rows leaves exactly that period checked.
                            if ("PERIOD".equals(keyType)) {
                                act.costPeriod = itemMap.get("key").toString();

                                listAdapter.updateDataProvider(generateDataProvider());
                                listAdapter.notifyDataSetChanged();
                            } else if ("CODE".equals(keyType)) {
                                String key = itemMap.get("key").toString();

                                // ALL works like a switch based on counts: with 5 of 5 codes
                                // selected it clears the selection, and with 3 of 5 it selects a
                                // new list holding all 5 codes. Because that list is new, later
                                // adds and removes do not change allExpenseCodes.
                                if ("ALL".equals(key)) {
                                    if (act.expenseCodesToDisplay.size() == act.allExpenseCodes.size()) {
                                        act.expenseCodesToDisplay = new ArrayList<String>();
                                    } else {
                                        act.expenseCodesToDisplay = new ArrayList<String>(act.allExpenseCodes);
                                    }
                                } else {
                                    // Any other code toggles its own membership; remove(Object)
                                    // drops the first matching entry.
                                    if (act.expenseCodesToDisplay.contains(key)) {
                                        act.expenseCodesToDisplay.remove(key);
                                    } else {
                                        act.expenseCodesToDisplay.add(key);
                                    }
                                }

                                // The rebuild also updates the ALL row, so adding the last missing
                                // code shows ALL checked.
                                listAdapter.updateDataProvider(generateDataProvider());
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }));

        return view;
    }

    /**
     * Thin divider row drawn in the given color between list entries.
     */
    private HashMap<String,Object> generateSeparator() {
        HashMap<String,Object> item = new HashMap<String, Object>();
        item.put("type","separator");
        item.put("color","#ebebeb");

        return item;
    }

    /**
     * Row order: a header, then the four period toggles with separators between them, then the
     * expense header, then ALL, then for each code a separator and its toggle. Each toggle carries
     * type, key_type (PERIOD or CODE), key, text and checked, and the tap handler reads these
     * back. No separator is added between TOTAL and the expense header.
     */
    private ArrayList<HashMap<String,Object>> generateDataProvider() {

        final ArrayList<HashMap<String, Object>> listToSet = new ArrayList<HashMap<String, Object>>();

        HashMap<String, Object> header = new HashMap<String, Object>();
        header.put("type", "header");
        header.put("text", getResources().getString(R.string.display_costs_by));

        listToSet.add(header);

        listToSet.add(generateSeparator());

        HashMap<String, Object> month = new HashMap<String, Object>();
        month.put("type", "item_toggle");
        month.put("key_type", "PERIOD");
        month.put("key", "MONTH");
        month.put("text", getResources().getString(R.string.month));
        // costPeriod must not be null, since equals is called on it.
        month.put("checked", act.costPeriod.equals("MONTH"));

        listToSet.add(month);

        listToSet.add(generateSeparator());

        HashMap<String, Object> quarter = new HashMap<String, Object>();
        quarter.put("type", "item_toggle");
        quarter.put("key_type", "PERIOD");
        quarter.put("key", "QUARTER");
        quarter.put("text", getResources().getString(R.string.quarter));
        quarter.put("checked", act.costPeriod.equals("QUARTER"));

        listToSet.add(quarter);

        listToSet.add(generateSeparator());

        HashMap<String, Object> year = new HashMap<String, Object>();
        year.put("type", "item_toggle");
        year.put("key_type", "PERIOD");
        year.put("key", "YEAR");
        year.put("text", getResources().getString(R.string.year));
        year.put("checked", act.costPeriod.equals("YEAR"));

        listToSet.add(year);

        listToSet.add(generateSeparator());

        HashMap<String, Object> total = new HashMap<String, Object>();
        total.put("type", "item_toggle");
        total.put("key_type", "PERIOD");
        total.put("key", "TOTAL");
        total.put("text", getResources().getString(R.string.total));
        total.put("checked", act.costPeriod.equals("TOTAL"));

        listToSet.add(total);

        HashMap<String, Object> headerExpenseCodes = new HashMap<String, Object>();
        headerExpenseCodes.put("type", "header");
        headerExpenseCodes.put("text", getResources().getString(R.string.display_expense_types));

        listToSet.add(headerExpenseCodes);

        listToSet.add(generateSeparator());

        HashMap<String, Object> allOption = new HashMap<String, Object>();
        allOption.put("type", "item_toggle");
        allOption.put("key_type", "CODE");
        allOption.put("key", "ALL");
        allOption.put("text", getResources().getString(R.string.all));
        // ALL is checked when the selected list holds as many entries as allExpenseCodes.
        allOption.put("checked", act.expenseCodesToDisplay.size() == act.allExpenseCodes.size());

        listToSet.add(allOption);

        HashMap<String, Object> option = null;

        // Each code appears as its raw value, used both as key and as label text.
        for (String expenseCode : act.allExpenseCodes) {
            listToSet.add(generateSeparator());

            option = new HashMap<String, Object>();
            option.put("type", "item_toggle");
            option.put("key_type", "CODE");
            option.put("key", expenseCode);
            option.put("text", expenseCode);
            option.put("checked", act.expenseCodesToDisplay.contains(expenseCode));

            listToSet.add(option);
        }

        return listToSet;
    }
}
