/*
 * Keeps a route's data in the Firebase Realtime Database in step with the points added to it.
 * addPuntos either files one pending request per new point under Solicitudes or, in its other
 * branch, links each point to the route and recomputes the route's mean latitude and longitude. It
 * then reverse-geocodes that mean into a country and sub-admin area. addPunto does the same for
 * one approved request and then deletes it. Both then hand the country and region to
 * descargarRegiones, which reads the regions once and passes them to comprobarRegiones to add any
 * country or region not yet stored.
 */
package oblator.app;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import oblator.app.Clases.Objetos.Pais;
import oblator.app.Clases.Objetos.PerteneceA;
import oblator.app.Clases.Objetos.Punto;
import oblator.app.Clases.Objetos.PuntoMedio;
import oblator.app.Clases.Objetos.Region;
import oblator.app.Clases.Objetos.Ruta;
import oblator.app.Clases.Objetos.Solicitud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OPFire {
    /**
     * Feeds the Geocoder lookups and the confirmation toast; the Activity below is only passed
     * along to descargarRegiones.
     */
    Context ctx;
    Activity activity;

    public OPFire(Context context, Activity homeActivity){
        this.ctx = context;
        this.activity = homeActivity;
    }

    /**
     * When admin is true, the route and points are not touched; each new point becomes a Solicitud
     * carrying the route, the user, the point's fields, tipoSolicitud and estado. Otherwise the
     * new points are handled in list order, and the route's mean, country and region are rewritten
     * on every pass, so the values left at the end come from the last pass.
     */
    public void addPuntos(ArrayList<Punto> listaPuntosNuevos, String nombreUsuario, Ruta rutaSeleccionada, ArrayList<Punto> listaPuntosAnteriores,
                                 boolean admin, String tipoSolicitud, String estado){
         DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
         if(admin){
             for(int i =0;i<listaPuntosNuevos.size();i++){
                 Solicitud solicitud = new Solicitud(rutaSeleccionada.getNombre(), rutaSeleccionada.getId(),
                         nombreUsuario,rutaSeleccionada.getUID(),listaPuntosNuevos.get(i).getId(), listaPuntosNuevos.get(i).getNombre(),
                         listaPuntosNuevos.get(i).getDescripcion(),tipoSolicitud,estado, listaPuntosNuevos.get(i).getImagenperfil());
                 // push() makes a fresh unique key; the request is stored under it and also
                 // carries it as its id, which is what addPunto later uses to delete it.
                 solicitud.setId(myRef.child("Solicitudes").push().getKey());
                 myRef.child("Solicitudes").child(solicitud.getId()).setValue(solicitud);
             }
         }
         else{
             for(int i =0;i<listaPuntosNuevos.size();i++){
                 //Agregar la ruta al listado de rutas a las que pertenece el punto
                 PerteneceA pertA = new PerteneceA(rutaSeleccionada.getId(), rutaSeleccionada.getNombre());
                 // Point and route ids serve as child keys, so adding the same point to the same
                 // route again overwrites one PerteneceA entry instead of duplicating it.
                 myRef.child("Puntos").child(String.valueOf(listaPuntosNuevos.get(i).getId())).child("PerteneceA")
                         .child(String.valueOf(rutaSeleccionada.getId())).setValue(pertA);
                 //calcular los puntos medios de la ruta
                 Double media_lat = 0.0;
                 Double media_lng = 0.0;
                 // Each pass averages the previous points with the new points up to the current
                 // one, so the last pass stores the mean of them all. Example: previous latitudes
                 // 10 and 20 with new ones of 30 and 40 give (10+20+30+40)/4 = 25.
                 if(listaPuntosAnteriores.size() != 0){
                     int contador = 0;
                     for(int j =0;j<listaPuntosAnteriores.size();j++){
                         contador++;
                         media_lat += listaPuntosAnteriores.get(j).getLatitud();
                         media_lng += listaPuntosAnteriores.get(j).getLongitud();
                     }
                     // The j<=i bound includes the current point, so pass i counts i+1 new points
                     // on top of all previous ones.
                     for(int j =0;j<=i;j++){
                         contador++;
                         media_lat += listaPuntosNuevos.get(j).getLatitud();
                         media_lng += listaPuntosNuevos.get(j).getLongitud();
                     }
                     media_lat = media_lat / contador;
                     media_lng = media_lng / contador;
                 }
                 else{
                     // With no previous points, the mean is that of the new points up to this one.
                     for(int j =0;j<=i;j++){
                         media_lat += listaPuntosNuevos.get(j).getLatitud();
                         media_lng += listaPuntosNuevos.get(j).getLongitud();
                     }
                     // Example: new latitudes 10, 20 and 60 give stored means of 10, 15 and 30 on
                     // passes 0, 1 and 2.
                     media_lat = media_lat / (i+1);
                     media_lng = media_lng / (i+1);
                 }

                 // Both lookups return "" when the geocoder throws or finds nothing; then the
                 // route keeps its stored country and region.
                 PuntoMedio pMedio = new PuntoMedio(media_lat, media_lng, getProvincia(media_lat,media_lng, ctx), getPais(media_lat,media_lng, ctx));
                 myRef.child("Rutas").child(rutaSeleccionada.getId()).child("latitudmedia").setValue(media_lat);
                 myRef.child("Rutas").child(rutaSeleccionada.getId()).child("longitudmedia").setValue(media_lng);

                 String nombre_pais = pMedio.getCountry();
                 String region = pMedio.getSubArea();

                 if(!"".equals(nombre_pais)){
                     myRef.child("Rutas").child(rutaSeleccionada.getId()).child("pais").setValue(nombre_pais);
                     myRef.child("Rutas").child(rutaSeleccionada.getId()).child("region").setValue(region);
                 }

                 // Called on every pass, even with an empty country; the region check then runs
                 // asynchronously after this method returns.
                 descargarRegiones(nombre_pais, region, activity);
             }
         }
    }

    /**
     * Applies one approved request: it links the request's point to its route and sets the route's
     * mean to that of listaPuntosNuevos plus puntoAAgregar. It then updates country and region,
     * deletes the request and shows a toast.
     */
    public void addPunto(Solicitud solicitudAprobada, ArrayList<Punto> listaPuntosNuevos, Punto puntoAAgregar){
        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
        //agregar ruta al punto
        PerteneceA per = new PerteneceA(solicitudAprobada.getIdruta(), solicitudAprobada.getNombreRuta());
        myRef.child("Puntos").child(String.valueOf(solicitudAprobada.getIdpunto())).child("PerteneceA").
                child(String.valueOf(solicitudAprobada.getIdruta())).setValue(per);
        //calcular media de la ruta
        Double media_lat = 0.0;
        Double media_lng = 0.0;
        if(listaPuntosNuevos.size() != 0){
            int contador = 0;
            for(int j =0;j< listaPuntosNuevos.size();j++){
                contador++;
                media_lat += listaPuntosNuevos.get(j).getLatitud();
                media_lng += listaPuntosNuevos.get(j).getLongitud();
            }
            media_lat += puntoAAgregar.getLatitud();
            media_lng += puntoAAgregar.getLongitud();
            // The +1 counts puntoAAgregar. Example: stored latitudes 10 and 20 plus a new 30 give
            // (10+20+30)/3 = 20; with an empty list the mean is just the new point.
            media_lat = media_lat / (contador+1);
            media_lng = media_lng / (contador+1);
        }
        else{
            media_lat = puntoAAgregar.getLatitud();
            media_lng = puntoAAgregar.getLongitud();
        }

        PuntoMedio pMedio = new PuntoMedio(media_lat, media_lng, getProvincia(media_lat,media_lng, ctx), getPais(media_lat,media_lng, ctx));
        myRef.child("Rutas").child(solicitudAprobada.getIdruta()).child("latitudmedia").setValue(media_lat);
        myRef.child("Rutas").child(solicitudAprobada.getIdruta()).child("longitudmedia").setValue(media_lng);

        String nombre_pais = pMedio.getCountry();
        String region = pMedio.getSubArea();

        // An empty country (no geocoder answer) leaves the route's stored country and region.
        if(!"".equals(nombre_pais)){
            myRef.child("Rutas").child(solicitudAprobada.getIdruta()).child("pais").setValue(nombre_pais);
            myRef.child("Rutas").child(solicitudAprobada.getIdruta()).child("region").setValue(region);
        }

        descargarRegiones(nombre_pais, region, activity);

        // The request is removed after the route writes are issued; none of these asynchronous
        // writes is awaited.
        FirebaseDatabase.getInstance().getReference().child("Solicitudes").child(String.valueOf(solicitudAprobada.getId())).removeValue();
        Toast.makeText(ctx, "Marcado Agregado!", Toast.LENGTH_LONG).show();
    }

    /**
     * Runs from descargarRegiones's callback with the full region list. It queries Paises for a
     * node whose nombre equals pais. It then either adds the region to the found country or
     * creates the country together with its first region. A null or empty country or region name
     * creates nothing for that name.
     */
    private static void comprobarRegiones(String pais, String nombreNuevaRegion, Activity act, ArrayList<Region> listaRegionesActuales){
        ValueEventListener valueEventListener = new ValueEventListener() {
            DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
            Pais paisEncontrado = null;
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                //pais/region encontrado
                for(DataSnapshot dts : dataSnapshot.getChildren()){
                    // If several stored countries share the name, the last child read is the one
                    // used.
                    paisEncontrado = dts.getValue(Pais.class);
                }

                if(paisEncontrado != null){ //Pais existente
                    boolean regionAAgregar = true;
                        // The list holds every region of every country. A name already present
                        // under any country is therefore not added again. A null name (no
                        // sub-admin area) matches none and is then left out below.
                        for(int k =0;k<listaRegionesActuales.size();k++){
                            if(nombreNuevaRegion != null && nombreNuevaRegion.equals(listaRegionesActuales.get(k).getNombre())){
                                regionAAgregar = false;
                                break;
                            }
                        }
                    if(regionAAgregar){
                        // The region starts with an empty id, which is replaced by a push key
                        // before it is written.
                        Region reg = new Region("", paisEncontrado.getId(), nombreNuevaRegion);
                        if(reg.getNombre() != null && !reg.getNombre().equals("")){

                            reg.setId(myRef.child("Regiones").push().getKey());
                            myRef.child("Regiones").child(reg.getId()).setValue(reg);
                        }
                    }




                }
                else{//Pais nuevo
                    paisEncontrado = new Pais();
                    paisEncontrado.setNombre(pais);
                    // An empty country name, as returned after a failed geocode, stops here, so no
                    // nameless country is stored.
                    if (paisEncontrado.getNombre() != null && !paisEncontrado.getNombre().equals("")) {

                        // The key is taken first so the stored Pais carries its own id, which the
                        // new region then references.
                        DatabaseReference paisRef =  myRef.child("Paises").push();
                        paisEncontrado.setId(paisRef.getKey());
                        myRef.child("Paises").child(paisEncontrado.getId()).setValue(paisEncontrado);

                        Region reg = new Region("", paisEncontrado.getId(), nombreNuevaRegion);
                        if(reg.getNombre() != null && !reg.getNombre().equals("")){
                            reg.setId(myRef.child("Regiones").push().getKey());
                            myRef.child("Regiones").child(reg.getId()).setValue(reg);
                        }
                    }
                }

            }

            // A cancelled read is ignored, so no country or region is added for this call.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference regRef = firebaseDatabase.getReference("Paises");
        // A single-value listener fires once with the matching countries and is then removed.
        regRef.orderByChild("nombre").equalTo(pais).addListenerForSingleValueEvent(valueEventListener);
    }

    /**
     * Loads every node under Regiones once into the listener's list, then continues in
     * comprobarRegiones. Ordering by nombre only sets the order in which they are read.
     */
    private static void descargarRegiones(String pais, String nombreNuevaRegion, Activity act){
        ValueEventListener valueEventListener = new ValueEventListener() {
            ArrayList<Region> listaRegiones = new ArrayList<>();
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot dts : dataSnapshot.getChildren()) {
                    Region region = dts.getValue(Region.class);
                    listaRegiones.add(region);
                }
                comprobarRegiones(pais, nombreNuevaRegion, act, listaRegiones);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference regRef = firebaseDatabase.getReference().child("Regiones");
        regRef.orderByChild("nombre").addListenerForSingleValueEvent(valueEventListener);
    }

    /**
     * Reverse-geocodes the point with an English locale and returns the first result's sub-admin
     * area, which may itself be null. An empty result list makes get(0) throw, and the catch then
     * leaves the initial empty string. The joined address lines are used only for logging.
     */
    private static String getProvincia(double lat, double lng, Context con){
        String prov = "";
        Geocoder geocoder = new Geocoder(con, Locale.forLanguageTag("EN"));
        try {
            List<Address> addresses = geocoder.getFromLocation(lat, lng ,1);
            if(addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");

                for(int i=0; i<=returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                }
                prov = addresses.get(0).getSubAdminArea();
                Log.w("My Current ion address", strReturnedAddress.toString());
            }
            else{
                Log.w("My Current tion address", "No Address returned!");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.w("My Current loon address", "Canont get Address!");
        }
        return prov;
    }
    /**
     * Same lookup as getProvincia, but it returns the first result's country name.
     */
    private static String getPais(double lat, double lng, Context con){
        String prov = "";
        Geocoder geocoder = new Geocoder(con, Locale.forLanguageTag("EN"));
        try {
            List<Address> addresses = geocoder.getFromLocation(lat, lng ,1);
            if(addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");

                for(int i=0; i<=returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                }
                prov = addresses.get(0).getCountryName();
                Log.w("My Current ion address", strReturnedAddress.toString());
            }
            else{
                Log.w("My Current tion address", "No Address returned!");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.w("My Current loon address", "Canont get Address!");
        }
        return prov;
    }

}
