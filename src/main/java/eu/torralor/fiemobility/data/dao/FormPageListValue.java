package eu.torralor.fiemobility.data.dao;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Serializable choice of a LIST page; every field starts non-null.
 */
public class FormPageListValue implements Serializable {

    public String value = "";
    public HashMap<String, String> label = new HashMap<>();

    public String getLabel() {
        return Form.pickLabel(label);
    }

}
