/*
 * Holds a user's UID, name, email, point and route counts, profile image and description, all read
 * and written through plain getters and setters. It implements Serializable, so putSerializable
 * accepts it.
 */
package oblator.app.Clases.Objetos;

import java.io.Serializable;

public class User implements Serializable {
    private String uid;
    private String nombre;
    private String email;
    /**
     * Plain ints with no bounds check. The no-argument constructor leaves both at 0, and any value
     * passed to a setter, including a negative one, is stored as given.
     */
    private int numPuntos,numRutas;
    private String imagenperfil;
    private String descripcion;

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public User() {
    }

    /**
     * Sets the identity fields and both counts; imagenperfil and descripcion stay null until their
     * setters are called.
     */
    public User(String uid, String nombre, String email, int numPuntos,int numRutas) {
        this.uid = uid;
        this.nombre = nombre;
        this.email=email;
        this.numPuntos=numPuntos;
        this.numRutas=numRutas;


    }

    public String getImagenperfil() {
        return imagenperfil;
    }

    public void setImagenperfil(String imagenperfil) {
        this.imagenperfil = imagenperfil;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getNumPuntos() {
        return numPuntos;
    }

    public void setNumPuntos(int numPuntos) {
        this.numPuntos = numPuntos;
    }

    public int getNumRutas() {
        return numRutas;
    }

    public void setNumRutas(int numRutas) {
        this.numRutas = numRutas;
    }
}
