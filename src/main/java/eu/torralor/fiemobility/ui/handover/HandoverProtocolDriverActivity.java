/*
 * Shows the driver page of a form being filled in, working on AppData's handover completion or,
 * when the return_type extra is "mobile", on its mobile completion. onCreate reads the page and
 * return type, builds the toolbar and fills a list from generateDataProvider. refreshContent runs
 * in onCreate and again in every onResume. It looks up the page's stored driverID, or a driver
 * preselection, and passes it to loadDriver, which fetches the User, stores it in the completion
 * and rebuilds the rows. onClickEdit opens the picker, which writes a new driverID into the
 * completion, so the next onResume shows that driver; continue, back and close then step the
 * completion forward, step it back, or save it.
 */
package eu.torralor.fiemobility.ui.handover;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.dao.FormCompletionPage;
import eu.torralor.fiemobility.data.dao.FormPage;
import eu.torralor.fiemobility.data.dao.MobileFormController;
import eu.torralor.fiemobility.data.dao.User;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.ui.HandoverProtocolOverviewActivity;
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

/**
 * displays all relevant form objects:
 * in this case only the selected User / Driver
 * the save to disk operation is also executed in this activity
 */

public class HandoverProtocolDriverActivity extends AppCompatActivity {

    /**
     * Single dialog reused by showLoadingCircle; it stays null until the first load or save
     * starts.
     */
    public ProgressDialog progressDialog = null;
    /**
     * The form page this screen shows; its idx keys every read and write of completion data, and
     * its title names both list rows.
     */
    public FormPage page = null;
    /**
     * Empty unless the intent carries return_type; only the exact value "mobile" switches each
     * branch to the mobile completion.
     */
    public String returnType = "";
    public Toolbar toolbar;
    /**
     * Set only by loadDriver's callbacks; null means no driver is chosen, which blocks
     * onClickContinue and leaves the driver row without id or name fields.
     */
    public User driver;

    @Inject
    SharedPreferences sharedPreferences;

    RecyclerView recView;
    RecyclerView.LayoutManager mLayoutManager;
    DefaultRecyclerViewAdapter recListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.handover_protocol_driver_view);
        ButterKnife.bind(this);

        toolbar = (Toolbar)findViewById(R.id.handoverProtocolDriverViewToolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Moves the shared completion back one page before this screen closes, so
                // back navigation and the completion's page position change together.
                if (returnType.equals("mobile")) {
                    AppData.getInstance().mobileFormCompletion.prevPage();
                } else {
                    AppData.getInstance().handoverFormCompletion.prevPage();
                }
                HandoverProtocolDriverActivity.this.finish();
                HandoverProtocolDriverActivity.this.overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
            }
        });

        ImageView closeButton = (ImageView)findViewById(R.id.handover_toolbar_right_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onClickClose();
            }
        });

        // "mobile" when a mobile form's driver page opened this screen; it then works on that form.
        if (this.getIntent().hasExtra("return_type")) {
            this.returnType = (String) this.getIntent().getSerializableExtra("return_type");
        }
        // Runs after the return type is read, because the title comes from the mobile form when
        // returnType is "mobile" and from a string resource otherwise.
        setToolbarTitle(returnType.equals("mobile") ? AppData.getInstance().mobileFormCompletion.form.getTitle() : getString(R.string.HANDOVERPROTOCOL));
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        setIconColor(Color.parseColor("#3560AE"));

        // Must be set before setupRecyclerView, because generateDataProvider reads the page's
        // title while building the first rows.
        page = (FormPage)getIntent().getSerializableExtra("page");

        // The adapter has to exist before refreshContent, since loadDriver's callbacks hand their
        // rebuilt rows to recListAdapter.
        setupRecyclerView();
        refreshContent();
    }

    private void setupRecyclerView() {

        // Both typefaces are passed to the adapter together with the rows.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        Typeface tfLight = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.extralight.ttf");

        recView = (RecyclerView) findViewById(R.id.handoverProtocolDriverViewRecycler);
        recView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        recView.setLayoutManager(mLayoutManager);
        recListAdapter = new DefaultRecyclerViewAdapter(generateDataProvider(), tf, tfLight, getApplicationContext(), this);
        recView.setAdapter(recListAdapter);
    }

    void setToolbarBackground(int color) {

        toolbar.setBackgroundColor(color);
    }

    protected void setToolbarTitle(String text) {

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        TextView title = (TextView)toolbar.findViewById(R.id.handover_toolbar_title);
        title.setGravity(Gravity.LEFT);
        title.setText(text);
        title.setTypeface(tf);
    }

    protected void setToolbarTextColor(int color) {

        TextView title = (TextView)toolbar.findViewById(R.id.handover_toolbar_title);
        title.setTextColor(color);
    }

    protected void setIconColor(final int color) {

        // Tints every ImageButton child of the toolbar, such as the navigation arrow set in
        // onCreate; SRC_ATOP draws the color only where the icon itself is opaque, so its shape is
        // kept.
        final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        for(int i = 0; i < toolbar.getChildCount(); ++i) {
            final View v = toolbar.getChildAt(i);
            if(v instanceof ImageButton) {
                ((ImageButton)v).setColorFilter(colorFilter);
            }
        }
    }

    /**
     * Each list row is a map whose "type" key names the row kind, plus the fields that kind needs;
     * this one carries only a color.
     */
    private HashMap<String, Object> generateSeparator() {

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("type", "separator");
        map.put("color", "#ebebeb");

        return map;
    }

    /**
     * Always returns three rows in this order: separator, progress, driver. Both the progress and
     * driver rows carry the active completion's status label, percentage and the page title; the
     * driver row adds id, first and last name only when driver is set, so before a driver loads it
     * holds just the shared fields.
     */
    private ArrayList<HashMap<String, Object>> generateDataProvider() {
        ArrayList<HashMap<String, Object>> array = new ArrayList<HashMap<String, Object>>();

        array.add(generateSeparator());

        HashMap<String, Object> progressRow = new HashMap<String, Object>();
        progressRow.put("type", "handover_protocol_progress");
        progressRow.put("status", returnType.equals("mobile") ? AppData.getInstance().mobileFormCompletion.getStatusLabel() : AppData.getInstance().handoverFormCompletion.getStatusLabel());
        progressRow.put("pct", returnType.equals("mobile") ? AppData.getInstance().mobileFormCompletion.getStatusPercentage() : AppData.getInstance().handoverFormCompletion.getStatusPercentage());
        progressRow.put("name", this.page.getTitle());

        array.add(progressRow);

        HashMap<String, Object> driverRow = new HashMap<String, Object>();
        driverRow.put("type", "handover_protocol_driver");
        driverRow.put("status", returnType.equals("mobile") ? AppData.getInstance().mobileFormCompletion.getStatusLabel() : AppData.getInstance().handoverFormCompletion.getStatusLabel());
        driverRow.put("pct", returnType.equals("mobile") ? AppData.getInstance().mobileFormCompletion.getStatusPercentage() : AppData.getInstance().handoverFormCompletion.getStatusPercentage());
        driverRow.put("name", this.page.getTitle());
        if(driver != null) {
            driverRow.put("id", driver.id);
            driverRow.put("first", driver.firstName);
            driverRow.put("last", driver.lastName);
        }

        array.add(driverRow);

        return array;
    }

    @Override
    public void onBackPressed() {
        // The system back button steps the completion back like the toolbar arrow.
        if (returnType.equals("mobile")) {
            AppData.getInstance().mobileFormCompletion.prevPage();
        } else {
            AppData.getInstance().handoverFormCompletion.prevPage();
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-runs the lookup whenever the screen comes back to the front, which is how a driverID
        // chosen in the picker becomes the shown driver; it also runs right after onCreate.
        this.refreshContent();
    }

    public void onClickClose() {

        // Offers three choices: save and go on, leave without saving, or stay. Saving shows the
        // loading circle first, and the save task hides it when done.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final HandoverProtocolDriverActivity base = this;

        builder.setPositiveButton(R.string.closeSave, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
                base.showLoadingCircle(HandoverProtocolDriverActivity.this.getResources().getString(R.string.please_wait));
                if (returnType.equals("mobile")) {
                    // Mobile forms are saved by MobileFormController's task, which is given this
                    // activity; the return keeps the handover task below from also running.
                    new MobileFormController.SaveToDiskOperation_FNOL(base, getApplicationContext()).execute();
                    return;
                }
                // The handover save runs off the main thread; its onPostExecute hides the circle
                // and decides where to go.
                new SaveToDiskOperation(base).execute();
            }
        });
        builder.setNegativeButton(R.string.closeWithoutSave, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // open the overview (a mobile form's return screen) after closing without saving
                Intent intent = new Intent(base, returnType.equals("mobile") ? AppData.getInstance().mobileFormCompletion.returnActivity : HandoverProtocolOverviewActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_ACTIVITY_CLEAR_TOP closes the activities above the target when the target
                // already runs in this task, so this screen goes away without finish(); nothing of
                // the completion is written on this path.
                base.startActivity(intent);
           }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
            }
        });
        builder.setTitle(R.string.close);
        builder.create().show();
    }

    /**
     * implements the AsyncTask which saves all data to the phone memory
     */
    private final class SaveToDiskOperation extends AsyncTask<Void, Void, String> {

        /**
         * Context for the toast and the follow-up intent; it is the same object as the enclosing
         * activity.
         */
        HandoverProtocolDriverActivity act = null;

        public SaveToDiskOperation(HandoverProtocolDriverActivity act) {
            this.act = act;
        }

        @Override
        protected String doInBackground(Void... params) {

            // Whatever saveLocally returns is turned into its string form; onPostExecute treats
            // only the exact text "true" as success.
            return AppData.getInstance().handoverFormCompletion.saveLocally(HandoverProtocolDriverActivity.this.getApplicationContext()).toString();
        }

        @Override
        protected void onPostExecute(String result) {

            HandoverProtocolDriverActivity.this.hideLoadingCircle();
            // Any other result, such as "false", keeps the user on this screen with a long toast
            // instead of opening the overview.
            if (!"true".equals(result)) {
                Toast.makeText(act, R.string.could_not_save_data, Toast.LENGTH_LONG).show();
                return;
            }

            // the overview is opened once the form is saved
            Intent intent = new Intent(act, HandoverProtocolOverviewActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            HandoverProtocolDriverActivity.this.startActivity(intent);
        }
    }

    public void hideLoadingCircle() {

        // If no dialog was ever shown, progressDialog is null; the exception this raises is caught
        // and only printed, so hiding does nothing then.
        try {
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void showLoadingCircle(String msg) {

        // Creates the dialog once and reuses it, so later calls only change the message of that
        // one dialog.
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }

        progressDialog.setMessage(msg);

        // Any exception from show() is printed and the call returns without a visible dialog.
        try {
            progressDialog.show();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * called when the edit button is clicked
     */
    public void onClickEdit() {

        // Passes the same page and return type, so the picker writes the chosen driverID into the
        // same completion page that refreshContent reads here.
        Intent intent = new Intent(HandoverProtocolDriverActivity.this, HandoverProtocolDriverPickerActivity.class);
        intent.putExtra("page", this.page);
        intent.putExtra("return_type", this.returnType);

        startActivity(intent);
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * called when the continue button in the footer is clicked
     */
    public void onClickContinue() {

        // Only with a loaded driver is the active completion's nextPage called, with this activity
        // as argument; otherwise a notice asks for a driver and nothing changes.
        if(this.driver != null) {

            if (returnType.equals("mobile")) {
                AppData.getInstance().mobileFormCompletion.nextPage(this);
            } else {
                AppData.getInstance().handoverFormCompletion.nextPage(this);
            }
        }
        else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.notice);
            builder.setMessage(R.string.please_select_driver);
            builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    dialog.cancel();
                }
            });
            builder.create().show();
        }
    }

    public void refreshContent() {

        // Reads the stored data for this page's idx from the active completion; a null result
        // leaves the screen as it is.
        FormCompletionPage completionPage = returnType.equals("mobile") ? AppData.getInstance().mobileFormCompletion.getFormCompletionPage(page.idx) : AppData.getInstance().handoverFormCompletion.getFormCompletionPage(page.idx);
        if(completionPage != null) {

            // saved: sub-page has just been updated
            if(completionPage.params.size() == 1) {
                // Only a page holding exactly one entry is read, and only when that entry is a
                // non-null driverID. For example, {driverID="42"} loads driver 42, while a single
                // entry under another key loads nothing and also skips the preselection. A
                // non-numeric value makes Long.parseLong throw.
                if(completionPage.params.containsKey("driverID") && completionPage.params.get("driverID") != null) {
                    loadDriver(Long.parseLong(completionPage.params.get("driverID")));
                }
            }

            else if(this.page.type.equals("DRIVER_1")) {

                //driver preselection: if available
                String value = returnType.equals("mobile") ? AppData.getInstance().mobileFormCompletion.findValue("driverPreSelection") : AppData.getInstance().handoverFormCompletion.findValue("driverPreSelection");
                // Reached when the page holds zero or more than one entry; only a DRIVER_1 page
                // falls back to the completion's driverPreSelection value, parsed as a numeric
                // driver id.
                if(value != null) {
                    loadDriver(Long.parseLong(value));
                }
            }
        }
    }

    private void loadDriver(Long driverID) {

        // Shows the loading circle and asks DataManager for the User with this id; every outcome
        // hides the circle and rebuilds the rows from the new driver value.
        this.showLoadingCircle(getResources().getString(R.string.please_wait));

        final HandoverProtocolDriverActivity base = this;
        DataManager.getInstance().loadDriver(driverID.toString(), getApplicationContext(), new GenericCallback() {

            public void onSuccess(Object object) {

                if(object != null) {

                    // A loaded driver is also written into the completion under this page's idx,
                    // so the completion holds the User object and not only its id.
                    base.driver = (User) object;
                    if (returnType.equals("mobile")) {
                        AppData.getInstance().mobileFormCompletion.saveFormData(base.page.idx, base.driver);
                    } else {
                        AppData.getInstance().handoverFormCompletion.saveFormData(base.page.idx, base.driver);
                    }

                    base.hideLoadingCircle();
                    recListAdapter.updateDataProvider(generateDataProvider());
                }
                else {

                    // A null result clears any earlier driver, so Continue is blocked again.
                    base.driver = null;
                    base.hideLoadingCircle();
                    recListAdapter.updateDataProvider(generateDataProvider());
                }
            }

            public void onError(Object object) {

                // A failed request also clears the driver rather than keeping the previous one.
                base.driver = null;
                base.hideLoadingCircle();
                recListAdapter.updateDataProvider(generateDataProvider());
            }
        });
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Cancels a dialog that is still showing, such as one from an unfinished load, so it does
        // not outlive the activity's window.
        if((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }
}
