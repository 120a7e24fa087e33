/*
 * Holds the login server name that the whois call returns under the short JSON key "r".
 */
package eu.torralor.fiemobility.retrofit;

import com.google.gson.annotations.SerializedName;

public class WhoisModel {

    @SerializedName("r")
    String loginServer;

    public WhoisModel(String loginServer){
        this.loginServer = loginServer;
    }

    public String getLoginServer() {
        return loginServer;
    }
}
