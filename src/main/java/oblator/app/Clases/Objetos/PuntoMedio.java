/*
 * Carries one coordinate pair plus the sub-area and country strings that describe it. It is filled
 * all at once by the four-argument constructor, or field by field through the setters.
 */
package oblator.app.Clases.Objetos;

import java.io.Serializable;

public class PuntoMedio implements Serializable{
    private double latitud;
    private double longitud;
    private String subArea;

    public String getSubArea() {
        return subArea;
    }

    public void setSubArea(String subArea) {
        this.subArea = subArea;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    private String country;

    /**
     * Arguments map in this order: latitude, longitude, subarea into subArea, then country. No
     * range check is made, so any double is stored as given.
     */
    public PuntoMedio(double latitud,double longitud,String subarea,String country) {
        this.latitud = latitud;
        this.longitud = longitud;
        this.subArea=subarea;
        this.country=country;

    }
    /**
     * Leaves both coordinates at 0.0 and both strings null until the setters run.
     */
    public PuntoMedio() {
    }
    public double getLatitud() {
        return latitud;
    }

    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }

}
