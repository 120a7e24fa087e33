/*
 * Callback contract for reacting to a home tab click, receiving the clicked Button.
 */
package eu.torralor.fiemobility.ui.home;

import android.widget.Button;

public interface HomeTabClickInterface {
    public void onClickTabButton(Button clickTarget);
}
