/*
 * Shows the user's cars as pages of a ViewPager with a rotating page transform. onCreate binds the
 * adapter to an empty list and asks DataManager to refresh the cars, then to load the car image
 * URLs. After each step setUpPager rebuilds the adapter's list from AppData.getInstance().cars and
 * notifies the pager. dataLoaded separates "still loading" (no pages) from "loaded with no cars"
 * (one page with an empty view). Fragments call openCar to start the detail screen for a car id.
 */
package eu.torralor.fiemobility.ui.cars;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.ToxicBakery.viewpager.transforms.RotateUpTransformer;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.dao.Car;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.ui.util.CommonActivity;

import java.util.ArrayList;

import javax.inject.Inject;

public class CarsActivity extends CommonActivity {

    @Inject
    SharedPreferences sharedPreferences;

    private ViewPager pager;
    private CarPagerAdapter carPagerAdapter;
    /**
     * While false, an empty car list gives a pager with no pages; once either refresh callback
     * sets it, an empty list turns into the single empty page.
     */
    private Boolean dataLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cars);

        ButterKnife.bind(this);

        setToolbarTitle(R.string.my_cars);
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        setIconColor(Color.parseColor("#3560AE"));

        final Typeface typeRegular = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        final Typeface typeLight   = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.extralight.ttf");

        pager = (ViewPager)findViewById(R.id.carPager);

        if (carPagerAdapter == null) {
            carPagerAdapter = new CarPagerAdapter(new ArrayList<Car>(), getSupportFragmentManager(), typeRegular, typeLight, getApplicationContext());
        }

        // getItem copies this reference into each CarFragment, which uses it for openCar and
        // runOnUiThread.
        carPagerAdapter.main = this;

        pager.setAdapter(carPagerAdapter);

        pager.setPageTransformer(true, new RotateUpTransformer());

        // Shows any cars AppData already holds while the refresh below is still running.
        setUpPager();

        showLoadingCircle(getResources().getString(R.string.loading_data));

        // Success and error both end loading and rebuild the pager; only success goes on to load
        // the car images.
        DataManager.getInstance().refreshCars(getApplicationContext(), new GenericCallback() {
        @Override
        public void onSuccess(Object data) {

            loadCarImages();

            hideLoadingCircle();

            dataLoaded = true;

            setUpPager();
        }

        @Override
        public void onError(Object errorData) {
            hideLoadingCircle();

            dataLoaded = true;

            setUpPager();
        }
    });
    }

    private void loadCarImages() {

        DataManager.imageLoadCnt = 0;

        DataManager.getInstance().loadAllCarImageUrls(getApplicationContext(), new GenericCallback() {
        @Override
        public void onSuccess(Object data) {
        // setUpPager notifies the pager adapter, so it is posted to the UI thread from both image
        // callbacks.
        runOnUiThread(new Runnable() {
        @Override
        public void run() {
            setUpPager();
        }
    });
    }

        @Override
        public void onError(Object errorData) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setUpPager();
                }
            });
        }
    });

    }

    /**
     * Three cases: cars in AppData are used as they are; no cars after loading give one car with
     * id -1, which getItem turns into an EmptyFragment; no cars before loading give zero pages.
     * notifyDataSetChanged then makes the pager call getItemPosition for each live page, which
     * either updates that page's car or drops the page.
     */
    private void setUpPager() {
        final Typeface typeRegular = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        final Typeface typeLight   = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.extralight.ttf");

        ArrayList<Car> cars = new ArrayList<Car>();

        if (AppData.getInstance().cars.size() > 0) {
            // The adapter gets the AppData list object itself, not a new list.
            cars = AppData.getInstance().cars;
        } else if (dataLoaded) {
            // placeholder car so the pager shows the empty page
            Car c = new Car();
            c.id = -1L;
            cars.add(c);
        }

        carPagerAdapter.cars = cars;
        carPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();


    }

    @Override
    public void onResume() {
        super.onResume();

        // The drawer is refreshed with true only when the current module changes to CARS, and with
        // false when it was already CARS.
        if (!"CARS".equals(AppData.getInstance().currentModule)) {
            AppData.getInstance().currentModule = "CARS";
            refreshDrawerUI(true);
        } else {
            refreshDrawerUI(false);
        }
    }


    public void openCar(Long carId) {
        // The detail activity reads the id from the "carId" extra, passed as a Long.
        Intent intent = new Intent(this, CarDetailActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("carId",carId);
        startActivity(intent);
    }
}
