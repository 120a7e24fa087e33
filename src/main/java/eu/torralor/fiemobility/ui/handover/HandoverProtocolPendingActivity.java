/*
 * Lists the handover forms held in AppData.handoverFormsTemp and lets the user reopen or delete
 * one. setupRecyclerView turns that shared list into HashMap rows through generateDataProvider,
 * and a tap on a form row opens the dialog in onClickItem for that row's local id. Edit copies the
 * stored form into a new HandoverFormController, publishes it as AppData.handoverFormCompletion
 * and shows it. Remove drops the entry from the shared list and writes the list back in a
 * SaveToDiskOperation, whose completion rebuilds the rows.
 */
package eu.torralor.fiemobility.ui.handover;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.dao.HandoverFormController;
import eu.torralor.fiemobility.data.dao.TempForm;
import eu.torralor.fiemobility.ui.util.CommonActivity;
import eu.torralor.fiemobility.ui.util.RecyclerItemClickListener;
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;
import eu.torralor.fiemobility.util.AppUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.inject.Inject;

public class HandoverProtocolPendingActivity extends CommonActivity {
    RecyclerView handoverPendingListView ;
    RecyclerView.LayoutManager mLayoutManager;
    DefaultRecyclerViewAdapter handoverPendingListAdapter ;
    @Inject
    SharedPreferences sharedPreferences;
    private Boolean dataLoaded = false;
    private String cond = "";

    /**
     * The rows are built once here, after the toolbar is set up, from the current contents of
     * handoverFormsTemp; within this class they are rebuilt only when a removal's save task
     * finishes.
     */
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handover_protocol_pending);

        ButterKnife.bind(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // Set back button
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves with the page sliding out to the right, while the screen underneath gets
                // no animation.
                finish();
                overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
            }
        });
        setToolbarTitle(R.string.pending_handover_form);
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        setIconColor(Color.parseColor("#3560AE"));
        setupRecyclerView();
    }
    private void setupRecyclerView() {


        Typeface mediumTypeface = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        Typeface extraLightTypeface = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.extralight.ttf");

        handoverPendingListView= (RecyclerView) findViewById(R.id.handoverPendingListView);


        // Tells RecyclerView that changes to the adapter's contents do not change the list's own
        // size, so it can skip re-laying out itself on updates.
        handoverPendingListView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);

        handoverPendingListView.setLayoutManager(mLayoutManager);

        // Build the list items from the locally stored pending forms
        ArrayList<HashMap<String,Object>> dataProvider = generateDataProvider();
        // The adapter gets the rows plus the regular and extra-light typefaces loaded above.
        handoverPendingListAdapter = new DefaultRecyclerViewAdapter(dataProvider, mediumTypeface, extraLightTypeface, getApplicationContext(), this);

        handoverPendingListView.setAdapter(handoverPendingListAdapter);

        final HandoverProtocolPendingActivity activity = this;
        handoverPendingListView.addOnItemTouchListener(
                new RecyclerItemClickListener(getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                        // The position indexes the adapter's current rows, which include
                        // separators. The type check lets only form rows that carry an id open the
                        // dialog.
                        HashMap<String,Object> item = handoverPendingListAdapter.getItems().get(position) ;
                        if (item != null
                                && item.containsKey("type")
                                && item.get("type").toString().equals("handover_protocol_pending")) {

                            if (item.containsKey("id")) {
                                String  id = item.get("id").toString() ;

                                activity.onClickItem(id);

                            }
                        }
                    }
                })
        );

    }

    /**
     * Both Edit and Remove look up the entry by localID again when the button is pressed rather
     * than reusing the row position. This way the lookup matches the shared list as it is at that
     * moment.
     */
    private void onClickItem(final String localID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);



        final HandoverProtocolPendingActivity activity = this ;

        builder.setPositiveButton(R.string.edit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();

                // An empty list skips the lookup, and a negative index is treated as no match.
                if (AppData.getInstance().handoverFormsTemp.size() > 0) {

                    Integer index = AppData.getInstance().findHandoverProtocolByIndexLocalId(localID) ;
                    if ( index >= 0) {

                        TempForm temp = AppData.getInstance().handoverFormsTemp.get(index);
                        if (temp != null) {
                            HandoverFormController controller = new HandoverFormController();
                            // The controller receives the clone() results of the stored completion
                            // and form rather than the references held in handoverFormsTemp. The
                            // local id is carried over unchanged.
                            controller.formCompletion = temp.formCompletion.clone() ;
                            controller.form = temp.form.clone();
                            controller.localId = temp.localId ;
                            // Publishing the controller on AppData before show() lets the handover
                            // screens it opens work on this form; the signature activity, for one,
                            // reads handoverFormCompletion.
                            AppData.getInstance().handoverFormCompletion = controller ;
                            controller.show(activity); // launch a handover protocol activity


                        }

                    }
                }



            }
        });

        builder.setNegativeButton(R.string.remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (AppData.getInstance().handoverFormsTemp.size() > 0) {

                    int index = AppData.getInstance().findHandoverProtocolByIndexLocalId(localID) ;

                    if (index >= 0) {
                        TempForm temp = AppData.getInstance().handoverFormsTemp.get(index);

                        if (temp != null) {

                            // The entry is removed from memory before the background write. The
                            // task then saves the shortened list and rebuilds the rows from it.
                            AppData.getInstance().handoverFormsTemp.remove(index);
                            activity.showLoadingCircle(getResources().getString(R.string.please_wait));

                            new HandoverProtocolPendingActivity.SaveToDiskOperation(activity).execute();
                        }
                    }
                }

                dialog.cancel();
            }
        });

        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }


    /**
     * Builds a divider row; the adapter tells it apart by "type" and draws it in "color".
     */
    private HashMap<String,Object> generateSeparator() {
        HashMap<String,Object> item = new HashMap<String,Object>() ;

        item.put("type","separator");
        item.put("color","#ebebeb");

        return item ;
    }

    /**
     * Puts a separator first and another after every form, so n forms give 2n+1 rows. For example,
     * two forms give separator, form, separator, form, separator, and an empty list gives a single
     * separator.
     */
    private ArrayList<HashMap<String,Object>> generateDataProvider() {

        ArrayList<HashMap<String,Object>> dataProvider = new ArrayList<HashMap<String,Object>>();

        dataProvider.add( generateSeparator());

        int count = AppData.getInstance().handoverFormsTemp.size() ;

        for (int i = 0; i < count; i++) {


            final TempForm tempForm = AppData.getInstance().handoverFormsTemp.get(i);



            // The local id is parsed as a MySQL datetime string, and that date, formatted as
            // dd.MM.yyyy, is shown as the row's creation date.
            Date date = AppUtil.mysqlDatetimeStringToDate(tempForm.localId);

            HashMap<String,Object> item = new HashMap<String,Object>();


            item.put("type","handover_protocol_pending");
            item.put("id", tempForm.localId);

            item.put("created_at", AppUtil.formatDate(date,"dd.MM.yyyy"));

            item.put("type_label", tempForm.getFormTypeLabel());

            dataProvider.add(item);
            dataProvider.add( generateSeparator());


        }


        return dataProvider ;

    }


    /**
     * Writes the whole pending list off the main thread. act serves as the Toast context and as
     * the source of the rebuilt rows, and as an inner class the task also reaches the activity's
     * hideLoadingCircle and adapter directly.
     */
    private final class SaveToDiskOperation extends AsyncTask<Void, Void, String> {
        HandoverProtocolPendingActivity act = null ;

        public SaveToDiskOperation (HandoverProtocolPendingActivity act) {
            this.act = act ;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The list is refreshed whether or not the write succeeded; a failure is also shown.
            return AppData.getInstance().saveHandoverProtocolsLocally(getApplicationContext()).toString();
        }

        @Override
        protected void onPostExecute(String s) {
            hideLoadingCircle();
            // Any result whose string form is not exactly "true" counts as a failed write.
            if (!"true".equals(s)) {
                Toast.makeText(act, R.string.could_not_save_data, Toast.LENGTH_LONG).show();
            }

            // Update data provider
            handoverPendingListAdapter.updateDataProvider(act.generateDataProvider());
        }
    };

}
