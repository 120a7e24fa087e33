/*
 * Decodes a portal content item with its id, title, text, a map of string parameters and its
 * attachments.
 */
package eu.torralor.fiemobility.retrofit;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class PortalContentModel {
    @SerializedName("id")
    Integer id;

    @SerializedName("text")
    String text;

    @SerializedName("title")
    String title;

    @SerializedName("params")
    HashMap<String, String> params;

    /**
     * Starts as an empty list, so a reply without the attachments key gives an empty list rather
     * than null.
     */
    @SerializedName("attachments")
    ArrayList<PortalContentAttachmentModel> attachments = new ArrayList<>();

}
