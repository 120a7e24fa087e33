/*
 * Pairs a numeric value from "Numeric_Value" with its period, in the same shape as the
 * driven-distance entries.
 */
package eu.torralor.fiemobility.retrofit;

import com.google.gson.annotations.SerializedName;

public class FuelConsumptionModel {
    @SerializedName("Numeric_Value")
    Double value;

    @SerializedName("period")
    String period;
}
