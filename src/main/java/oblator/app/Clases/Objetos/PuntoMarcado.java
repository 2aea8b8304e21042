/*
 * Holds a point's id, name, description, UID and profile-image reference together with a boolean
 * marcado flag. Unlike Punto, it carries no coordinates and is not Serializable.
 */
package oblator.app.Clases.Objetos;

public class PuntoMarcado {
    private String id, nombre, descripcion, UID, imagenperfil;
    private boolean marcado;

    /**
     * Every string starts null and marcado starts false.
     */
    public PuntoMarcado() {
    }

    /**
     * Sets the five strings only, so marcado keeps Java's default of false until setMarcado(true)
     * is called.
     */
    public PuntoMarcado(String id, String nombre, String descripcion, String UID, String imagenperfil) {
        this.id = id;
        this.nombre = nombre;
        this.descripcion = descripcion;
        this.UID = UID;
        this.imagenperfil = imagenperfil;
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

    public String getUID() {
        return UID;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

    public String getImagenperfil() {
        return imagenperfil;
    }

    public void setImagenperfil(String imagenperfil) {
        this.imagenperfil = imagenperfil;
    }

    public boolean getMarcado() {
        return marcado;
    }

    public void setMarcado(boolean marcado) {
        this.marcado = marcado;
    }
}
