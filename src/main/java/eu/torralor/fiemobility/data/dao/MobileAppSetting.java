/*
 * Holds one setting as a name-value string pair, both defaulting to empty.
 */
package eu.torralor.fiemobility.data.dao;

public class MobileAppSetting {

    public String name = "";
    public String value = "";

}
