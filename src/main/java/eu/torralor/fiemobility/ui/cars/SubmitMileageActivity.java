/*
 * Shows one car's details and its last recorded mileage, then validates and sends a new mileage
 * reading. onCreate reads a required carId and an optional mileage and infoDate from the intent
 * extras, and looks the car up in AppData. It then styles the toolbar and labels. A submit tap
 * reaches onSubmitButtonClicked through the ButterKnife binding. That method validates the input,
 * shows a progress dialog and calls DataManager.saveMileage, whose callback hides the dialog and
 * shows a success or error dialog. Only the success dialog's OK marks car details for refresh and
 * closes the screen.
 */
package eu.torralor.fiemobility.ui.cars;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.dao.Car;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.util.AppUtil;

import java.util.Date;

import javax.inject.Inject;

public class SubmitMileageActivity extends AppCompatActivity {
    @Inject SharedPreferences sharedPreferences;
    /**
     * Found in AppData by carId in onCreate and read afterwards without a null check, so the carId
     * extra must name a car that AppData holds.
     */
    private Car car;
    private Long carId;
    /**
     * Last known mileage. It stays null when the extra is absent, and it serves as the lower bound
     * for a new entry unless it is 0.
     */
    private Integer mileage;
    /**
     * Date string of the last reading, parsed with AppUtil.mysqlDateStringToDate before display.
     */
    private String infoDate;

    public Toolbar toolbar;

    /**
     * Null until showLoadingCircle first runs, and replaced on each later call.
     */
    private ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_submit_mileage);

        ButterKnife.bind(this);

        Typeface typeRegular = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        Typeface typeLight = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.light.ttf");

        // The bundle is used without a null check, so the launching intent must carry extras.
        Bundle bundle = getIntent().getExtras();

        // Bundle.getLong returns 0 when the key is missing, so a missing carId becomes a lookup
        // for car 0.
        this.carId = bundle.getLong("carId");
        this.car = AppData.getInstance().findCarById(this.carId);
        // The containsKey checks keep the field null when the extra is absent, because getInt
        // would otherwise return 0 and be mistaken for a real reading.
        if (bundle.containsKey("mileage")) {
            this.mileage = bundle.getInt("mileage");
        }
        if (bundle.containsKey("infoDate")) {
            this.infoDate = bundle.getString("infoDate");
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.getBackground().setAlpha(0);

        // show the home icon
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);

        // These helpers dereference the toolbar field, so they must run after it is assigned
        // above.
        this.setToolbarTitle(R.string.add_mileage);
        this.setToolbarBackground(Color.parseColor("#F8F8F8"));
        this.setToolbarTextColor(Color.parseColor("#3560AE"));
        this.setIconColor(Color.parseColor("#3560AE"));

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        // Without a bitmap, the image view keeps whatever the layout gives it.
        if (car.image != null) {
            ImageView imageView = (ImageView) findViewById(R.id.submitMileageImageView);
            imageView.setImageBitmap(car.image);
        }

        TextView label = (TextView) findViewById(R.id.submitMileageInput);
        label.setTypeface(typeRegular);

        Button submitBtn = (Button) findViewById(R.id.submitMileageBtn);
        submitBtn.setTypeface(typeRegular);

        TextView lbl;
        lbl = (TextView) findViewById(R.id.submitMileageMake);
        lbl.setTypeface(typeRegular);
        lbl.setText(car.getValue("Make"));

        lbl = (TextView) findViewById(R.id.submitMileageModel);
        lbl.setTypeface(typeRegular);
        lbl.setText(car.getValue("Model"));

        lbl = (TextView) findViewById(R.id.submitMileageVersion);
        lbl.setTypeface(typeRegular);
        lbl.setText(car.getValue("Vehicle_Description"));

        // This label only gets a typeface; its text comes from the layout.
        lbl = (TextView) findViewById(R.id.submitMileageRegNo);
        lbl.setTypeface(typeRegular);

        lbl = (TextView) findViewById(R.id.submitMileageRegNoValue);
        lbl.setTypeface(typeRegular);
        String regNo = car.getValue("Reg_No");
        // An empty registration number is shown as "-" so the value cell is never blank.
        if ("".equals(regNo)) {
            regNo = "-";
        }
        lbl.setText(regNo);

        lbl = (TextView) findViewById(R.id.submitMileageLast);
        lbl.setTypeface(typeRegular);

        lbl = (TextView) findViewById(R.id.submitMileageLastValue);
        lbl.setTypeface(typeRegular);

        // Last mileage is shown only when both the number and a non-empty date are known. For
        // example, mileage 12000 gives "12000", a line break, then the date in dd.MM.yyyy form.
        if (this.mileage != null && this.infoDate != null && !"".equals(this.infoDate)) {
            Date dateVal = AppUtil.mysqlDateStringToDate(this.infoDate);
            StringBuilder sb = new StringBuilder();
            sb.append(this.mileage);
            sb.append("\n");
            sb.append(AppUtil.formatDate(dateVal, "dd.MM.yyyy"));
            lbl.setText(sb.toString());
        }
    }

    protected void setToolbarBackground(int color) {
        this.toolbar.setBackgroundColor(color);
    }

    protected void setToolbarTitle(int title) {

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        // The title view is looked up inside the toolbar, so the toolbar layout must contain
        // main_toolbar_title.
        TextView toolbarTitle = (TextView) (toolbar.findViewById(R.id.main_toolbar_title));
        toolbarTitle.setGravity(Gravity.LEFT);

        toolbarTitle.setText(title);
        toolbarTitle.setTypeface(font);
    }

    protected void setToolbarTextColor(int color) {
        TextView toolbarTitle = (TextView) (toolbar.findViewById(R.id.main_toolbar_title));
        toolbarTitle.setTextColor(color);
    }

    protected void setIconColor(int color) {

        // SRC_ATOP paints the colour only over the icon's opaque pixels, so the icon keeps its
        // shape but takes the new colour.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        // The navigation button becomes a toolbar child when setNavigationIcon is called, so this
        // loop only finds it if the icon was set first, as onCreate does.
        for (int j = 0; j < toolbar.getChildCount(); j++) {
            View v = toolbar.getChildAt(j);

            //Changing the color of back button (or open drawer button).
            if (v instanceof ImageButton) {
                //Action Bar back button

                ((ImageButton) v).setColorFilter(colorFilter);
            }
        }
    }

    /**
     * Rejects empty input, non-integers, values of 0 or below, and values lower than a known
     * non-zero previous mileage. With a previous reading of 12000, input 11500 is rejected and
     * 12000 is accepted. With no previous reading or a previous reading of 0, any positive integer
     * passes.
     */
    public void onSubmitButtonClicked(View view) {
        TextView inputVal = (TextView) findViewById(R.id.submitMileageInput);
        String mileageStr = inputVal.getText().toString();
        Integer valToProcess = null;
        int errorDetected = 0;
        if ("".equals(mileageStr)) {
            errorDetected = R.string.invalid_mileage;
        } else {
            if (AppUtil.isInteger(mileageStr)) {
                valToProcess = Integer.parseInt(mileageStr);
                if (valToProcess > 0) {
                    // Equal values pass, because only a strictly smaller value counts as going
                    // backwards.
                    if (this.mileage != null && !this.mileage.equals(0) && valToProcess < this.mileage) {
                        errorDetected = R.string.invalid_mileage;
                    }
                } else {
                    errorDetected = R.string.invalid_mileage;
                }
            } else {
                errorDetected = R.string.invalid_mileage;
            }
        }
        // Both checks are needed, because a value below the previous mileage is parsed into
        // valToProcess and also flagged as an error.
        if (valToProcess != null && errorDetected == 0) {
            showLoadingCircle(getResources().getString(R.string.please_wait));
            // The request is asynchronous; the progress dialog shown just above stays up until one
            // of the callbacks hides it.
            DataManager.getInstance().saveMileage(
                    car.id.toString(),
                    valToProcess,
                    getApplicationContext(),
                    new GenericCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            hideLoadingCircle();
                            showSuccessDialog(R.string.notice, R.string.submit_mileage_success);
                        }
                        @Override
                        public void onError(Object error) {
                            hideLoadingCircle();
                            showDialog(R.string.error, R.string.could_not_save_data);
                        }
                    }
            );
        } else {
            // Reached only with errorDetected set, since every path that leaves valToProcess null
            // also sets an error.
            showDialog(R.string.notice, errorDetected);
        }
    }

    /**
     * OK only dismisses the dialog, so the form stays open for another attempt.
     */
    private void showDialog(int titleRes, int messageRes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageRes)
                .setTitle(titleRes);

        AlertDialog dialog = builder.create();
        // The button is added after create and before show, so it is in place when the dialog
        // first appears.
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void closeForm() {
        finish();
    }

    private void showSuccessDialog(int titleRes, int messageRes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageRes)
                .setTitle(titleRes);

        AlertDialog dialog = builder.create();
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The flag is set before the form closes, so it is already set for whatever code
                // reads it once this screen finishes.
                AppData.getInstance().carDetailNeedsRefresh = true;
                dialog.dismiss();
                closeForm();
            }
        });
        dialog.show();
    }

    public void hideLoadingCircle() {
        // Dismisses only the most recently created dialog. Here it is called only from callbacks
        // that follow showLoadingCircle, so the field is set by then.
        progressDialog.dismiss();
    }
    /**
     * Each call creates a new dialog and replaces the field. Only the latest one can be dismissed
     * through hideLoadingCircle.
     */
    public void showLoadingCircle(String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.show();
    }
}
