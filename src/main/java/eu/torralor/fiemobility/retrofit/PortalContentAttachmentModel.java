/*
 * Describes one attachment of a portal content item by its id, display name and file name.
 */
package eu.torralor.fiemobility.retrofit;

import com.google.gson.annotations.SerializedName;

public class PortalContentAttachmentModel {
    @SerializedName("id")
    Long id;

    @SerializedName("name")
    String name;

    @SerializedName("filename")
    String filename;
}
