/*
 * Holds one mileage reading with its date and source; defaults are zero or empty.
 */
package eu.torralor.fiemobility.data.dao;

public class Mileage {

    public Long id = 0L;
    public Integer mileage = 0;
    public String informationDate = "";
    public String source = "";

}
