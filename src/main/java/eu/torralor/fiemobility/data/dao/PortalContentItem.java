/*
 * Holds one portal entry with a free-form parameter map and named attachments, and formats contact
 * entries as text. getAttachmentByName returns the first exact name match or null. getParamByName
 * returns an empty string instead of null, which getContactContent relies on to skip blank fields.
 */
package eu.torralor.fiemobility.data.dao;

import java.util.ArrayList;
import java.util.HashMap;

public class PortalContentItem {

    public Integer id = 0;
    public String title = "";
    public String text;
    public String type = "";
    public HashMap<String, String> params = new HashMap<>();
    public ArrayList<PortalContentItemAttachment> attachments = new ArrayList<>();

    public PortalContentItemAttachment getAttachmentByName(String name){
        for (PortalContentItemAttachment attachment : attachments){
            if (attachment.name.equals(name)){
                return attachment;
            }
        }
        return null;
    }

    /**
     * A missing map, a missing key and a null value all give "", so callers only test against "".
     */
    public String getParamByName(String name){
        if (params != null && params.containsKey(name) && params.get(name) != null){
            return params.get(name);
        }
        return "";
    }

    /**
     * Builds the contact text: an address block only when street is set, then one tab-separated
     * line per set field, each begun with a newline, and finally the text put in front. With title
     * T, street S, zip Z, city C, email E and text X, the result is "X\n\nT\nS\nZ C\n\nEmail\tE".
     * Without a street, title, zip and city are left out even when set, and a first field line
     * then opens the result with a newline.
     */
    public String getContactContent(){
        StringBuffer buffer = new StringBuffer();

        String street = getParamByName("street");
        String zip = getParamByName("zip");
        String city = getParamByName("city");

        if (!"".equals(street)) {
            buffer.append(title);
            buffer.append("\n");
            buffer.append(street);
            buffer.append("\n");
            buffer.append(zip);
            buffer.append(" ");
            buffer.append(city);
            buffer.append("\n");
        }

        String email = getParamByName("email");
        if (!"".equals(email)) {
            buffer.append("\n");
            buffer.append("Email");
            buffer.append("\t");
            buffer.append(email);
        }

        String phone = getParamByName("phone");
        if (!"".equals(phone)) {
            buffer.append("\n");
            buffer.append("Phone");
            buffer.append("\t");
            buffer.append(phone);
        }

        String mobile = getParamByName("mobile");
        if (!"".equals(mobile)) {
            buffer.append("\n");
            buffer.append("Mobile");
            buffer.append("\t");
            buffer.append(mobile);
        }

        String fax = getParamByName("fax");
        if (!"".equals(fax)) {
            buffer.append("\n");
            buffer.append("Fax");
            buffer.append("\t");
            buffer.append(fax);
        }

        String person = getParamByName("person");
        if (!"".equals(person)){
            buffer.append("\n");
            buffer.append("Contact");
            buffer.append("\t");
            buffer.append(person);
        }

        // text is trimmed only for this test and used untrimmed; a null text is left out. Inserting
        // "\n\n" and then text at index 0 puts text first, followed by a blank line.
        if (text != null && !"".equals(text.trim())) {
            if (!"".equals(buffer.toString())) {
                buffer.insert(0, "\n\n");
                buffer.insert(0, text);
            } else {
                buffer.append(text);
            }
        }

        return buffer.toString();
    }

}
