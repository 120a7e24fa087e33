/*
 * Holds one user's record as a serializable object with public fields. The name and e-mail getters
 * do not read the firstName, lastName and email fields; they read the driverData map instead.
 * getName joins the first and last name from that map with a space and trims the result, so a
 * missing part leaves just the other name, or an empty string.
 */
package eu.torralor.fiemobility.data.dao;

import java.io.Serializable;
import java.util.HashMap;

public class User implements Serializable {

    /**
     * User identification.
     */
    public Long id = 0L;

    public Integer countryId = 0;
    public Integer businessUnitId = 0;
    public Integer gradeId = 0;
    public String firstName = "";
    public String lastName  = "";
    public String email = "";
    public Boolean active   = true;
    public String language  = "en";
    /**
     * Keyed map of driver details; the getters below read the keys Employee_First_Name,
     * Employee_Last_Name and Driver_Email from it.
     */
    public HashMap<String, String> driverData = new HashMap<>();
    public Boolean hasProfilePhoto = false;

    public User() {
        // DO NOTHING
    }

    /**
     * Assigns each argument as given, so a null passed here replaces the non-null default of that
     * field.
     */
    public User(
            Long id,
            Integer countryId,
            Integer businessUnitId,
            Integer gradeId,
            String firstName,
            String lastName,
            String email,
            Boolean active,
            String language,
            HashMap<String, String> driverData,
            Boolean hasProfilePhoto
    ) {
        this.id = id;
        this.countryId = countryId;
        this.businessUnitId = businessUnitId;
        this.gradeId = gradeId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.active = active;
        this.language = language;
        this.driverData = driverData;
        this.hasProfilePhoto = hasProfilePhoto;
    }

    /**
     * Example: first name "Ann" with no last-name key builds "Ann ", which trims to "Ann"; a null
     * map gives "".
     */
    public String getName() {
        StringBuffer sb = new StringBuffer();

        if(this.driverData != null) {
            if (this.driverData.containsKey("Employee_First_Name") && this.driverData.get("Employee_First_Name") != null) {
                sb.append(this.driverData.get("Employee_First_Name"));
            }
            // The separator is appended even when a part is missing, which is why the result is
            // trimmed.
            sb.append(" ");
            if (this.driverData.containsKey("Employee_Last_Name") && this.driverData.get("Employee_Last_Name") != null) {
                sb.append(this.driverData.get("Employee_Last_Name"));
            }
        }

        return sb.toString().trim();
    }

    /**
     * Returns "" when the key is absent or mapped to null. Unlike getName, this reads driverData
     * without a null check, so the map must be set.
     */
    public String getEmail() {
        if(driverData.containsKey("Driver_Email") && driverData.get("Driver_Email") != null) {
            return driverData.get("Driver_Email");
        }
        return "";
    }

    /**
     * Same rules as getEmail: "" for an absent or null value, and driverData must be non-null.
     */
    public String getFirstName() {
        if(driverData.containsKey("Employee_First_Name") && driverData.get("Employee_First_Name") != null) {
            return driverData.get("Employee_First_Name");
        }
        return "";
    }

    public String getLastName() {
        if(driverData.containsKey("Employee_Last_Name") && driverData.get("Employee_Last_Name") != null) {
            return driverData.get("Employee_Last_Name");
        }
        return "";
    }

}
