// Stand-in for com.ToxicBakery.viewpager.transforms.RotateUpTransformer: the served builds implement
// the old support-library ViewPager's PageTransformer, this one the androidx ViewPager's. Pages
// leaving the centre tilt up about their top centre, 15 degrees per page width of offset.
package com.ToxicBakery.viewpager.transforms;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class RotateUpTransformer implements ViewPager.PageTransformer {

    private static final float ROTATION_PER_PAGE = -15f;

    @Override
    public void transformPage(View page, float position) {
        page.setPivotX(page.getWidth() * 0.5f);
        page.setPivotY(0f);
        page.setTranslationX(0f);
        page.setRotation(ROTATION_PER_PAGE * position);
    }
}
