/*
 * One editable form row whose input reports back to whichever of two activities hosts it. The
 * behaviour is chosen per bind. initDateTimePickerListener makes a tap open the host's date or
 * time picker. initTextListener makes each edit write the new text to the host through
 * onUpdateKeyValue and into the row's item map under "content". Both read the item at pos in
 * adapter to learn its "contentType", so the values of key, pos and adapter must be current before
 * either runs. twListener is kept so the next init call can detach the watcher a recycled row
 * still carries.
 */
package eu.torralor.fiemobility.ui.handover;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import eu.torralor.fiemobility.R;
import eu.torralor.fiemobility.ui.mobileform.MobileFormInputsViewActivity;
import eu.torralor.fiemobility.ui.util.recycler.DefaultRecyclerViewAdapter;

import java.util.HashMap;

/**
 * Row with one form field, shared by HandoverProtocolInputsViewActivity and
 * MobileFormInputsViewActivity. Callers set key, pos and adapter before either init method. pos
 * indexes adapter's items, each a HashMap that may hold "contentType" and "content".
 */
public class ViewHolderHandoverProtocolField extends RecyclerView.ViewHolder {

    private EditText inputField;
    private TextView labelTextView;
    private LinearLayout backgroundView;
    private View view;
    /**
     * Identifier passed unchanged to the host's picker and update callbacks; the holder does not
     * read it otherwise.
     */
    public String key;
    public Integer pos;
    /**
     * List source for the type checks and for the watcher's write-back; the type checks return
     * false while it is null, and the watcher then sends no update.
     */
    public DefaultRecyclerViewAdapter adapter;
    /**
     * The watcher currently attached to inputField, or null before the first initTextListener
     * call.
     */
    public TextWatcher twListener;

    public ViewHolderHandoverProtocolField(@NonNull View itemView, DefaultRecyclerViewAdapter recyclerViewAdapter) {
        super(itemView);

        inputField = itemView.findViewById(R.id.handoverProtocolFieldInput);
        labelTextView = itemView.findViewById(R.id.handoverProtocolFieldLabel);
        backgroundView = itemView.findViewById(R.id.handoverProtocolFieldBackgroundView);

        view = itemView;
    }

    /**
     * True only when the item at pos exists and its "contentType" is exactly "DATE". A missing or
     * null type becomes "" and so yields false. A null pos or one past the end also yields false:
     * pos 3 with two items skips the lookup.
     */
    private Boolean isDateField() {
        if (adapter != null && adapter.getItems() != null && pos != null && adapter.getItems().size() > pos) {
            HashMap<String, Object> item = adapter.getItems().get(pos);
            String contentType = item.containsKey("contentType") && item.get("contentType") != null ? item.get("contentType").toString() : "";

            if ("DATE".equals(contentType)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same lookup as isDateField, but matching "TIME", so no single item passes both checks.
     */
    private Boolean isTimeField() {
        if (adapter != null && adapter.getItems() != null && pos != null && adapter.getItems().size() > pos) {
            HashMap<String, Object> item = adapter.getItems().get(pos);
            String contentType = item.containsKey("contentType") && item.get("contentType") != null ? item.get("contentType").toString() : "";

            if ("TIME".equals(contentType)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Clears the earlier click listener and any text watcher, so a recycled row that was a text
     * field stops pushing edits. The type is tested when the tap happens. A row whose item is
     * neither DATE nor TIME ignores the tap, and so does a host that is neither activity.
     */
    public void initDateTimePickerListener(){

        (this.inputField).setOnClickListener(null);

        if (this.twListener != null) {
            (this.inputField).removeTextChangedListener(this.twListener);
        }

        (this.getInputField()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDateField()) {
                    if (ViewHolderHandoverProtocolField.this.getView().getContext() instanceof HandoverProtocolInputsViewActivity) {
                        ((HandoverProtocolInputsViewActivity) ViewHolderHandoverProtocolField.this.getView().getContext()).onClickOpenDatePicker(ViewHolderHandoverProtocolField.this.key);
                    } else if (ViewHolderHandoverProtocolField.this.getView().getContext() instanceof MobileFormInputsViewActivity) {
                        ((MobileFormInputsViewActivity) ViewHolderHandoverProtocolField.this.getView().getContext()).onClickOpenDatePicker(ViewHolderHandoverProtocolField.this.key);
                    }
                } else if (isTimeField()) {
                    if (ViewHolderHandoverProtocolField.this.getView().getContext() instanceof HandoverProtocolInputsViewActivity) {
                        ((HandoverProtocolInputsViewActivity) ViewHolderHandoverProtocolField.this.getView().getContext()).onClickOpenTimePicker(ViewHolderHandoverProtocolField.this.key);
                    } else if (ViewHolderHandoverProtocolField.this.getView().getContext() instanceof MobileFormInputsViewActivity) {
                        ((MobileFormInputsViewActivity) ViewHolderHandoverProtocolField.this.getView().getContext()).onClickOpenTimePicker(ViewHolderHandoverProtocolField.this.key);
                    }
                }
            }
        });
    }

    /**
     * Removes the old watcher before adding a new one. Without that, a recycled row would gain one
     * more watcher per bind, and each edit would be reported once per watcher.
     */
    public void initTextListener(){

        (this.inputField).setOnClickListener(null);

        if (this.twListener != null) {
            (this.inputField).removeTextChangedListener(this.twListener);
        }

        this.twListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Date and time rows are left out, so typing into them sends nothing to the host
                // and does not touch the list.
                if (!isTimeField() && !isDateField()) {

                    if (ViewHolderHandoverProtocolField.this.getView().getContext() instanceof HandoverProtocolInputsViewActivity) {
                        HandoverProtocolInputsViewActivity inputsViewActivity = (HandoverProtocolInputsViewActivity) ViewHolderHandoverProtocolField.this.getView().getContext();

                        // Make sure that the element in the list still corresponds to the current entry
                        if (adapter != null && adapter.getItems() != null && pos != null && adapter.getItems().size() > pos && ViewHolderHandoverProtocolField.this.getInputField().getTag().toString().equals(pos.toString())) {
                            // The tag test above compares the input's tag with pos as strings: tag
                            // "4" with pos 4 passes. A row whose tag no longer matches leaves both
                            // the host and the list untouched.
                            String inputValue = ViewHolderHandoverProtocolField.this.getInputField().getText().toString();
                            inputsViewActivity.onUpdateKeyValue(ViewHolderHandoverProtocolField.this.key, inputValue);
                            // Keeps the item's "content" equal to the value just sent to the host,
                            // so the list and the host agree.
                            HashMap<String, Object> item = adapter.getItems().get(pos);
                            item.put("content", inputValue);
                        }
                    } else if (ViewHolderHandoverProtocolField.this.getView().getContext() instanceof MobileFormInputsViewActivity) {
                        // Same guarded update for a mobile-form host, with the same tag test and
                        // write-back.
                        MobileFormInputsViewActivity inputsViewActivity = (MobileFormInputsViewActivity) ViewHolderHandoverProtocolField.this.getView().getContext();

                        // Make sure that the element in the list still corresponds to the current entry
                        if (adapter != null && adapter.getItems() != null && pos != null && adapter.getItems().size() > pos && ViewHolderHandoverProtocolField.this.getInputField().getTag().toString().equals(pos.toString())) {
                            String inputValue = ViewHolderHandoverProtocolField.this.getInputField().getText().toString();
                            inputsViewActivity.onUpdateKeyValue(ViewHolderHandoverProtocolField.this.key, inputValue);
                            HashMap<String, Object> item = adapter.getItems().get(pos);
                            item.put("content", inputValue);
                        }
                    }
                }
            }
        };

        (this.inputField).addTextChangedListener(this.twListener);
    }

    public EditText getInputField() {
        return inputField;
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
}
