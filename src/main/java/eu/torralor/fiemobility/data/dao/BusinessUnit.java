package eu.torralor.fiemobility.data.dao;

/**
 * Business unit of the current user; every field starts non-null.
 */
public class BusinessUnit {

    public Integer id = 0;
    public String name = "";

}
