/*
 * Holds the accident-management settings Gson decodes from JSON, with the email key arriving as a
 * list of strings.
 */
package eu.torralor.fiemobility.retrofit;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AccidentManagementSettingModel {
    @SerializedName("id")
    Integer id;

    @SerializedName("name")
    String name;

    @SerializedName("phone")
    String phone;

    @SerializedName("email")
    ArrayList<String> email;
}
