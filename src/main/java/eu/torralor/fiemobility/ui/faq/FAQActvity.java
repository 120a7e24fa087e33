/*
 * Runs the FAQ start screen: a loading dialog stays up while DataManager refreshes the FAQ data,
 * and either callback closes it. Five category tiles pass a fixed category key to openDetailView.
 * That method sends "CONTACT" to the hotline screen and every other key to the category list. On
 * resume the screen records FAQ as the current module in AppData and asks the drawer for a full
 * refresh only when the module actually changed.
 */
package eu.torralor.fiemobility.ui.faq;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.GenericCallback;
import eu.torralor.fiemobility.ui.util.CommonActivity;

import javax.inject.Inject;

public class FAQActvity extends CommonActivity {

    @Inject
    SharedPreferences sharedPreferences;

    /**
     * Set to true by both the success and the error callback, so it records only that the refresh
     * finished, not whether it worked.
     */
    private Boolean dataLoaded = false;

    /**
     * Replaced by every showLoadingCircle call; hideLoadingCircle dismisses whichever dialog was
     * created last, so a show must come before any hide.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        ButterKnife.bind(this);

        setToolbarTitle(R.string.faq);
        setToolbarBackground(Color.parseColor("#F8F8F8"));
        setToolbarTextColor(Color.parseColor("#3560AE"));
        setIconColor(Color.parseColor("#3560AE"));

        // The dialog must exist before the request starts, because both callbacks dismiss it.
        showLoadingCircle(getResources().getString(R.string.loading_data));

        // Success and error are handled identically: the dialog closes and the flag is set. The
        // tiles below only navigate with fixed keys, so they work whichever way the refresh ends.
        DataManager.getInstance().refreshFAQ(getApplicationContext(), new GenericCallback() {
            @Override
            public void onSuccess(Object data) {
                hideLoadingCircle();
                dataLoaded = true;
            }

            @Override
            public void onError(Object error) {
                hideLoadingCircle();
                dataLoaded = true;
            }
        });

        // One typeface is loaded from assets and shared by all five labels.
        Typeface regularFont = Typeface.createFromAsset(this.getAssets(), "fonts/source-sans-pro.regular.ttf");
        ((TextView)findViewById(R.id.carLabel)).setTypeface(regularFont);
        ((TextView)findViewById(R.id.contractLabel)).setTypeface(regularFont);
        ((TextView)findViewById(R.id.accidentLabel)).setTypeface(regularFont);
        ((TextView)findViewById(R.id.hotlineLabel)).setTypeface(regularFont);
        ((TextView)findViewById(R.id.otherLabel)).setTypeface(regularFont);

        ((LinearLayout)findViewById(R.id.carBox)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keys passed here must match the "category" parameter of the FAQ items,
                // because FAQCategoryActivity filters on it.
                openDetailView("CAR");
            }
        });

        ((LinearLayout)findViewById(R.id.contractBox)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetailView("CONTRACT");
            }
        });

        ((LinearLayout)findViewById(R.id.accidentBox)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetailView("ACCIDENT");
            }
        });

        ((LinearLayout)findViewById(R.id.hotlineBox)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hotline tile sends "CONTACT", which openDetailView routes to
                // FAQHotlineActivity instead of the category list.
                openDetailView("CONTACT");
            }
        });

        ((LinearLayout)findViewById(R.id.otherBox)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetailView("OTHER");
            }
        });
    }

    /**
     * "CONTACT" opens FAQHotlineActivity with no extras; any other key opens FAQCategoryActivity
     * with the key under "category". FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the
     * target in the task and clears the activities above it.
     */
    private void openDetailView(String category) {
        if (category.equals("CONTACT")) {
            Intent i = new Intent(this, FAQHotlineActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else {
            Intent i = new Intent(this, FAQCategoryActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("category", category);
            startActivity(i);
        }
    }

    @Override
    public void hideLoadingCircle(){
        progressDialog.dismiss();
    }

    @Override
    public void showLoadingCircle(String text){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(text);
        progressDialog.show();
    }

    @Override
    public void onResume(){
        super.onResume();

        // Switching into FAQ from another module stores the module name and refreshes the drawer
        // with true; returning to FAQ while it is already current passes false.
        if(!"FAQ".equals(AppData.getInstance().currentModule)){
            AppData.getInstance().currentModule = "FAQ";
            refreshDrawerUI(true);
        }
        else{
            refreshDrawerUI(false);
        }
    }

}
