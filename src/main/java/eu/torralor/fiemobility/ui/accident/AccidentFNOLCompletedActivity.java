/*
 * Lists the user's FNOL mobile forms in two groups: drafts saved on the device, which are pending,
 * and forms already submitted, which are done. Each group is turned into row maps for a
 * DefaultRecyclerViewAdapter. The list first shows only a separator. Then loadAllMobileForms is
 * called, and on success or error the rows are rebuilt from AppData.mobileFormsTemp and
 * AppData.fnolFormsCompleted. Tapping a done row downloads that form's PDF, writes it to a cache
 * file and passes it to a viewer app. Tapping a pending row opens a dialog that edits the draft
 * through MobileFormController or removes it and saves the remaining drafts to disk.
 */
package eu.torralor.fiemobility.ui.accident;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.dao.MobileFormCompletion;
import eu.torralor.fiemobility.data.dao.MobileFormController;
import eu.torralor.fiemobility.data.dao.TempForm;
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

public class AccidentFNOLCompletedActivity extends CommonActivity  {

    /**
     * Holds the row maps built by generateDataProvider. The click listener reads them by adapter
     * position, so positions count separator rows as well.
     */
    DefaultRecyclerViewAdapter fnolCompletedListAdapter;
    RecyclerView fnolCompletedListView;
    RecyclerView.LayoutManager mLayoutManager;
    /**
     * Stays false until loadAllMobileForms calls back. While it is false, generateDataProvider
     * returns only the leading separator.
     */
    private Boolean dataLoaded = false;
    private String cond = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fnol_completed);

        ButterKnife.bind(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The back arrow finishes with a slide-out to the right, which mirrors the slide_in_right
        // used when AccidentOverviewActivity opens this screen.
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
            }
        });

        setToolbarTitle(R.string.completed_handover_form);
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        setIconColor(Color.parseColor("#3560AE"));

        setupRecyclerView();
    }

    private void setupRecyclerView() {
        Typeface medium = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        Typeface small = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.extralight.ttf");
        fnolCompletedListView = (RecyclerView) findViewById(R.id.fnolCompletedListView);
        fnolCompletedListView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        fnolCompletedListView.setLayoutManager(mLayoutManager);

        // The first data provider is built before loading starts, so with dataLoaded still false
        // the list holds a single separator row.
        fnolCompletedListAdapter = new DefaultRecyclerViewAdapter(generateDataProvider(), medium, small, getApplicationContext(), this);

        fnolCompletedListView.setAdapter(fnolCompletedListAdapter);
        final AccidentFNOLCompletedActivity base = this;
        fnolCompletedListView.addOnItemTouchListener(
                new RecyclerItemClickListener(getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        // Separator rows have type "separator" and match neither branch below, so
                        // tapping one does nothing.
                        HashMap<String, Object> selItem = fnolCompletedListAdapter.getItems().get(position);
                        Long id;
                        String localId;
                        if (null != selItem) {
                            if (selItem.containsKey("type")) {
                                String selType = selItem.get("type").toString();
                                if (selType.equals("handover_protocol_done") && selItem.containsKey("id")) {
                                    // A done row stores the completed form's id object. It is
                                    // converted back with toString and parseLong, so the id must
                                    // print as a whole number.
                                    id = Long.parseLong(selItem.get("id").toString());
                                    openCompletedForm(id);
                                } else if (selType.equals("handover_protocol_pending")) {
                                    // A pending row's id is the draft's localId string.
                                    // onClickTempItem uses it to find the draft again in AppData.
                                    localId = selItem.get("id").toString();
                                    base.onClickTempItem(localId);
                                }
                            }
                        }
                    }
                })
        );

        // The circle stays up until one of the two callbacks below hides it.
        showLoadingCircle(getResources().getString(R.string.please_wait));
        DataManager.getInstance().loadAllMobileForms("FNOL", getApplicationContext(), new GenericCallback() {
            @Override
            public void onSuccess(Object result) {
                hideLoadingCircle();
                dataLoaded = true;
                // Both callbacks set dataLoaded and rebuild the rows, so after an error the list
                // still shows whatever AppData already holds.
                fnolCompletedListAdapter.updateDataProvider(generateDataProvider());
            }

            @Override
            public void onError(Object result) {
                hideLoadingCircle();
                dataLoaded = true;
                fnolCompletedListAdapter.updateDataProvider(generateDataProvider());
            }
        });
    }

    /**
     * A separator row is added first and after every entry, so n forms give 2n+1 rows. For
     * example, 2 drafts and 1 completed form give 7 rows, with drafts at positions 1 and 3 and the
     * completed form at 5.
     */
    private HashMap<String, Object> generateSeparator(){
        HashMap<String, Object> split = new HashMap<>();
        split.put("type", "separator");
        split.put("color", "#ebebeb");
        return split;
    }

    @Inject
    SharedPreferences sharedPreferences;

    /**
     * Every entry row has the keys type, id, created_at and type_label. Done rows also carry
     * reg_no and img.
     */
    private ArrayList<HashMap<String, Object>> generateDataProvider() {

        int formCount;

        Resources res = getApplicationContext().getResources();
        // The string resource is found by its name, "not_submitted", through getIdentifier. It
        // becomes the type_label of every pending row.
        String defaultCondition = res.getString(res.getIdentifier("not_submitted", "string", getApplicationContext().getPackageName()));

        ArrayList<HashMap<String, Object>> output = new ArrayList<>();
        output.add(generateSeparator());

        if (dataLoaded) {
            TempForm item;

            formCount = AppData.getInstance().mobileFormsTemp.size();

            Date date;
            for (int i = 0; i < formCount; i++) {
                item = AppData.getInstance().mobileFormsTemp.get(i);
                // A draft's localId is parsed as a MySQL datetime string, so the localId also
                // serves as the draft's creation time shown in the list.
                date = AppUtil.mysqlDatetimeStringToDate(item.localId);
                HashMap<String, Object> entry = new HashMap<>();
                entry.put("type", "handover_protocol_pending");
                entry.put("id", item.localId);
                // The date is shown as day.month.year, with two-digit day and month and a
                // four-digit year.
                entry.put("created_at", AppUtil.formatDate(date, "dd.MM.yyyy"));
                entry.put("type_label", defaultCondition);
                output.add(entry);
                output.add(generateSeparator());
            }

            // Drafts are listed first, then completed forms, each group in the order AppData holds
            // them.
            formCount = AppData.getInstance().fnolFormsCompleted.size();
            MobileFormCompletion completedForm;

            for (int i = 0; i < formCount; i++) {
                completedForm = AppData.getInstance().fnolFormsCompleted.get(i);
                date = AppUtil.mysqlDatetimeStringToDate(completedForm.createdAt);
                HashMap<String, Object> entry = new HashMap<>();
                entry.put("type", "handover_protocol_done");
                entry.put("id", completedForm.id);
                entry.put("created_at", AppUtil.formatDate(date, "dd.MM.yyyy"));
                entry.put("reg_no", completedForm.regNo);
                entry.put("type_label", completedForm.type);
                // The row image is chosen from the vehicle make by AppUtil.getMakeImage.
                entry.put("img", AppUtil.getMakeImage(completedForm.make, getApplicationContext()));
                output.add(entry);
                output.add(generateSeparator());
            }
        }

        return output;
    }

    /**
     * Requests the document type "MOBILE_FORM_PDF_en" for the given completion id. The circle is
     * hidden first in both callbacks.
     */
    private void openCompletedForm(Long id) {
        showLoadingCircle(getResources().getString(R.string.loading_data));
        DataManager.getInstance().loadDocument("MOBILE_FORM_PDF_en", id.toString(), getApplicationContext(), new GenericCallback() {
            @Override
            public void onSuccess(Object result) {
                hideLoadingCircle();
                DocumentModel dm;
                // If the result is not a DocumentModel, or its content is null or empty, nothing
                // further happens.
                if (null != result && result instanceof  DocumentModel) {
                    dm = (DocumentModel)result;
                    String data = dm.getContent();
                    if ( null != data && !"".equals(data)) {

                        // The content is Base64 text, which is decoded here to the raw bytes
                        // written to the file.
                        byte[] decodedString = Base64.decode(data, Base64.DEFAULT);
                        File tempFile = null;
                        try {
                            // The temporary file goes in the app's cache directory, with a name
                            // built by createTempFile from the given prefix and suffix.
                            tempFile = File.createTempFile("news-att", "pdf", getApplicationContext().getCacheDir());

                            // try-with-resources closes the stream even when write throws. Any
                            // failure reaches the catch below.
                            try (FileOutputStream f = new FileOutputStream(tempFile)) {
                                f.write(decodedString);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // A file that could not be written is not opened.
                            tempFile = null;
                            AccidentFNOLCompletedActivity.this.showDialog(R.string.error, R.string.error_opening_doc);
                        }

                        if ( null != tempFile && tempFile.exists() ) {
                            // The authority string must match the FileProvider the app declares,
                            // and that provider must cover the cache directory for a URI to be
                            // produced.
                            Uri path = FileProvider.getUriForFile(getApplicationContext(), "eu.torralor.fiemobility", tempFile);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(path, "application/pdf");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Grants the receiving app read access to the content URI; without it
                            // the viewer cannot read the cache file.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            try
                            {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                                AccidentFNOLCompletedActivity.this.showDialog(R.string.error, R.string.no_app_found);
                            } catch (Exception e) {
                                e.printStackTrace();
                                AccidentFNOLCompletedActivity.this.showDialog(R.string.error, R.string.error_opening_doc);
                            }
                        }
                    }
                }

            }

            @Override
            public void onError(Object result) {
                // On error only the circle is hidden, and no message is shown.
                hideLoadingCircle();
            }
        });
    }

    /**
     * Shows a three-button dialog for one draft: edit, remove or cancel. localID is the draft's
     * localId taken from the tapped row.
     */
    private void onClickTempItem(final String localID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AccidentFNOLCompletedActivity base = this;
        builder.setPositiveButton(R.string.edit, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (AppData.getInstance().mobileFormsTemp.size() > 0) {
                    // The row position cannot serve as a list index because separators are
                    // interleaved, so the draft is looked up by its localId. Only a non-negative
                    // index is used.
                    Integer index = AppData.getInstance().findMobileFormByIndexLocalId(localID);
                    if (index >= 0) {
                        TempForm item = AppData.getInstance().mobileFormsTemp.get(index);
                        if (null != item) {
                            MobileFormController mfController = new MobileFormController();
                            // The controller gets clones of the draft's completion and form rather
                            // than the objects held in mobileFormsTemp, and it keeps the draft's
                            // localId.
                            mfController.formCompletion = item.formCompletion.clone();
                            mfController.form = item.form.clone();
                            mfController.localId = item.localId;
                            mfController.returnActivity = AccidentFNOLCompletedActivity.class;
                            // The controller is stored in AppData before show is called, the same
                            // order used in AccidentOverviewActivity.onFormLoaded_FNOL.
                            AppData.getInstance().mobileFormCompletion = mfController;
                            mfController.show(base);
                        }
                    }
                }
            }
        });

        builder.setNegativeButton(R.string.remove, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                if (AppData.getInstance().mobileFormsTemp.size() > 0) {
                    int position = AppData.getInstance().findMobileFormByIndexLocalId(localID);
                    if (position >= 0) {
                        TempForm entry = AppData.getInstance().mobileFormsTemp.get(position);
                        if (null != entry) {
                            // The draft is first removed from the in-memory list, then the save
                            // task is started with this activity and the application context.
                            AppData.getInstance().mobileFormsTemp.remove(position);
                            showLoadingCircle(AccidentFNOLCompletedActivity.this.getResources().getString(R.string.please_wait));
                            new MobileFormController.SaveToDiskOperation_FNOL_After_Submit(base, AccidentFNOLCompletedActivity.this.getApplicationContext()).execute();
                        }
                    }
                }
                // Here the dialog is cancelled after the removal work, whereas the edit button
                // cancels it first.
                dialog.cancel();
            }
        });

        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.create().show();
    }
}
