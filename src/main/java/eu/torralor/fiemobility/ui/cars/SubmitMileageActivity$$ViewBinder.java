/*
 * Routes taps on the submit mileage button to the target's onSubmitButtonClicked through
 * ButterKnife's debouncing listener, which collapses taps in quick succession. Unbind has nothing
 * to release because no view is stored on the target.
 */
package eu.torralor.fiemobility.ui.cars;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import eu.torralor.fiemobility.R;

public class SubmitMileageActivity$$ViewBinder<T extends SubmitMileageActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.submitMileageBtn, "method 'onSubmitButtonClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSubmitButtonClicked(clicked);
      }
    });
  }

  @Override public void unbind(T target) {
  }
}
