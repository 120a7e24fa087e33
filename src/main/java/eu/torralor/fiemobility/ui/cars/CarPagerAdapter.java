package eu.torralor.fiemobility.ui.cars;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import eu.torralor.fiemobility.data.dao.Car;

import java.util.ArrayList;

/**
 * Keeps one CarFragment per position in fragments and reuses it on later getItem calls, rebinding
 * its fields each time.
 */
public class CarPagerAdapter extends FragmentStatePagerAdapter {

    public ArrayList<Car> cars;
    public ArrayList<CarFragment> fragments = new ArrayList<CarFragment>();

    public CarsActivity main;

    public Typeface typeRegular;
    public Typeface typeLight;

    public Context context;

    public CarPagerAdapter(ArrayList<Car> carsList, FragmentManager manager, Typeface regularTypeface, Typeface lightTypeface, Context c) {
        super(manager);
        cars = carsList;
        typeRegular = regularTypeface;
        typeLight = lightTypeface;
        context = c;
    }

    @Override
    public int getItemPosition(Object object) {
        // The inherited result keeps existing pages in place on notifyDataSetChanged, so the
        // page's new car is pushed in here. idx is 1-based, hence idx-1. A page restored without
        // its fields, or whose position now holds another car (the placeholder too) or none, is
        // dropped, so getItem builds its page again.
        if (object instanceof CarFragment) {
            CarFragment f = (CarFragment) object;
            if (f.idx == null || f.idx > cars.size() || !cars.get(f.idx-1).id.equals(f.car.id)) {
                return POSITION_NONE;
            }
            f.updateCar(cars.get(f.idx-1));
        }
        return super.getItemPosition(object);
    }

    @Override
    public Fragment getItem(int position) {
        // An empty list and the placeholder car both produce the EmptyFragment.
        if (cars.size() > 0) {

            // a single car with a negative id marks "no cars"
            if (cars.size() == 1 && cars.get(0).id < 0) {
                EmptyFragment fragment = new EmptyFragment();
                fragment.typeLight = typeLight;
                return fragment;
            } else {
                CarFragment carFragment = null;

                // The pager may ask for a later position first (a rebuilt current page), so the
                // list is filled up to this position and each page keeps its own fragment.
                while (position >= fragments.size()) {
                    fragments.add(new CarFragment());
                }
                carFragment = fragments.get(position);

                carFragment.car = cars.get(position);
                carFragment.typeRegular = typeRegular;
                carFragment.typeLight = typeLight;
                carFragment.idx = position+1;
                carFragment.total = cars.size();
                carFragment.context = context;
                carFragment.main = main;

                return carFragment;
            }


        } else {
            EmptyFragment fragment = new EmptyFragment();
            fragment.typeLight = typeLight;
            return fragment;
        }
    }

    @Override
    public int getCount() {
        return cars.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // An IllegalStateException from teardown is printed and ignored so the pager carries on.
        try {
            super.destroyItem(container, position, object);
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
    }
}
