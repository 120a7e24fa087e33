package eu.torralor.fiemobility.data.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serializable page of a form definition; it also travels as the "page" intent extra. Every field
 * starts non-null.
 */
public class FormPage implements Serializable {

    /**
     * Position in Form.pages.
     */
    public Integer idx = 0;
    /**
     * CAR, DRIVER_1, DRIVER_2, LIST, INPUTS, IMAGES, SINGATURE_CREATOR, SINGATURE_DRIVER_1 or
     * SINGATURE_DRIVER_2.
     */
    public String type = "";
    public String name = "";
    /**
     * Least number of images an IMAGES page needs; 0 for none.
     */
    public Integer min = 0;
    public Boolean gallery = false;
    public String imageHint = "";
    /**
     * Filter the CAR and DRIVER pages send when they load all cars or drivers.
     */
    public String query = "";
    /**
     * Parameter name to value; the page is shown only when every one matches.
     */
    public HashMap<String, String> condition = new HashMap<>();
    public HashMap<String, String> note = new HashMap<>();
    public HashMap<String, String> title = new HashMap<>();
    public ArrayList<FormPageListValue> values = new ArrayList<>();
    public ArrayList<FormPageItem> items = new ArrayList<>();

    public String getTitle() {
        return Form.pickLabel(title);
    }

    public String getNote() {
        return Form.pickLabel(note);
    }

}
