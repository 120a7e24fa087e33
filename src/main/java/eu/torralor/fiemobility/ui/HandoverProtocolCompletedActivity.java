/*
 * Shows the list of completed handover forms and opens the PDF of a tapped form in an outside
 * viewer. On creation the list holds only a separator. A server load then starts, and once it
 * succeeds or fails the list is rebuilt from AppData's completed forms. A tap on a form row
 * fetches the HANDOVER_PDF document for that form's id. The Base64 content is written to a cache
 * file and passed to a viewer app through a FileProvider URI.
 */
package eu.torralor.fiemobility.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.dao.HandoverForm;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.DocumentModel;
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

public class HandoverProtocolCompletedActivity extends CommonActivity {

    @Inject SharedPreferences sharedPreferences;
    RecyclerView.LayoutManager mLayoutManager;
    RecyclerView handoverCompletedListView;
    DefaultRecyclerViewAdapter handoverCompletedListAdapter;

    /**
     * Stays false until the load callback runs. While it is false, generateDataProvider returns
     * only the leading separator, so the list shows nothing else until the request has finished.
     */
    private Boolean dataLoaded = false;
    /**
     * Passed as the filter to loadAllHandoverForms and never reassigned in this class.
     */
    private String cond = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handover_protocol_completed);
        ButterKnife.bind(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);

        // The back arrow finishes the activity and slides it out to the right, with no enter
        // animation for the screen beneath.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
            }
        });

        setToolbarTitle(R.string.completed_handover_form);
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        setIconColor(Color.parseColor("#3560AE"));

        this.setupRecyclerView();
    }

    private void setupRecyclerView() {

        Typeface ssp = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        Typeface sspLight = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.extralight.ttf");

        handoverCompletedListView = (RecyclerView) findViewById(R.id.handoverCompletedListView);
        // Tells RecyclerView that changes to the items do not resize the list view itself.
        handoverCompletedListView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        handoverCompletedListView.setLayoutManager(mLayoutManager);

        // The adapter starts with the separator-only list, because dataLoaded is still false at
        // this point.
        handoverCompletedListAdapter = new DefaultRecyclerViewAdapter(generateDataProvider(), ssp, sspLight, this.getApplicationContext(), this);
        handoverCompletedListView.setAdapter(handoverCompletedListAdapter);

        handoverCompletedListView.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
            public void onItemClick(View view, int position) {
                HashMap item = handoverCompletedListAdapter.getItems().get(position);
                // Rows alternate with separators, so a tap can land on a separator. Only maps
                // typed handover_protocol_done that carry an id open a document. With two forms
                // the list is [separator, form, separator, form, separator], and only positions 1
                // and 3 react.
                if (item != null && item.containsKey("type") && item.get("type").toString().equals("handover_protocol_done")) {
                    if (item.containsKey("id")) {
                        // The id is stored in the map as an Object, so it is parsed back from its
                        // string form.
                        Long tid = Long.parseLong(item.get("id").toString());
                        openHandoverDone(tid);
                    }
                }
            }
        }));


        showLoadingCircle(getResources().getString(R.string.please_wait));
        // Both outcomes mark the data as loaded and rebuild the list from AppData. After a failure
        // the list shows whatever completed forms AppData already holds.
        DataManager.getInstance().loadAllHandoverForms(cond, getApplicationContext(),new GenericCallback() {
            @Override public void onSuccess(Object response) {
                hideLoadingCircle();
                dataLoaded = true;
                handoverCompletedListAdapter.updateDataProvider(generateDataProvider());
            }
            @Override public void onError(Object error) {
                hideLoadingCircle();
                dataLoaded = true;
                handoverCompletedListAdapter.updateDataProvider(generateDataProvider());
            }
        });
    }

    /**
     * Each call returns a new map, so no two list entries share a separator instance.
     */
    private HashMap<String,Object> generateSeparator() {
        HashMap<String,Object> separator = new HashMap<String, Object>();
        separator.put("type", "separator");
        separator.put("color", "#ebebeb");
        return separator;

    }

    /**
     * Builds the adapter rows: a leading separator, then each completed form's row map followed by
     * a separator. This gives 2n+1 entries for n forms, or a single entry while dataLoaded is
     * false.
     */
    private ArrayList<HashMap<String,Object>> generateDataProvider() {

        ArrayList<HashMap<String,Object>> dataProvider = new ArrayList<HashMap<String, Object>>();
        dataProvider.add(generateSeparator());

        if (dataLoaded) {
            int len = AppData.getInstance().handoverFormsCompleted.size();
            for(int i = 0; i < len; i++)
            {
                HandoverForm frm = AppData.getInstance().handoverFormsCompleted.get(i);

                // createdAt is parsed by mysqlDatetimeStringToDate, and the resulting Date is
                // formatted below as day.month.year for display.
                Date d = AppUtil.mysqlDatetimeStringToDate(frm.createdAt);

                HashMap<String, Object> hfrm = new HashMap<String, Object>();
                hfrm.put("type", "handover_protocol_done");
                hfrm.put("id",frm.id);
                hfrm.put("created_at",AppUtil.formatDate(d,"dd.MM.yyyy"));
                hfrm.put("reg_no", frm.regNo);
                hfrm.put("type_label", frm.getTypeLabel(this.getApplicationContext()));
                hfrm.put("user1", frm.user1);
                hfrm.put("user2", frm.user2);
                hfrm.put("img", AppUtil.getMakeImage(frm.make,this.getApplicationContext()));
                dataProvider.add(hfrm);

                dataProvider.add(generateSeparator());
            }
        }
        return dataProvider;
    }


    /**
     * Fetches the form's PDF and opens it. On a load error the spinner is hidden and nothing else
     * happens. A response that is not a DocumentModel, or that has null or empty content, is
     * ignored in the same way.
     */
    private void openHandoverDone(Long formItemID) {
        showLoadingCircle(getResources().getString(R.string.loading_data));
        DataManager.getInstance().loadDocument("HANDOVER_PDF", formItemID.toString(),this.getApplicationContext(), new GenericCallback() {
            @Override public void onSuccess(Object response) {
                        hideLoadingCircle();

                        if (response != null && response instanceof DocumentModel) {
                            DocumentModel doc = (DocumentModel) response;
                            String base64Content = doc.getContent();

                            if (base64Content != null && !base64Content.equals("")) {
                                byte[] pdfAsBytes = Base64.decode(base64Content, Base64.DEFAULT);

                                File tempFile = null;

                                try {
                                    // Written to the cache dir so FileProvider can serve it. If
                                    // creating or writing fails, the stack trace is printed, a
                                    // partly written file is deleted and an error is shown instead
                                    // of the viewer.
                                    tempFile = File.createTempFile("news-att", "pdf", getApplicationContext().getCacheDir());
                                    try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                                        fos.write(pdfAsBytes);
                                    }
                                } catch(Exception e){
                                    e.printStackTrace();
                                    if (tempFile != null) {
                                        tempFile.delete();
                                    }
                                    showDialog(R.string.error, R.string.error_opening_doc);
                                }

                                // After a failure tempFile is either null or has been deleted by
                                // the catch above, and this check relies on that to skip the
                                // viewer.
                                if (tempFile != null && tempFile.exists()) {

                                    // getUriForFile needs a provider registered under this
                                    // authority whose configured paths cover the cache directory.
                                    Uri path = FileProvider.getUriForFile(getApplicationContext(), "eu.torralor.fiemobility", tempFile);
                                    Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                                    pdfIntent.setDataAndType(path, "application/pdf");
                                    pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    // The read grant lets the receiving app open the content URI,
                                    // because the cache file belongs to this app.
                                    pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                    try
                                    {
                                        startActivity(pdfIntent);
                                    }
                                    catch(ActivityNotFoundException e)
                                    {
                                        // Thrown when no installed app handles ACTION_VIEW for
                                        // application/pdf.
                                        e.printStackTrace();
                                        showDialog(R.string.error, R.string.no_app_found);
                                    }
                                    catch(Exception e)
                                    {
                                        e.printStackTrace();
                                        showDialog(R.string.error, R.string.error_opening_doc);
                                    }
                                }
                            }
                        }
                    }
            @Override public void onError(Object error) {
                hideLoadingCircle();
            }
        });
    }

}
