/*
 * Holds the views of one car row, for use by either HandoverProtocolCarActivity or
 * MobileFormCarActivity. The constructor looks each view up once, and the getters hand them to the
 * binding code. initClickListener connects the Edit and Continue buttons to whichever of those two
 * activities is the row view's context.
 */
package eu.torralor.fiemobility.ui.handover;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.ui.mobileform.MobileFormCarActivity;

public class ViewHolderHandoverProtocolCar extends RecyclerView.ViewHolder {

    private TextView regNoTextView ;
    private TextView modelTextView ;
    private TextView driverTextView;
    private TextView emptyTextView;
    private ImageView makeImageView ;
    private Button editButton ;
    private Button continueButton ;
    private View view ;

    /**
     * Each view is found once when the holder is created; an id that is absent from the row layout
     * leaves that field null.
     */
    public ViewHolderHandoverProtocolCar(View v) {

        super(v);

        this.regNoTextView = (TextView) v.findViewById(R.id.handoverProtocolCarRegNoLabel);
        this.modelTextView = (TextView) v.findViewById(R.id.handoverProtocolCarModelLabel);
        this.driverTextView = (TextView) v.findViewById(R.id.handoverProtocolCarDriverLabel) ;
        this.emptyTextView = (TextView) v.findViewById(R.id.handoverProtocolCarEmptyLabel) ;
        this.makeImageView = (ImageView) v.findViewById(R.id.handoverProtocolCarMakeImage) ;
        this.editButton = (Button) v.findViewById(R.id.handoverProtocolCarEditButton) ;
        this.continueButton = (Button) v.findViewById(R.id.handoverProtocolCarContinueButton) ;

        this.view = v ;
    }

    public ImageView getMakeImageView() {
        return makeImageView ;
    }


    public TextView getEmptyTextView() { return this.emptyTextView ;  }
    public TextView getRegNoTextView() {
        return regNoTextView ;
    }
    public TextView getModelTextView() { return this.modelTextView ; }
    public TextView getDriverTextView() { return this.driverTextView ; }

    public Button getEditButton() { return editButton ; }
    public Button getContinueButton() { return continueButton ; }

    public View getView() { return this.view ; }


    /**
     * Each call replaces both buttons' listeners, so calling it on every bind leaves exactly one
     * listener per button. Edit is routed by testing the row view's context, and a context that is
     * neither car activity makes the tap do nothing.
     */
    public void initClickListener() {
        getEditButton().setOnClickListener(null);
        getContinueButton().setOnClickListener(null);

        this.getEditButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getView().getContext() instanceof HandoverProtocolCarActivity) {

                    ((HandoverProtocolCarActivity)getView().getContext()).onClickEdit();

                } else

                if (getView().getContext() instanceof MobileFormCarActivity) {

                    ((MobileFormCarActivity)getView().getContext()).onClickEdit();

                }
            }
        });

        // Continue is dispatched the same way as Edit, calling onClickContinue on the first of the
        // two activity types that matches.
        this.getContinueButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if ( getView().getContext() instanceof HandoverProtocolCarActivity) {

                    ((HandoverProtocolCarActivity)getView().getContext()).onClickContinue();

                } else
                if ( getView().getContext() instanceof MobileFormCarActivity){

                    ((MobileFormCarActivity)getView().getContext()).onClickContinue();

                }
            }
        });
    }
}
