/*
 * Ties a region's id and name to its country through idpais, which holds a Pais id; in the explore
 * tests, Madrid sits under p1.
 */
package oblator.app.Clases.Objetos;

public class Region {
    private String id, idpais, nombre;

    /**
     * All three fields start null.
     */
    public Region() {
    }

    public Region(String id, String idpais, String nombre) {
        this.id = id;
        this.idpais = idpais;
        this.nombre = nombre;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdpais() {
        return idpais;
    }

    public void setIdpais(String idpais) {
        this.idpais = idpais;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
}
