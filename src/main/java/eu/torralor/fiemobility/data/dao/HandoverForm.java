package eu.torralor.fiemobility.data.dao;

import android.content.Context;

import eu.torralor.fiemobility.AppData;

/**
 * Summary record of a completed handover protocol; every field starts non-null.
 */
public class HandoverForm {

    public Long id = 0L;
    public Long carID = 0L;
    /**
     * The Handover_Type value chosen in the protocol.
     */
    public String type = "";
    public String createdAt = "";
    public String regNo = "";
    public String make = "";
    public String model = "";
    public String creator = "";
    public String user1 = "";
    public String user2 = "";

    /**
     * The label of the matching Handover_Type list value of the loaded handover form, as the
     * pending list shows it; else the raw type.
     */
    public String getTypeLabel(Context context) {
        Form form = AppData.getInstance().handoverForm;
        if (form != null) {
            for (FormPage page : form.pages) {
                if (page.name.equals("Handover_Type")) {
                    for (FormPageListValue value : page.values) {
                        if (value.value.equals(type)) {
                            return value.getLabel();
                        }
                    }
                }
            }
        }
        return type;
    }

}
