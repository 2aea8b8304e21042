/*
 * Plain data holder for a route's public listing: owner UID, route id, visibility level, hashtag
 * and password, reachable through a no-argument constructor plus getters and setters, or set all
 * at once through the full constructor.
 */
package oblator.app.Deshuso;

public class RutaPublica {
    private String UID;
    private String idruta;
    private int visibilidad;
    private String hashtag;
    private String password;

    /**
     * The empty constructor together with the public getters and setters lets a reflection-based
     * mapper create an instance and fill its fields one by one.
     */
    public RutaPublica() {
    }

    /**
     * Stores each argument exactly as given, with no checks on nulls or on the visibility value.
     */
    public RutaPublica(String UID, String idruta, int visibilidad, String hashtag, String password) {
        this.UID = UID;
        this.idruta = idruta;
        this.visibilidad = visibilidad;
        this.hashtag = hashtag;
        this.password = password;
    }

    public String getUID() {
        return UID;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

    public String getIdruta() {
        return idruta;
    }

    public void setIdruta(String idruta) {
        this.idruta = idruta;
    }

    public int getVisibilidad() {
        return visibilidad;
    }

    public void setVisibilidad(int visibilidad) {
        this.visibilidad = visibilidad;
    }

    public String getHashtag() {
        return hashtag;
    }

    public void setHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
