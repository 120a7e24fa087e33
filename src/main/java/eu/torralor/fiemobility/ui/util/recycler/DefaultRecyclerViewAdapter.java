/*
 * Turns a list of string-keyed maps into RecyclerView rows, one row per map, with the map's "type"
 * string choosing both the layout and the view holder. getItemViewType maps that string to an int
 * id, onCreateViewHolder inflates the matching layout and builds its holder, and onBindViewHolder
 * sends the holder to a configureViewHolder_ method that reads the same map again by position and
 * fills the views. Row kinds range from plain text cells and car charts to handover protocol form
 * inputs, privacy consent cells and monthly drive-to-work calendars. Several binders cast the
 * stored Activity to a specific screen and call it from click listeners, so those rows only work
 * under that screen. Unknown type strings fall back to the plain item cell.
 */
package eu.torralor.fiemobility.ui.util.recycler;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.ToolsEntry;
import eu.torralor.fiemobility.drivetowork.DriveToWorkDataItem;
import eu.torralor.fiemobility.drivetowork.DriveToWorkOverviewActivity;
import eu.torralor.fiemobility.drivetowork.ViewHolderDriveToWorkMonth;
import eu.torralor.fiemobility.drivetowork.ViewHolderDriveToWorkTop;
import eu.torralor.fiemobility.ui.cars.BarChartMarker;
import eu.torralor.fiemobility.ui.cars.CarDetailActivity;
import eu.torralor.fiemobility.ui.cars.MileageChartMarker;
import eu.torralor.fiemobility.ui.handover.ViewHolderHandoverProtocolCar;
import eu.torralor.fiemobility.ui.handover.ViewHolderHandoverProtocolCarPicker;
import eu.torralor.fiemobility.ui.handover.ViewHolderHandoverProtocolDriver;
import eu.torralor.fiemobility.ui.handover.ViewHolderHandoverProtocolField;
import eu.torralor.fiemobility.ui.handover.ViewHolderHandoverProtocolFinish;
import eu.torralor.fiemobility.ui.handover.ViewHolderHandoverProtocolImageTaken;
import eu.torralor.fiemobility.ui.handover.ViewHolderHandoverProtocolImagesTop;
import eu.torralor.fiemobility.ui.handover.ViewHolderHandoverProtocolInputsNextButton;
import eu.torralor.fiemobility.ui.handover.ViewHolderHandoverProtocolListItem;
import eu.torralor.fiemobility.ui.handover.ViewHolderHandoverProtocolPending;
import eu.torralor.fiemobility.ui.handover.ViewHolderHandoverProtocolProgress;
import eu.torralor.fiemobility.ui.handover.ViewHolderHandoverProtocolRadio;
import eu.torralor.fiemobility.ui.handover.ViewHolderHandoverProtocolTextarea;
import eu.torralor.fiemobility.ui.home.ViewHolderTools;
import eu.torralor.fiemobility.ui.mobileform.ViewHolderMobileFormFinish;
import eu.torralor.fiemobility.ui.privacypolicy.ViewHolderPrivacyButton;
import eu.torralor.fiemobility.ui.privacypolicy.ViewHolderPrivacyCheckbox;
import eu.torralor.fiemobility.ui.privacypolicy.ViewHolderPrivacyLink;
import eu.torralor.fiemobility.ui.privacypolicy.ViewHolderPrivacyLogo;
import eu.torralor.fiemobility.ui.privacypolicy.ViewHolderPrivacyText;
import eu.torralor.fiemobility.util.AppUtil;
import eu.torralor.fiemobility.util.CachedBitmap;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.threeten.bp.DayOfWeek;

/**
 * Modern Adapter/DataProvider mix for the Recycler view.
 *
 * Takes a List<HashMap<String, Object>> as a DataProvider and provides different types of views.
 * For every view provided there must be a corresponding type defined and a View Holder.
 */
public class DefaultRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Owning Activity. ViewHolderTools receives it at creation. The car tabs binder casts it to
     * CarDetailActivity and both drive-to-work binders cast it to DriveToWorkOverviewActivity, so
     * those rows throw ClassCastException under any other Activity. The header binder checks
     * instanceof before calling it.
     */
    public Activity main;

    /**
     * View type ids. getItemViewType returns them and onCreateViewHolder and onBindViewHolder
     * switch on them, so each id must stay distinct. Adding a row kind needs a new id, a string
     * match, an inflate case and a bind case; the holder built for an id must be the class that
     * the bind case casts to.
     */
    private final int HEADER   = 0;
    private final int ITEM     = 1;
    private final int SEPARATOR = 2;
    private final int ITEM_LEFT_RIGHT = 3;
    private final int LOADING = 4;
    private final int EMPTY = 5;
    private final int TEXT = 6;
    private final int IMAGE = 7;
    private final int CAR_TABS = 8;
    private final int CAR_PROFILE = 9;
    private final int TOOLS = 10;
    private final int DURATION = 11;
    private final int MILEAGES = 12;
    private final int DISTANCE_PER_MONTH = 13;
    private final int CONSUMPTION_PER_MONTH = 14;
    private final int CONSUMPTION_COMPARISON = 15;
    private final int CAR_COST = 16;
    private final int ITEM_TOGGLE = 17;
    private final int DRIVER_LICENSE = 18;
    private final int HANDOVER_PROTOCOL_DONE = 19;
    private final int HANDOVER_PROTOCOL_PROGRESS = 20;
    private final int HANDOVER_PROTOCOL_LIST_ITEM = 21;
    private final int HANDOVER_PROTOCOL_PENDING = 22;
    private final int HANDOVER_PROTOCOL_CAR = 23;
    private final int HANDOVER_PROTOCOL_CAR_PICKER = 24;
    private final int HANDOVER_PROTOCOL_DRIVER = 25;
    private final int HANDOVER_PROTOCOL_RADIO = 26;
    private final int HANDOVER_PROTOCOL_FIELD = 27;
    private final int HANDOVER_PROTOCOL_TEXTAREA = 28;
    private final int HANDOVER_PROTOCOL_INPUTS_NEXT_BUTTON = 29;
    private final int HANDOVER_PROTOCOL_IMAGES_TOP = 30;
    private final int HANDOVER_PROTOCOL_IMAGES_TAKEN = 31;
    private final int HANDOVER_PROTOCOL_FINISH = 32;
    private final int MOBILE_FORM_FINISH = 33;
    private final int PRIVACY_LOGO = 34;
    private final int PRIVACY_TEXT = 35;
    private final int PRIVACY_LINK = 36;
    private final int PRIVACY_CHECKBOX = 37;
    private final int PRIVACY_BUTTON = 38;
    private final int DRIVE_TO_WORK_TOP = 39;
    private final int DRIVE_TO_WORK_MONTH = 40;

    /**
     * Row data, one map per adapter position. Every map needs a "type" key. The other keys depend
     * on that type, and each binder below documents the ones it reads and what happens when they
     * are absent.
     */
    private List<HashMap<String, Object>> items;
    /**
     * Shared fonts used by most binders: regular for titles, item text and axis labels, light for
     * secondary labels and values. A row can also carry its own "font" and "fontBold" entries, but
     * only the privacy logo and drive-to-work binders read those.
     */
    private Typeface regular;
    private Typeface light;
    /**
     * Used for string resources, chart markers and dip-to-pixel conversion in margins, padding and
     * bar heights. Layout inflation uses the parent view's context instead.
     */
    private Context ctx;

    /**
     * Keeps the caller's list object itself. A caller that later edits that list must still call a
     * notify method, or call updateDataProvider, before the RecyclerView redraws those rows.
     */
    public DefaultRecyclerViewAdapter(List<HashMap<String, Object>> items,
                                      Typeface regular, Typeface light, Context ctx,
                                      Activity main){
        this.items = items;
        this.regular = regular;
        this.light = light;
        this.ctx = ctx;
        this.main = main;
    }

    /**
     * Returns the live backing list, not a snapshot. Edits made through it are what the next bind
     * reads.
     */
    public List<HashMap<String, Object>> getItems(){
        return this.items;
    }

    /**
     * Replaces the whole list and calls notifyDataSetChanged. The RecyclerView then rebinds every
     * visible row, with no per-item change animation, and it recreates holders where the view
     * types changed.
     */
    public void updateDataProvider(List<HashMap<String, Object>> items){
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // An empty list shows no rows. A null list makes this call throw NullPointerException.
        return items.size();
    }

    /**
     * Maps a row's "type" string to its view type id. The key must be present, because get would
     * return null and toString would then throw. The value may be any object whose toString gives
     * the expected text.
     */
    @Override
    public int getItemViewType(int position){
        // Define different view types for the ViewHolder

        String type = items.get(position).get("type").toString();

        // Matching is exact and case-sensitive, so "Header" matches nothing, and the first equal
        // string wins.
        if(type.equals("header")) return HEADER;
        if(type.equals("item")) return ITEM;
        if(type.equals("separator")) return SEPARATOR;
        if(type.equals("item_left_right")) return ITEM_LEFT_RIGHT;
        if(type.equals("loading")) return LOADING;
        if(type.equals("empty")) return EMPTY;
        if(type.equals("text")) return TEXT;
        if(type.equals("image")) return IMAGE;
        if(type.equals("car_tabs")) return CAR_TABS;
        if(type.equals("car_profile")) return CAR_PROFILE;
        if(type.equals("tools")) return TOOLS;
        if(type.equals("duration")) return DURATION;
        if(type.equals("mileages")) return MILEAGES;
        if(type.equals("distance_per_month")) return DISTANCE_PER_MONTH;
        if(type.equals("consumption_per_month")) return CONSUMPTION_PER_MONTH;
        if(type.equals("consumption_comparison")) return CONSUMPTION_COMPARISON;
        if(type.equals("car_cost")) return CAR_COST;
        if(type.equals("item_toggle")) return ITEM_TOGGLE;
        if(type.equals("driverlicense")) return DRIVER_LICENSE;
        if(type.equals("handover_protocol_done")) return HANDOVER_PROTOCOL_DONE;
        if(type.equals("handover_protocol_progress")) return HANDOVER_PROTOCOL_PROGRESS;
        if(type.equals("handover_protocol_list_item")) return HANDOVER_PROTOCOL_LIST_ITEM;
        if(type.equals("handover_protocol_pending")) return HANDOVER_PROTOCOL_PENDING;
        if(type.equals("handover_protocol_car")) return HANDOVER_PROTOCOL_CAR;
        if(type.equals("handover_protocol_car_picker")) return HANDOVER_PROTOCOL_CAR_PICKER;
        if(type.equals("handover_protocol_driver")) return HANDOVER_PROTOCOL_DRIVER;
        // For the handover input rows the data strings carry an "input_" segment
        // ("handover_protocol_input_radio") that the constant names leave out. "driverlicense" and
        // "drivetowork_*" are also written without underscores.
        if(type.equals("handover_protocol_input_radio")) return HANDOVER_PROTOCOL_RADIO;
        if(type.equals("handover_protocol_input_textarea")) return HANDOVER_PROTOCOL_TEXTAREA;
        if(type.equals("handover_protocol_input_field")) return HANDOVER_PROTOCOL_FIELD;
        if(type.equals("handover_protocol_input_next_button")) return HANDOVER_PROTOCOL_INPUTS_NEXT_BUTTON;
        if(type.equals("handover_protocol_images_top")) return HANDOVER_PROTOCOL_IMAGES_TOP;
        if(type.equals("handover_protocol_images_taken")) return HANDOVER_PROTOCOL_IMAGES_TAKEN;
        if(type.equals("handover_protocol_finish")) return HANDOVER_PROTOCOL_FINISH;
        if(type.equals("mobile_form_finish")) return MOBILE_FORM_FINISH;
        if(type.equals("privacy_logo")) return PRIVACY_LOGO;
        if(type.equals("privacy_text")) return PRIVACY_TEXT;
        if(type.equals("privacy_link")) return PRIVACY_LINK;
        if(type.equals("privacy_checkbox")) return PRIVACY_CHECKBOX;
        if(type.equals("privacy_button")) return PRIVACY_BUTTON;
        if(type.equals("drivetowork_top")) return DRIVE_TO_WORK_TOP;
        if(type.equals("drivetowork_month")) return DRIVE_TO_WORK_MONTH;

        // -1 matches no case below, so onCreateViewHolder and onBindViewHolder both take their
        // default branch. They treat the row as a plain item, which then needs a "text" key.
        return -1;
    }

    /**
     * Inflates with the RecyclerView as parent and attachToRoot false. The row gets layout params
     * suited to that parent while the RecyclerView stays the one that attaches it; attaching here
     * would give the view a parent twice.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;

        // The default label shares the ITEM branch, so every viewType value, including -1,
        // produces a holder and null is never returned.
        switch (viewType){
            case ITEM:
            default:
                view = inflater.inflate(R.layout.default_cell_list, parent, false);
                holder = new ViewHolderItem(view);
                break;
            case HEADER:
                view = inflater.inflate(R.layout.default_cell_header, parent, false);
                holder = new ViewHolderHeader(view);
                break;
            case SEPARATOR:
                view = inflater.inflate(R.layout.default_cell_separator, parent, false);
                holder = new ViewHolderSeparator(view);
                break;
            case ITEM_LEFT_RIGHT:
                view = inflater.inflate(R.layout.default_cell_list_left_right, parent, false);
                holder = new ViewHolderItemLeftRight(view);
                break;
            case LOADING:
                view = inflater.inflate(R.layout.default_cell_loading, parent, false);
                holder = new ViewHolderLoading(view);
                break;
            case EMPTY:
                view = inflater.inflate(R.layout.default_cell_empty, parent, false);
                holder = new ViewHolderEmpty(view);
                break;
            case TEXT:
                view = inflater.inflate(R.layout.default_cell_text, parent, false);
                holder = new ViewHolderText(view);
                break;
            case IMAGE:
                view = inflater.inflate(R.layout.default_cell_image, parent, false);
                holder = new ViewHolderImage(view);
                break;
            case CAR_TABS:
                view = inflater.inflate(R.layout.car_tabs, parent, false);
                holder = new ViewHolderCarTabs(view);
                break;
            case CAR_PROFILE:
                view = inflater.inflate(R.layout.car_profile, parent, false);
                holder = new ViewHolderCarProfile(view);
                break;
            case TOOLS:
                view = inflater.inflate(R.layout.card_view_tools, parent, false);
                // ViewHolderTools is the only holder here that gets the Activity at construction
                // time.
                holder = new ViewHolderTools(view, this.main);
                break;
            case DURATION:
                view = inflater.inflate(R.layout.car_duration_cell, parent, false);
                holder = new ViewHolderDuration(view);
                break;
            case MILEAGES:
                view = inflater.inflate(R.layout.car_mileage_cell, parent, false);
                holder = new ViewHolderMileages(view);
                break;
            case DISTANCE_PER_MONTH:
                view = inflater.inflate(R.layout.car_distance_per_month_cell, parent, false);
                holder = new ViewHolderDistancePerMonth(view);
                break;
            case CONSUMPTION_PER_MONTH:
                view = inflater.inflate(R.layout.car_consumption_per_month_cell, parent, false);
                holder = new ViewHolderConsumptionPerMonth(view);
                break;
            case CONSUMPTION_COMPARISON:
                view = inflater.inflate(R.layout.car_consumption_comparison_cell, parent, false);
                holder = new ViewHolderConsumptionComparison(view);
                break;
            case CAR_COST:
                view = inflater.inflate(R.layout.car_cost_cell, parent, false);
                holder = new ViewHolderCarCost(view);
                break;
            case ITEM_TOGGLE:
                view = inflater.inflate(R.layout.default_cell_toggle, parent, false);
                holder = new ViewHolderItemToggle(view);
                break;
            case DRIVER_LICENSE:
                view = inflater.inflate(R.layout.default_cell_driver_license, parent, false);
                holder = new ViewHolderDriverLicense(view);
                break;
            case HANDOVER_PROTOCOL_DONE:
                view = inflater.inflate(R.layout.default_cell_handover_protocol_done, parent, false);
                holder = new ViewHolderHandoverProtocolDone(view);
                break;
            case HANDOVER_PROTOCOL_PROGRESS:
                view = inflater.inflate(R.layout.default_cell_handover_protocol_progress, parent, false);
                holder = new ViewHolderHandoverProtocolProgress(view);
                break;
            case HANDOVER_PROTOCOL_LIST_ITEM:
                view = inflater.inflate(R.layout.default_cell_handover_protocol_list_item, parent, false);
                holder = new ViewHolderHandoverProtocolListItem(view);
                break;
            case HANDOVER_PROTOCOL_PENDING:
                view = inflater.inflate(R.layout.default_cell_handover_protocol_pending, parent, false);
                holder = new ViewHolderHandoverProtocolPending(view);
                break;
            case HANDOVER_PROTOCOL_CAR:
                view = inflater.inflate(R.layout.default_cell_handover_protocol_car, parent, false);
                holder = new ViewHolderHandoverProtocolCar(view);
                break;
            case HANDOVER_PROTOCOL_CAR_PICKER:
                view = inflater.inflate(R.layout.default_cell_handover_protocol_car_picker, parent, false);
                holder = new ViewHolderHandoverProtocolCarPicker(view);
                break;
            case HANDOVER_PROTOCOL_DRIVER:
                view = inflater.inflate(R.layout.default_cell_handover_protocol_driver, parent, false);
                holder = new ViewHolderHandoverProtocolDriver(view);
                break;
            case HANDOVER_PROTOCOL_RADIO:
                view = inflater.inflate(R.layout.default_cell_handover_protocol_radio, parent, false);
                holder = new ViewHolderHandoverProtocolRadio(view);
                break;
            case HANDOVER_PROTOCOL_FIELD:
                view = inflater.inflate(R.layout.default_cell_handover_protocol_field, parent, false);
                // The field holder receives this adapter at construction. Its binder assigns the
                // adapter again on each bind, together with position and key.
                holder = new ViewHolderHandoverProtocolField(view, this);
                break;
            case HANDOVER_PROTOCOL_TEXTAREA:
                view = inflater.inflate(R.layout.default_cell_handover_protocol_textarea, parent, false);
                holder = new ViewHolderHandoverProtocolTextarea(view);
                break;
            case HANDOVER_PROTOCOL_INPUTS_NEXT_BUTTON:
                view = inflater.inflate(R.layout.default_cell_handover_protocol_inputs_next_button, parent, false);
                holder = new ViewHolderHandoverProtocolInputsNextButton(view);
                break;
            case HANDOVER_PROTOCOL_IMAGES_TOP:
                view = inflater.inflate(R.layout.default_cell_handover_protocol_image_top, parent, false);
                holder = new ViewHolderHandoverProtocolImagesTop(view);
                break;
            case HANDOVER_PROTOCOL_IMAGES_TAKEN:
                view = inflater.inflate(R.layout.default_cell_handover_protocol_image_taken, parent, false);
                holder = new ViewHolderHandoverProtocolImageTaken(view);
                break;
            case HANDOVER_PROTOCOL_FINISH:
                view = inflater.inflate(R.layout.default_cell_handover_protocol_finish, parent, false);
                holder = new ViewHolderHandoverProtocolFinish(view);
                break;
            case MOBILE_FORM_FINISH:
                view = inflater.inflate(R.layout.default_cell_mobile_form_finish, parent, false);
                holder = new ViewHolderMobileFormFinish(view);
                break;
            case PRIVACY_LOGO:
                view = inflater.inflate(R.layout.privacy_cell_logo, parent, false);
                holder = new ViewHolderPrivacyLogo(view);
                break;
            case PRIVACY_TEXT:
                view = inflater.inflate(R.layout.privacy_cell_text, parent, false);
                holder = new ViewHolderPrivacyText(view);
                break;
            case PRIVACY_LINK:
                view = inflater.inflate(R.layout.privacy_cell_link, parent, false);
                holder = new ViewHolderPrivacyLink(view);
                break;
            case PRIVACY_CHECKBOX:
                view = inflater.inflate(R.layout.privacy_cell_checkbox, parent, false);
                holder = new ViewHolderPrivacyCheckbox(view);
                break;
            case PRIVACY_BUTTON:
                view = inflater.inflate(R.layout.privacy_cell_button, parent, false);
                holder = new ViewHolderPrivacyButton(view);
                break;
            case DRIVE_TO_WORK_TOP:
                view = inflater.inflate(R.layout.drive_to_work_top_cell, parent, false);
                holder = new ViewHolderDriveToWorkTop(view);
                break;
            case DRIVE_TO_WORK_MONTH:
                view = inflater.inflate(R.layout.drive_to_work_month_cell, parent, false);
                holder = new ViewHolderDriveToWorkMonth(view);
                break;
        }
        return holder;
    }

    /**
     * Dispatches on the holder's own view type, which RecyclerView recorded from getItemViewType
     * when the holder was created. Each cast therefore matches the class built for that id. Every
     * binder reads this.items.get(position) afresh, so the list must match what the RecyclerView
     * was last notified about.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case ITEM:
            // Unknown ids and ITEM are bound the same way, through the plain item binder.
            default:
                configureViewHolder_Item((ViewHolderItem) holder, position);
                break;
            case HEADER:
                configureViewHolder_Header((ViewHolderHeader) holder, position);
                break;
            case SEPARATOR:
                configureViewHolder_Separator((ViewHolderSeparator) holder, position);
                break;
            case ITEM_LEFT_RIGHT:
                configureViewHolder_ItemLeftRight((ViewHolderItemLeftRight) holder, position);
                break;
            case LOADING:
                configureViewHolder_Loading((ViewHolderLoading) holder, position);
                break;
            case EMPTY:
                configureViewHolder_Empty((ViewHolderEmpty) holder, position);
                break;
            case TEXT:
                configureViewHolder_Text((ViewHolderText) holder, position);
                break;
            case IMAGE:
                configureViewHolder_Image((ViewHolderImage) holder, position);
                break;
            case CAR_TABS:
                configureViewHolder_CarTabs((ViewHolderCarTabs) holder, position);
                break;
            case CAR_PROFILE:
                configureViewHolder_ViewHolderCarProfile((ViewHolderCarProfile) holder, position);
                break;
            case TOOLS:
                configureViewHolder_Tools((ViewHolderTools) holder, position);
                break;
            case DURATION:
                configureViewHolder_Duration((ViewHolderDuration) holder, position);
                break;
            case MILEAGES:
                configureViewHolder_Mileages((ViewHolderMileages) holder, position);
                break;
            case DISTANCE_PER_MONTH:
                configureViewHolder_DistancePerMonth((ViewHolderDistancePerMonth) holder, position);
                break;
            case CONSUMPTION_PER_MONTH:
                configureViewHolder_ConsumptionPerMonth((ViewHolderConsumptionPerMonth) holder, position);
                break;
            case CONSUMPTION_COMPARISON:
                configureViewHolder_ConsumptionComparison((ViewHolderConsumptionComparison) holder, position);
                break;
            case CAR_COST:
                configureViewHolder_CarCost((ViewHolderCarCost) holder, position);
                break;
            case ITEM_TOGGLE:
                configureViewHolder_ItemToggle((ViewHolderItemToggle) holder, position);
                break;
            case DRIVER_LICENSE:
                configureViewHolder_DriverLicense((ViewHolderDriverLicense) holder, position);
                break;
            case HANDOVER_PROTOCOL_DONE:
                configureViewHolder_HandoverProtocolDone((ViewHolderHandoverProtocolDone) holder, position);
                break;
            case HANDOVER_PROTOCOL_PROGRESS:
                configureViewHolder_HandoverProtocolProgress((ViewHolderHandoverProtocolProgress) holder, position);
                break;
            case HANDOVER_PROTOCOL_LIST_ITEM:
                configureViewHolder_HandoverProtocolListItem((ViewHolderHandoverProtocolListItem) holder, position);
                break;
            case HANDOVER_PROTOCOL_PENDING:
                configureViewHolder_HandoverProtocolPending((ViewHolderHandoverProtocolPending) holder, position);
                break;
            case HANDOVER_PROTOCOL_CAR:
                configureViewHolder_HandoverProtocolCar((ViewHolderHandoverProtocolCar) holder, position);
                break;
            case HANDOVER_PROTOCOL_CAR_PICKER:
                configureViewHolder_HandoverProtocolCarPicker((ViewHolderHandoverProtocolCarPicker) holder, position);
                break;
            case HANDOVER_PROTOCOL_DRIVER:
                configureViewHolder_HandoverProtocolDriver((ViewHolderHandoverProtocolDriver) holder, position);
                break;
            case HANDOVER_PROTOCOL_RADIO:
                configureViewHolder_HandoverProtocolRadio((ViewHolderHandoverProtocolRadio) holder, position);
                break;
            case HANDOVER_PROTOCOL_FIELD:
                configureViewHolder_HandoverProtocolField((ViewHolderHandoverProtocolField) holder, position);
                break;
            case HANDOVER_PROTOCOL_TEXTAREA:
                configureViewHolder_HandoverProtocolTextarea((ViewHolderHandoverProtocolTextarea) holder, position);
                break;
            case HANDOVER_PROTOCOL_INPUTS_NEXT_BUTTON:
                configureViewHolder_HandoverProtocolInputsNextButton((ViewHolderHandoverProtocolInputsNextButton) holder, position);
                break;
            case HANDOVER_PROTOCOL_IMAGES_TOP:
                configureViewHolder_HandoverProtocolImagesTop((ViewHolderHandoverProtocolImagesTop) holder, position);
                break;
            case HANDOVER_PROTOCOL_IMAGES_TAKEN:
                configureViewHolder_HandoverProtocolImageTaken((ViewHolderHandoverProtocolImageTaken) holder, position);
                break;
            case HANDOVER_PROTOCOL_FINISH:
                configureViewHolder_HandoverProtocolFinish((ViewHolderHandoverProtocolFinish) holder, position);
                break;
            case MOBILE_FORM_FINISH:
                configureViewHolder_MobileFormFinish((ViewHolderMobileFormFinish) holder, position);
                break;
            case PRIVACY_LOGO:
                configureViewHolder_PrivacyLogo((ViewHolderPrivacyLogo) holder, position);
                break;
            case PRIVACY_TEXT:
                configureViewHolder_PrivacyText((ViewHolderPrivacyText) holder, position);
                break;
            case PRIVACY_LINK:
                configureViewHolder_PrivacyLink((ViewHolderPrivacyLink) holder, position);
                break;
            case PRIVACY_CHECKBOX:
                configureViewHolder_PrivacyCheckbox((ViewHolderPrivacyCheckbox) holder, position);
                break;
            case PRIVACY_BUTTON:
                configureViewHolder_PrivacyButton((ViewHolderPrivacyButton) holder, position);
                break;
            case DRIVE_TO_WORK_TOP:
                configureViewHolder_DriveToWorkTop((ViewHolderDriveToWorkTop) holder, position);
                break;
            case DRIVE_TO_WORK_MONTH:
                configureViewHolder_DriveToWorkMonth((ViewHolderDriveToWorkMonth) holder, position);
                break;
        }
    }

    /**
     * Sets the row's text. The "text" key is required; a missing key throws NullPointerException
     * on toString.
     */
    private void configureViewHolder_PrivacyText(ViewHolderPrivacyText privacyText, int pos) {

        HashMap entry = this.items.get(pos);

        privacyText.getTextView().setText(entry.get("text").toString());


    }

    /**
     * Both "link" and "text" are required. The link is stored on the holder before
     * initClickListener is called, so that setup already sees this row's target.
     */
    private void configureViewHolder_PrivacyLink(ViewHolderPrivacyLink privacyLink, int pos) {

        HashMap entry = this.items.get(pos);

        privacyLink.link = entry.get("link").toString();
        privacyLink.getLinkButton().setText(entry.get("text").toString());
        privacyLink.initClickListener();

    }

    /**
     * "item_idx" must print as an integer, whether it is stored as a String or as an Integer;
     * anything else makes parseInt throw NumberFormatException. Both the index and the text are
     * set before initClickListener runs.
     */
    private void configureViewHolder_PrivacyCheckbox(ViewHolderPrivacyCheckbox privacyCheckBox, int pos) {
        HashMap entry = this.items.get(pos);

        privacyCheckBox.itemIDX= Integer.parseInt(entry.get("item_idx").toString());
        privacyCheckBox.getTextView().setText(entry.get("text").toString());
        privacyCheckBox.initClickListener();
    }

    /**
     * Only sets up the holder's click handling. The map supplies no text or state for this cell.
     */
    private void configureViewHolder_PrivacyButton(ViewHolderPrivacyButton privacyButton, int pos) {
        HashMap entry = this.items.get(pos);

        privacyButton.initClickListener();

    }

    /**
     * Binds one month of the drive-to-work overview. The map needs a DriveToWorkDataItem under
     * "item", a "days" value, and for months that are not "OPEN" a Drawable under "icon". The
     * holder keeps the item and the activity so its calendar callbacks can reach both.
     */
    private void configureViewHolder_DriveToWorkMonth(ViewHolderDriveToWorkMonth driveToWork, int pos) {
        HashMap entry = this.items.get(pos);
        DriveToWorkOverviewActivity act = (DriveToWorkOverviewActivity) this.main;
        DriveToWorkDataItem item = (DriveToWorkDataItem)entry.get("item");
        driveToWork.item = item;
        driveToWork.parent = act;
        // Calendar months are 0-based, hence month-1: item.month 3 becomes Calendar.MONTH 2, which
        // "MMMM" shows as the third month's name. The day is forced to 1 so that a current day
        // such as 31 cannot roll into the next month when the target month is shorter. Only year
        // and month are displayed.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MONTH, item.month-1);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.YEAR, item.year);

        driveToWork.getYearLabel().setText(AppUtil.formatDate(c.getTime(), "yyyy"));
        driveToWork.getMonthLabel().setText(AppUtil.formatDate(c.getTime(), "MMMM"));

        // The calendar's own title bar is hidden; the year and month labels above show that
        // instead. newState()...commit() applies the allowed date range, the hidden weekday header
        // and the Monday-first layout in one step.
        driveToWork.getCalendarView().setTopbarVisible(false);
        driveToWork.getCalendarView().newState()
                .setMaximumDate(item.getMaxDateForCalendar())
                .setMinimumDate(item.getMinDateForCalendar())
                .setShowWeekDays(false)
                .setFirstDayOfWeek(DayOfWeek.MONDAY)
                .commit();

        // Optional fonts. "font" styles the year and days labels and "fontBold" styles the month
        // label. When a key is absent, that label's typeface is not touched here.
        if(entry.containsKey("font")){
            Typeface font = (Typeface) entry.get("font");
            driveToWork.getYearLabel().setTypeface(font);
            driveToWork.getDaysLabel().setTypeface(font);
        }

        if(entry.containsKey("fontBold")){
            Typeface fontBold = (Typeface) entry.get("fontBold");
            driveToWork.getMonthLabel().setTypeface(fontBold);
        }

        driveToWork.getDaysLabel().setText(entry.get("days").toString());
        // Only the exact status "OPEN" counts as open. Open months clear the lock drawable and
        // show the close button. Every other status puts the "icon" drawable at the label's right
        // end and hides the button. A null status makes equals throw NullPointerException.
        if(item.status.equals("OPEN")){
            driveToWork.getLockLabel().setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            driveToWork.getCloseButton().setVisibility(View.VISIBLE);
            // open months take taps, also on a holder that showed a closed month before
            driveToWork.getCalendarView().setSelectionMode(MaterialCalendarView.SELECTION_MODE_MULTIPLE);
        }else{
            Drawable drawable = (Drawable) entry.get("icon");
            driveToWork.getLockLabel().setCompoundDrawablesWithIntrinsicBounds(null,null,drawable, null);
            driveToWork.getCloseButton().setVisibility(View.GONE);
            // closed months allow no date selection
            driveToWork.getCalendarView().setSelectionMode(MaterialCalendarView.SELECTION_MODE_NONE);
        }

        // A new listener is installed on every bind and captures this row's item, so a recycled
        // button always closes the month it currently shows.
        driveToWork.getCloseButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                act.onClickCloseMonth(item.month, item.year);
            }
        });

        // The holder fills the calendar's days first and is then registered as the calendar's date
        // listener, so taps on dates are handled by the holder that owns this month's item.
        driveToWork.refreshDaysInCalendar();
        driveToWork.getCalendarView().setOnDateChangedListener(driveToWork);
    }

    /**
     * Also requires main to be DriveToWorkOverviewActivity. The map supplies only "label" and the
     * optional fonts. The distance comes from the AppData singleton, so every bound top row shows
     * the same value.
     */
    private void configureViewHolder_DriveToWorkTop(ViewHolderDriveToWorkTop driveToWork, int pos) {
        HashMap entry = this.items.get(pos);
        DriveToWorkOverviewActivity act = (DriveToWorkOverviewActivity) this.main;

        driveToWork.getTextView().setText(entry.get("label").toString());

        if(entry.containsKey("font")){
            Typeface font = (Typeface) entry.get("font");
            driveToWork.getTextView().setTypeface(font);
            driveToWork.getMileageSubTextView().setTypeface(font);
        }

        if(entry.containsKey("fontBold")){
            Typeface fontBold = (Typeface) entry.get("fontBold");
            driveToWork.getMileageTextView().setTypeface(fontBold);
        }

        // Joins value and unit with a space: a distanceToWork of 25 with unit "km" gives "25 km".
        driveToWork.getMileageTextView().setText(AppData.getInstance().driveToWorkData.distanceToWork + " " + AppData.getInstance().country.distanceUnit);
        driveToWork.getMileageSubTextView().setText(R.string.Work_Distance_KM);

        driveToWork.getMileageEditButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                act.onClickEditMileage();
            }
        });
    }

    /**
     * Only applies the optional "font" to the title. The logo cell takes no other data from its
     * map.
     */
    private void configureViewHolder_PrivacyLogo(ViewHolderPrivacyLogo privacyLogo, int pos) {
        HashMap entry = this.items.get(pos);

        if(entry.containsKey("font")){
            Typeface font = (Typeface) entry.get("font");
            privacyLogo.getTitleTextView().setTypeface(font);
        }
    }

    /**
     * "text" and "checked" are required. "checked" must be a Boolean: a missing key makes the
     * unboxing throw NullPointerException, and a String such as "true" throws ClassCastException.
     */
    private void configureViewHolder_ItemToggle(ViewHolderItemToggle itemToggle, int pos) {
        HashMap entry = this.items.get(pos);

        itemToggle.getLeftText().setText(entry.get("text").toString());
        itemToggle.getLeftText().setTypeface(this.regular);

        // Both branches set visibility, so a recycled toggle row never keeps the check image from
        // the row it showed before.
        if(((Boolean)entry.get("checked")).booleanValue()){
            itemToggle.getRightImage().setVisibility(View.VISIBLE);
        }else{
            itemToggle.getRightImage().setVisibility(View.GONE);
        }

    }

    /**
     * Draws a one-series bar chart from "xValues", the label per bar, and "chartData", bar entries
     * whose x index points into xValues. The four labels around the chart only get the light
     * typeface here.
     */
    private void configureViewHolder_CarCost(ViewHolderCarCost vhCC, int pos) {
        HashMap entry = this.items.get(pos);

        vhCC.getRightLabel().setTypeface(this.light);
        vhCC.getLeftLabel().setTypeface(this.light);
        vhCC.getLeftValue().setTypeface(this.light);
        vhCC.getRightValue().setTypeface(this.light);

        // Legend off, and the info paint is set to gray so the no-data text from R.string.no_data
        // is drawn in #888888 while no data is set.
        vhCC.getChart().getLegend().setEnabled(false);
        vhCC.getChart().getPaint(Chart.PAINT_INFO).setColor(Color.parseColor("#888888"));
        vhCC.getChart().setNoDataText(this.ctx.getResources().getString(R.string.no_data));

        ArrayList<String> xValues = (ArrayList<String>) entry.get("xValues");
        ArrayList<BarEntry> chartData = (ArrayList<BarEntry>) entry.get("chartData");

        // An empty "xValues" list skips everything below, so no data is set and the chart shows
        // its no-data text. A missing "xValues" key throws NullPointerException on size().
        if(xValues.size() > 0) {
            // The data set's label text never shows, because the legend is disabled above.
            BarDataSet dataSet = new BarDataSet(chartData, "Consumption");
            dataSet.setColors(new int[]{Color.parseColor("#339900")});
            dataSet.setHighLightColor(Color.parseColor("#339900"));
            dataSet.setValueTextColor(Color.parseColor("#555555"));
            dataSet.setDrawValues(false);


            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(dataSet);

            BarData data = new BarData(xValues, dataSets);

            // Scaling, pinch zoom, double-tap zoom and drag deceleration are all off. A tap
            // highlights a single bar, and that highlight opens the BarChartMarker set below.
            vhCC.getChart().setScaleYEnabled(false);
            vhCC.getChart().setScaleXEnabled(false);
            vhCC.getChart().setPinchZoom(false);
            vhCC.getChart().setHighlightPerTapEnabled(true);
            vhCC.getChart().setHighlightPerDragEnabled(false);
            vhCC.getChart().setDrawBorders(false);
            vhCC.getChart().setDragDecelerationEnabled(false);
            vhCC.getChart().setDoubleTapToZoomEnabled(false);
            vhCC.getChart().setAutoScaleMinMaxEnabled(false);
            vhCC.getChart().setGridBackgroundColor(Color.TRANSPARENT);
            vhCC.getChart().setBackgroundColor(Color.TRANSPARENT);
            vhCC.getChart().setDescription("");

            // Only the left axis draws labels: about three (force false lets the chart pick round
            // values near that count), outside the plot, with no grid or axis line. The right axis
            // is hidden completely.
            YAxis leftAxis = vhCC.getChart().getAxisLeft();

            leftAxis.setLabelCount(3, false);
            leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
            leftAxis.setDrawGridLines(false);
            leftAxis.setDrawLabels(true);
            leftAxis.setDrawAxisLine(false);
            leftAxis.setTypeface(this.regular);
            leftAxis.setTextColor(Color.parseColor("#888888"));

            YAxis rightAxis = vhCC.getChart().getAxisRight();

            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawLabels(false);
            rightAxis.setDrawAxisLine(false);

            // The x axis shows a label for every bar along the bottom, with no axis or grid lines.
            // setLabelsToSkip(0) stops the chart from thinning the labels out.
            XAxis xAxis = vhCC.getChart().getXAxis();

            xAxis.setDrawAxisLine(false);
            xAxis.setDrawGridLines(false);
            xAxis.setDrawLabels(true);
            xAxis.setTextColor(Color.parseColor("#888888"));
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setLabelsToSkip(0);
            xAxis.setSpaceBetweenLabels(10);

            BarChartMarker chartMarker = new BarChartMarker(this.ctx, R.layout.bar_chart_marker, this.regular, this.light);
            vhCC.getChart().setMarkerView(chartMarker);

            // setData loads the entries and invalidate redraws. The viewport, highlight and axis
            // calls that follow come after setData, so they act on the loaded entries.
            vhCC.getChart().setData(data);
            vhCC.getChart().invalidate();

            // With more than 8 bars the view is limited to 8 and scrolled to the newest. For
            // example, 12 labels give moveViewToX(4), showing indices 4 to 11, and dragging
            // reaches the older ones. With 8 or fewer everything fits, so drag is turned off.
            if(xValues.size() > 8){
                vhCC.getChart().setDragEnabled(true);
                vhCC.getChart().setVisibleXRangeMaximum(8);
                vhCC.getChart().moveViewToX(xValues.size()-8);
            }else{
                vhCC.getChart().setDragEnabled(false);
            }

            // Highlights the last x index in data set 0, so the marker opens on the newest bar
            // when the row appears.
            if(xValues.size() > 0) {
                vhCC.getChart().highlightValue(xValues.size() - 1, 0);
            }

            // Pins the y axis floor at 0 so bars are measured from zero. The top of the axis is
            // still computed by the chart.
            leftAxis.setAxisMinValue(0f);
        }

    }

    /**
     * Compares three averages: stated on the left, own in the center and company on the right.
     * Each is shown as formatted text and as a bar whose height in dp is proportional to the
     * largest. All three keys must exist; each value is read through toString and parsed as a
     * double.
     */
    private void configureViewHolder_ConsumptionComparison(ViewHolderConsumptionComparison cc, int pos) {
        HashMap entry = this.items.get(pos);

        cc.getRightLabel().setTypeface(this.light);
        cc.getLeftLabel().setTypeface(this.light);
        cc.getCenterLabel().setTypeface(this.light);
        cc.getRightValue().setTypeface(this.light);
        cc.getLeftValue().setTypeface(this.light);
        cc.getCenterValue().setTypeface(this.light);
        cc.getCenterIndicator().setTypeface(this.light);

        // A missing key throws NullPointerException on toString before the checks below run. Those
        // checks let an empty string stand for 0.0. A non-numeric string throws
        // NumberFormatException.
        String yourAverageStr = entry.get("yourAverage").toString();
        String statedAverageStr = entry.get("statedAverage").toString();
        String companyAverageStr = entry.get("companyAverage").toString();

        // Exactly one fraction digit with a comma separator, e.g. 7 → "7,0" and 6.25 → "6,2" under
        // DecimalFormat's default half-even rounding. At most three integer digits are kept, so
        // 1234.5 prints as "234,5".
        DecimalFormat df = new DecimalFormat();
        df.setMinimumFractionDigits(1);
        df.setMaximumFractionDigits(1);
        df.setMinimumIntegerDigits(1);
        df.setMaximumIntegerDigits(3);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        df.setDecimalFormatSymbols(symbols);

        Double yourAverage = 0.0;
        Double statedAverage = 0.0;
        Double companyAverage = 0.0;

        if(yourAverageStr!=null && !"".equals(yourAverageStr)){
            yourAverage = Double.parseDouble(yourAverageStr);
        }

        if(statedAverageStr!=null && !"".equals(statedAverageStr)){
            statedAverage = Double.parseDouble(statedAverageStr);
        }

        if(companyAverageStr!=null && !"".equals(companyAverageStr)){
            companyAverage = Double.parseDouble(companyAverageStr);
        }

        // Values of zero or below print "-" instead of a number, so an empty input, parsed as 0.0,
        // shows as a dash.
        cc.getRightValue().setText((companyAverage > 0) ? df.format(companyAverage) : "-");
        cc.getLeftValue().setText((statedAverage > 0) ? df.format(statedAverage) : "-");
        cc.getCenterValue().setText((yourAverage > 0) ? df.format(yourAverage) : "-");

        // Own deviation from the stated value, rounded to a whole percent. Own 7.5 against stated
        // 6.0 gives diff 1.5 and 25%, shown as "+ 25%" in red (#ff0000). 5.4 against 6.0 gives
        // -10%, shown as "- 10%" in green (#339900). Equal values, or a missing side, clear the
        // indicator. A tiny gap such as 6.02 against 6.0 (+0.33%) shows "+ 0%".
        if(yourAverage > 0 && statedAverage > 0){
            Double diff = yourAverage - statedAverage;
            Double diffPercentage = (diff / statedAverage) * 100.0;
            if(diffPercentage > 0){
                cc.getCenterIndicator().setText("+ " + (Math.round(diffPercentage)) + "%");
                cc.getCenterIndicator().setTextColor(Color.parseColor("#ff0000"));
            }else if(diffPercentage < 0){
                cc.getCenterIndicator().setText("- " + Math.abs(Math.round(diffPercentage)) + "%");
                cc.getCenterIndicator().setTextColor(Color.parseColor("#339900"));
            }else{
                cc.getCenterIndicator().setText("");
            }
        }else{
            cc.getCenterIndicator().setText("");
        }

        // Largest positive value among the three. It stays 0 when none is positive, and then every
        // bar keeps its 1 dp default.
        Double larger = 0.0;
        if(statedAverage > larger) larger = statedAverage;
        if(yourAverage > larger) larger = yourAverage;
        if(companyAverage > larger) larger = companyAverage;

        Double heightLeft = 1.0;
        Double heightCenter = 1.0;
        Double heightRight = 1.0;

        // Each positive value becomes its percentage of the largest, so the tallest bar is 100 dp.
        // For example, stated 6.0, own 7.5 and company 0 give left 80 dp, center 100 dp and right
        // 1 dp. mult is 1.0, so multiplying by it leaves those heights as computed.
        if(larger > 0) {
            Double mult = 100.0 / 100.0;

            if (statedAverage > 0) {
                heightLeft = statedAverage / larger * 100.0;
                heightLeft = heightLeft * mult;
            }

            if (yourAverage > 0) {
                heightCenter = yourAverage / larger * 100.0;
                heightCenter = heightCenter * mult;
            }

            if (companyAverage > 0) {
                heightRight = companyAverage / larger * 100.0;
                heightRight = heightRight * mult;
            }
        }

        // Each height is converted from dp with AppUtil.convertDipToPixels and written back
        // through setLayoutParams, so the next layout pass uses it. The casts require every bar to
        // sit directly in a RelativeLayout.
        RelativeLayout.LayoutParams leftparams = (RelativeLayout.LayoutParams) cc.getBarLeft().getLayoutParams();
        leftparams.height = AppUtil.convertDipToPixels(ctx, heightLeft.floatValue());
        cc.getBarLeft().setLayoutParams(leftparams);

        RelativeLayout.LayoutParams centerparams = (RelativeLayout.LayoutParams) cc.getBarCenter().getLayoutParams();
        centerparams.height = AppUtil.convertDipToPixels(ctx, heightCenter.floatValue());
        cc.getBarCenter().setLayoutParams(centerparams);

        RelativeLayout.LayoutParams rightparams = (RelativeLayout.LayoutParams) cc.getBarRight().getLayoutParams();
        rightparams.height = AppUtil.convertDipToPixels(ctx, heightRight.floatValue());
        cc.getBarRight().setLayoutParams(rightparams);
    }

    /**
     * Same bar chart setup as the car cost row, except the y axis is also pinned at the top to the
     * row's "max". "max" is only unboxed when there are bars: then it must be a Double, since a
     * missing key throws NullPointerException on floatValue.
     */
    private void configureViewHolder_ConsumptionPerMonth(ViewHolderConsumptionPerMonth consPerMonth, int pos) {
        HashMap entry = this.items.get(pos);

        Double maxValue = (Double) entry.get("max");

        ArrayList<String> xValues = (ArrayList<String>) entry.get("xValues");
        ArrayList<BarEntry> chartData = (ArrayList<BarEntry>) entry.get("chartData");

        consPerMonth.getChart().getLegend().setEnabled(false);
        consPerMonth.getChart().getPaint(Chart.PAINT_INFO).setColor(Color.parseColor("#888888"));
        consPerMonth.getChart().setNoDataText(this.ctx.getResources().getString(R.string.no_data));

        if(xValues.size() > 0) {
            BarDataSet dataSet = new BarDataSet(chartData, "Consumption");
            dataSet.setColors(new int[]{Color.parseColor("#339900")});
            dataSet.setHighLightColor(Color.parseColor("#339900"));
            dataSet.setValueTextColor(Color.parseColor("#555555"));
            dataSet.setDrawValues(false);


            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(dataSet);

            BarData data = new BarData(xValues, dataSets);

            consPerMonth.getChart().setScaleYEnabled(false);
            consPerMonth.getChart().setScaleXEnabled(false);
            consPerMonth.getChart().setPinchZoom(false);
            consPerMonth.getChart().setHighlightPerTapEnabled(true);
            consPerMonth.getChart().setHighlightPerDragEnabled(false);
            consPerMonth.getChart().setDrawBorders(false);
            consPerMonth.getChart().setDragDecelerationEnabled(false);
            consPerMonth.getChart().setDoubleTapToZoomEnabled(false);
            consPerMonth.getChart().setAutoScaleMinMaxEnabled(false);
            consPerMonth.getChart().setGridBackgroundColor(Color.TRANSPARENT);
            consPerMonth.getChart().setBackgroundColor(Color.TRANSPARENT);
            consPerMonth.getChart().setDescription("");

            YAxis leftAxis = consPerMonth.getChart().getAxisLeft();

            leftAxis.setLabelCount(3, false);
            leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
            leftAxis.setDrawGridLines(false);
            leftAxis.setDrawLabels(true);
            leftAxis.setDrawAxisLine(false);
            leftAxis.setTypeface(this.regular);
            leftAxis.setTextColor(Color.parseColor("#888888"));

            YAxis rightAxis = consPerMonth.getChart().getAxisRight();

            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawLabels(false);
            rightAxis.setDrawAxisLine(false);

            XAxis xAxis = consPerMonth.getChart().getXAxis();

            xAxis.setDrawAxisLine(false);
            xAxis.setDrawGridLines(false);
            xAxis.setDrawLabels(true);
            xAxis.setTextColor(Color.parseColor("#888888"));
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setLabelsToSkip(0);
            xAxis.setSpaceBetweenLabels(10);

            BarChartMarker chartMarker = new BarChartMarker(this.ctx, R.layout.bar_chart_marker, this.regular, this.light);
            consPerMonth.getChart().setMarkerView(chartMarker);

            consPerMonth.getChart().setData(data);
            consPerMonth.getChart().invalidate();

            if(xValues.size() > 8){
                consPerMonth.getChart().setDragEnabled(true);
                consPerMonth.getChart().setVisibleXRangeMaximum(8);
                consPerMonth.getChart().moveViewToX(xValues.size()-8);
            }else{
                consPerMonth.getChart().setDragEnabled(false);
            }

            if(xValues.size() > 0) {
                consPerMonth.getChart().highlightValue(xValues.size() - 1, 0);
            }

            // The axis runs from 0 to the given max, so two consumption rows share a vertical
            // scale only when their maps carry the same max.
            leftAxis.setAxisMinValue(0f);
            leftAxis.setAxisMaxValue(maxValue.floatValue());
        }

    }

    /**
     * Bar chart of distances per month, with the own and company averages shown as given in
     * "yourAverage" and "companyAverage". Both keys are required because toString is called on
     * them directly.
     */
    private void configureViewHolder_DistancePerMonth(ViewHolderDistancePerMonth dpm, int pos) {
        HashMap entry = this.items.get(pos);

        dpm.getTopLabel().setTypeface(this.light);
        dpm.getLeftLabel().setTypeface(this.light);
        dpm.getRightLabel().setTypeface(this.light);
        dpm.getRightMileage().setTypeface(this.light);
        dpm.getLeftMileage().setTypeface(this.light);

        dpm.getLeftMileage().setText(entry.get("yourAverage").toString());
        dpm.getRightMileage().setText(entry.get("companyAverage").toString());

        ArrayList<String> xValues = (ArrayList<String>) entry.get("xValues");
        ArrayList<BarEntry> chartData = (ArrayList<BarEntry>) entry.get("chartData");

        dpm.getChart().getLegend().setEnabled(false);
        dpm.getChart().getPaint(Chart.PAINT_INFO).setColor(Color.parseColor("#888888"));
        dpm.getChart().setNoDataText(this.ctx.getResources().getString(R.string.no_data));

        if(xValues.size() > 0) {
            BarDataSet dataSet = new BarDataSet(chartData, "Distances");
            dataSet.setColors(new int[]{Color.parseColor("#339900")});
            dataSet.setHighLightColor(Color.parseColor("#339900"));
            dataSet.setValueTextColor(Color.parseColor("#555555"));
            dataSet.setDrawValues(false);


            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(dataSet);

            BarData data = new BarData(xValues, dataSets);

            dpm.getChart().setScaleYEnabled(false);
            dpm.getChart().setScaleXEnabled(false);
            dpm.getChart().setPinchZoom(false);
            dpm.getChart().setHighlightPerTapEnabled(true);
            dpm.getChart().setHighlightPerDragEnabled(false);
            dpm.getChart().setDrawBorders(false);
            dpm.getChart().setDragDecelerationEnabled(false);
            dpm.getChart().setDoubleTapToZoomEnabled(false);
            // Unlike the two other bar charts, autoscale is on. The y range follows the bars in
            // the visible window as the user scrolls, and no fixed minimum or maximum is set.
            dpm.getChart().setAutoScaleMinMaxEnabled(true);
            dpm.getChart().setGridBackgroundColor(Color.TRANSPARENT);
            dpm.getChart().setBackgroundColor(Color.TRANSPARENT);
            dpm.getChart().setDescription("");

            YAxis leftAxis = dpm.getChart().getAxisLeft();

            leftAxis.setLabelCount(3, false);
            leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
            leftAxis.setDrawGridLines(false);
            leftAxis.setDrawLabels(true);
            leftAxis.setDrawAxisLine(false);
            leftAxis.setTypeface(this.regular);
            leftAxis.setTextColor(Color.parseColor("#888888"));

            YAxis rightAxis = dpm.getChart().getAxisRight();

            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawLabels(false);
            rightAxis.setDrawAxisLine(false);

            XAxis xAxis = dpm.getChart().getXAxis();

            xAxis.setDrawAxisLine(false);
            xAxis.setDrawGridLines(false);
            xAxis.setDrawLabels(true);
            xAxis.setTextColor(Color.parseColor("#888888"));
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setLabelsToSkip(0);
            xAxis.setSpaceBetweenLabels(10);


            BarChartMarker chartMarker = new BarChartMarker(this.ctx, R.layout.bar_chart_marker, this.regular, this.light);
            dpm.getChart().setMarkerView(chartMarker);

            dpm.getChart().setData(data);
            dpm.getChart().invalidate();

            if(xValues.size() > 8){
                dpm.getChart().setDragEnabled(true);
                dpm.getChart().setVisibleXRangeMaximum(8);
                dpm.getChart().moveViewToX(xValues.size()-8);
            }else{
                dpm.getChart().setDragEnabled(false);
            }

            if(xValues.size() > 0) {
                dpm.getChart().highlightValue(xValues.size() - 1, 0);
            }
        }
    }

    /**
     * Line chart of the car's recorded mileage, with an optional second line for the contract's
     * expected mileage. With any x labels present, "min" and "max" must be Integers, because the
     * axis logic below unboxes them.
     */
    private void configureViewHolder_Mileages(ViewHolderMileages mileages, int pos) {
        HashMap entry = this.items.get(pos);

        ArrayList<String> xValues = (ArrayList<String>) entry.get("xValues");
        ArrayList<Entry> carMileages = (ArrayList<Entry>) entry.get("carMileages");
        ArrayList<Entry> contractMileages = (ArrayList<Entry>) entry.get("contractMileages");
        Integer min = (Integer) entry.get("min");
        Integer max = (Integer) entry.get("max");

        mileages.getChart().getPaint(Chart.PAINT_INFO).setColor(Color.parseColor("#888888"));

        // This is the only chart here with a visible legend: small circles, centered below the
        // chart, gray text. It labels the mileage and expected lines.
        mileages.getChart().getLegend().setFormSize(10f);
        mileages.getChart().getLegend().setForm(Legend.LegendForm.CIRCLE);
        mileages.getChart().getLegend().setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
        mileages.getChart().getLegend().setTextColor(Color.parseColor("#888888"));

        mileages.getChart().setNoDataText(this.ctx.getResources().getString(R.string.no_data));

        if(xValues.size() > 0) {
            LineDataSet carMileagesDataSet = new LineDataSet(carMileages, this.ctx.getResources().getString(R.string.mileage));

            // Mileage points are drawn as radius-10 circles whose hole has the same color, so they
            // read as solid dots. Highlight crosshair lines are off, which leaves the
            // MileageChartMarker as the only sign of a selected point.
            carMileagesDataSet.setCircleColorHole(Color.parseColor("#2D58A3"));
            carMileagesDataSet.setCircleColors(new int[]{Color.parseColor("#2D58A3")});
            carMileagesDataSet.setCircleRadius(10);

            carMileagesDataSet.setColors(new int[]{Color.parseColor("#2D58A3")});
            carMileagesDataSet.setValueTextColor(Color.parseColor("#555555"));
            carMileagesDataSet.setDrawValues(false);
            carMileagesDataSet.setDrawHorizontalHighlightIndicator(false);
            carMileagesDataSet.setDrawVerticalHighlightIndicator(false);

            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(carMileagesDataSet);

            // The contract line is added only when it has points. Its circles have radius 0 and
            // highlighting is off for it, so taps and the initial highlight can only select points
            // on the mileage set at index 0.
            if(contractMileages.size() > 0) {
                LineDataSet contractMileagesDataSet = new LineDataSet(contractMileages, this.ctx.getResources().getString(R.string.expected));

                contractMileagesDataSet.setCircleColorHole(Color.parseColor("#888888"));
                contractMileagesDataSet.setCircleColors(new int[]{Color.parseColor("#888888")});
                contractMileagesDataSet.setColors(new int[]{Color.parseColor("#888888")});
                contractMileagesDataSet.setCircleRadius(0);
                contractMileagesDataSet.setHighlightEnabled(false);
                contractMileagesDataSet.setDrawValues(false);

                dataSets.add(contractMileagesDataSet);
            }

            // The x axis and both y axes are fully hidden; values are read through the marker
            // instead.
            mileages.getChart().getXAxis().setDrawLabels(false);
            mileages.getChart().getXAxis().setDrawAxisLine(false);
            mileages.getChart().getXAxis().setDrawGridLines(false);

            YAxis leftAxis = mileages.getChart().getAxisLeft();
            leftAxis.setLabelCount(3, false);
            leftAxis.setDrawGridLines(false);
            leftAxis.setDrawLabels(false);
            leftAxis.setDrawAxisLine(false);

            YAxis rightAxis = mileages.getChart().getAxisRight();
            rightAxis.setLabelCount(3, false);
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawLabels(false);
            rightAxis.setDrawAxisLine(false);

            mileages.getChart().setGridBackgroundColor(Color.TRANSPARENT);
            mileages.getChart().setBackgroundColor(Color.TRANSPARENT);
            mileages.getChart().setDescription("");

            mileages.getChart().setScaleYEnabled(false);
            mileages.getChart().setScaleXEnabled(false);
            mileages.getChart().setPinchZoom(false);
            mileages.getChart().setHighlightPerTapEnabled(true);
            mileages.getChart().setHighlightPerDragEnabled(false);
            mileages.getChart().setDrawBorders(false);
            mileages.getChart().setDragDecelerationEnabled(false);
            mileages.getChart().setDoubleTapToZoomEnabled(false);
            mileages.getChart().setAutoScaleMinMaxEnabled(true);

            MileageChartMarker markerView = new MileageChartMarker(this.ctx, R.layout.mileage_marker, this.regular, this.light);
            mileages.getChart().setMarkerView(markerView);

            LineData data = new LineData(xValues, dataSets);

            mileages.getChart().setData(data);
            mileages.getChart().invalidate();

            if(xValues.size() > 8){
                mileages.getChart().setDragEnabled(true);
                mileages.getChart().setVisibleXRangeMaximum(8);
                mileages.getChart().moveViewToX(xValues.size()-8);
            }else{
                mileages.getChart().setDragEnabled(false);
            }

            // Sets the axis floor. When min equals max, or max is Integer.MIN_VALUE, the floor is
            // 0. Otherwise it sits 1000 below min but never under 0. Example: min 45000 and max
            // 52000 give 44000, while min 800 gives 0.
            if(min.equals(max) || max.equals(Integer.MIN_VALUE)) {
                leftAxis.setAxisMinValue(0f);
            }else{
                if((min - 1000) > 0) {
                    leftAxis.setAxisMinValue(min - 1000);
                }else{
                    leftAxis.setAxisMinValue(0f);
                }
            }

            // Starts with the newest mileage point highlighted, so its marker is visible right
            // away.
            if(xValues.size() > 0) {
                mileages.getChart().highlightValue(xValues.size() - 1, 0);
            }
        }
    }

    /**
     * "progress", "progressSub", "startLabel" and "endLabel" are required. "progress" must parse
     * as a double: "42.5" fills the circle to 42.5, shows the label "42.5%" using the raw value,
     * and becomes the bar indicator's layout weight.
     */
    private void configureViewHolder_Duration(ViewHolderDuration duration, int pos) {
        HashMap entry = this.items.get(pos);

        duration.getStartLabel().setTypeface(this.light);
        duration.getEndLabel().setTypeface(this.light);
        duration.getProgressLabel().setTypeface(this.light);
        duration.getProgressSmall().setTypeface(this.light);

        Double progress = Double.parseDouble(entry.get("progress").toString());

        duration.getProgressCircle().setProgress(progress.floatValue());
        duration.getProgressLabel().setText(entry.get("progress") + "%");
        duration.getProgressSmall().setText(entry.get("progressSub").toString());

        duration.getStartLabel().setText(entry.get("startLabel").toString());
        duration.getEndLabel().setText(entry.get("endLabel").toString());

        // Fresh params on every bind. With WRAP_CONTENT width and weight equal to progress, the
        // indicator takes a share of the LinearLayout's spare width in proportion to progress
        // against the other weighted children.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT
        );

        params.weight = progress.floatValue();

        duration.getProgressBarIndicator().setLayoutParams(params);

        // "nextOrderDate" is optional: when present it fills and shows the bottom label, otherwise
        // the label is removed with GONE.
        if(entry.containsKey("nextOrderDate")){
            duration.getBottomLabel().setVisibility(View.VISIBLE);
            duration.getBottomLabel().setText(entry.get("nextOrderDate").toString());
            duration.getBottomLabel().setTypeface(this.light);
        }else {
            duration.getBottomLabel().setVisibility(View.GONE);
        }
    }

    /**
     * The row's content is a ToolsEntry under "obj". Its image is used as a drawable resource id.
     * The entry is handed to the holder last, after the logo and texts are set from it.
     */
    private void configureViewHolder_Tools(ViewHolderTools tools, int pos) {
        HashMap entry = this.items.get(pos);

        ToolsEntry toolsEntry = (ToolsEntry) entry.get("obj");

        tools.getLogo().setImageResource(toolsEntry.getImage());
        tools.getTitleView().setText(toolsEntry.getTitle());
        tools.getTitleView().setTypeface(this.regular);

        tools.getSubTitleView().setText(toolsEntry.getInfo());
        tools.getSubTitleView().setTypeface(this.light);

        tools.setEntry(toolsEntry);
    }

    /**
     * "top" and "sub" default to empty text when absent or null. "image" is used only when it is a
     * Bitmap; other values, or none, leave the logo view as it was.
     */
    private void configureViewHolder_ViewHolderCarProfile(ViewHolderCarProfile vhCP, int pos) {
        HashMap entry = this.items.get(pos);

        String headline = "";
        String subline = "";
        Bitmap logo = null;

        if(entry.containsKey("top") && entry.get("top")!=null){
            headline = entry.get("top").toString();
        }

        if(entry.containsKey("sub") && entry.get("sub")!=null) {
            subline = entry.get("sub").toString();
        }

        if(entry.containsKey("image") && entry.get("image")!=null){
            if(entry.get("image") instanceof Bitmap){
                logo = (Bitmap)entry.get("image");
            }
        }

        if(logo!=null){
            vhCP.getLogoView().setImageBitmap(logo);
        }

        vhCP.getTopLabelView().setText(headline);
        vhCP.getSubLabelView().setText(subline);

        vhCP.getTopLabelView().setTypeface(this.regular);
        vhCP.getSubLabelView().setTypeface(this.light);
    }

    /**
     * Shows three tab buttons and highlights the one the activity has selected. Main must be
     * CarDetailActivity. selectedTab is read on every bind, so the highlight only moves when this
     * row is bound again.
     */
    private void configureViewHolder_CarTabs(ViewHolderCarTabs vhCT, int pos) {
        HashMap entry = this.items.get(pos);

        vhCT.getInfoButton().setTypeface(this.light);
        vhCT.getAnalyticsButton().setTypeface(this.light);
        vhCT.getToolsButton().setTypeface(this.light);

        final CarDetailActivity act = (CarDetailActivity) this.main;

        // data binding
        if("INFO".equals(act.selectedTab)){
            // The selected tab gets the primary color and the textlines drawable; the other two
            // get gray text on #EFEFF4. Any selectedTab other than these three strings leaves the
            // button styles untouched.
            vhCT.getInfoButton().setTextColor(ContextCompat.getColor(this.main, R.color.colorPrimary));
            vhCT.getInfoButton().setBackground(ContextCompat.getDrawable(this.main, R.drawable.textlines));

            vhCT.getAnalyticsButton().setTextColor(Color.parseColor("#888888"));
            vhCT.getAnalyticsButton().setBackgroundColor(Color.parseColor("#EFEFF4"));
            vhCT.getToolsButton().setTextColor(Color.parseColor("#888888"));
            vhCT.getToolsButton().setBackgroundColor(Color.parseColor("#EFEFF4"));
        }else if("ANALYTICS".equals(act.selectedTab)){
            vhCT.getAnalyticsButton().setTextColor(ContextCompat.getColor(this.main, R.color.colorPrimary));
            vhCT.getAnalyticsButton().setBackground(ContextCompat.getDrawable(this.main, R.drawable.textlines));

            vhCT.getInfoButton().setTextColor(Color.parseColor("#888888"));
            vhCT.getInfoButton().setBackgroundColor(Color.parseColor("#EFEFF4"));
            vhCT.getToolsButton().setTextColor(Color.parseColor("#888888"));
            vhCT.getToolsButton().setBackgroundColor(Color.parseColor("#EFEFF4"));
        }else if("TOOLS".equals(act.selectedTab)){
            vhCT.getToolsButton().setTextColor(ContextCompat.getColor(this.main, R.color.colorPrimary));
            vhCT.getToolsButton().setBackground(ContextCompat.getDrawable(this.main, R.drawable.textlines));

            vhCT.getAnalyticsButton().setTextColor(Color.parseColor("#888888"));
            vhCT.getAnalyticsButton().setBackgroundColor(Color.parseColor("#EFEFF4"));
            vhCT.getInfoButton().setTextColor(Color.parseColor("#888888"));
            vhCT.getInfoButton().setBackgroundColor(Color.parseColor("#EFEFF4"));
        }

        // button events
        vhCT.getInfoButton().setOnClickListener(new View.OnClickListener() {
            // Each button passes its fixed tab name to the activity. The listeners are replaced on
            // every bind.
            @Override
            public void onClick(View view) {
                act.onClickTabButton("INFO");
            }
        });

        vhCT.getAnalyticsButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                act.onClickTabButton("ANALYTICS");
            }
        });

        vhCT.getToolsButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                act.onClickTabButton("TOOLS");
            }
        });
    }

    /**
     * "background" is optional and is handed to the holder as a string. Without it, the holder's
     * background is not changed here.
     */
    private void configureViewHolder_Loading(ViewHolderLoading loading, int pos) {
        HashMap entry = this.items.get(pos);

        if(entry.containsKey("background"))
            loading.refreshBackgroundColor(entry.get("background").toString());
    }

    /**
     * "view" picks the layout. "car" shows the make image, from "img" when present, plus
     * registration and model. "driver" shows the same two texts and hides the image. Any other
     * value, including a missing key, changes nothing. A missing model is passed to setText as
     * null.
     */
    private void configureViewHolder_HandoverProtocolCarPicker(ViewHolderHandoverProtocolCarPicker cp, int pos) {
        HashMap entry = this.items.get(pos);

        String view = entry.containsKey("view") && entry.get("view")!=null ? entry.get("view").toString() : "";
        String reg = entry.containsKey("reg") && entry.get("reg")!=null ? entry.get("reg").toString() : "";
        String model = entry.containsKey("model") && entry.get("model")!=null ? entry.get("model").toString() : null;

        if("car".equals(view)) {
            Bitmap img = null;

            if(entry.containsKey("img") && entry.get("img")!= null){
                img = (Bitmap) entry.get("img");
            }

            cp.getMakeImageView().setVisibility(View.VISIBLE);
            cp.getMakeImageView().setImageBitmap(img);

            cp.getRegNoTextView().setText(reg);
            cp.getModelTextView().setText(model);
        }else if("driver".equals(view)) {
            cp.getRegNoTextView().setText(reg);
            cp.getModelTextView().setText(model);
            cp.getMakeImageView().setVisibility(View.GONE);
        }

    }

    /**
     * The switch is checked only for the exact status "Y". A missing or null status defaults to
     * "N", and every other value unchecks it. The key is stored before initClickListener so the
     * listener setup has this row's key.
     */
    private void configureViewHolder_HandoverProtocolRadio(ViewHolderHandoverProtocolRadio radio, int pos) {
        HashMap entry = this.items.get(pos);

        String key = entry.containsKey("key") && entry.get("key")!=null ? entry.get("key").toString() : "";
        String label = entry.containsKey("label") && entry.get("label")!=null ? entry.get("label").toString() : "";
        String status = entry.containsKey("status") && entry.get("status")!=null ? entry.get("status").toString() : "N";

        radio.key = key;

        radio.getLabelTextView().setText(label);

        if("Y".equals(status)){
            radio.getRadioButtonSwitch().setChecked(true);
        }else{
            radio.getRadioButtonSwitch().setChecked(false);
        }

        radio.initClickListener();
    }

    /**
     * "text" falls back to "?" when absent or null.
     */
    private void configureViewHolder_MobileFormFinish(ViewHolderMobileFormFinish finish, int pos) {
        HashMap entry = this.items.get(pos);

        String text = entry.containsKey("text") && entry.get("text")!=null ? entry.get("text").toString() : "?";

        finish.getLabelTextView().setText(text);

        finish.initClickListener();
    }

    /**
     * Only sets up the finish button's click handling; nothing is read from the map.
     */
    private void configureViewHolder_HandoverProtocolFinish(ViewHolderHandoverProtocolFinish finish, int pos) {
        HashMap entry = this.items.get(pos);

        finish.initClickListener();
    }

    /**
     * The comment label is shown only for a non-empty "comment" and is cleared and removed
     * otherwise. The bitmap is reset to null when "img" is missing, so a recycled cell never shows
     * another row's picture. "img" must be a CachedBitmap. The image id may be null.
     */
    private void configureViewHolder_HandoverProtocolImageTaken(ViewHolderHandoverProtocolImageTaken image, int pos) {
        HashMap entry = this.items.get(pos);

        String comment = entry.containsKey("comment") && entry.get("comment")!=null ? entry.get("comment").toString() : null;
        String id = entry.containsKey("id") && entry.get("id")!=null ? entry.get("id").toString() : null;
        CachedBitmap img = entry.containsKey("img") && entry.get("img")!=null ? (CachedBitmap) entry.get("img") : null;

        if(comment!=null && !"".equals(comment)){
            image.getCommentTextView().setVisibility(View.VISIBLE);
            image.getCommentTextView().setText(comment);
        }else{
            image.getCommentTextView().setVisibility(View.GONE);
            image.getCommentTextView().setText("");
        }

        if(img!=null) {
            image.getTakenImageView().setImageBitmap(img.getBitmap());
        }else{
            image.getTakenImageView().setImageBitmap(null);
        }

        image.imageID = id;

        image.initClickListener();
    }

    /**
     * The note comes from "label". The gallery button appears only when "gallery" equals the
     * String "1"; an Integer 1 does not match. The hint picture is shown only for the exact value
     * "car_outline_arrow".
     */
    private void configureViewHolder_HandoverProtocolImagesTop(ViewHolderHandoverProtocolImagesTop images, int pos) {
        HashMap entry = this.items.get(pos);

        String label = entry.containsKey("label") && entry.get("label")!=null ? entry.get("label").toString() : "";

        images.getNoteTextView().setText(label);

        if(entry.containsKey("gallery") && "1".equals(entry.get("gallery"))){
            images.getGalleryButton().setVisibility(View.VISIBLE);
        }else{
            images.getGalleryButton().setVisibility(View.GONE);
        }

        if(entry.containsKey("image_hint") && entry.get("image_hint")!=null && "car_outline_arrow".equals(entry.get("image_hint"))){
            images.getHintImageView().setVisibility(View.VISIBLE);
            images.getHintImageView().setImageResource(R.drawable.card_blueprint_arrow);
        }else{
            images.getHintImageView().setVisibility(View.GONE);
        }

        images.initClickListener();

    }

    /**
     * Needs nothing from the row map; only the buttons' click handling is set up.
     */
    private void configureViewHolder_HandoverProtocolInputsNextButton(ViewHolderHandoverProtocolInputsNextButton buttons, int pos) {
        buttons.initClickListener();
    }

    /**
     * One-line text input for a handover form. The position is stored both as the input view's tag
     * and on the holder, together with key and adapter, so the holder's listeners can find this
     * row's map. It is the position at bind time.
     */
    private void configureViewHolder_HandoverProtocolField(ViewHolderHandoverProtocolField field, int pos) {
        HashMap entry = this.items.get(pos);

        field.getInputField().setTag(pos);

        String key = entry.containsKey("key") && entry.get("key")!=null ? entry.get("key").toString() : "";
        String label = entry.containsKey("label") && entry.get("label")!=null ? entry.get("label").toString() : "";
        String content = entry.containsKey("content") && entry.get("content")!=null ? entry.get("content").toString() : "";
        String contentType = entry.containsKey("contentType") && entry.get("contentType")!=null ? entry.get("contentType").toString() : "";

        field.getLabelTextView().setText(label);
        field.getInputField().setText(content);

        field.pos = pos;
        field.key = key;
        field.adapter = this;

        // Resets input type and focus on every bind before the content-type branch. A holder
        // reused from a DATE or TIME row, where setFocusable(false) also clears touch-mode focus,
        // becomes editable again.
        field.getInputField().setInputType(InputType.TYPE_CLASS_TEXT);
        field.getInputField().setFocusable(true);
        field.getInputField().setFocusableInTouchMode(true);

        // "INT" gives a numeric keyboard. "DATE" and "TIME" make the field non-focusable and open
        // a picker instead of the keyboard. Anything else, including a missing contentType, stays
        // plain text. The value is case-sensitive.
        if("INT".equals(contentType)){
            field.getInputField().setInputType(InputType.TYPE_CLASS_NUMBER);
            field.initTextListener();
        }else if("DATE".equals(contentType) || "TIME".equals(contentType)){
            field.getInputField().setFocusable(false);
            field.initDateTimePickerListener();
        }else{
            field.initTextListener();
        }
    }

    /**
     * Multi-line text input bound like the single field: tag, position, key and adapter go onto
     * the holder before the text listener is set up.
     */
    private void configureViewHolder_HandoverProtocolTextarea(ViewHolderHandoverProtocolTextarea textarea, int pos) {
        HashMap entry = this.items.get(pos);

        String key = entry.containsKey("key") && entry.get("key")!=null ? entry.get("key").toString() : "";
        String label = entry.containsKey("label") && entry.get("label")!=null ? entry.get("label").toString() : "";
        String content = entry.containsKey("content") && entry.get("content")!=null ? entry.get("content").toString() : "";

        textarea.getFieldTextInput().setTag(pos);

        textarea.adapter = this;
        textarea.pos = pos;
        textarea.key = key;

        textarea.getLabelTextView().setText(label);
        textarea.getFieldTextInput().setText(content);

        // setRawInputType changes only the input type flags (sentence capitalization and
        // multi-line) and, unlike setInputType, leaves the view's other text-handling state alone.
        textarea.getFieldTextInput().setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        textarea.initTextListener();
    }

    /**
     * "id" decides the state. With an id, the photo, first name and last name are shown and the
     * empty hint is hidden; without one, only the hint is shown. Names default to empty text. The
     * click listener is set up in both cases.
     */
    private void configureViewHolder_HandoverProtocolDriver(ViewHolderHandoverProtocolDriver vhD, int pos) {
        HashMap entry = this.items.get(pos);

        String id = entry.containsKey("id") && entry.get("id")!=null ? entry.get("id").toString() : null;
        String last = entry.containsKey("last") && entry.get("last")!=null ? entry.get("last").toString() : "";
        String first = entry.containsKey("first") && entry.get("first")!=null ? entry.get("first").toString() : "";

        if (id != null) {
            vhD.getEmptyTextView().setVisibility(View.GONE);
            vhD.getDriverImageView().setVisibility(View.VISIBLE);
            vhD.getFirstNameTextView().setVisibility(View.VISIBLE);
            vhD.getLastNameTextView().setVisibility(View.VISIBLE);

            vhD.getLastNameTextView().setText(last);
            vhD.getFirstNameTextView().setText(first);

        } else {
            vhD.getEmptyTextView().setVisibility(View.VISIBLE);
            vhD.getDriverImageView().setVisibility(View.GONE);
            vhD.getFirstNameTextView().setVisibility(View.GONE);
            vhD.getLastNameTextView().setVisibility(View.GONE);
        }

        vhD.initClickListener();
    }

    /**
     * "model" decides the state. With a model, image, registration, model and driver are shown,
     * and "img" and driver may still be null. Without a model, only the empty hint is shown. The
     * click listener is set up in both cases.
     */
    private void configureViewHolder_HandoverProtocolCar(ViewHolderHandoverProtocolCar vhC, int pos) {
        HashMap entry = this.items.get(pos);

        String reg = entry.containsKey("reg") && entry.get("reg")!=null ? entry.get("reg").toString() : "";
        String model = entry.containsKey("model") && entry.get("model")!=null ? entry.get("model").toString() : null;
        String driver = entry.containsKey("driver") && entry.get("driver")!=null ? entry.get("driver").toString() : null;

        Bitmap img = entry.containsKey("img") && entry.get("img")!=null ? (Bitmap) entry.get("img") : null;

        if (model != null) {
            vhC.getMakeImageView().setVisibility(View.VISIBLE);
            vhC.getDriverTextView().setVisibility(View.VISIBLE);
            vhC.getModelTextView().setVisibility(View.VISIBLE);
            vhC.getRegNoTextView().setVisibility(View.VISIBLE);

            vhC.getMakeImageView().setImageBitmap(img);
            vhC.getRegNoTextView().setText(reg);
            vhC.getModelTextView().setText(model);
            vhC.getDriverTextView().setText(driver);

            vhC.getEmptyTextView().setVisibility(View.GONE);
        } else {
            vhC.getEmptyTextView().setVisibility(View.VISIBLE);
            vhC.getRegNoTextView().setVisibility(View.GONE);
            vhC.getMakeImageView().setVisibility(View.GONE);
            vhC.getDriverTextView().setVisibility(View.GONE);
            vhC.getModelTextView().setVisibility(View.GONE);
        }

        vhC.initClickListener();

    }

    /**
     * Selected only when "selected" equals the String "1". Both branches set the background, light
     * gray or white, so recycled rows lose a previous selection.
     */
    private void configureViewHolder_HandoverProtocolListItem(ViewHolderHandoverProtocolListItem vhL, int pos) {
        HashMap entry = this.items.get(pos);

        String label = entry.containsKey("label") && entry.get("label")!=null ? entry.get("label").toString() : "";
        Boolean selected = entry.containsKey("selected") && entry.get("selected")!=null ? "1".equals(entry.get("selected")) : false;

        vhL.getLabelTextView().setText(label);

        if(selected){
            vhL.getBackgroundView().setBackgroundColor(Color.LTGRAY);
        }else{
            vhL.getBackgroundView().setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * "pct" must print as an integer; a missing key gives 0 and anything non-numeric throws
     * NumberFormatException. The two-argument setProgress animates the bar to the new value.
     */
    private void configureViewHolder_HandoverProtocolProgress(ViewHolderHandoverProtocolProgress vhP, int pos) {
        HashMap entry = this.items.get(pos);

        String status = entry.containsKey("status") && entry.get("status")!=null ? entry.get("status").toString() : "";
        String name = entry.containsKey("name") && entry.get("name")!=null ? entry.get("name").toString() : "";
        Integer progress = entry.containsKey("pct") && entry.get("pct")!=null ? Integer.parseInt(entry.get("pct").toString()) : 0;

        vhP.getStatusTextView().setText(status);
        vhP.getLabelTextView().setText(name);
        vhP.getProgressBar().setProgress(progress, true);
    }

    /**
     * Shows the creation time and type label. The type label is passed as null when absent.
     */
    private void configureViewHolder_HandoverProtocolPending(ViewHolderHandoverProtocolPending vhHOP, int pos) {
        HashMap entry = this.items.get(pos);

        String timestamp = entry.containsKey("created_at") && entry.get("created_at")!=null ? entry.get("created_at").toString() : "";
        String type = entry.containsKey("type_label") && entry.get("type_label")!=null ? entry.get("type_label").toString() : null;

        vhHOP.getTimestampTextView().setText(timestamp);
        vhHOP.getTypeTextView().setText(type);
    }

    /**
     * Shows the date and maps "controlled_status" to a label and color: valid → approved on
     * #408000, invalid → denied on #E50000, pending → pending on #DADAE2. Any other status,
     * including a missing one that defaults to empty, leaves the right text as it was.
     */
    private void configureViewHolder_DriverLicense(ViewHolderDriverLicense vhDL, int pos) {
        HashMap entry = this.items.get(pos);

        String statusDate = entry.containsKey("created_at") && entry.get("created_at")!=null ? entry.get("created_at").toString() : "";
        String licenseid = entry.containsKey("id") && entry.get("id")!=null ? entry.get("id").toString() : "";
        String status = entry.containsKey("controlled_status") && entry.get("controlled_status")!=null ? entry.get("controlled_status").toString() : "";

        vhDL.getLeftText().setText(statusDate);

        if(status.equals(AppUtil.DRIVER_LICENSE_STATUS_VALID)){
            vhDL.getRightText().setText(R.string.approved);
            vhDL.getRightText().setBackgroundColor(Color.parseColor("#408000"));
        }else if(status.equals(AppUtil.DRIVER_LICENSE_STATUS_INVALID)){
            vhDL.getRightText().setText(R.string.denied);
            vhDL.getRightText().setBackgroundColor(Color.parseColor("#E50000"));
        }else if(status.equals(AppUtil.DRIVER_LICENSE_STATUS_PENDING)){
            vhDL.getRightText().setText(R.string.pending);
            vhDL.getRightText().setBackgroundColor(Color.parseColor("#DADAE2"));
        }
    }

    /**
     * Fills a completed protocol card. Texts default to empty. A missing "img" sets a null bitmap,
     * which clears the make image.
     */
    private void configureViewHolder_HandoverProtocolDone(ViewHolderHandoverProtocolDone vhHOD, int pos) {
        HashMap entry = this.items.get(pos);

        String id = entry.containsKey("id") && entry.get("id")!=null ? entry.get("id").toString() : null;
        String regNo = entry.containsKey("reg_no") && entry.get("reg_no")!=null ? entry.get("reg_no").toString() : "";
        String timestamp = entry.containsKey("created_at") && entry.get("created_at")!=null ? entry.get("created_at").toString() : "";
        String user1 = entry.containsKey("user1") && entry.get("user1")!=null ? entry.get("user1").toString() : "";
        String user2 = entry.containsKey("user2") && entry.get("user2")!=null ? entry.get("user2").toString() : "";
        String type = entry.containsKey("type_label") && entry.get("type_label")!=null ? entry.get("type_label").toString() : "";

        Bitmap img = entry.containsKey("img") && entry.get("img")!=null ? (Bitmap) entry.get("img") : null;

        vhHOD.getRegNoTextView().setText(regNo);
        vhHOD.getTypeTextView().setText(type);
        vhHOD.getTimestampTextView().setText(timestamp);
        vhHOD.getUser1TextView().setText(user1);
        vhHOD.getUser2TextView().setText(user2);

        vhHOD.getMakeImageView().setImageBitmap(img);

    }

    /**
     * A byte array under "custom" is decoded into a bitmap on every bind. Without it, "category"
     * must hold a drawable resource id; a missing key makes the int unboxing throw
     * NullPointerException.
     */
    private void configureViewHolder_Image(ViewHolderImage image, int pos) {
        HashMap entry = this.items.get(pos);

        if(entry.containsKey("custom")){
            byte[] arr = (byte[]) entry.get("custom");
            // decode bitmap and show it in the imageview
            Bitmap bitmap = BitmapFactory.decodeByteArray(arr, 0, arr.length);
            image.getImageView().setImageBitmap(bitmap);
        }else{
            int category = (int) entry.get("category");
            // get related image from R
            image.getImageView().setImageResource(category);
        }
    }

    /**
     * Placeholder text for an empty list, empty when "text" is absent, always in the light
     * typeface and dark gray #333333.
     */
    private void configureViewHolder_Empty(ViewHolderEmpty empty, int pos) {
        HashMap entry = this.items.get(pos);

        String empty_text = entry.containsKey("text") && entry.get("text")!=null ? entry.get("text").toString() : "";

        empty.getItemText().setText(empty_text);
        empty.getItemText().setTypeface(this.light);
        empty.getItemText().setTextColor(Color.parseColor("#333333"));
    }

    /**
     * Body text from "text", empty when absent, in the light typeface.
     */
    private void configureViewHolder_Text(ViewHolderText text, int pos) {
        HashMap entry = this.items.get(pos);

        String text_content = entry.containsKey("text") && entry.get("text")!=null ? entry.get("text").toString() : "";

        text.getItemText().setText(text_content);
        text.getItemText().setTypeface(this.light);
    }

    /**
     * Two-column cell with optional left and right text. "colorLeft" and "colorRight" are required
     * and go through Color.parseColor, which throws IllegalArgumentException on an unknown format
     * such as "blue2".
     */
    private void configureViewHolder_ItemLeftRight(ViewHolderItemLeftRight item, int pos) {
        HashMap entry = this.items.get(pos);

        String textLeft = entry.containsKey("left") && entry.get("left")!=null ? entry.get("left").toString() : "";
        String textRight = entry.containsKey("right") && entry.get("right")!=null ? entry.get("right").toString() : "";

        item.getLeftText().setText(textLeft);
        item.getRightText().setText(textRight);

        item.getLeftText().setTypeface(this.regular);
        item.getRightText().setTypeface(this.light);

        item.getLeftText().setTextColor(Color.parseColor(entry.get("colorLeft").toString()));
        item.getRightText().setTextColor(Color.parseColor(entry.get("colorRight").toString()));

        if(entry.containsKey("viewBackground"))
            item.getView().setBackgroundColor(Color.parseColor(entry.get("viewBackground").toString()));

        // "margin" is a "left,top,right,bottom" string of four integers, applied here as padding
        // on the whole cell: "16,8,16,8" gives 16, 8, 16 and 8. Fewer than four parts throws
        // ArrayIndexOutOfBoundsException, and spaces such as "16, 8" make parseInt throw.
        String margins = null;

        if(entry.containsKey("margin"))
            margins = entry.get("margin").toString();

        if(margins!=null) {
            String[] parts = margins.split(",");
            AppUtil.setPadding(this.ctx, item.getView(), Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
        }

        // Optional background drawable resource ids for each text, stored as Integers under
        // "itemLeftStyle" and "itemRightStyle".
        if(entry.containsKey("itemLeftStyle")){
            int leftID = (int) entry.get("itemLeftStyle");
            item.getLeftText().setBackgroundResource(leftID);
        }

        if(entry.containsKey("itemRightStyle")){
            int rightID = (int) entry.get("itemRightStyle");
            item.getRightText().setBackgroundResource(rightID);
        }

    }

    /**
     * "color" is required and colors the separator line. "viewBackground" optionally colors the
     * whole cell.
     */
    private void configureViewHolder_Separator(ViewHolderSeparator separator, int pos) {
        HashMap entry = this.items.get(pos);

        separator.getSeparatorView().setBackgroundColor(Color.parseColor(entry.get("color").toString()));

        if(entry.containsKey("viewBackground"))
            separator.getView().setBackgroundColor(Color.parseColor(entry.get("viewBackground").toString()));

        String margins = null;

        if(entry.containsKey("margin"))
            margins = entry.get("margin").toString();

        // Same four-part "left,top,right,bottom" format as the left-right cell. Here it sets
        // margins on the line itself, not padding on the cell.
        if(margins!=null) {
            String[] margs = margins.split(",");
            AppUtil.setMargins(this.ctx, separator.getSeparatorView(), Integer.parseInt(margs[0]), Integer.parseInt(margs[1]), Integer.parseInt(margs[2]), Integer.parseInt(margs[3]));
        }
    }

    /**
     * "text" is required. Background, margins and background drawable are optional, with the same
     * formats as the other cells.
     */
    private void configureViewHolder_Header(ViewHolderHeader header, int pos) {
        HashMap entry = this.items.get(pos);

        header.getHeaderText().setTypeface(regular);
        header.getHeaderText().setText(entry.get("text").toString());

        // Only the presence of "showSettings" counts, so a value of false still shows the button.
        if(entry.containsKey("showSettings"))
            header.getSettingsBtn().setVisibility(View.VISIBLE);
        else
            header.getSettingsBtn().setVisibility(View.GONE);

        if(entry.containsKey("viewBackground"))
            header.getView().setBackgroundColor(Color.parseColor(entry.get("viewBackground").toString()));

        String margins = null;

        if(entry.containsKey("margin"))
            margins = entry.get("margin").toString();

        if(margins!=null) {
            String[] margs = margins.split(",");
            AppUtil.setMargins(this.ctx, header.getHeaderText(), Integer.parseInt(margs[0]), Integer.parseInt(margs[1]), Integer.parseInt(margs[2]), Integer.parseInt(margs[3]));
        }

        if(entry.containsKey("headerStyle")){
            int headerID = (int) entry.get("headerStyle");
            header.getHeaderText().setBackgroundResource(headerID);
        }

        // A click handler is attached only for the action "CostSettings". It calls
        // openCostSettings only when main is a CarDetailActivity and otherwise does nothing.
        if(entry.containsKey("settingsAction") && "CostSettings".equals(entry.get("settingsAction").toString())){
            header.getSettingsBtn().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(main instanceof CarDetailActivity) {
                        ((CarDetailActivity)main).openCostSettings();
                    }
                }
            });
        }
    }

    /**
     * Plain text cell, also used for unknown row types. "text" is required; a missing key throws
     * NullPointerException.
     */
    private void configureViewHolder_Item(ViewHolderItem item, int pos) {
        HashMap entry = this.items.get(pos);

        item.getItemText().setTypeface(regular);
        item.getItemText().setText(entry.get("text").toString());
    }

}
