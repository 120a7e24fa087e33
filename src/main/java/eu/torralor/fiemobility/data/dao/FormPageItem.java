package eu.torralor.fiemobility.data.dao;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Serializable input of an INPUTS page. min stays null when the item has no minimum length; the
 * other fields start non-null.
 */
public class FormPageItem implements Serializable {

    public String name = "";
    /**
     * RADIO, INPUT or TEXTAREA.
     */
    public String type = "";
    /**
     * Content type of an input, e.g. INT, DATE or TIME.
     */
    public String content = "";
    /**
     * driverData key whose value prefills the input; "" for none.
     */
    public String fill = "";
    public Integer min;
    public Boolean required = false;
    public HashMap<String, String> label = new HashMap<>();
    public HashMap<String, String> error = new HashMap<>();

    public String getLabel() {
        return Form.pickLabel(label);
    }

    public String getErrorLabel() {
        return Form.pickLabel(error);
    }

}
