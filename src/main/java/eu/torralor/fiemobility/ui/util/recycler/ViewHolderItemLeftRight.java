/*
 * Holds one recycler row's view and looks up its leftText and rightText children once at
 * construction, so binding code can reuse them through the getters instead of searching the layout
 * on every bind.
 */
package eu.torralor.fiemobility.ui.util.recycler;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;

public class ViewHolderItemLeftRight extends RecyclerView.ViewHolder {
    private TextView leftText;
    private TextView rightText;
    private View view;


    public ViewHolderItemLeftRight(View v) {
        super(v);
        leftText = v.findViewById(R.id.leftText);
        rightText = v.findViewById(R.id.rightText);
        view = v;
    }

    public TextView getLeftText()
    {
        return leftText;
    }

    public TextView getRightText()
    {
        return rightText;
    }

    public View getView() {
        return view;
    }
}
