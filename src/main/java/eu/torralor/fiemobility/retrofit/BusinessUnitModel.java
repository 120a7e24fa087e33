/*
 * Holds a business unit's id and name as decoded from JSON.
 */
package eu.torralor.fiemobility.retrofit;

import com.google.gson.annotations.SerializedName;

public class BusinessUnitModel {
    @SerializedName("id")
    Integer id;

    @SerializedName("name")
    String name;
}
