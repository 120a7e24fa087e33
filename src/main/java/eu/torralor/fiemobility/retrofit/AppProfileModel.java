/*
 * Decodes an app profile: id, name and its name/value settings, which stay an empty list when the
 * key is missing.
 */
package eu.torralor.fiemobility.retrofit;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AppProfileModel {
    @SerializedName("id")
    Integer id;

    @SerializedName("name")
    String name;

    @SerializedName("settings")
    ArrayList<AppProfileSettingModel> settings = new ArrayList<>();
}
