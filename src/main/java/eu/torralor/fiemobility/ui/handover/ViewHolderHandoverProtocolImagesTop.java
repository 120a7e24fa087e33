/*
 * Header row of a photo screen, with a note, a hint image and three buttons: gallery, take photo
 * and continue. initClickListener sends each tap to the host activity, which is either
 * HandoverProtocolImagesActivity or MobileFormImagesActivity. Both expose onClickGallery,
 * onClickTakePhoto and onClickContinue, so one holder serves both flows. The host is checked with
 * instanceof on every tap, and in any other context the taps do nothing. The note and hint image
 * are only exposed, for the binding code to fill.
 */
package eu.torralor.fiemobility.ui.handover;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.ui.mobileform.MobileFormImagesActivity;

public class ViewHolderHandoverProtocolImagesTop extends RecyclerView.ViewHolder {

    private TextView noteTextView;
    private Button takePhotoButton;
    private Button continueButton;
    private Button galleryButton;
    private ImageView hintImageView;
    private View view;

    public ViewHolderHandoverProtocolImagesTop(@NonNull View itemView) {
        super(itemView);

        // noteTextView is bound to the note label.
        noteTextView = itemView.findViewById(R.id.handoverProtocolImagesNoteLabel);
        // takePhotoButton is bound to the take-photo button, and its tap dispatches onClickTakePhoto.
        takePhotoButton = itemView.findViewById(R.id.handoverProtocolImagesTakePhoto);
        // Button whose tap goes to the host's onClickContinue.
        continueButton = itemView.findViewById(R.id.handoverProtocolImagesContinueButton);
        // Button whose tap goes to the host's onClickGallery.
        galleryButton = itemView.findViewById(R.id.handoverProtocolImagesGalleryPhoto);
        // Image view with no listener; what it shows is left to the binding code.
        hintImageView = itemView.findViewById(R.id.handoverProtocolImagesHintImageView);

        view = itemView;
    }

    public TextView getNoteTextView() {
        return noteTextView;
    }

    public Button getTakePhotoButton() {
        return takePhotoButton;
    }

    public Button getContinueButton() {
        return continueButton;
    }

    public Button getGalleryButton() {
        return galleryButton;
    }

    public ImageView getHintImageView() {
        return hintImageView;
    }

    public View getView() {
        return this.view;
    }

    /**
     * Meant to run on bind. All three listeners are cleared first and then replaced, so each
     * button ends with one handler whatever it carried in an earlier use of a recycled row.
     */
    public void initClickListener(){
        (this.getGalleryButton()).setOnClickListener(null);

        (this.getTakePhotoButton()).setOnClickListener(null);

        (this.getContinueButton()).setOnClickListener(null);

        (this.getGalleryButton()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The context is resolved when the tap happens. The handover host is tried first,
                // then the mobile-form host.
                if (ViewHolderHandoverProtocolImagesTop.this.getView().getContext() instanceof HandoverProtocolImagesActivity) {
                    ((HandoverProtocolImagesActivity) ViewHolderHandoverProtocolImagesTop.this.getView().getContext()).onClickGallery();
                } else if (ViewHolderHandoverProtocolImagesTop.this.getView().getContext() instanceof MobileFormImagesActivity) {
                    ((MobileFormImagesActivity) ViewHolderHandoverProtocolImagesTop.this.getView().getContext()).onClickGallery();
                }
            }
        });

        (this.getTakePhotoButton()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same dispatch as the gallery handler, calling onClickTakePhoto instead.
                if (ViewHolderHandoverProtocolImagesTop.this.getView().getContext() instanceof HandoverProtocolImagesActivity) {
                    ((HandoverProtocolImagesActivity) ViewHolderHandoverProtocolImagesTop.this.getView().getContext()).onClickTakePhoto();
                } else if (ViewHolderHandoverProtocolImagesTop.this.getView().getContext() instanceof MobileFormImagesActivity) {
                    ((MobileFormImagesActivity) ViewHolderHandoverProtocolImagesTop.this.getView().getContext()).onClickTakePhoto();
                }
            }
        });

        (this.getContinueButton()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same dispatch again, for onClickContinue.
                if (ViewHolderHandoverProtocolImagesTop.this.getView().getContext() instanceof HandoverProtocolImagesActivity) {
                    ((HandoverProtocolImagesActivity) ViewHolderHandoverProtocolImagesTop.this.getView().getContext()).onClickContinue();
                } else if (ViewHolderHandoverProtocolImagesTop.this.getView().getContext() instanceof MobileFormImagesActivity) {
                    ((MobileFormImagesActivity) ViewHolderHandoverProtocolImagesTop.this.getView().getContext()).onClickContinue();
                }
            }
        });
    }
}
