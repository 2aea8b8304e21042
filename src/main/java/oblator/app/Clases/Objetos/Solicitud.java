/*
 * Holds a route id and name, origin and destination UIDs, and a point id. It can also hold that
 * point's name, description and image, plus the origin user's name and image. Overloaded
 * constructors fill growing subsets of these fields and leave the rest null. Implementing
 * Serializable lets Bundle.putSerializable accept it.
 */
package oblator.app.Clases.Objetos;

import java.io.Serializable;

public class Solicitud implements Serializable {
    private String idruta;
    private String nombreRuta;
    private String uidorigen;
    private String uiddestino;

    private String idpunto;
    /**
     * Stays null after every constructor; only setId assigns it.
     */
    private String id;
    private String nombrepunto;
    private String descripcionpunto;
    private String userorigen;
    private String imagenuser;
    private String imagenpunto;

    /**
     * Arguments run nombreRuta then idruta, the reverse of the two-argument constructor. The point
     * name, point description and both images stay null.
     */
    public Solicitud( String nombreRuta, String idruta, String uidorigen, String uiddestino, String idpunto) {
        this.nombreRuta=nombreRuta;
        this.idruta=idruta;
        this.uidorigen=uidorigen;
        this.uiddestino=uiddestino;
        this.idpunto=idpunto;
    }
    /**
     * Fills every field except id, with the same leading argument order as the five-argument form.
     */
    public Solicitud( String nombreRuta, String idruta, String uidorigen, String uiddestino, String idpunto, String nombrepunto, String descripcionpunto, String userorigen, String imagenuser, String imagenpunto) {
        this.nombreRuta=nombreRuta;
        this.idruta=idruta;
        this.uidorigen=uidorigen;
        this.uiddestino=uiddestino;

        this.idpunto=idpunto;
        this.nombrepunto=nombrepunto;
        this.descripcionpunto=descripcionpunto;
        this.userorigen=userorigen;
        this.imagenuser=imagenuser;
        this.imagenpunto=imagenpunto;
    }
    public String getId() {
        return id;
    }
    public String getNombrepunto() {
        return nombrepunto;
    }
    public void setNombrepunto(String nombrepunto) {
        this.nombrepunto = nombrepunto;
    }
    public String getUserorigen() {
        return userorigen;
    }
    public void setUserorigen(String userorigen) {
        this.userorigen = userorigen;
    }

    public String getImagenuser() {
        return imagenuser;
    }
    public void setImagenuser(String imagenuser) {
        this.imagenuser = imagenuser;
    }
    public String getImagenpunto() {
        return imagenpunto;
    }

    public void setImagenpunto(String imagenpunto) {
        this.imagenpunto = imagenpunto;
    }
    public String getDescripcionpunto() {
        return descripcionpunto;
    }
    public void setDescripcionpunto(String descripcionpunto) {
        this.descripcionpunto = descripcionpunto;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getIdpunto() {
        return idpunto;
    }
    public void setIdpunto(String idpunto) {
        this.idpunto = idpunto;
    }
    public String getUidorigen() {
        return uidorigen;
    }

    public void setUidorigen(String uidorigen) {
        this.uidorigen = uidorigen;
    }

    public String getUiddestino() {
        return uiddestino;
    }

    public void setUiddestino(String uiddestino) {
        this.uiddestino = uiddestino;
    }

    public String getNombreRuta() {
        return nombreRuta;
    }

    public void setNombreRuta(String nombreRuta) {
        this.nombreRuta = nombreRuta;
    }
    /**
     * Same order as the longer forms, but without idpunto, which stays null.
     */
    public Solicitud( String nombreRuta, String idruta, String uidorigen, String uiddestino) {
        this.nombreRuta=nombreRuta;
        this.idruta=idruta;
        this.uidorigen=uidorigen;
        this.uiddestino=uiddestino;
    }
    /**
     * Here idruta comes first. Solicitud("r1", "Paseo") sets idruta to r1, while
     * Solicitud("Paseo", "r1", a, b) reaches r1 through its second slot. Moving arguments between
     * these forms silently swaps the id and the name.
     */
    public Solicitud(String idruta, String nombreRuta) {
        this.idruta = idruta;
        this.nombreRuta=nombreRuta;
    }
    public String getIdruta() {
        return idruta;
    }
    public void setIdruta(String idruta) {
        this.idruta = idruta;
    }
    public Solicitud(String idruta) {
        this.idruta = idruta;
    }
    public Solicitud() {
    }

}
