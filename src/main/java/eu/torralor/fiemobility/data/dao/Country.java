package eu.torralor.fiemobility.data.dao;

/**
 * Country of the current user; every field starts non-null. isoCountryCode doubles as the name of
 * the string resource that shows the country.
 */
public class Country {

    public Integer id = 0;
    public String isoCountryCode = "";
    public String distanceUnit = "";
    public Double vat = 0.0;
    public String currencySymbol = "";

}
