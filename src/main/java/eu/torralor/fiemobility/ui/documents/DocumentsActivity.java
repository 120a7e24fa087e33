/*
 * Lists documents in a RecyclerView and opens a document's attachment when its row is tapped.
 * onCreate styles the toolbar through the CommonActivity helpers and builds the adapter while
 * dataLoaded is false, so the list starts with a single separator row. It then calls
 * DataManager.refreshDocuments. On success or error alike, dataLoaded is set and the rows are
 * rebuilt from AppData.documents. onResume records this screen as the current module and refreshes
 * the drawer.
 */
package eu.torralor.fiemobility.ui.documents;

import android.app.ProgressDialog;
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
import eu.torralor.fiemobility.data.dao.PortalContentItem;
import eu.torralor.fiemobility.data.dao.PortalContentItemAttachment;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.ui.util.CommonActivity;
import eu.torralor.fiemobility.ui.util.RecyclerItemClickListener;
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

public class DocumentsActivity extends CommonActivity {
    @Inject SharedPreferences sharedPreferences;
    RecyclerView documentsListView;
    RecyclerView.LayoutManager mLayoutManager;
    DefaultRecyclerViewAdapter documentsListAdapter;
    private ProgressDialog progressDialog;
    /**
     * Gates generateDataProvider: until a refresh callback runs, only a separator row is produced.
     */
    private Boolean dataLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documents);
        ButterKnife.bind(this);

        setToolbarTitle(R.string.documents);
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        setIconColor(Color.parseColor("#3560AE"));
        setupRecyclerView();

        // Shown before the request starts and hidden by both callbacks.
        showLoadingCircle(getResources().getString(R.string.loading_data));
        DataManager.getInstance().refreshDocuments(
            getApplicationContext(),
            new GenericCallback() {
                @Override
                public void onSuccess(Object data) {
                    hideLoadingCircle();
                    dataLoaded = true;
                    documentsListAdapter.updateDataProvider(generateDataProvider());
                }
                @Override
                public void onError(Object error) {
                    hideLoadingCircle();
                    // An error still renders the list, built from whatever AppData.documents holds
                    // at that moment.
                    dataLoaded = true;
                    documentsListAdapter.updateDataProvider(generateDataProvider());
                }
            }
        );
    }

    private void setupRecyclerView() {
        Typeface fontRegular = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        Typeface fontLight = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.extralight.ttf");

        /* setup recycler view */
        documentsListView = (RecyclerView) findViewById(R.id.documentsListView);
        // Tells the RecyclerView that its own size does not depend on the adapter's contents.
        documentsListView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        documentsListView.setLayoutManager(mLayoutManager);

        // specify an adapter
        documentsListAdapter = new DefaultRecyclerViewAdapter(generateDataProvider(), fontRegular, fontLight, getApplicationContext(), this);
        documentsListView.setAdapter(documentsListAdapter);

        documentsListView.addOnItemTouchListener(
                new RecyclerItemClickListener(getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        // The position indexes the adapter's rows, separators included, so the
                        // type check below ignores taps on separators.
                        HashMap dataItem = documentsListAdapter.getItems().get(position);
                        if (dataItem != null) {
                            if (dataItem.containsKey("type") && dataItem.get("type").toString().equals("item")) {
                                if (dataItem.containsKey("obj") && dataItem.get("obj") instanceof  PortalContentItem) {
                                    PortalContentItem contentItem = (PortalContentItem) dataItem.get("obj");
                                    if (contentItem != null) {
                                        // Only items with an attachment named "doc" respond to a
                                        // tap; all others do nothing.
                                        PortalContentItemAttachment pca = contentItem.getAttachmentByName("doc");
                                        if (pca != null) {
                                            openDoc(pca);
                                        }
                                    }
                                }
                            }
                        }
                    }
                })
        );
    }

    /**
     * Builds a separator row map carrying its type and colour for the adapter; a new map is
     * created on each call.
     */
    private HashMap<String, Object> generateSeparator() {
        HashMap<String, Object> dataItem;
        dataItem = new HashMap();
        dataItem.put("type", "separator");
        dataItem.put("color", "#ebebeb");
        return dataItem;
    }

    /**
     * Produces a separator, then each document followed by a separator. Two documents give five
     * rows: separator, document 0, separator, document 1, separator. Item rows carry "type",
     * "text" and the document itself under "obj" for the click handler.
     */
    private ArrayList<HashMap<String, Object>> generateDataProvider() {
        ArrayList<HashMap<String, Object>> returnValue = new ArrayList<>();
        HashMap<String, Object> dataItem;

        returnValue.add(generateSeparator());

        if (this.dataLoaded) {
            // The count is read once, while each element is fetched again from AppData.documents
            // inside the loop.
            int nr = AppData.getInstance().documents.size();
            for (int i = 0; i < nr; i++) {
                PortalContentItem dbItem = AppData.getInstance().documents.get(i);
                dataItem = new HashMap();
                dataItem.put("type", "item");
                dataItem.put("text", dbItem.title);
                dataItem.put("obj", dbItem);
                returnValue.add(dataItem);

                returnValue.add(generateSeparator());
            }
        }
        return returnValue;
    }

    @Override
    public void hideLoadingCircle() {
        progressDialog.dismiss();
    }
    @Override
    public void showLoadingCircle(String message) {
        // Replaces the previous dialog reference on each call, so hideLoadingCircle dismisses only
        // the latest one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes true only when arriving from a different module, after switching currentModule to
        // "DOCUMENTS". When already in this module it passes false.
        if (!"DOCUMENTS".equals(AppData.getInstance().currentModule)) {
            AppData.getInstance().currentModule = "DOCUMENTS";
            refreshDrawerUI(true);
        } else {
            refreshDrawerUI(false);
        }
    }
}
