/*
 * Holds a document body read from the JSON key "b64" and returned by getContent.
 */
package eu.torralor.fiemobility.retrofit;

import com.google.gson.annotations.SerializedName;

public class DocumentModel {

    @SerializedName("b64")
    String content;

    public String getContent() {
        return content;
    }
}
