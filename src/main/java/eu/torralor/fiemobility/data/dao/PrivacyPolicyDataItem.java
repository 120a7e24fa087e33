/*
 * Holds one privacy policy entry as type, text and link strings.
 */
package eu.torralor.fiemobility.data.dao;

public class PrivacyPolicyDataItem {

    public String type;
    public String text;
    public String link;

}
