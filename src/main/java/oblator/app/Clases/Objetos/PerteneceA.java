/*
 * Holds a route identifier and, optionally, that route's display name.
 */
package oblator.app.Clases.Objetos;

/**
 * Unlike the other model classes here, it does not implement Serializable, so
 * Bundle.putSerializable cannot carry it.
 */
public class PerteneceA {

    private String idruta;
    private String nombreRuta;

    public String getNombreRuta() {
        return nombreRuta;
    }

    public void setNombreRuta(String nombreRuta) {
        this.nombreRuta = nombreRuta;
    }
    public PerteneceA(String idruta, String nombreRuta) {
        this.idruta = idruta;
        this.nombreRuta=nombreRuta;
    }
    public String getIdruta() {
        return idruta;
    }

    public void setIdruta(String idruta) {
        this.idruta = idruta;
    }
    public PerteneceA(String idruta) {
        this.idruta = idruta;
    }

    public PerteneceA() {
    }

}
