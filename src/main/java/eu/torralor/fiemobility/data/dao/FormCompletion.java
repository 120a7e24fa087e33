package eu.torralor.fiemobility.data.dao;

import eu.torralor.fiemobility.util.CachedBitmap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable answers to a form, one FormCompletionPage per answered page; every field starts
 * non-null.
 */
public class FormCompletion implements Serializable {

    public ArrayList<FormCompletionPage> pages = new ArrayList<>();

    /**
     * {"pages":[{"pageIndex":n,"params":{...},"attachments":[{"type","filename","desc"}],
     * "user":{"User_ID":id, driverData...}}]}. The user is written in the flat shape of a driver
     * record (user-data) and left out when none was chosen; the pictures go up separately with
     * FormCompletionAttachment.toJSON.
     */
    public String toJSON() {
        JSONObject obj = new JSONObject();
        try {
            JSONArray arrPages = new JSONArray();
            for (FormCompletionPage page : pages) {
                JSONObject objPage = new JSONObject();
                objPage.put("pageIndex", page.pageIndex);
                objPage.put("params", new JSONObject(page.params));
                JSONArray arrAttachments = new JSONArray();
                for (FormCompletionAttachment attachment : page.attachments) {
                    arrAttachments.put(new JSONObject().put("type", attachment.type)
                            .put("filename", attachment.filename).put("desc", attachment.desc));
                }
                objPage.put("attachments", arrAttachments);
                if (page.user != null) {
                    JSONObject objUser = new JSONObject(page.user.driverData);
                    objUser.put("User_ID", page.user.id);
                    objPage.put("user", objUser);
                }
                arrPages.put(objPage);
            }
            obj.put("pages", arrPages);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Copies the pages, their params and attachment lists, so editing the clone leaves this
     * completion unchanged. Pictures and users are shared, as they are replaced, never changed.
     */
    @Override
    public FormCompletion clone() {
        FormCompletion copy = new FormCompletion();
        for (FormCompletionPage page : pages) {
            FormCompletionPage pageCopy = new FormCompletionPage();
            pageCopy.pageIndex = page.pageIndex;
            pageCopy.params.putAll(page.params);
            for (FormCompletionAttachment attachment : page.attachments) {
                pageCopy.attachments.add(copyAttachment(attachment, attachment.image));
            }
            pageCopy.user = page.user;
            copy.pages.add(pageCopy);
        }
        return copy;
    }

    /**
     * Copies of the attachments of all pages, in page order, each with its own copy of the
     * picture.
     */
    public ArrayList<FormCompletionAttachment> getClonedAttachments() {
        ArrayList<FormCompletionAttachment> list = new ArrayList<>();
        for (FormCompletionPage page : pages) {
            for (FormCompletionAttachment attachment : page.attachments) {
                boolean hasPicture = attachment.image != null && attachment.image.getBitmap() != null;
                list.add(copyAttachment(attachment, hasPicture ? attachment.image.clone() : attachment.image));
            }
        }
        return list;
    }

    private static FormCompletionAttachment copyAttachment(FormCompletionAttachment attachment, CachedBitmap image) {
        FormCompletionAttachment copy = new FormCompletionAttachment();
        copy.image = image;
        copy.type = attachment.type;
        copy.filename = attachment.filename;
        copy.desc = attachment.desc;
        return copy;
    }

}
