/*
 * Holds one comment as plain strings: its text, the author's UID and username, a fecha, its own id
 * and a profile-image reference. Nothing is parsed or checked, so the getters return exactly what
 * was set, nulls included.
 */
package oblator.app.Clases.Objetos;

public class Comentario {
    private String comentario, UID, username, fecha, id, imagenperfil;

    /**
     * Leaves every field null, so a reflection-based mapper can create the object and fill it
     * through the setters.
     */
    public Comentario() {
    }

    /**
     * Takes the six fields in declaration order and stores each one as given.
     */
    public Comentario(String comentario, String UID, String username, String fecha, String id, String imagenperfil) {
        this.comentario = comentario;
        this.UID = UID;
        this.username = username;
        this.fecha = fecha;
        this.id = id;
        this.imagenperfil = imagenperfil;
    }

    public String getComentario() {
        return comentario;
    }

    public void setComentario(String comentario) {
        this.comentario = comentario;
    }

    public String getUID() {
        return UID;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImagenperfil() {
        return imagenperfil;
    }

    public void setImagenperfil(String imagenperfil) {
        this.imagenperfil = imagenperfil;
    }
}
