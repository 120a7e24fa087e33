/*
 * A base callback whose onSuccess and onError do nothing until a subclass overrides them.
 */
package eu.torralor.fiemobility.retrofit;

public class GenericCallback {

    public void onSuccess(Object result){
    }
    public void onError(Object result){
    }

}
