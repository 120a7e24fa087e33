/*
 * Carries the status string a password change returns under "status", read through getStatus.
 */
package eu.torralor.fiemobility.retrofit;

import com.google.gson.annotations.SerializedName;

public class ChangePasswordModel {
    @SerializedName("status")
    String status;

    public ChangePasswordModel(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
