/*
 * Holds one map point: its id, name, description, an optional profile-image reference, its
 * coordinates as doubles and a UID. Because it is Serializable, it can travel whole inside an
 * Intent or Bundle extra.
 */
package oblator.app.Clases.Objetos;

import java.io.Serializable;

public class Punto implements Serializable {
    private String id, nombre, descripcion, imagenperfil;
    private double latitud, longitud;
    private String UID;

    /**
     * Leaves every string null and both coordinates at 0.0.
     */
    public Punto() {
    }

    /**
     * Takes longitude before latitude, the reverse of the field order, so swapped arguments still
     * compile and put the point in the wrong place. imagenperfil is not set here and stays null.
     */
    public Punto(String id, double longitud, double latitud, String nombre, String descripcion, String UID) {
        this.id = id;
        this.longitud = longitud;
        this.latitud = latitud;
        this.nombre = nombre;
        this.descripcion = descripcion;
        this.UID = UID;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getImagenperfil() {
        return imagenperfil;
    }

    public void setImagenperfil(String imagenperfil) {
        this.imagenperfil = imagenperfil;
    }

    public double getLatitud() {
        return latitud;
    }

    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }

    public String getUID() {
        return UID;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }
}
