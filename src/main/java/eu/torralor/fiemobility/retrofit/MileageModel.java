/*
 * Maps one mileage reading: its id, information date, source type and the whole-number mileage
 * stored under the "Mileage" key.
 */
package eu.torralor.fiemobility.retrofit;

import com.google.gson.annotations.SerializedName;

public class MileageModel {
    @SerializedName("mileageID")
    Long id;

    @SerializedName("Information_Date")
    String informationDate;

    @SerializedName("meta_source_type")
    String metaSourceType;

    @SerializedName("Mileage")
    Integer mileage;
}
