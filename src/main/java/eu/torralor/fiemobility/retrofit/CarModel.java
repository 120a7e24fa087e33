/*
 * Decodes a car reply: "carID" fills id and "carDara" fills a string-to-string map, while the
 * constructor sets only the id.
 */
package eu.torralor.fiemobility.retrofit;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class CarModel {
    @SerializedName("carID")
    Long id;

    @SerializedName("carDara")
    HashMap<String, String> carDara;

    public CarModel(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
