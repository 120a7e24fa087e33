/*
 * Decodes a user record: id, first and last names, email, business unit and country numbers,
 * language, grade, active flag and a string map of driver data. Boxed types are used throughout,
 * so a field whose key is absent stays null rather than defaulting to zero or false.
 */
package eu.torralor.fiemobility.retrofit;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class UserModel {
    @SerializedName("id")
    Long id;

    @SerializedName("lastName")
    String lastName;

    @SerializedName("firstName")
    String firstName;

    @SerializedName("email")
    String email;

    @SerializedName("businessUnit")
    Integer businessUnit;

    @SerializedName("country")
    Integer country;

    @SerializedName("driverData")
    HashMap<String, String> driverData;

    @SerializedName("isActive")
    Boolean isActive;

    @SerializedName("language")
    String language;

    @SerializedName("grade")
    Integer grade;



    /**
     * Fills only id and email, leaving every other field null.
     */
    public UserModel(Long id, String email) {
        this.id = id;
        this.email = email;
    }

    public Long getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }
}
