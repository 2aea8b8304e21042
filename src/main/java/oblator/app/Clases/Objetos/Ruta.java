/*
 * Describes a route as one mutable record. It holds identity and text (id, name, description,
 * hashtag), access settings (visibility, owner UID, password), section and subsection ids with
 * their names, a map centre with a zoom radius, and details of the current user. BuscarRutas reads
 * it from Firebase with getValue(Ruta.class), which builds it through the no-argument constructor
 * and the setters. It then passes the route between activities as a Serializable extra. No method
 * checks or derives anything, and each getter returns the last stored value.
 */
package oblator.app.Clases.Objetos;

import java.io.Serializable;

public class Ruta implements Serializable {
    private String id,nombre, descripcion, hashtag;
    /**
     * BuscarRutas treats the value 2 as needing a password for any viewer whose UID differs from
     * this route's UID. Other values are not interpreted in this code.
     */
    private int visibilidad;


    //Ubicacion Latitud Longitud
    private double longitudmedia=0,latitudmedia=0;
    /**
     * Like the centre coordinates above, this defaults to 0 when never set. No constructor fills
     * the centre or the zoom.
     */
    private int radiozoom;

    /**
     * BuscarRutas compares UID with the viewer's UID to decide whether the password step is
     * skipped.
     */
    private String UID, password;

    private String idseccion, nombreseccion, idsubseccion, nombresubseccion;

    //Datos Usuario Actual

    private String username, pais, region, imagenperfil;
    /**
     * Required by Firebase's getValue(Ruta.class), which creates an empty instance and then fills
     * it through the setters.
     */
    public Ruta() {
    }
    /**
     * Sets only id and nombre; every other string stays null and the numbers stay 0.
     */
    public Ruta(String id, String nombre) {
        this.id = id;
        this.nombre = nombre;
    }
    /**
     * The first argument is stored in id. The coordinates, zoom and current-user fields are not
     * set here and keep their defaults.
     */
    public Ruta(String idRuta, String nombre,String descripcion,String idseccion, String nombreseccion,String idsubseccion, String nombresubseccion, int visibilidad, String hashtag, String UID, String password) {
        this.id = idRuta;
        this.nombre = nombre;
        this.descripcion=descripcion;
        this.visibilidad =visibilidad;
        this.hashtag=hashtag;
        this.UID=UID;
        this.password=password;
        this.idseccion=idseccion;
        this.nombreseccion=nombreseccion;
        this.idsubseccion=idsubseccion;
        this.nombresubseccion=nombresubseccion;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPais() {
        return pais;
    }

    public void setPais(String pais) {
        this.pais = pais;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getImagenperfil() {
        return imagenperfil;
    }

    public void setImagenperfil(String imagenperfil) {
        this.imagenperfil = imagenperfil;
    }

    public String getNombreseccion() {
        return nombreseccion;
    }

    public void setNombreseccion(String nombreseccion) {
        this.nombreseccion = nombreseccion;
    }

    public String getIdseccion() {
        return idseccion;
    }

    public void setIdseccion(String idseccion) {
        this.idseccion = idseccion;
    }

    public String getNombresubseccion() {
        return nombresubseccion;
    }

    public void setNombresubseccion(String nombresubseccion) {
        this.nombresubseccion = nombresubseccion;
    }

    public String getIdsubseccion() {
        return idsubseccion;
    }

    public void setIdsubseccion(String idsubseccion) {
        this.idsubseccion = idsubseccion;
    }

    public double getLongitudmedia() {
        return longitudmedia;
    }

    public void setLongitudmedia(double longitudmedia) {
        this.longitudmedia = longitudmedia;
    }

    public double getLatitudmedia() {
        return latitudmedia;
    }

    public void setLatitudmedia(double latitudmedia) {
        this.latitudmedia = latitudmedia;
    }

    public int getRadiozoom() {
        return radiozoom;
    }

    public void setRadiozoom(int radiozoom) {
        this.radiozoom = radiozoom;
    }


    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUID() {
        return UID;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

    public String getHashtag() {
        return hashtag;
    }

    public void setHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    public int getVisibilidad() {
        return visibilidad;
    }

    public void setVisibilidad(int visibilidad) {
        this.visibilidad = visibilidad;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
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


}
