package oblator.app.Clases.Objetos;

import android.graphics.Bitmap;

import java.io.Serializable;

public class EmojiModel implements Serializable {
    // A Bitmap can't be serialized: only the url travels back in a Bundle.
    private transient Bitmap bitmap;
    private String url;

    public EmojiModel() {
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
