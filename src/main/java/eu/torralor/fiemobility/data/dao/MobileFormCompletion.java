/*
 * Holds one form completion's ids, type, form, vehicle and creator fields; all default to null.
 */
package eu.torralor.fiemobility.data.dao;

public class MobileFormCompletion {

    public Long id;
    public Long carId;
    public Long user1;
    public Long user2;
    public String type;
    public String form;
    public String regNo;
    public String make;
    public String model;
    public String creator;
    public String createdAt;
}
