/*
 * Pairs a theme's id with its name, both plain strings returned as set.
 */
package oblator.app.Clases.Objetos;

public class Tematica {
    private String id, nombre;

    /**
     * Both fields start null until the setters run.
     */
    public Tematica() {
    }

    public Tematica(String id, String nombre) {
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
