/*
 * A screen with a fixed text under a light toolbar whose back arrow closes it. onCreate sets the
 * layout, then gives the toolbar the app's blue on near-white, then sets the text's font.
 */
package eu.torralor.fiemobility.ui.settings.imprint;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.ui.util.CommonActivity;

/**
 * Shows the imprint text.
 */
public class ImprintActivity extends CommonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById below, or imprintText is not found.
        setContentView(R.layout.activity_imprint);

        toolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        setToolbarTitle(R.string.imprint);
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        setIconColor(Color.parseColor("#3560AE"));

        TextView imprintText = (TextView) findViewById(R.id.imprintText);
        // The regular Source Sans Pro font is read from the app's assets each time the screen is
        // created.
        imprintText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf"));
    }
}
