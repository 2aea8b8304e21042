/*
 * Wraps a single Bitmap, which stays null until setBitmap is called.
 */
package oblator.app.Clases.Objetos;

import android.graphics.Bitmap;

public class FruitModel {
    private Bitmap bitmap;

    public FruitModel() {
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
