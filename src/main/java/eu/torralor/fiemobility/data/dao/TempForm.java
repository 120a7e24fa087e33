/*
 * Pairs a form with its answers under a local id for storage, and reads the car id and the form
 * type label out of the answers. Because it is Serializable, it can only be written whole when
 * form and formCompletion are serializable too.
 */
package eu.torralor.fiemobility.data.dao;

import java.io.Serializable;

public class TempForm implements Serializable {

    public String localId = "";
    public Form form;
    public FormCompletion formCompletion;

    public TempForm(){}

    public TempForm(String localId, Form form, FormCompletion formCompletion){
        this.localId = localId;
        this.form = form;
        this.formCompletion = formCompletion;
    }

    /**
     * Returns the first "carID" parameter across all completion pages, parsed as a Long, or null
     * if none; a non-numeric value makes Long.parseLong throw NumberFormatException.
     */
    public Long getCarID(){
        for(FormCompletionPage page : formCompletion.pages){
            for (String key : page.params.keySet()){
                String val = page.params.get(key);
                if (key.equals("carID")){
                    return Long.parseLong(val);
                }
            }
        }
        return null;
    }

    /**
     * The last "Handover_Type" parameter found wins, since the loop never stops early. A matching
     * list value on the form page of that name swaps in its label; otherwise the raw value, or "",
     * is returned.
     */
    public String getFormTypeLabel(){
        String formType = "";
        for(FormCompletionPage page : formCompletion.pages){
            for (String key : page.params.keySet()){
                String val = page.params.get(key);
                if (key.equals("Handover_Type")){
                    formType = val;
                }
            }
        }

        // search for the list label
        for(FormPage page : form.pages){
            if (page.name.equals("Handover_Type")){
                for (FormPageListValue value : page.values){
                    if (value.value.equals(formType)){
                        formType = value.getLabel();
                    }
                }
            }
        }

        return formType;
    }
}
