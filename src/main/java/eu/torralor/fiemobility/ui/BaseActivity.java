package eu.torralor.fiemobility.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.MainActivity;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.drivetowork.DriveToWorkOverviewActivity;
import eu.torralor.fiemobility.ui.accident.AccidentOverviewActivity;
import eu.torralor.fiemobility.ui.cars.CarsActivity;
import eu.torralor.fiemobility.ui.documents.DocumentsActivity;
import eu.torralor.fiemobility.ui.driverlicense.DriverLicense;
import eu.torralor.fiemobility.ui.faq.FAQActvity;
import eu.torralor.fiemobility.ui.settings.SettingsActivity;
import eu.torralor.fiemobility.util.AppUtil;

/**
 * Base of the module screens. setContentView puts the screen's layout into a navigation drawer
 * that lists the modules the app profile switches on, and makes the layout's toolbar (id toolbar,
 * with the TextView main_toolbar_title inside) the action bar, with a button that opens the
 * drawer. Sub-screens replace that button with their back arrow after setContentView.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Modules that have a screen, in drawer order. DRIVER_LOG, UVV, AUTOSHOPSEARCH, CC and PARKING
     * have none and are never listed.
     */
    protected static final String[] MODULES = {"PORTAL", "CARS", "ACCIDENTS", "DRIVER_LICENSE_CONTROL",
            "HANDOVERPROTOCOL", "DRIVE_TO_WORK", "DOCUMENTS", "FAQ", "SETTINGS"};

    /**
     * The layout's toolbar, set by setContentView. Three licence screens hide it with a field of
     * their own, so the methods here use only this one.
     */
    protected Toolbar toolbar;

    private DrawerLayout drawerLayout;
    private LinearLayout drawerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar shows its own title view. An empty window title keeps every
        // setSupportActionBar call from adding the app label next to it.
        setTitle("");
    }

    @Override
    public void setContentView(int layoutResID) {
        drawerLayout = new DrawerLayout(this);
        getLayoutInflater().inflate(layoutResID, drawerLayout, true);

        ScrollView drawerPanel = new ScrollView(this);
        drawerPanel.setBackgroundColor(Color.WHITE);
        drawerList = new LinearLayout(this);
        drawerList.setOrientation(LinearLayout.VERTICAL);
        drawerPanel.addView(drawerList);
        drawerLayout.addView(drawerPanel, new DrawerLayout.LayoutParams(AppUtil.convertDipToPixels(this, 280),
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        super.setContentView(drawerLayout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(new DrawerArrowDrawable(this));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        refreshDrawerUI(true);
    }

    protected void setToolbarTitle(int title) {
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
        TextView toolbarTitle = (TextView) (toolbar.findViewById(R.id.main_toolbar_title));
        toolbarTitle.setGravity(Gravity.LEFT);
        toolbarTitle.setText(title);
        toolbarTitle.setTypeface(font);
    }

    protected void setToolbarBackground(int color) {
        toolbar.setBackgroundColor(color);
    }

    protected void setToolbarTextColor(int color) {
        TextView toolbarTitle = (TextView) (toolbar.findViewById(R.id.main_toolbar_title));
        toolbarTitle.setTextColor(color);
    }

    /**
     * Tints every ImageButton that is a direct child of the toolbar: the drawer button, or the
     * back arrow a sub-screen has set before.
     */
    protected void setIconColor(int color) {
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        for (int j = 0; j < toolbar.getChildCount(); j++) {
            View v = toolbar.getChildAt(j);
            if (v instanceof ImageButton) {
                ((ImageButton) v).setColorFilter(colorFilter);
            }
        }
    }

    /**
     * Rebuilds the drawer's module list (the current module highlighted) when the module has
     * changed or the list is still empty, and closes the drawer.
     */
    protected void refreshDrawerUI(boolean moduleChanged) {
        if (drawerList == null) return;
        if (moduleChanged || drawerList.getChildCount() == 0) {
            drawerList.removeAllViews();
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf");
            int padding = AppUtil.convertDipToPixels(this, 16);
            int iconSize = AppUtil.convertDipToPixels(this, 32);
            for (final String module : MODULES) {
                if (!isModuleEnabled(module)) continue;
                TextView item = new TextView(this);
                item.setText(AppData.getInstance().getModuleLabel(module, getResources()));
                item.setTypeface(font);
                item.setTextSize(18);
                item.setGravity(Gravity.CENTER_VERTICAL);
                item.setPadding(padding, padding, padding, padding);
                item.setCompoundDrawablePadding(padding);
                Drawable icon = ContextCompat.getDrawable(this, AppData.getInstance().getModuleImage(module, getResources()));
                icon.setBounds(0, 0, iconSize, iconSize);
                item.setCompoundDrawables(icon, null, null, null);
                item.setTextColor(Color.parseColor(module.equals(AppData.getInstance().currentModule) ? "#3560AE" : "#333333"));
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                        openModule(module);
                    }
                });
                drawerList.addView(item);
            }
        }
        drawerLayout.closeDrawer(GravityCompat.START, false);
    }

    /**
     * Whether the app profile switches the module on. Nothing is on before the profile is loaded.
     * The licence module also serves the upload-only profile, which DriverLicense handles.
     */
    protected boolean isModuleEnabled(String module) {
        AppData appData = AppData.getInstance();
        if (appData.appProfile == null) return false;
        if ("PORTAL".equals(module)) return appData.canUsePortal();
        if ("ACCIDENTS".equals(module)) return appData.canUseAccidents();
        if ("DRIVER_LICENSE_CONTROL".equals(module)) return appData.canUseDriverLicense() || appData.canUseDriverLicenseUpload();
        if ("HANDOVERPROTOCOL".equals(module)) return appData.canUseHandoverProtocol();
        if ("DRIVE_TO_WORK".equals(module)) return appData.canUseDriveToWork();
        if ("DOCUMENTS".equals(module)) return appData.canUseDocuments();
        if ("FAQ".equals(module)) return appData.canUseFAQ();
        return "CARS".equals(module) || "SETTINGS".equals(module);
    }

    /**
     * Opens the module's screen. The licence, handover and drive-to-work screens do not set
     * AppData.currentModule themselves, so it is set for them here.
     */
    protected void openModule(String module) {
        Class<?> target;
        if ("PORTAL".equals(module)) target = MainActivity.class;
        else if ("CARS".equals(module)) target = CarsActivity.class;
        else if ("ACCIDENTS".equals(module)) target = AccidentOverviewActivity.class;
        else if ("DRIVER_LICENSE_CONTROL".equals(module)) target = DriverLicense.class;
        else if ("HANDOVERPROTOCOL".equals(module)) target = HandoverProtocolOverviewActivity.class;
        else if ("DRIVE_TO_WORK".equals(module)) target = DriveToWorkOverviewActivity.class;
        else if ("DOCUMENTS".equals(module)) target = DocumentsActivity.class;
        else if ("FAQ".equals(module)) target = FAQActvity.class;
        else if ("SETTINGS".equals(module)) target = SettingsActivity.class;
        else return;

        if ("DRIVER_LICENSE_CONTROL".equals(module) || "HANDOVERPROTOCOL".equals(module) || "DRIVE_TO_WORK".equals(module)) {
            AppData.getInstance().currentModule = module;
        }
        startActivity(new Intent(this, target).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
