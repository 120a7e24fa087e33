/*
 * Holds one named attachment with its file name and raw file bytes.
 */
package eu.torralor.fiemobility.data.dao;

public class PortalContentItemAttachment {

    public Long id = 0L;
    public String name = "";
    public String filename = "";
    public byte[] file;

}
