/*
 * Carries a login result as a status string and a server string, read through getters; the
 * constructor takes server before status.
 */
package eu.torralor.fiemobility.retrofit;

import com.google.gson.annotations.SerializedName;

public class LoginModel {
    @SerializedName("status")
    String status;

    @SerializedName("server")
    String server;

    public LoginModel(String server, String status){
        this.server = server;
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public String getServer() {
        return server;
    }

}
