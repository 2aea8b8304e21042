/*
 * A fragment that shows a Google map of the user's position and stores device positions as Punto
 * records under the "Puntos" node of the Firebase Realtime Database. Turning the switch on opens
 * GPSLocation for a result, and the returned coordinates become latitudInicial/longitudInicial,
 * which lanzarMapa hands to onMapReady to draw. The location callbacks write the latest fix into
 * latitud/longitud, build a Punto with the user's UID, write it under a pushed key, and then
 * either offer the detallarPunto dialog or open DetallarPunto directly. onCreateView has to run
 * first, because it sets the views, myRef, progress and locationGuardar that the listeners use.
 */
package oblator.app.Principal;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import oblator.app.Clases.Objetos.Punto;
import oblator.app.GPS.GPSLocation;
import oblator.app.MiPunto.DetallarPunto;
import oblator.app.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Portada2 extends Fragment implements OnMapReadyCallback {
    /**
     * Last fix received by any callback. Each save path reads it right after assigning it, so the
     * newest callback's values win.
     */
    private double latitud;
    private double longitud;
    private GoogleMap mMap;
    private Button btnSave;
    private ProgressDialog progress;
    private DatabaseReference myRef;
    private int numPuntos = 0;
    private Punto punto;
    private Location local;
    private Switch btnActivarGPS;
    LocationManager locationGuardar;
    /**
     * Position the map centres on and marks. It stays 0.0 until a result or a fix arrives.
     */
    double latitudInicial,longitudInicial;
    private String UID;
    private FusedLocationProviderClient fusedLocationClient;
    SupportMapFragment mapFragment;
    private ProgressDialog progressInicial;
    /**
     * Formatted once, when the fragment instance is built. The pattern gives a four-digit year, a
     * two-digit month and a two-digit day joined by hyphens.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    Date date = new Date();
    String fecha = dateFormat.format(date);


    /**
     * Shown after a point is already saved: "Sí" opens DetallarPunto with the point and UID, "No"
     * only confirms with a toast and leaves the point as stored. Both travel in the arguments, so
     * a recreation through the empty constructor keeps them.
     */
    public static class detallarPunto extends DialogFragment {
        private Punto punto;
        private String UID;
        public detallarPunto(){
        }
        public detallarPunto(Punto punto, String uid){
            this.punto = punto;
            this.UID = uid;
            Bundle args = new Bundle();
            args.putSerializable("punto", punto);
            args.putString("UID", uid);
            setArguments(args);
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Reads the values back from the arguments, so the fields set by the two-argument
            // constructor are not relied on here.
            punto = (Punto) getArguments().getSerializable("punto");
            UID = getArguments().getString("UID");
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("¿Quieres añadir información adiccional al punto guardado?")
                    .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Uses the same extra keys, "punto" and "UID", as locationListenerGPS,
                            // so DetallarPunto gets the same shape from either path.
                            Intent i_detallar = new Intent(getContext(), DetallarPunto.class);
                            Bundle contPunto_detallar = new Bundle();
                            contPunto_detallar.putSerializable("punto", punto);
                            contPunto_detallar.putString("UID", UID);
                            i_detallar.putExtras(contPunto_detallar);
                            startActivity(i_detallar);
                        }
                    })

                    .setNegativeButton("No, quizás luego.", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Toast.makeText(getContext(), "Punto guardado en \"Mis Puntos guardados\"", Toast.LENGTH_LONG).show();
                        }
                    });
// Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Android re-creates fragments through the no-argument constructor; UID then comes back from
     * the arguments.
     */
    public Portada2(){
        //Constructor por defecto
    }
    public Portada2(String UID){
        this.UID = UID;
        Bundle args = new Bundle();
        args.putString("UID", UID);
        setArguments(args);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Requires arguments to be set, as Portada2(String) does. Without them getArguments()
        // returns null.
        UID = getArguments().getString("UID");
        // Inflate the layout fragment_portada2

        View rootView = inflater.inflate(R.layout.fragment_portada2, container, false);
        // The map is a SupportMapFragment nested inside fragment_portada2, so it is looked up in
        // the child fragment manager and not the activity's.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapPortada);
        btnSave = (Button) rootView.findViewById(R.id.btnSave);
        btnActivarGPS = (Switch) rootView.findViewById(R.id.btnActivar);
        // Shared by the save paths, each of which dismisses it once the point has been written.
        progress = new ProgressDialog(getContext());

        //base de datos
        myRef = FirebaseDatabase.getInstance().getReference();
        //obtenemos la localización
        locationGuardar = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        cargarLayout();
        return rootView;
    }

    private void cargarLayout(){
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save only acts while the switch is on. It passes opcion 1 and starts GPSLocation
                // without a request code, so no result comes back to this fragment.
                if (btnActivarGPS.isChecked()) {
                    Intent i_coord = new Intent(getContext(), GPSLocation.class);
                    Bundle coord = new Bundle();
                    coord.putString("UID", UID);
                    coord.putInt("opcion", 1);
                    i_coord.putExtras(coord);
                    startActivity(i_coord);
                }
            }
        });

        btnActivarGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opcion 0 with request code 0 is the pair that onActivityResult matches to
                // reposition the map. Save is enabled at once, before that result arrives.
                if (btnActivarGPS.isChecked()) {
                    Intent mainIntent = new Intent(getContext(), GPSLocation.class);
                    Bundle coord = new Bundle();
                    coord.putString("UID", UID);
                    coord.putInt("opcion", 0);
                    mainIntent.putExtras(coord);
                    startActivityForResult(mainIntent, 0);
                    btnSave.setEnabled(true);
                }
                else{
                    // Switching off disables save, so the save button and the switch state move
                    // together.
                    btnSave.setEnabled(false);
                }
            }
        });

    }

    private void lanzarMapa(){
        // The map calls onMapReady asynchronously, and each call redraws from whatever
        // latitudInicial/longitudInicial hold at that moment.
        mapFragment.getMapAsync(this);
    }

    private void cargarlocalizacionFused() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());;
        fusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // getLastLocation can deliver null when no recent fix is cached. In that case
                // nothing is saved and progress stays as it was.
                if (location != null) {
                    latitud = location.getLatitude();
                    longitud = location.getLongitude();
                    numPuntos = numPuntos+1;
                    // Longitude is passed before latitude, the same argument order the two
                    // listeners use.
                    punto = new Punto("", longitud, latitud, "","",UID); //guardar punto
                    // push() generates the key on the client. Storing it with setId before the
                    // write lets the record carry its own key, and the write then lands on the
                    // same node that puntoRef points to.
                    DatabaseReference puntoRef = myRef.child("Puntos").push();

                    punto.setId(puntoRef.getKey());
                    myRef.child("Puntos").child(String.valueOf(punto.getId())).setValue(punto);
                    //detallar punto
                    DialogFragment df = new detallarPunto(punto, UID);
                    df.show(getChildFragmentManager(), "");
                    progress.dismiss();
                }
            }

            public void onLocationChanged(Location location) {
                LatLng posicion = new LatLng(location.getLatitude(), location.getLongitude());
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(posicion, 15));
            }
        });
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Clearing first removes the previous "Me" marker, so repeated getMapAsync calls leave
        // only one marker.
        mMap.clear();
        // The location layer needs location permission at runtime, and the Maps SDK throws a
        // SecurityException without it.
        mMap.setMyLocationEnabled(true);
        mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        // If no result or fix has arrived yet, both values are 0.0 and the marker is placed at
        // latitude 0, longitude 0.
        LatLng posicion = new LatLng(latitudInicial, longitudInicial);
        mMap.addMarker(new MarkerOptions().position(posicion).title("Me"));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(posicion, 15));
    }

    //Actualización Localización GPS

    /*---------- Listener class to get coordinates ------------- */
    private final LocationListener locationListenerNetwork = new LocationListener() {

        @Override
        public void onLocationChanged(final Location location) {
            longitud = location.getLongitude();
            latitud = location.getLatitude();
            // The record write and the dialog run inside runOnUiThread, which needs getActivity()
            // to be non-null, that is, the fragment must still be attached.
            getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    numPuntos = numPuntos+1;
                    punto = new Punto("", longitud, latitud, "","",UID); //guardar punto
                    DatabaseReference puntoRef = myRef.child("Puntos").push();

                    punto.setId(puntoRef.getKey());
                    myRef.child("Puntos").child(String.valueOf(punto.getId())).setValue(punto);
                    progress.dismiss();//quitamos la ventana modal
                    //detallar punto
                    DialogFragment df = new detallarPunto(punto, UID);
                    // Unlike locationListenerGPS, this listener offers the choice through the
                    // dialog and stays registered, so every further fix saves another point.
                    df.show(getChildFragmentManager(), "");

                }

            });
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    private final LocationListener locationListenerGPS = new LocationListener() {
        @Override
        public void onLocationChanged(android.location.Location location) {
            longitud = location.getLongitude();
            latitud = location.getLatitude();
            getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    numPuntos = numPuntos + 1;
                    punto = new Punto("", longitud, latitud, "", "", UID); //guardar punto
                    DatabaseReference puntoRef = myRef.child("Puntos").push();

                    punto.setId(puntoRef.getKey());
                    myRef.child("Puntos").child(punto.getId()).setValue(punto);
                    progress.dismiss();//quitamos la ventana modal
                    // Unregistering here means one registration yields one saved point. Without
                    // it, each later update would push another record and open another
                    // DetallarPunto.
                    locationGuardar.removeUpdates(locationListenerGPS);
                    //detallar punto
                    latitudInicial = latitud;
                    longitudInicial = longitud;
                    // This path skips the dialog and opens the detail screen directly with the new
                    // point.
                    Intent i_detallar = new Intent(getContext(), DetallarPunto.class);
                    Bundle contPunto_detallar = new Bundle();
                    contPunto_detallar.putSerializable("punto", punto);
                    contPunto_detallar.putString("UID", UID);
                    i_detallar.putExtras(contPunto_detallar);
                    startActivity(i_detallar);
                }

            });

        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }

    };

    private void cargarPuntoInicial() {
        // Both requests use code 1, which onRequestPermissionsResult handles as one case.
        // requestPermissions returns before the user answers, so the check below sees only
        // permissions held when this method runs.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        // The toast appears only when both permissions are missing. If either coarse or fine is
        // granted, the code goes on to register the GPS listener.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getContext(), "Sin permisos!", Toast.LENGTH_LONG).show();
        } else {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            progressInicial = new ProgressDialog(getContext());
            progressInicial.setMessage("Buscandote...");
            progressInicial.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressInicial.setIndeterminate(true);


            progressInicial.setProgress(50);
            progressInicial.show();

            // Updates arrive at most every 20000 ms and only after 5 m of movement. This
            // listener stays registered until onDestroy, so each later fix reloads the map and
            // dismisses progressInicial again.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 20000, 5, locationListenerGPSInicial);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListenerGPSInicial);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,  String permissions[],  int[] grantResults) {
        // Code 1 covers both the fine and the coarse request. The answer itself is not acted on,
        // and the branch returns without changing state.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                return;
            }

        }
    }


    @Override
    public void onActivityResult(int codigo, int codigoResultado, Intent datos) {
        super.onActivityResult(codigo, codigoResultado, datos);
        // Code 0 is the request code the switch uses when it launches GPSLocation. Results that
        // are cancelled or carry another code leave the map as it is.
        if (codigo == 0) {
            if (codigoResultado == getActivity().RESULT_OK) {
                // When the result is OK, datos must be non-null. A missing "latitud" or "longitud"
                // extra reads as 0.0 through Bundle.getDouble.
                Bundle coord = datos.getExtras();
                latitudInicial = coord.getDouble("latitud");
                longitudInicial = coord.getDouble("longitud");
                btnSave.setEnabled(true);
                //comandamos el mapa
                lanzarMapa();
                btnSave.setEnabled(true);
            }
        }
    }

    /**
     * Each fix copies latitud/longitud into the initial position and redraws the map, with no
     * database write, so it only follows the user.
     */
    private final LocationListener locationListenerGPSInicial = new LocationListener() {
        @Override
        public void onLocationChanged(android.location.Location location) {
            longitud = location.getLongitude();
            latitud = location.getLatitude();
            getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    latitudInicial = latitud;
                    longitudInicial = longitud;
                    lanzarMapa();
                    // Dismissing an already-dismissed dialog on later fixes has no visible effect,
                    // so the progress dialog is hidden after the first fix and stays hidden.
                    progressInicial.dismiss();

                }

            });

        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }

    };
}
