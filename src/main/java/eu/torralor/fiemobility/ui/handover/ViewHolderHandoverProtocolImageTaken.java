/*
 * Shows one taken photo with its comment and makes a tap on its background report the photo to the
 * host screen. The host is either HandoverProtocolImagesActivity or MobileFormImagesActivity, told
 * apart with instanceof when the tap happens. Both receive onClickTakenImage with the row's
 * imageID. In any other context the tap is ignored.
 */
package eu.torralor.fiemobility.ui.handover;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.ui.mobileform.MobileFormImagesActivity;

public class ViewHolderHandoverProtocolImageTaken extends RecyclerView.ViewHolder {

    private View handoverProtocolImageTakenBackgroundView;
    private ImageView takenImageView;
    private TextView commentTextView;
    private View view;
    /**
     * Set by the binding code for each row. While it is null a tap does nothing, so a row bound
     * without an ID stays inert.
     */
    public String imageID;

    public ViewHolderHandoverProtocolImageTaken(@NonNull View itemView) {
        super(itemView);

        this.handoverProtocolImageTakenBackgroundView = (View) itemView.findViewById(R.id.handoverProtocolImageTakenBackgroundView);
        this.takenImageView = (ImageView) itemView.findViewById(R.id.handoverProtocolImageViewTaken);
        this.commentTextView = (TextView) itemView.findViewById(R.id.handoverProtocolImageCommentTaken);

        view = itemView;
    }

    public ImageView getTakenImageView() {
        return takenImageView;
    }

    public TextView getCommentTextView() { return commentTextView; }

    public View getHandoverProtocolImageTakenBackgroundView() { return handoverProtocolImageTakenBackgroundView; }

    public View getView() {
        return this.view;
    }

    /**
     * The listener is cleared before it is set, so rebinding keeps one handler. imageID is read
     * when the tap happens, so a row recycled after this call reports the ID it was bound to last.
     */
    public void initClickListener(){

        (this.getHandoverProtocolImageTakenBackgroundView()).setOnClickListener(null);

        (this.getHandoverProtocolImageTakenBackgroundView()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ViewHolderHandoverProtocolImageTaken.this.imageID != null) {
                    if (ViewHolderHandoverProtocolImageTaken.this.getView().getContext() instanceof HandoverProtocolImagesActivity) {
                        ((HandoverProtocolImagesActivity) ViewHolderHandoverProtocolImageTaken.this.getView().getContext()).onClickTakenImage(ViewHolderHandoverProtocolImageTaken.this.imageID);
                    } else if (ViewHolderHandoverProtocolImageTaken.this.getView().getContext() instanceof MobileFormImagesActivity) {
                        ((MobileFormImagesActivity) ViewHolderHandoverProtocolImageTaken.this.getView().getContext()).onClickTakenImage(ViewHolderHandoverProtocolImageTaken.this.imageID);
                    }
                }
            }
        });
    }
}
