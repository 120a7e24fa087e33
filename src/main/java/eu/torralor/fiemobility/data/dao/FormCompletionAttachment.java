package eu.torralor.fiemobility.data.dao;

import eu.torralor.fiemobility.util.AppUtil;
import eu.torralor.fiemobility.util.CachedBitmap;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Serializable image or signature taken on a form page. image stays null until a picture is set;
 * the other fields start non-null.
 */
public class FormCompletionAttachment implements Serializable {

    public CachedBitmap image;
    /**
     * "pageName_n" for the n-th image of a page, the page name for a signature.
     */
    public String type = "";
    public String filename = "";
    /**
     * The user's comment.
     */
    public String desc = "";

    /**
     * type, filename, desc and the picture as base64 PNG under "image" (left out without a
     * picture).
     */
    public String toJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", type);
            obj.put("filename", filename);
            obj.put("desc", desc);
            if (image != null && image.getBitmap() != null) {
                obj.put("image", AppUtil.convertBitmapToBase64(image.getBitmap()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

}
