package eu.torralor.fiemobility.ui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import eu.torralor.fiemobility.retrofit.GenericCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads one image with a plain GET off the main thread. The callback gets the Bitmap in
 * onSuccess, or the exception in onError when the URL can't be read or holds no image; both on the
 * main thread.
 */
public class ImageLoader extends AsyncTask<Void, Void, Object> {

    private String url;
    private GenericCallback callback;

    public ImageLoader(String url, GenericCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Void... params) {
        try (InputStream in = new URL(url).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return new IOException("no image at " + url);
            }
            return bitmap;
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Bitmap) {
            callback.onSuccess(result);
        } else {
            callback.onError(result);
        }
    }
}
