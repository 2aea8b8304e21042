/*
 * Pairs a country's id with its display name; a Region points back at it by holding this id in
 * idpais.
 */
package oblator.app.Clases.Objetos;

public class Pais {
    private String id, nombre;

    public Pais() {
    }

    public Pais(String id, String nombre) {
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
