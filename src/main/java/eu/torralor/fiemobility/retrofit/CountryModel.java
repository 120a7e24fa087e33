/*
 * Decodes country data: id, name, currency symbol, distance unit and a VAT value, each left null
 * when its key is absent.
 */
package eu.torralor.fiemobility.retrofit;

import com.google.gson.annotations.SerializedName;

public class CountryModel {

    @SerializedName("id")
    Integer id;

    @SerializedName("name")
    String name;

    @SerializedName("currencySymbol")
    String currencySymbol;

    @SerializedName("distanceUnit")
    String distanceUnit;

    @SerializedName("vat")
    Double vat;
}
