/*
 * Pairs a section's id with its name; a Subseccion points at it through idseccion.
 */
package oblator.app.Clases.Objetos;

public class Seccion {
    private String id, nombre;

    /**
     * Both fields start null until the setters fill them.
     */
    public Seccion() {
    }

    public Seccion(String id, String nombre) {
        this.id = id;
        this.nombre = nombre;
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
