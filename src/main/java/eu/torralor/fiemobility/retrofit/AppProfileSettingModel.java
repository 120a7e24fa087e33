/*
 * One name/value pair of strings inside an app profile's settings.
 */
package eu.torralor.fiemobility.retrofit;

import com.google.gson.annotations.SerializedName;

public class AppProfileSettingModel {
    @SerializedName("name")
    String name;

    @SerializedName("value")
    String value;

}
