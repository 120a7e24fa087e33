/*
 * Describes one driver-license upload entry: id, creation time, attachment file name, control
 * status and control comment, all public fields filled by Gson.
 */
package eu.torralor.fiemobility.retrofit;

import com.google.gson.annotations.SerializedName;

public class DriverLicenseModel {

    @SerializedName("id")
    public Integer id;

    @SerializedName("created_at")
    public String created_at;

    @SerializedName("attachment_filename")
    public String attachment_filename;

    @SerializedName("controlled_status")
    public String controlled_status;

    @SerializedName("controlled_comment")
    public String controlled_comment;

    /**
     * Returns the attachment file name, not any file data.
     */
    public String getContent() {
        return attachment_filename;
    }
}
