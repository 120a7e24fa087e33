/*
 * Pairs a numeric value from "Numeric_Value" with the period string it belongs to.
 */
package eu.torralor.fiemobility.retrofit;

import com.google.gson.annotations.SerializedName;

public class DrivenDistanceModel {
    @SerializedName("Numeric_Value")
    Double value;

    @SerializedName("period")
    String period;
}
