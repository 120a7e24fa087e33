/*
 * Shows the settings screen as a list of account and app-info entries and opens the matching
 * detail screen when an entry is tapped. generateDataProvider builds typed row maps (header, item,
 * separator) for DefaultRecyclerViewAdapter, and each tappable item carries a key.
 * setupRecyclerView attaches a touch listener that reads the tapped row's map back from the
 * adapter and dispatches on that key to onClickPersonalData, onClickPassword or onClickImprint.
 * onResume marks SETTINGS as the current module in AppData for the side drawer.
 */
package eu.torralor.fiemobility.ui.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.ui.BaseActivity;
import eu.torralor.fiemobility.ui.settings.imprint.ImprintActivity;
import eu.torralor.fiemobility.ui.settings.password.PasswordActivity;
import eu.torralor.fiemobility.ui.settings.personal.PersonalDataActivity;
import eu.torralor.fiemobility.ui.util.RecyclerItemClickListener;
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

public class SettingsActivity extends BaseActivity {


    RecyclerView settingListView;

    @Inject
    SharedPreferences sharedPreferences;

    DefaultRecyclerViewAdapter settingsListAdapter;
    RecyclerView.LayoutManager mLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ButterKnife.bind(this);

        this.setToolbarTitle(R.string.settings);
        this.setToolbarBackground(Color.parseColor("#F8F8F8"));
        this.setToolbarTextColor(Color.parseColor("#3560AE"));
        this.setIconColor(Color.parseColor("#3560AE"));

        setupRecyclerView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // handle side drawer
        if (!"SETTINGS".equals(AppData.getInstance().currentModule)) {
            // not set, update UI
            AppData.getInstance().currentModule = "SETTINGS";
            this.refreshDrawerUI(true);
        } else {
            this.refreshDrawerUI(false);
        }
    }

    /**
     * Sets up the settings item list
     */
    private void setupRecyclerView() {
        Typeface fontRegular = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        Typeface fontLight = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.extralight.ttf");
        this.settingListView = (RecyclerView) findViewById(R.id.settingsListView);
        this.settingListView.setHasFixedSize(true); // Improving Performance
        this.mLayoutManager = new LinearLayoutManager(this);
        this.settingListView.setLayoutManager(this.mLayoutManager);
        this.settingsListAdapter = new DefaultRecyclerViewAdapter(generateDataProvider(),
                fontRegular, fontLight, getApplicationContext(), this);
        this.settingListView.setAdapter(this.settingsListAdapter);
        // ----------------------------
        // On Click Item
        this.settingListView.addOnItemTouchListener(
                new RecyclerItemClickListener(getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    // The position indexes the adapter's item list directly, matching
                    // generateDataProvider's order: header 0, personal data 1, separator 2,
                    // password 3, header 4, imprint 5. Tapping position 3 reads the key PW and
                    // opens PasswordActivity.
                    @Override
                    public void onItemClick(View view, int position) {
                        // Handle Click Event on Cell
                        HashMap<String, Object> item = settingsListAdapter.getItems().get(position);
                        // 3. Item >{ "type": "item", "text": "..." }
                        if (item != null &&
                                item.containsKey("type") && item.get("type").toString().equals("item") &&
                                item.containsKey("key")) {
                            // Handle Click Event according to Key
                            String key = item.get("key").toString();
                            // Headers and separators have no key and a type other than item, so
                            // taps on them fall through; an unknown key is ignored as well.
                            if ("IMPRINT".equals(key)) {
                                onClickImprint();
                            } else if ("PW".equals(key)) {
                                onClickPassword();
                            } else if ("PERSONAL".equals(key)) {
                                onClickPersonalData();
                            }
                        }
                    }
                })
        );
    }

    /**
     * Each call builds a new map, so separator rows never share a map. The color is stored as a
     * hex string, not as a parsed int.
     */
    private HashMap<String, Object> generateSeparator() {
        HashMap<String, Object> dataSeparator = new HashMap<String, Object>();
        dataSeparator.put("type", "separator");
        dataSeparator.put("color", "#ebebeb");
        return dataSeparator;
    }

    /**
     * Builds the list items of the settings screen
     *
     * @return list of header, item and separator entries
     */
    private ArrayList<HashMap<String, Object>> generateDataProvider() {
        // Row order here sets the positions the click listener receives. Inserting or moving an
        // entry shifts every later position, but dispatch still works because it goes by key and
        // not by position.
        ArrayList<HashMap<String, Object>> dataObj = new ArrayList<HashMap<String, Object>>();
        // 1. Dataitem Header >{ "type": "header", "text": "..." }
        HashMap<String, Object> accountHeader = new HashMap<String, Object>();
        accountHeader.put("type", "header");
        accountHeader.put("text", this.getResources().getString(R.string.account));
        dataObj.add(accountHeader);

        // 2. Dataitem Item >{ "type": "item", "text": "..." }
        HashMap<String, Object> personalDataItem = new HashMap<String, Object>();
        personalDataItem.put("type", "item");
        personalDataItem.put("text", this.getResources().getString(R.string.personal_data));
        // The key, not the displayed text, drives navigation, so changing the string resource does
        // not change which screen opens.
        personalDataItem.put("key", "PERSONAL");
        dataObj.add(personalDataItem);
        // 1. line separator >{ "type": "separator", "color": "..." }
        dataObj.add(this.generateSeparator());
        // 2. Dataitem Item >{ "type": "item", "text": "..." }
        HashMap<String, Object> passwordItem = new HashMap<String, Object>();
        passwordItem.put("type", "item");
        passwordItem.put("text", this.getResources().getString(R.string.change_password));
        passwordItem.put("key", "PW");
        dataObj.add(passwordItem);
        // *******************************************************************
        // ---------------------------------------
        // 1. Dataitem Header >{ "type": "header", "text": "..." }
        HashMap<String, Object> appInfoHeader = new HashMap<String, Object>();
        appInfoHeader.put("type", "header");
        appInfoHeader.put("text", this.getResources().getString(R.string.app_info));
        dataObj.add(appInfoHeader);
        // 2. Dataitem Item >{ "type": "item", "text": "..." }
        HashMap<String, Object> imprintItem = new HashMap<String, Object>();
        imprintItem.put("type", "item");
        imprintItem.put("text", this.getResources().getString(R.string.imprint));
        imprintItem.put("key", "IMPRINT");
        dataObj.add(imprintItem);
        // ---------------------------------------
        return dataObj;
    }

    /**
     * onClickImprint
     */
    private void onClickImprint() {
        // CLEAR_TOP brings an existing ImprintActivity forward by finishing the activities above
        // it instead of stacking another copy. setFlags replaces any other flags on the intent.
        startActivity(
                new Intent(this, ImprintActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        );
    }

    /**
     * onClickPassword
     */
    private void onClickPassword() {
        // Same CLEAR_TOP launch as onClickImprint, here for PasswordActivity.
        startActivity(
                new Intent(this, PasswordActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        );
    }

    /**
     * onClickPersonalData
     */
    private void onClickPersonalData() {
        // Same CLEAR_TOP launch as onClickImprint, here for PersonalDataActivity.
        startActivity(
                new Intent(this, PersonalDataActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        );
    }


}
