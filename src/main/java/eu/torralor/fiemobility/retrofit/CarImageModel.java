/*
 * Wraps the image URL that the car-image call returns under the "url" key.
 */
package eu.torralor.fiemobility.retrofit;

import com.google.gson.annotations.SerializedName;

public class CarImageModel {

    @SerializedName("url")
    String url;

    public CarImageModel(String url) {
        this.url = url;
    }

}
