/*
 * Looks up a route by hashtag and shows the device's last known position on a map. A click queries
 * the Rutas node for entries whose hashtag equals the typed text. It takes the match's UID and
 * idruta, then queries Usuarios/<UID>/Rutas for the route with that id. The route then goes to
 * PedirPassword when its visibility is 2 and another user owns it, and to MiRuta otherwise. Both
 * activities receive the route and the caller's UID as extras.
 */
package oblator.app.Deshuso;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import oblator.app.Clases.Objetos.Ruta;
import oblator.app.Popups.PedirPassword;
import oblator.app.R;

public class BuscarRutas extends AppCompatActivity implements OnMapReadyCallback {
    private GoogleMap mMap;
    private double latitud, longitud;
    private Button btnBuscarRuta;
    private EditText edtHashTag;
    /**
     * Reused by both queries: set to the Rutas node on each click, then to the owner's Rutas path
     * once a hashtag match arrives.
     */
    private DatabaseReference myRef;
    private FusedLocationProviderClient fusedLocationClient;
    private String UID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscar_rutas);
        btnBuscarRuta = (Button) findViewById(R.id.btnBuscarHashtag);
        edtHashTag = (EditText) findViewById(R.id.edtHashTag);
        SupportMapFragment mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.mapBuscarRuta);
        mapFragment.getMapAsync(this);
        //Siempre mandar a cada activity su UID para cualquier cosa que se ocupe
        UID = getIntent().getExtras().getString("UID");
        btnBuscarRuta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The second stage is built before the first query starts, so the first listener
                // can hand it to the owner's query.
                final ValueEventListener eventToRuta = new ValueEventListener() {
                    Ruta ruta;
                    @Override
                    public void onDataChange(DataSnapshot arg1) {
                        // Each child overwrites ruta, so with several matches the last one wins.
                        // With no children, ruta stays null and the error toast shows.
                        for(DataSnapshot ds : arg1.getChildren()) {
                            ruta = ds.getValue(Ruta.class);
                        }
                        if (ruta==null)
                            Toast.makeText(getBaseContext(), "Error ", Toast.LENGTH_LONG).show();
                        else{
                            // Example: visibilidad 2 on another user's route opens PedirPassword.
                            // The same route viewed by its owner, or any other visibility value,
                            // goes straight to MiRuta.
                            if(ruta.getVisibilidad()==2 && !ruta.getUID().equals(UID)){
                                Intent myIntent1 = new Intent(BuscarRutas.this, PedirPassword.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("ruta", ruta);
                                //Siempre mandar a cada activity su UID para cualquier cosa que se ocupe
                                bundle.putSerializable("UID", UID);
                                myIntent1.putExtras(bundle);
                                // Started with request code 0, so any result that PedirPassword
                                // sets is delivered back here under that code.
                                BuscarRutas.this.startActivityForResult(myIntent1, 0);
                            }
                            else{
                                Intent myIntent1 = new Intent(BuscarRutas.this, MiRuta.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("ruta", ruta);
                                //Siempre mandar a cada activity su UID para cualquier cosa que se ocupe
                                bundle.putSerializable("UID", UID);
                                myIntent1.putExtras(bundle);
                                BuscarRutas.this.startActivity(myIntent1);
                            }

                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Toast.makeText(getBaseContext(), "Error", Toast.LENGTH_LONG).show();
                    }
                };

                // First stage: from the matching Rutas entry, only the owner UID and idruta are
                // used to locate the full route under that owner.
                final ValueEventListener eventToRutaPublica = new ValueEventListener() {
                    RutaPublica rutaPublica;
                    @Override
                    public void onDataChange(DataSnapshot arg1) {
                        // As in the second stage, the last matching child wins. An empty result
                        // means the hashtag matched nothing.
                        for(DataSnapshot ds : arg1.getChildren()) {
                            rutaPublica = ds.getValue(RutaPublica.class);
                        }
                        if (rutaPublica==null)
                            Toast.makeText(getBaseContext(), "Hashtag no encontrado ", Toast.LENGTH_LONG).show();
                        else{
                            myRef = FirebaseDatabase.getInstance().getReference("Usuarios/"+rutaPublica.getUID()+"/Rutas/");
                            myRef.orderByChild("id").equalTo(rutaPublica.getIdruta()).addListenerForSingleValueEvent(eventToRuta);
                        }

                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Toast.makeText(getBaseContext(), "Error", Toast.LENGTH_LONG).show();
                    }
                };

                // The text is compared exactly as typed, with no trimming or case change, so
                // "Playa " does not match "Playa".
                myRef = FirebaseDatabase.getInstance().getReference("Rutas");
                // A single-value listener reads once and detaches, so each click runs one lookup
                // per stage.
                myRef.orderByChild("hashtag").equalTo(edtHashTag.getText().toString()).addListenerForSingleValueEvent(eventToRutaPublica);
            }
        });



    }
    // Centra el mapa en la ultima ubicacion conocida; se pide desde onMapReady, con el mapa ya listo
    private void cargarPuntoInicial(){
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // getLastLocation can yield null, for example when no fix is cached. The
                        // map is then left without a marker or camera move.
                        if (location != null) {
                            latitud = location.getLatitude();
                            longitud = location.getLongitude();
                            // mMap is already set here, because onMapReady(GoogleMap) assigns it
                            // before calling cargarPuntoInicial.
                            onMapReady(mMap, new LatLng(latitud, longitud));
                        }
                    }
                });
    }

    /**
     * The map SDK does not call this overload; only the location callback does. It adds a marker
     * titled Me and moves the camera there at zoom 15 without animation.
     */
    public void onMapReady(GoogleMap googleMap, LatLng ubicacion) {
        mMap = googleMap; // Add a marker at the given position and move the camera
        LatLng lat = new LatLng(ubicacion.latitude, ubicacion.longitude);
        mMap.addMarker(new MarkerOptions().position(lat).title("Me"));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lat,15));
    }
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Must be stored before cargarPuntoInicial runs, since the location callback passes mMap
        // on.
        mMap = googleMap;
        cargarPuntoInicial();
    }
}
