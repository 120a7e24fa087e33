/*
 * Pairs a bitmap with its url and insertion date in a Serializable form. The Bitmap is transient,
 * so writeObject appends it as PNG bytes after the default fields, and readObject reads them back
 * in that same order and decodes them. clone copies the date and the pixels, so neither object
 * shares them.
 */
package eu.torralor.fiemobility.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public class CachedBitmap implements Serializable {

    private static final long serialVersionUID = -6298516694275121291L;

    Date inserted;
    String url;
    transient Bitmap bitmap;

    public CachedBitmap() {
    }

    public CachedBitmap(Bitmap bitmap, Date inserted, String url) {
        this.bitmap = bitmap;
        this.inserted = inserted;
        this.url = url;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        byte[] bitmapBytes = null;
        if (bitmap != null) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect; if compress fails, null is
            // written and the bitmap comes back null after reading.
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream)) {
                bitmapBytes = byteStream.toByteArray();
            }
        }
        // always written (possibly null) so readObject finds an entry
        out.writeObject(bitmapBytes);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        byte[] bitmapArr = (byte[]) in.readObject();
        // A null or empty array leaves bitmap null; decodeByteArray also yields null when the
        // bytes cannot be decoded.
        if (bitmapArr != null && bitmapArr.length > 0) {
            bitmap = BitmapFactory.decodeByteArray(bitmapArr, 0, bitmapArr.length);
        }
    }

    @Override
    public CachedBitmap clone() {
        CachedBitmap cb = new CachedBitmap();
        cb.inserted = this.inserted == null ? null : (Date) this.inserted.clone();
        cb.url = this.url;
        // Copied as a mutable bitmap so the clone has its own pixels; a missing bitmap stays null.
        cb.bitmap = this.bitmap == null ? null : this.bitmap.copy(this.bitmap.getConfig(), true);
        return cb;
    }


    public Bitmap getBitmap() {
        return bitmap;
    }
}
