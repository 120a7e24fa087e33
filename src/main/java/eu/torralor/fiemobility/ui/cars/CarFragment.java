/*
 * Builds one pager page for a single car: description, order status or registration number, a
 * position footer, a contract-duration bar with its percentage, and the kW, CO2 and consumption
 * figures. CarPagerAdapter.getItem fills the public fields before the view is created, and
 * onCreateView reads them once to fill the labels. Both the button and the image call back into
 * CarsActivity.openCar. Later, updateCar swaps the car and refreshes only the image, through
 * updateUI on the activity's UI thread.
 */
package eu.torralor.fiemobility.ui.cars;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.dao.Car;

public class CarFragment extends Fragment {

    /**
     * May be null; every label then falls back to "-" or an empty status, and clicks do nothing.
     */
    public Car car;
    public Typeface typeRegular;
    public Typeface typeLight;

    public CarsActivity main;

    private ImageView carImage;

    /**
     * idx is the 1-based page position and total is the car count, shown as "2/5" for the second
     * of five cars; getItemPosition also uses idx to match the page to its car.
     */
    public Integer idx;
    public Integer total;

    public Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_car, container, false);

        carImage = (ImageView)rootView.findViewById(R.id.carImageView);

        TextView carMakeLabel = (TextView)rootView.findViewById(R.id.carMakeLabel);
        carMakeLabel.setTypeface(typeRegular);
        if (car != null) {
            carMakeLabel.setText(car.getMainDescription());
        } else {
            carMakeLabel.setText("-");
        }
        TextView carStatusLabel = (TextView)rootView.findViewById(R.id.carStatusLabel);
        carStatusLabel.setTypeface(typeLight);
        String carStatusText = "";
        if (car != null) {
            // Status is compared after upper-casing, so "Ordered" and "ORDERED" both show the
            // localized ordered text; any other status shows Reg_No, and a null Reg_No becomes an
            // empty label.
            if (car.getValue("Contract_Status").toUpperCase().equals("ORDERED")) {
                carStatusText = getResources().getString(R.string.ordered);
            } else {
                carStatusText = car.getValue("Reg_No");
                if (carStatusText == null) {
                    carStatusText = "";
                }
            }
        }
        carStatusLabel.setText(carStatusText);

        Button detailsBtn = (Button)rootView.findViewById(R.id.carDetailsBtn);
        detailsBtn.setTypeface(typeRegular);

        TextView footerLabel = (TextView)rootView.findViewById(R.id.carBottomCount);
        footerLabel.setTypeface(typeLight);
        footerLabel.setText(idx+"/"+total);

        TextView durationLabelLeft = (TextView)rootView.findViewById(R.id.durationLabelLeft);
        durationLabelLeft.setTypeface(typeLight);
        durationLabelLeft.setText(getResources().getString(R.string.Contract_Duration));

        TextView carKwValueLabel = (TextView)rootView.findViewById(R.id.carKwValueLabel);
        carKwValueLabel.setTypeface(typeLight);

        TextView carKwLabel = (TextView)rootView.findViewById(R.id.carKwLabel);
        carKwLabel.setTypeface(typeLight);
        carKwLabel.setText(getResources().getString(R.string.kw));

        TextView carCoLabel = (TextView)rootView.findViewById(R.id.carCoLabel);
        carCoLabel.setTypeface(typeLight);
        carCoLabel.setText(getResources().getString(R.string.co2));

        TextView carCoValueLabel = (TextView)rootView.findViewById(R.id.carCoValueLabel);
        carCoValueLabel.setTypeface(typeLight);

        TextView carConsumptionValueLabel = (TextView)rootView.findViewById(R.id.carConsumptionValueLabel);
        carConsumptionValueLabel.setTypeface(typeLight);

        TextView carConsumptionLabel = (TextView)rootView.findViewById(R.id.carConsumptionLabel);
        carConsumptionLabel.setTypeface(typeLight);
        carConsumptionLabel.setText(getResources().getString(R.string.consumption));

        // Stays 0.0 without a car, so the bar gets weight 0 and the label reads "0%".
        Double progress = 0.0;
        if (car != null) {
            progress = car.getContractDurationProgress();
        }

        // the progress bar width is driven by the layout weight
        TextView durationProgressLabel = (TextView)rootView.findViewById(R.id.carDurationProgressLabel);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The progress fraction is scaled to a layout weight, so 0.37 gives weight 37.
        params.weight = (progress.floatValue()*100);
        durationProgressLabel.setLayoutParams(params);

        TextView durationLabelRight = (TextView)rootView.findViewById(R.id.durationLabelRight);
        durationLabelRight.setTypeface(typeLight);
        // intValue truncates toward zero, so a progress of 0.376 becomes 37.6 and the label reads
        // "37%".
        durationLabelRight.setText(""+((Double)(progress*100)).intValue()+"%");

        String kw    = null;
        String co2   = null;
        String consumption = null;

        if (car != null) {
            kw = car.getKw();
        }

        if (car != null) {
            co2 = car.getCo2();
        }

        if (car != null) {
            consumption = car.getFuelConsumption();
        }

        // Null and empty values both show "-"; only non-empty values get their unit suffix, " g"
        // for CO2 and " l" for consumption.
        if (kw != null && !"".equals(kw)) {
            carKwValueLabel.setText(kw);
        } else {
            carKwValueLabel.setText("-");
        }

        if (co2 != null && !"".equals(co2)) {
            carCoValueLabel.setText(co2+" g");
        } else {
            carCoValueLabel.setText("-");
        }

        if (consumption != null && !"".equals(consumption)) {
            carConsumptionValueLabel.setText(consumption + " l");
        } else {
            carConsumptionValueLabel.setText("-");
        }

        // Both the button and the image open the detail screen for this car. A page without a car
        // (restored before the adapter bound it) opens nothing.
        detailsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (car != null) {
                    main.openCar(car.id);
                }
            }
        });

        carImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (car != null) {
                    main.openCar(car.id);
                }
            }
        });

        // Runs after carImage is assigned above, so the image set while the view is being created
        // reflects the car known at that moment.
        updateUI();

        return rootView;
    }

    /**
     * Posted through the activity so the ImageView is touched on the UI thread, whichever thread
     * calls updateCar. Without main nothing happens, and any exception is printed and swallowed.
     * The image is cleared before the new bitmap or the help icon is set.
     */
    private void updateUI() {
        try {
            if (main != null) {
                main.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // carImage is null until onCreateView runs, so an updateCar before that
                        // only stores the car, and onCreateView shows its image later.
                        if (carImage != null) {
                            carImage.setImageResource(0);
                            carImage.setImageDrawable(null);
                            carImage.setImageBitmap(null);
                            carImage.destroyDrawingCache();

                            // The car's bitmap is shown only once imageLoaded is set and a bitmap
                            // exists; otherwise the help icon is shown.
                            if (car != null && car.imageLoaded && car.image != null) {
                                carImage.setImageBitmap(car.image);
                            } else {
                                carImage.setImageResource(R.drawable.ic_help_white_48dp);
                            }

                            carImage.postInvalidate();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from CarPagerAdapter.getItemPosition during notifyDataSetChanged. Only the image
     * follows the new car; the text labels keep the values written in onCreateView.
     */
    public void updateCar(Car c) {
        car = c;

        updateUI();
    }
}
