/*
 * Shows one handover-form page on which the user picks a car, and displays the chosen car with its
 * driver. On create and on every resume, refreshContent reads the page's saved "carID" from the
 * shared handoverFormCompletion. It then loads the car through DataManager, followed by the car's
 * driver, and rebuilds the list once those callbacks finish. onClickEdit opens the picker with the
 * same page, and the picker writes "carID" under page.idx, so the following onResume picks up the
 * new choice. Closing either discards the form or saves it on a background task before returning
 * to the overview. One progress dialog is shared by the loading and saving paths.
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
import eu.torralor.fiemobility.data.dao.Car;
import eu.torralor.fiemobility.data.dao.FormCompletionPage;
import eu.torralor.fiemobility.data.dao.FormPage;
import eu.torralor.fiemobility.data.dao.User;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.ui.HandoverProtocolOverviewActivity;
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;
import eu.torralor.fiemobility.util.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

public class HandoverProtocolCarActivity extends AppCompatActivity {
    public Toolbar toolbar;
    /**
     * Null until loadCar succeeds; while it is null the car row shows a hint and onClickContinue
     * refuses to advance.
     */
    public Car car;
    /**
     * Set only after a car was loaded whose getDriverID is non-null and whose driver request
     * returned an object.
     */
    public User driver;


    RecyclerView recView;

    RecyclerView.LayoutManager mLayoutManager;
    DefaultRecyclerViewAdapter recListAdapter;

    /**
     * Created lazily by showLoadingCircle and then reused for both loading and saving.
     */
    public ProgressDialog progressDialog = null;

    /**
     * Comes from the "page" intent extra. generateDataProvider reads its title and refreshContent
     * reads its idx, so it must be set before either runs.
     */
    public FormPage page = null;

    @Inject
    SharedPreferences sharedPreferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.handover_protocol_car_view);
        ButterKnife.bind(this);

        // Lets the anonymous listeners call back into this activity.
        final HandoverProtocolCarActivity base = this;

        toolbar = (Toolbar) findViewById(R.id.handoverProtocolCarViewToolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps the shared form completion back one page before leaving, so its position
                // stays in step with the screen shown after this one finishes.
                AppData.getInstance().handoverFormCompletion.prevPage();
                finish();
                overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
            }
        });

        final ImageView topRMenu = (ImageView) this.findViewById(R.id.handover_toolbar_right_button);
        topRMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                base.onClickClose();
            }
        });

        // setup toolbar
        setToolbarTitle(R.string.HANDOVERPROTOCOL);
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        setIconColor(Color.parseColor("#3560AE"));

        // Must be read before setupRecyclerView, whose initial generateDataProvider call
        // dereferences page.
        page = (FormPage) getIntent().getSerializableExtra("page");

        // setup the recyclerview
        setupRecyclerView();

        refreshContent();
    }

    private void setupRecyclerView() {
        Typeface source_sans_pro_regular = Typeface.createFromAsset(getAssets(),
                "fonts/source-sans-pro.regular.ttf");
        Typeface source_sans_pro_extralight = Typeface.createFromAsset(getAssets(),
                "fonts/source-sans-pro.extralight.ttf");

        recView = (RecyclerView) findViewById(R.id.handoverProtocolCarViewRecycler);
        recView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        recView.setLayoutManager(mLayoutManager);

        // The first data set is built with car still null, so the car row starts as the
        // select-a-car hint until loadCar redraws it.
        recListAdapter = new DefaultRecyclerViewAdapter(this.generateDataProvider(), source_sans_pro_regular, source_sans_pro_extralight, this.getApplicationContext(), this);
        recView.setAdapter(recListAdapter);
    }

    /**
     * Sets the toolbar background color
     *
     * @param colorFrom The color in such form: 0xffff33605d.
     **/
    void setToolbarBackground(int colorFrom) {
        toolbar.setBackgroundColor(colorFrom);
    }

    /**
     * Sets the toolbar title.
     *
     * @param title The resource id for the title text.
     **/
    protected void setToolbarTitle(int title) {
        Typeface source_sans_pro_regular = Typeface.createFromAsset(getAssets(),
                "fonts/source-sans-pro.regular.ttf");

        TextView toolbar_title_textview = (TextView) this.toolbar.findViewById(R.id.handover_toolbar_title);
        toolbar_title_textview.setGravity(Gravity.LEFT);
        toolbar_title_textview.setText(title);
        toolbar_title_textview.setTypeface(source_sans_pro_regular);
    }

    /**
     * Sets the toolbar title text color.
     *
     * @param title The title text color in such form: 0xffff33605d.
     **/
    protected void setToolbarTextColor(int title) {
        TextView toolbar_title_textview = (TextView) this.toolbar.findViewById(R.id.handover_toolbar_title);
        toolbar_title_textview.setTextColor(title);
    }

    /**
     * Sets the color of the toolbar icons.
     *
     * @param icon_color The icon color in such form: 0xffff33605d.
     **/
    protected void setIconColor(int icon_color) {
        // SRC_ATOP paints the colour only over the icon's opaque pixels, so the icon's shape is
        // kept.
        final PorterDuffColorFilter TEXT_VIEW_PRESSED_FILTER = new PorterDuffColorFilter(icon_color, PorterDuff.Mode.SRC_ATOP);

        // Only direct ImageButton children are tinted, which includes the navigation arrow added
        // earlier by setNavigationIcon.
        for (int i = 0; i < toolbar.getChildCount(); ++i) {
            View v = toolbar.getChildAt(i);

            if (v instanceof ImageButton) {
                ((ImageButton) v).setColorFilter(TEXT_VIEW_PRESSED_FILTER);
            }
        }
    }

    /**
     * Builds three rows in order: a separator, a progress row with the shared form completion's
     * status label, percentage and the page title, and a car row. Each row is a map whose "type"
     * value tells the kind of row.
     */
    private ArrayList<HashMap<String, Object>> generateDataProvider() {
        ArrayList<HashMap<String, Object>> dataSet = new ArrayList<HashMap<String, Object>>();
        dataSet.add(generateSeparator());

        HashMap progressRow = new HashMap<String, Object>();
        progressRow.put("type", "handover_protocol_progress");
        progressRow.put("status", AppData.getInstance().handoverFormCompletion.getStatusLabel());
        progressRow.put("pct", AppData.getInstance().handoverFormCompletion.getStatusPercentage());
        progressRow.put("name", page.getTitle());
        dataSet.add(progressRow);

        // the selected car (and its driver) or a hint to select one
        HashMap carRow = new HashMap<String, Object>();
        carRow.put("type", "handover_protocol_car");
        if (car != null) {
            carRow.put("reg", car.getRegNoSystem());
            carRow.put("model", car.getModel());
            carRow.put("img", AppUtil.getMakeImage(car.getMake(), getApplicationContext()));
            // A driver name is added only when a car is present and its driver was loaded.
            if (driver != null) {
                carRow.put("driver", driver.getName());
            }
        } else {
            // Without a car, "reg" holds a string resource id (an Integer) rather than text.
            carRow.put("reg", R.string.please_select_car);
        }
        dataSet.add(carRow);

        return dataSet;
    }

    private HashMap<String, Object> generateSeparator() {
        HashMap dmap = new HashMap<String, Object>();
        dmap.put("type", "separator");
        dmap.put("color", "#ebebeb");
        return dmap;
    }

    @Override
    public void onBackPressed() {
        // The system back button steps the form completion back like the toolbar arrow.
        AppData.getInstance().handoverFormCompletion.prevPage();
        // Mirrors the toolbar arrow, which also calls prevPage before the activity finishes.
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the saved carID, so a car chosen in the picker appears when this screen comes
        // back to the front.
        refreshContent();
    }

    /**
     * Offers three choices: save and close, close without saving, or cancel.
     */
    public void onClickClose() {
        final HandoverProtocolCarActivity base = this;

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setPositiveButton(R.string.closeSave, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                base.showLoadingCircle(HandoverProtocolCarActivity.this.getResources().getString(R.string.please_wait));
                // Saving runs off the main thread. SaveToDiskOperation hides the dialog and
                // navigates only if the save returned true.
                new SaveToDiskOperation(base).execute();
            }
        });
        dialog.setNegativeButton(R.string.closeWithoutSave, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // FLAG_ACTIVITY_CLEAR_TOP finishes the activities stacked above an existing
                // overview instance, this one included, so unsaved input is dropped.
                Intent intent = new Intent(base, HandoverProtocolOverviewActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                base.startActivity(intent);
            }
        });
        dialog.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        dialog.setTitle(R.string.close);
        dialog.create().show();
    }

    public void hideLoadingCircle() {
        // The try also covers a progressDialog that was never created, which throws a
        // NullPointerException here; the exception is only printed.
        try {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showLoadingCircle(String message) {
        if (progressDialog == null)
            progressDialog = new ProgressDialog(this);

        // Updates the message each time, because the same dialog instance is reused.
        progressDialog.setMessage(message);
        try {
            // show() can throw once the activity's window is gone; the exception is printed and no
            // dialog appears.
            progressDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onClickEdit() {
        Intent intent = new Intent(this, HandoverProtocolCarPickerActivity.class);
        // Passes the same page so the picker stores the selection under this page's idx.
        intent.putExtra("page", page);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    public void onClickContinue() {
        // Advancing needs a loaded car; otherwise a notice asks the user to select one.
        if (this.car != null) {
            AppData.getInstance().handoverFormCompletion.nextPage(this);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.notice);
            alert.setMessage(R.string.please_select_car);

            alert.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alert.create().show();
        }
    }

    /**
     * Loads the car saved for this page, if there is one.
     */
    public void refreshContent() {
        // check if car ID exists
        FormCompletionPage completionPage = AppData.getInstance().handoverFormCompletion.getFormCompletionPage(page.idx);
        if (completionPage != null && completionPage.params.size() > 0 && completionPage.params.containsKey("carID")) {
            String carID = completionPage.params.get("carID");
            if (carID != null) {
                this.loadCar(Long.parseLong(carID));
            }
        }
    }

    /**
     * Shows the dialog and requests the car. On a non-null result it stores the car and chains
     * into loadDriver if the car has a driver id, which leaves the dialog up until the driver
     * answers. On a null result or an error it clears both car and driver, hides the dialog and
     * redraws the list.
     */
    private void loadCar(Long carID) {
        this.showLoadingCircle(this.getResources().getString(R.string.please_wait));

        final HandoverProtocolCarActivity base = this;

        DataManager.getInstance().loadCar(carID.toString(), this.getApplicationContext(), new GenericCallback() {
            @Override
            public void onSuccess(Object carResponse) {
                if (carResponse != null) {
                    base.car = (Car) carResponse;
                    // add the car to AppData.getInstance().allCarsSingle if it is not known yet
                    if (AppData.getInstance().findCarById(base.car.id) == null) {
                        AppData.getInstance().allCarsSingle.add(base.car);
                    }

                    // get the driver
                    Long driverID = base.car.getDriverID();
                    if (driverID != null) {
                        // The dialog stays visible here; loadDriver's callbacks hide it and redraw
                        // the list.
                        base.loadDriver(driverID, base);
                    } else {
                        base.driver = null;
                        base.hideLoadingCircle();
                        recListAdapter.updateDataProvider(generateDataProvider());
                    }
                } else {
                    base.car = null;
                    base.driver = null;
                    base.hideLoadingCircle();
                    recListAdapter.updateDataProvider(generateDataProvider());
                }
            }

            @Override
            public void onError(Object error) {
                base.car = null;
                base.driver = null;
                base.hideLoadingCircle();
                recListAdapter.updateDataProvider(generateDataProvider());
            }
        });
    }

    /**
     * Every callback path hides the dialog and rebuilds the list, with driver set on a non-null
     * result and cleared otherwise.
     */
    private void loadDriver(Long driverID, final HandoverProtocolCarActivity base) {
        DataManager.getInstance().loadDriver(driverID.toString(), this.getApplicationContext(), new GenericCallback() {
            @Override
            public void onSuccess(Object driverResponse) {
                if (driverResponse != null) {
                    base.driver = (User) driverResponse;
                    base.hideLoadingCircle();
                    recListAdapter.updateDataProvider(generateDataProvider());
                } else {
                    base.driver = null;
                    base.hideLoadingCircle();
                    recListAdapter.updateDataProvider(generateDataProvider());
                }
            }

            @Override
            public void onError(Object error) {
                base.driver = null;
                base.hideLoadingCircle();
                recListAdapter.updateDataProvider(generateDataProvider());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a dialog that is still showing so it does not outlive the activity's window.
        if (this.progressDialog != null && this.progressDialog.isShowing())
            this.progressDialog.cancel();
    }

    /**
     * Saves the whole handover form completion off the main thread and reports the result as the
     * string "true" or "false".
     */
    private final class SaveToDiskOperation extends AsyncTask<Void, Void, String> {
        HandoverProtocolCarActivity act = null;

        public SaveToDiskOperation(HandoverProtocolCarActivity act) {
            this.act = act;
        }

        @Override
        protected String doInBackground(Void... params) {
            // saveLocally runs on the background thread, so it must not touch views.
            boolean saved = AppData.getInstance().handoverFormCompletion.saveLocally(HandoverProtocolCarActivity.this.getApplicationContext());

            // Turns the boolean into "true" or "false", the only two strings onPostExecute can
            // receive.
            return new Boolean(saved).toString();
        }

        @Override
        protected void onPostExecute(String save_sucess) {
            // The dialog is hidden on both outcomes, before the result is checked.
            HandoverProtocolCarActivity.this.hideLoadingCircle();

            // Any result other than "true" shows a toast and keeps the user on this screen with
            // the form intact.
            if (!"true".equals(save_sucess)) {
                Toast.makeText(act, R.string.could_not_save_data, Toast.LENGTH_LONG).show();
                return;
            }

            // Navigation happens once saving succeeded.
            Intent intent = new Intent(act, HandoverProtocolOverviewActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            HandoverProtocolCarActivity.this.startActivity(intent);
        }
    }
}
