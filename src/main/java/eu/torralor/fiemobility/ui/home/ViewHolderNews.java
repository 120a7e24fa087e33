/*
 * Holds the views of one news card and loads the card's image asynchronously. setContentItem
 * records the attachment and starts loadImage. That shows the default drawable at once and, for a
 * non-null attachment, requests the document by its id; on success the Base64 content is decoded
 * into a bitmap for the logo. The callback compares the attachment it was started for with the
 * current one, so a result that arrives after the holder was rebound is dropped. The adapter fills
 * in the texts and buttons through the getters.
 */
package eu.torralor.fiemobility.ui.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.data.dao.PortalContentItemAttachment;
import eu.torralor.fiemobility.retrofit.DataManager;
import eu.torralor.fiemobility.retrofit.DocumentModel;
import eu.torralor.fiemobility.retrofit.GenericCallback;

public class ViewHolderNews extends RecyclerView.ViewHolder {

    private ImageView logo;
    private Context ctx;
    private TextView title;
    private TextView text;
    private Button linkButton;
    private Button docButton;
    private TextView day;
    private TextView month;
    private TextView year;
    /**
     * The attachment currently bound to this card; the load callback compares against it by
     * identity.
     */
    private PortalContentItemAttachment item;

    public ViewHolderNews(View itemView, Context ctx) {
        super(itemView);
        this.logo = (ImageView) itemView.findViewById(R.id.newsLogo);
        this.day = itemView.findViewById(R.id.newsDayText);
        this.month = itemView.findViewById(R.id.newsMonthText);
        this.year = itemView.findViewById(R.id.newsYearText);
        this.title = itemView.findViewById(R.id.newsTitle);
        this.text = itemView.findViewById(R.id.newsText);
        this.docButton = itemView.findViewById(R.id.newsDocButton);
        this.linkButton = itemView.findViewById(R.id.newsLinkButton);
        this.ctx = ctx;
    }

    public TextView getDay() {
        return day;
    }

    public TextView getMonth() {
        return month;
    }

    public TextView getYear() {
        return year;
    }

    public TextView getTitle() {
        return title;
    }

    public TextView getText() {
        return text;
    }

    public Button getDocButton() {
        return docButton;
    }

    public Button getLinkButton() {
        return linkButton;
    }

    public ImageView getLogo() {
        return this.logo;
    }

    public void setContentItem(PortalContentItemAttachment contentItem){
        this.item = contentItem;
        this.loadImage();
    }

    private void loadImage(){
        // The default image is set first, so while loading, or when there is no attachment, a
        // recycled card never shows its previous image.
        this.setDefaultImage();
        if(this.item != null) {
            // A snapshot of the attachment this request belongs to, checked when the response
            // arrives.
            final PortalContentItemAttachment loading = this.item;
            DataManager.getInstance().loadDocument("CONTENT_ATTACHMENT", this.item.id.toString(), this.ctx, new GenericCallback() {
                @Override
                public void onSuccess(Object obj) {
                    // The holder was bound to another card meanwhile: that card's image stays.
                    if (loading != ViewHolderNews.this.item) {
                        return;
                    }
                    if (obj != null && obj instanceof DocumentModel) {
                        DocumentModel doc = (DocumentModel) obj;
                        String content = doc.getContent();
                        if(content != null && !"".equals(content)) {
                            // If the decoded bytes are not a valid image, decodeByteArray returns
                            // null and setImageBitmap(null) leaves the logo empty.
                            byte[] decodedString = Base64.decode(content, Base64.DEFAULT);
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            ViewHolderNews.this.logo.setImageBitmap(decodedByte);
                        } else {
                            // Empty content falls back to the default drawable.
                            ViewHolderNews.this.setDefaultImage();
                        }
                    } else {
                        // A null result or one that is not a DocumentModel also falls back to the
                        // default drawable.
                        ViewHolderNews.this.setDefaultImage();
                    }
                }

                // Errors are ignored, so the default image set before the request stays visible.
                @Override
                public void onError(Object message) {

                }
            });
        }
    }

    private void setDefaultImage(){
        this.logo.setImageResource(R.drawable.news_default);
    }
}
