/*
 * An activity that lists the user's recently scanned driver licences and opens a chosen scan in an
 * external image viewer. onCreate first shows a list holding only a separator, then asks
 * DataManager for recent scans. When that call returns, it sets dataLoaded and rebuilds the rows
 * from AppData.getInstance().driverlicense. Tapping a licence row loads that document by id,
 * writes the decoded bytes to a temporary JPEG in the cache directory, and passes a FileProvider
 * URI to a viewer. showLoadingCircle and hideLoadingCircle share the progressDialog field.
 */
package eu.torralor.fiemobility.ui.driverlicense;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.DocumentModel;
import eu.torralor.fiemobility.retrofit.DriverLicenseModel;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.ui.util.CommonActivity;
import eu.torralor.fiemobility.ui.util.RecyclerItemClickListener;
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;
import eu.torralor.fiemobility.util.AppUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.inject.Inject;

public class RecentlyScanned extends CommonActivity {

    RecyclerView recentlyScannedListView;
    DefaultRecyclerViewAdapter recentlyScannedListAdapter;
    RecyclerView.LayoutManager mLayoutManager;

    @Inject
    SharedPreferences sharedPreferences;

    private ProgressDialog progressDialog;
    /**
     * Gate for generateDataProvider. While it is false the list holds a single separator, so the
     * first adapter build in setupRecyclerView does not read AppData.
     */
    private Boolean dataLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recently_scanned);
        ButterKnife.bind(this);

        setToolbarTitle(R.string.scanned_recently);
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        setIconColor(Color.parseColor("#3560AE"));

        setupRecyclerView();

        showLoadingCircle(getResources().getString(R.string.loading_data));

        // Success and error do the same thing. In both cases the list is rebuilt from AppData, so
        // after a failed call it shows whatever AppData already holds.
        DataManager.getInstance().recentlyScannedDriverLicense(getApplicationContext(), new GenericCallback() {
            @Override
            public void onSuccess(Object result) {
                hideLoadingCircle();
                dataLoaded = true;
                recentlyScannedListAdapter.updateDataProvider(generateDataProvider());
            }

            @Override
            public void onError(Object error){
                hideLoadingCircle();
                dataLoaded = true;
                recentlyScannedListAdapter.updateDataProvider(generateDataProvider());
            }
        });

    }

    private void setupRecyclerView() {
        Typeface typeRegular = Typeface.createFromAsset(this.getAssets(), "fonts/source-sans-pro.regular.ttf");
        Typeface typeLight = Typeface.createFromAsset(this.getAssets(), "fonts/source-sans-pro.extralight.ttf");

        recentlyScannedListView = (RecyclerView) findViewById(R.id.recentlyScannedListView);
        recentlyScannedListView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        recentlyScannedListView.setLayoutManager(mLayoutManager);

        recentlyScannedListAdapter = new DefaultRecyclerViewAdapter(generateDataProvider(), typeRegular, typeLight, getApplicationContext(), this);
        recentlyScannedListView.setAdapter(recentlyScannedListAdapter);

        recentlyScannedListView.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes the adapter's full item list, separators included. With
                // items [sep, dl0, sep, dl1, sep], position 3 is dl1 and position 2 is a
                // separator, which the type check rejects.
                HashMap<String, Object> item = recentlyScannedListAdapter.getItems().get(position);
                if (item != null && item.containsKey("type") && item.get("type").toString().equals("driverlicense")) {
                    if (item.containsKey("id")) {
                        openDriverLicense(item.get("id").toString());
                    }
                }
            }
        }));
    }



    /**
     * Public entry point that fetches one stored driver licence document and opens it. The loading
     * circle shown here is hidden by both callbacks before anything else happens.
     */
    public void openDriverLicense(String id) {
        showLoadingCircle(getResources().getString(R.string.loading_data));
        GenericCallback gc = new GenericCallback() {
            @Override
            public void onSuccess(Object result) {
                hideLoadingCircle();
                if (result != null && result instanceof DocumentModel) {
                    String fileContent = ((DocumentModel)result).getContent();
                    // A missing or empty document ends here silently; the circle is already
                    // hidden.
                    if (fileContent == null || "".equals(fileContent)) return;

                    byte[] decodedString = Base64.decode(fileContent, Base64.DEFAULT);
                    File tempFile = null;
                    try {
                        // createTempFile puts a unique part between the prefix and suffix, so each
                        // open writes a new file in the cache directory. Write errors are only
                        // printed.
                        tempFile = File.createTempFile("news-att", ".jpg", getApplicationContext().getCacheDir());
                        FileOutputStream fos = new FileOutputStream(tempFile);
                        fos.write(decodedString);
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (tempFile != null && tempFile.exists()) {
                        // The authority string must match a FileProvider declared in the manifest,
                        // or getUriForFile throws.
                        Uri path = FileProvider.getUriForFile(getApplicationContext(), "eu.torralor.fiemobility", tempFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(path, "image/*");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Lets the viewer app read the content URI, which it could not access
                        // otherwise.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            showDialog(R.string.error, R.string.no_app_found);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showDialog(R.string.error, R.string.error_opening_doc);
                        }
                    }
                }
            }

            @Override
            public void onError(Object error) {
                // A failed load only hides the circle and shows the user no message.
                hideLoadingCircle();
            }
        };

        DataManager.getInstance().loadDocument("DRIVER_LICENSE", id, getApplicationContext(), gc);
    }

    /**
     * Builds a divider row that the adapter draws in the colour #ebebeb.
     */
    private HashMap<String, Object> generateSeparator() {
        HashMap<String, Object> separatorItem = new HashMap<>();
        separatorItem.put("type", "separator");
        separatorItem.put("color", "#ebebeb");
        return separatorItem;
    }

    /**
     * Builds the adapter rows as separators alternating with licence rows, starting and ending
     * with a separator. n licences give 2n+1 items, so 2 licences give [sep, dl0, sep, dl1, sep],
     * and before dataLoaded the list is just [sep].
     */
    private ArrayList<HashMap<String, Object>> generateDataProvider() {
        ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        HashMap<String, Object> separatorItem;
        HashMap<String, Object> mainItem;

        separatorItem = generateSeparator();
        items.add(separatorItem);

        if (dataLoaded) {
            DriverLicenseModel dlModel;
            int size = AppData.getInstance().driverlicense.size();
            for(int i = 0; i < size; i++) {
                dlModel = AppData.getInstance().driverlicense.get(i);
                // created_at arrives as a MySQL datetime string and is shown as
                // day.month.four-digit year.
                Date createdAt = AppUtil.mysqlDatetimeStringToDate(dlModel.created_at);

                mainItem = new HashMap<>();
                mainItem.put("type", "driverlicense");
                // The id is stored in its raw form; the click handler turns it into a string with
                // toString before calling openDriverLicense.
                mainItem.put("id", dlModel.id);
                mainItem.put("created_at", AppUtil.formatDate(createdAt, "dd.MM.yyyy"));
                mainItem.put("attachment_filename", dlModel.attachment_filename);
                mainItem.put("controlled_status", dlModel.controlled_status);
                mainItem.put("controlled_comment", dlModel.controlled_comment);

                items.add(mainItem);

                separatorItem = generateSeparator();
                items.add(separatorItem);
            }
        }

        return items;
    }

    /**
     * Dismisses only the dialog created by the latest showLoadingCircle call. Calling this before
     * any show would dereference a null field.
     */
    @Override
    public void hideLoadingCircle() {
        progressDialog.dismiss();
    }

    @Override
    public void showLoadingCircle(String message) {
        // A new dialog is created on each call and replaces the field.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
