/*
 * Names a subsection and links it to its parent section through idseccion, which holds the parent
 * Seccion's id; in the explore tests, ss3 under s2 gives Picos under Montana.
 */
package oblator.app.Clases.Objetos;

public class Subseccion {
    private String id, idseccion, nombre;

    /**
     * All three fields start null.
     */
    public Subseccion() {
    }

    public Subseccion(String id, String idseccion, String nombre) {
        this.id = id;
        this.idseccion = idseccion;
        this.nombre = nombre;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdseccion() {
        return idseccion;
    }

    public void setIdseccion(String idseccion) {
        this.idseccion = idseccion;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
}
