/*
 * Pairs a point identifier with an in-memory Bitmap, set through the two-argument constructor or
 * the setters. Building it with no arguments leaves both fields null.
 */
package oblator.app.Clases.Objetos;

import android.graphics.Bitmap;

import java.io.Serializable;

public class Imagenes implements Serializable {
    private String idpunto;
    private Bitmap imagen;

    public Imagenes() {
    }

    public Imagenes(String idpunto, Bitmap imagen) {
        this.idpunto = idpunto;
        this.imagen = imagen;
    }

    public String getIdpunto() {
        return idpunto;
    }

    public void setIdpunto(String idpunto) {
        this.idpunto = idpunto;
    }

    public Bitmap getImagen() {
        return imagen;
    }

    public void setImagen(Bitmap imagen) {
        this.imagen = imagen;
    }



}
