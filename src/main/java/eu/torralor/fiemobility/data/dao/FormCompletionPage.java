package eu.torralor.fiemobility.data.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Serializable answers to one form page: parameters, attachments and, on driver pages, the chosen
 * driver. user stays null until a driver is chosen; the other fields start non-null.
 */
public class FormCompletionPage implements Serializable {

    /**
     * Index into Form.pages.
     */
    public Integer pageIndex = 0;
    public HashMap<String, String> params = new HashMap<>();
    public ArrayList<FormCompletionAttachment> attachments = new ArrayList<>();
    public User user;

    /**
     * Returns "" rather than null for a null map, a missing key or a null value.
     */
    public String getParamByName(String name) {
        if (params != null && params.containsKey(name) && params.get(name) != null) {
            return params.get(name);
        }
        return "";
    }

    /**
     * Returns the first attachment of that type, or null.
     */
    public FormCompletionAttachment findAttachment(String type) {
        for (FormCompletionAttachment attachment : attachments) {
            if (attachment.type.equals(type)) {
                return attachment;
            }
        }
        return null;
    }

    public void removeParam(String name) {
        params.remove(name);
    }

    public void removeAttachmentByType(String type) {
        Iterator<FormCompletionAttachment> it = attachments.iterator();
        while (it.hasNext()) {
            if (it.next().type.equals(type)) {
                it.remove();
            }
        }
    }

    /**
     * Renumbers the attachments in list order to types "pageName_1", "pageName_2", ... and
     * filenames "Image-1.jpg", "Image-2.jpg", ..., as they are numbered when taken.
     */
    public void refreshImageNames(String pageName) {
        for (int i = 0; i < attachments.size(); i++) {
            attachments.get(i).type = pageName + "_" + (i + 1);
            attachments.get(i).filename = "Image-" + (i + 1) + ".jpg";
        }
    }

    public void updateAttachmentComment(String type, String comment) {
        FormCompletionAttachment attachment = findAttachment(type);
        if (attachment != null) {
            attachment.desc = comment;
        }
    }

}
