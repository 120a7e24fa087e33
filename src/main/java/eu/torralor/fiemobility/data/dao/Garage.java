package eu.torralor.fiemobility.data.dao;

/**
 * Garage found by the autoshop search. The text fields start non-null; latitude and longitude
 * stay null when the entry has no position.
 */
public class Garage {

    public String name = "";
    public String street = "";
    public String zip = "";
    public String city = "";
    public String state = "";
    public String phone = "";
    public String fax = "";
    public String email = "";
    public String link = "";
    public String color = "";
    public Double latitude;
    public Double longitude;

}
