/*
 * Drives the home screen list. Each item is a map whose "type" string picks one of six row kinds,
 * and whose "obj" entry holds the data for news, service and tools rows. getItemViewType maps the
 * type to an int, onCreateViewHolder inflates the matching layout, and onBindViewHolder calls one
 * configure method per kind to fill in texts, fonts, images and click handlers. Profile rows read
 * the user, country and business unit from the AppData singleton, and tab rows read
 * MainActivity.selectedTab. Clicks on tabs, the profile image, and the document and link buttons
 * are all passed on to the MainActivity.
 */
package eu.torralor.fiemobility.ui.home;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.MainActivity;
import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.ToolsEntry;
import eu.torralor.fiemobility.data.dao.PortalContentItem;
import eu.torralor.fiemobility.data.dao.PortalContentItemAttachment;
import eu.torralor.fiemobility.data.dao.User;
import eu.torralor.fiemobility.ui.util.recycler.ViewHolderLoading;
import eu.torralor.fiemobility.util.AppUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class HomeRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType; an unknown type yields -1, which the create and
     * bind switches send to their default news branch.
     */
    private final int PROFILE = 0;
    private final int TABS = 1;
    private final int NEWS = 2;
    private final int SERVICE = 3;
    private final int TOOLS = 4;
    private final int LOADING = 5;

    /**
     * Every map must hold a non-null "type"; news and service rows need a PortalContentItem under
     * "obj", and tools rows need a ToolsEntry.
     */
    private List<HashMap<String, Object>> items;
    private Context ctx;
    private Typeface regular;
    private Typeface light;
    /**
     * Receives every click callback from the rows and serves as the context for resolving tab
     * colors and drawables.
     */
    public MainActivity main;

    public HomeRecyclerViewAdapter(List<HashMap<String, Object>> items, Typeface regular, Typeface light, Context ctx, MainActivity main){

        this.items = items;
        this.regular = regular;
        this.light = light;
        this.ctx = ctx;
        this.main = main;
    }

    /**
     * get the list of items
     */
    public List<HashMap<String, Object>> getItems(){
        return this.items;
    }

    /**
     * update the list of items and refresh the view
     */
    public void updateDataProvider(List<HashMap<String, Object>> items){
        // Replaces the list reference and redraws every row; there is no per-item diffing.
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The list must be non-null, or counting fails.
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        String itemType = this.items.get(position).get("type").toString();
        if(itemType.equals("profile")){
            return PROFILE;
        } else if(itemType.equals("tabs")){
            return TABS;
        } else if(itemType.equals("news")){
            return NEWS;
        } else if(itemType.equals("service")){
            return SERVICE;
        } else if(itemType.equals("tools")){
            return TOOLS;
        } else if(itemType.equals("loading")){
            return LOADING;
        }
        // Unrecognised types end up here; the holder then becomes a news card, and binding it
        // casts "obj" to PortalContentItem.
        return -1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Service and news holders get the adapter's context for loading images, and tools holders
        // get the MainActivity.
        switch (viewType) {
            case PROFILE:
                view = inflater.inflate(R.layout.home_profile, parent, false);
                viewHolder = new ViewHolderProfile(view);
                break;

            case TABS:
                view = inflater.inflate(R.layout.home_tabs, parent, false);
                viewHolder = new ViewHolderTabs(view);
                break;

            case SERVICE:
                view = inflater.inflate(R.layout.card_view_service, parent, false);
                viewHolder = new ViewHolderService(view, ctx);
                break;

            case TOOLS:
                view = inflater.inflate(R.layout.card_view_tools, parent, false);
                viewHolder = new ViewHolderTools(view, main);
                break;

            case LOADING:
                view = inflater.inflate(R.layout.default_cell_loading, parent, false);
                viewHolder = new ViewHolderLoading(view);
                break;

            case NEWS:
            default:
                view = inflater.inflate(R.layout.card_view_news, parent, false);
                viewHolder = new ViewHolderNews(view, ctx);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Switches on the holder's own view type, which holds the same codes that getItemViewType
        // returned for this position.
        switch (holder.getItemViewType()) {
            case PROFILE:
                this.configureViewHolder_Profile((ViewHolderProfile) holder);
                break;

            case TABS:
                this.configureViewHolder_Tabs((ViewHolderTabs) holder);
                break;

            case SERVICE:
                this.configureViewHolder_Service((ViewHolderService) holder, position);
                break;

            case TOOLS:
                this.configureViewHolder_Tools((ViewHolderTools) holder, position);
                break;

            // A loading row shows a fixed layout and has nothing to bind.
            case LOADING:
                break;

            case NEWS:
            default:
                this.configureViewHolder_News((ViewHolderNews) holder, position);
                break;
        }
    }

    private void configureViewHolder_News(ViewHolderNews holder, int position){
        PortalContentItem contentItem = (PortalContentItem) this.items.get(position).get("obj");
        // The holder shows its default image at once and starts an asynchronous load for this
        // attachment; a card without an "image" attachment keeps the default.
        holder.setContentItem(contentItem.getAttachmentByName("image"));
        String dateString = contentItem.getParamByName("date");
        Date date = null;
        // A missing or empty "date" param leaves date null, which blanks the three date fields
        // below.
        if(dateString != null && !"".equals(dateString)){
            date = AppUtil.mysqlDateStringToDate(dateString);
        }

        // set the fonts
        holder.getDay().setTypeface(this.light);
        holder.getMonth().setTypeface(this.light);
        holder.getYear().setTypeface(this.light);
        holder.getTitle().setTypeface(this.regular);
        holder.getText().setTypeface(this.light);
        holder.getDocButton().setTypeface(this.regular);
        holder.getLinkButton().setTypeface(this.regular);


        // set the date
        if(date != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Each part is formatted separately: "dd" gives a two-digit day, "MMMM" the full month
            // name and "yyyy" the four-digit year.
            holder.getDay().setText(AppUtil.formatDate(date, "dd"));
            holder.getMonth().setText(AppUtil.formatDate(date, "MMMM"));
            holder.getYear().setText(AppUtil.formatDate(date, "yyyy"));
        } else {
            // Cleared explicitly so a recycled card does not keep the date of the card it showed
            // before.
            holder.getDay().setText("");
            holder.getMonth().setText("");
            holder.getYear().setText("");
        }


        // set the title
        holder.getTitle().setText(contentItem.title);

        // set the text
        holder.getText().setText(contentItem.text);

        // doc button
        final PortalContentItemAttachment doc = contentItem.getAttachmentByName("doc");
        // The button is shown only when a "doc" attachment exists; the attachment is stored as the
        // tag and read back from the clicked button.
        if(doc != null){
            holder.getDocButton().setVisibility(View.VISIBLE);
            holder.getDocButton().setTag(doc);
            holder.getDocButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Button btn = (Button) view;
                    main.openDoc((PortalContentItemAttachment) btn.getTag());
                }
            });
        } else {
            // Hidden explicitly, since a recycled card may have shown the button for its previous
            // item.
            holder.getDocButton().setVisibility(View.GONE);
        }

        // link button
        final String link = contentItem.getParamByName("link");
        // A null or empty "link" param hides the button; otherwise the link string travels in the
        // tag to main.openLink.
        if(link != null && !"".equals(link)){
            holder.getLinkButton().setVisibility(View.VISIBLE);
            holder.getLinkButton().setTag(link);
            holder.getLinkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Button btn = (Button) view;
                    main.openLink(btn.getTag().toString());
                }
            });
        } else {
            holder.getLinkButton().setVisibility(View.GONE);
        }

    }

    private void configureViewHolder_Service(ViewHolderService holder, int position){
        PortalContentItem contentItem = (PortalContentItem) this.items.get(position).get("obj");
        // Loads the image the same way as news cards; the subtitle comes from the item's contact
        // content.
        holder.setContentItem(contentItem.getAttachmentByName("image"));
        holder.getTitleView().setText(contentItem.title);
        holder.getTitleView().setTypeface(this.regular);
        holder.getSubTitleView().setText(contentItem.getContactContent());
        holder.getSubTitleView().setTypeface(this.light);
    }

    private void configureViewHolder_Tools(ViewHolderTools holder, int position){
        ToolsEntry contentItem = (ToolsEntry) this.items.get(position).get("obj");
        // getImage supplies a drawable resource id, so the logo is set from resources rather than
        // loaded over the network.
        holder.getLogo().setImageResource(contentItem.getImage());
        holder.getTitleView().setText(contentItem.getTitle());
        holder.getTitleView().setTypeface(this.regular);
        holder.getSubTitleView().setText(contentItem.getInfo());
        holder.getSubTitleView().setTypeface(this.light);
        holder.setEntry(contentItem);
    }

    private void configureViewHolder_Profile(ViewHolderProfile holder){
        String userName = "";
        String country = "";
        String company = "";


        User user = AppData.getInstance().currentUser;
        // With no current user the name stays empty.
        if (user != null) {
            userName = AppData.getInstance().currentUser.firstName + " " + AppData.getInstance().currentUser.lastName;
        }

        if(AppData.getInstance().country != null && AppData.getInstance().country.isoCountryCode != null){
            try {
                Resources res = this.ctx.getResources();
                // Looks up a string resource named after the ISO country code. For an unknown code
                // getIdentifier returns 0, getString(0) throws, and the catch below leaves country
                // empty.
                int resourceId = res.getIdentifier(AppData.getInstance().country.isoCountryCode, "string",this.ctx.getPackageName());
                country = res.getString(resourceId);
            } catch (Exception e){
                // unknown country code: leave the country text empty
            }
        }

        // With no business unit the company text stays empty.
        if(AppData.getInstance().businessUnit != null) {
            company = AppData.getInstance().businessUnit.name;
        }

        holder.getNameTextView().setText(userName);
        holder.getNameTextView().setTypeface(this.light);

        holder.getCountryTextView().setText(country);
        holder.getCountryTextView().setTypeface(this.light);

        holder.getCompanyTextView().setText(company);
        holder.getCompanyTextView().setTypeface(this.light);

        // Tapping the logo goes through onClickProfileImage to the MainActivity.
        holder.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickProfileImage();
            }
        });

        holder.adapter = this;
        holder.loadProfileImage();

    }

    private void configureViewHolder_Tabs(ViewHolderTabs holder){
        holder.getNewsButton().setTypeface(this.light);
        holder.getServiceButton().setTypeface(this.light);
        holder.getToolsButton().setTypeface(this.light);


        // highlight the selected tab
        if("NEWS".equals(this.main.selectedTab)){
            // update the button colors:
            holder.getNewsButton().setTextColor(ContextCompat.getColor(this.main, R.color.colorPrimary));
            // The selected tab gets the primary color and the textlines drawable, and the other
            // two get grey text on a light background. If selectedTab matches none of the three
            // names, no colors are set and a recycled row keeps its earlier ones.
            holder.getNewsButton().setBackground(ContextCompat.getDrawable(this.main, R.drawable.textlines));
            holder.getServiceButton().setTextColor(Color.parseColor("#888888"));
            holder.getServiceButton().setBackgroundColor(Color.parseColor("#EFEFF4"));
            holder.getToolsButton().setTextColor(Color.parseColor("#888888"));
            holder.getToolsButton().setBackgroundColor(Color.parseColor("#EFEFF4"));
        } else if("SERVICE".equals(this.main.selectedTab)){
            // update the button colors:
            holder.getServiceButton().setTextColor(ContextCompat.getColor(this.main, R.color.colorPrimary));
            holder.getServiceButton().setBackground(ContextCompat.getDrawable(this.main, R.drawable.textlines));
            holder.getNewsButton().setTextColor(Color.parseColor("#888888"));
            holder.getNewsButton().setBackgroundColor(Color.parseColor("#EFEFF4"));
            holder.getToolsButton().setTextColor(Color.parseColor("#888888"));
            holder.getToolsButton().setBackgroundColor(Color.parseColor("#EFEFF4"));
        } else if("TOOLS".equals(this.main.selectedTab)){
            // update the button colors:
            holder.getToolsButton().setTextColor(ContextCompat.getColor(this.main, R.color.colorPrimary));
            holder.getToolsButton().setBackground(ContextCompat.getDrawable(this.main, R.drawable.textlines));
            holder.getServiceButton().setTextColor(Color.parseColor("#888888"));
            holder.getServiceButton().setBackgroundColor(Color.parseColor("#EFEFF4"));
            holder.getNewsButton().setTextColor(Color.parseColor("#888888"));
            holder.getNewsButton().setBackgroundColor(Color.parseColor("#EFEFF4"));
        }

        // Each tab passes its name to the MainActivity. The row does not recolor itself on click:
        // its colors change only when it is bound again.
        holder.getNewsButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTabButton("NEWS");
            }
        });

        holder.getServiceButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTabButton("SERVICE");
            }
        });

        holder.getToolsButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTabButton("TOOLS");
            }
        });

    }

    /**
     * Passes the tab name to the MainActivity as a string, not as the clicked Button.
     */
    public void onClickTabButton(String selectedTab){
        this.main.onClickTabButton(selectedTab);
    }

    /**
     * Passes the profile-image tap to the MainActivity.
     */
    public void onClickProfileImage(){
        this.main.onClickProfileImage();
    }

}
