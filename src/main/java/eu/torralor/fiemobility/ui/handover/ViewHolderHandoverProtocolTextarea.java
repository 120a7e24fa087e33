/*
 * Writes each edit of the row's text field back twice: to the hosting activity through
 * onUpdateKeyValue(key, text), and into the adapter's item map at pos. initTextListener must be
 * called after pos, key and adapter are set and the input's tag holds pos. Each call removes the
 * previous watcher before adding a new one, so a recycled holder keeps a single watcher. An edit
 * is dropped when the host is neither activity type, when a guard fails, or when the tag does not
 * match pos.
 */
package eu.torralor.fiemobility.ui.handover;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.ui.mobileform.MobileFormInputsViewActivity;
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;

/**
 * Row holder for a free-text field. The binder sets pos, key and adapter. The watcher uses them to
 * send each edit to the activity and to the row's item map under "content".
 */
public class ViewHolderHandoverProtocolTextarea extends RecyclerView.ViewHolder {

    private EditText fieldTextInput;
    private TextView labelTextView;
    private LinearLayout backgroundView;
    private View view;
    /**
     * Compared as a string with the input's tag before any write; while it is null no edit is
     * stored.
     */
    public Integer pos;
    public String key;
    public DefaultRecyclerViewAdapter adapter;
    /**
     * Kept so the next initTextListener can detach it; without the removal, watchers would pile up
     * on a recycled input and one edit would be written once per old binding, to old positions.
     */
    public TextWatcher twListener;

    public ViewHolderHandoverProtocolTextarea(View itemView) {
        super(itemView);
        this.fieldTextInput = itemView.findViewById(R.id.handoverProtocolTextareaInput);
        this.labelTextView = itemView.findViewById(R.id.handoverProtocolTextareaLabel);
        this.backgroundView = itemView.findViewById(R.id.handoverProtocolTextareaBackgroundView);
        this.view = itemView;
    }

    public EditText getFieldTextInput() {
        return fieldTextInput;
    }

    public LinearLayout getBackgroundView() {
        return backgroundView;
    }

    public TextView getLabelTextView() {
        return labelTextView;
    }

    public View getView() {
        return view;
    }

    public void initTextListener(){
        // Clears only a click listener; the text watcher is swapped separately just below.
        this.getFieldTextInput().setOnClickListener(null);

        if (twListener != null) {
            this.getFieldTextInput().removeTextChangedListener(twListener);
        }
        twListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // update value for the particular textarea with the current key on change
                // if handover activity
                if (ViewHolderHandoverProtocolTextarea.this.getView().getContext() instanceof HandoverProtocolInputsViewActivity) {
                    HandoverProtocolInputsViewActivity context = (HandoverProtocolInputsViewActivity) ViewHolderHandoverProtocolTextarea.this.getView().getContext();
                    // Only writes when the item at pos exists: with 3 items, pos 2 passes and pos
                    // 3 is skipped.
                    if (ViewHolderHandoverProtocolTextarea.this.adapter != null
                            && ViewHolderHandoverProtocolTextarea.this.adapter.getItems() != null
                            && ViewHolderHandoverProtocolTextarea.this.pos != null
                            && ViewHolderHandoverProtocolTextarea.this.adapter.getItems().size() > ViewHolderHandoverProtocolTextarea.this.pos.intValue()) {
                            // The binder must set a tag on the input beforehand, since toString is
                            // called on it. A write happens only when the tag string equals pos's
                            // string, e.g. tag "4" and pos 4, so text that was meant for another
                            // binding is not stored under this row.
                            if (ViewHolderHandoverProtocolTextarea.this.getFieldTextInput().getTag().toString().equals(ViewHolderHandoverProtocolTextarea.this.pos.toString())) {
                                String value = ViewHolderHandoverProtocolTextarea.this.getFieldTextInput().getText().toString();
                                context.onUpdateKeyValue(ViewHolderHandoverProtocolTextarea.this.key, value);
                                // Keeps the row's map in step with the field, so the adapter's
                                // items always hold the current text under "content".
                                ViewHolderHandoverProtocolTextarea.this.adapter.getItems().get(ViewHolderHandoverProtocolTextarea.this.pos).put("content", value);
                            }
                    }
                } else if (ViewHolderHandoverProtocolTextarea.this.getView().getContext() instanceof MobileFormInputsViewActivity) {
                    // Same guards and the same two writes as the handover branch, sent to the
                    // mobile form activity instead.
                    MobileFormInputsViewActivity context = (MobileFormInputsViewActivity) ViewHolderHandoverProtocolTextarea.this.getView().getContext();
                    if (ViewHolderHandoverProtocolTextarea.this.adapter != null
                            && ViewHolderHandoverProtocolTextarea.this.adapter.getItems() != null
                            && ViewHolderHandoverProtocolTextarea.this.pos != null
                            && ViewHolderHandoverProtocolTextarea.this.adapter.getItems().size() > ViewHolderHandoverProtocolTextarea.this.pos.intValue()) {
                        if (ViewHolderHandoverProtocolTextarea.this.getFieldTextInput().getTag().toString().equals(ViewHolderHandoverProtocolTextarea.this.pos.toString())) {
                            String value = ViewHolderHandoverProtocolTextarea.this.getFieldTextInput().getText().toString();
                            context.onUpdateKeyValue(ViewHolderHandoverProtocolTextarea.this.key, value);
                            ViewHolderHandoverProtocolTextarea.this.adapter.getItems().get(ViewHolderHandoverProtocolTextarea.this.pos).put("content", value);
                        }
                    }
                }
            }
        };

        // Added last, so any later setText on this input, including one made by the binder, also
        // triggers afterTextChanged and passes through the guards above.
        this.getFieldTextInput().addTextChangedListener(twListener);
    }
}
