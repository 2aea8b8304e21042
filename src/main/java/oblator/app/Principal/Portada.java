/*
 * Shows a map with a GPS switch and a Save button, and stores location points in the Firebase
 * Realtime Database under the "Puntos" node. Turning the switch on starts GPSLocation for a
 * result. Its coordinates come back through onActivityResult, which requests the map so that
 * onMapReady can place a marker there. Two location listeners and a fused last-location lookup
 * share the latitud/longitud fields and the database reference; each builds a Punto, pushes it
 * under a newly generated key and then leads to the detail screen. The nested dialog fragment asks
 * whether to add details and opens DetallarPunto with the point and UID.
 */
package oblator.app.Principal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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

import androidx.annotation.Nullable;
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

/**
 * Implements OnMapReadyCallback so lanzarMapa can pass the fragment itself to getMapAsync.
 */
public class Portada extends Fragment implements OnMapReadyCallback {

    //Ubicación
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * progress is dismissed after a point is saved. progressInicial is shown by cargarPuntoInicial
     * while it waits for the first GPS fix, and locationListenerGPSInicial dismisses it.
     */
    private ProgressDialog progress, progressInicial;

    // Controles
    private Button btnSave;
    /**
     * Its checked state gates Save: the Save click only starts GPSLocation while the switch is on.
     */
    private Switch btnActivarGPS;

    /**
     * Set in onMapReady, so it is null until the map callback has run.
     */
    private GoogleMap mMap;
    /**
     * Root reference of the default Firebase database; every point is written below its "Puntos"
     * child.
     */
    private DatabaseReference myRef;

    // Localización
    private Punto punto;
    private Location local;
    /**
     * Holds the latest fix. Every listener and the fused lookup write it, and their UI-thread
     * runnables read it back to build the Punto.
     */
    private double longitud;
    private double latitud;
    /**
     * Where the map marker goes. It is filled from GPSLocation's result, from
     * locationListenerGPSInicial or from locationListenerGPS, and stays 0.0 until one of them
     * runs.
     */
    double longitudInicial, latitudInicial;

    /**
     * Counts the points created by this fragment instance. It starts at 0 for each new instance
     * and is not stored anywhere.
     */
    private int numPuntos = 0;
    private String UID;

    //fechaActual
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    Date date = new Date();
    /**
     * Formatted once, when the fragment object is built, so it keeps that day even if the fragment
     * outlives it.
     */
    String fecha = dateFormat.format(date);

    //Mapa
    SupportMapFragment mapFragment;

    //Gestor de localizaciones
    LocationManager locationGuardar;


    public Portada() {}

    /**
     * The system recreates fragments through the empty constructor, so UID is also kept in the
     * arguments, which onCreateView reads back.
     */
    public Portada(String UID) {
        this.UID=UID;
        Bundle bundle = new Bundle();
        bundle.putString("UID", UID);
        setArguments(bundle);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UID = getArguments().getString("UID");
        View v = inflater.inflate(R.layout.fragment_portada, container, false);

        //Asignar recursos
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapPortada);

        btnSave = (Button)v.findViewById(R.id.btnSave);
        btnActivarGPS = (Switch)v.findViewById(R.id.btnActivar);
        // Save stays off until the switch is turned on; see cargarLayout.
        btnSave.setEnabled(false);
        progress = new ProgressDialog(getContext());

        myRef = FirebaseDatabase.getInstance().getReference();


        // Kept in a field so locationListenerGPS can unregister itself after its first fix.
        locationGuardar = (LocationManager) getActivity().
                getSystemService(Context.LOCATION_SERVICE);

        // The listeners set here use btnSave and btnActivarGPS, so this call must come after both
        // are looked up.
        cargarLayout();

        return v;
    }

    private void cargarLayout() {
        //Listener
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Clicks do nothing while the switch is off. opcion 1 tells this launch apart from
                // the switch's launch, which sends 0, and no result is awaited here.
                if (btnActivarGPS.isChecked()) {

                    Intent intent = new Intent(getContext(), GPSLocation.class);

                    Bundle bundle = new Bundle();
                    bundle.putString("UID", UID);
                    bundle.putInt("opcion", 1);
                    intent.putExtras(bundle);

                    startActivity(intent);

                }
            }
        });


        btnActivarGPS.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The Switch has already toggled when its click listener runs, so isChecked gives
                // the new state.
                if (btnActivarGPS.isChecked()) {
                    Intent intent = new Intent(getContext(), GPSLocation.class);

                    Bundle bundle = new Bundle();
                    bundle.putString("UID", UID);
                    bundle.putInt("opcion", 0);
                    intent.putExtras(bundle);

                    //Aqui llamamos al activity y esperamos las coordenadas iniciales
                    startActivityForResult(intent, 0);
                    // Save is enabled at once, before GPSLocation returns; turning the switch off
                    // disables it again.
                    btnSave.setEnabled(true);

                } else {
                    btnSave.setEnabled(false);
                }
            }
        });

    }



    private void lanzarMapa() {

        // The map calls back onMapReady on this fragment, so each call redraws the marker at the
        // current initial coordinates.
        mapFragment.getMapAsync(Portada.this);

    }

    //Función para obtener la última ubicación conocida y guardar un punto con ella
    private void cargarlocalizacionFused() {

        // getLastLocation returns the cached fix without asking for a new one. The success
        // listener is bound to the activity, so it is dropped when the activity stops.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {

                            // Reached only when a fix is cached. On null, nothing is saved and
                            // progress is left showing.
                            latitud = location.getLatitude();
                            longitud = location.getLongitude();

                            numPuntos++;

                            // The id starts empty and the other two text fields blank. Longitude
                            // is passed before latitude.
                            punto = new Punto("", longitud, latitud, "", "", UID);

                            //Crear un punto que solo contenga la localización actual
                            DatabaseReference ref = myRef.child("Puntos").push();

                            // push() generates a unique, time-ordered key on the client. The Punto
                            // takes that key as its id, so the stored node and its id match.
                            punto.setId(ref.getKey());

                            // The write completes asynchronously, and the dialog below is shown
                            // without waiting for it.
                            myRef.child("Puntos").child(String.valueOf(punto.getId())).setValue(punto);

                            detallarPunto fragmento = new detallarPunto(punto, UID);

                            fragmento.show(getChildFragmentManager(), "");

                            progress.dismiss();

                        }
                    }

                    public void onLocationChanged(Location location) {

                        LatLng current = new LatLng(location.getLatitude(), location.getLatitude());

                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(current, 15f));
                    }


                });
    }


    //METODO del listener cuando se carge el mapa:
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Runs after each lanzarMapa call; clear drops the earlier marker so only one stays.
        // MissingPermission is suppressed because setMyLocationEnabled needs a location permission
        // at run time.
        mMap = googleMap;
        mMap.clear();

        mMap.setMyLocationEnabled(true);

        mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

        mMap.getUiSettings().setZoomControlsEnabled(true);


        // Añadir un marcador en la posición inicial y mover la cámara
        LatLng current = new LatLng(latitudInicial, longitudInicial);
        // If no coordinates have arrived yet, both values are 0.0 and the marker sits at latitude
        // 0, longitude 0.
        mMap.addMarker(new MarkerOptions().position(current).title("Me"));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(current, 15));

    }


    /**
     * Asks for the location permissions, then waits for GPS fixes. Through
     * locationListenerGPSInicial, those fixes set the initial coordinates and launch the map.
     */
    private void cargarPuntoInicial() {

        //Solicitar los permisos para usar los mapas
        ActivityCompat.requestPermissions(getActivity(), new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        ActivityCompat.requestPermissions(getActivity(), new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION}, 1);

        // Returns only when both permissions are denied. If one is granted it goes on; for
        // example, coarse granted and fine denied still registers with GPS_PROVIDER.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getContext(), "Sin permisos!", Toast.LENGTH_LONG).show();
            return;
        }

        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // The bar is indeterminate, so the setProgress value is not drawn as progress. The dialog
        // stays up until the first fix dismisses it.
        progressInicial = new ProgressDialog(getContext());
        progressInicial.setMessage("Buscandote...");
        progressInicial.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressInicial.setIndeterminate(true);
        progressInicial.setProgress(50);
        progressInicial.show();
        // Fixes arrive at most every 20000 ms (20 s) and only after moving at least 5 m. The
        // listener stays registered until onDestroy removes it.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 20000, 5, locationListenerGPSInicial);
    }

    @Override
    public void onDestroy() {
        // Only locationListenerGPSInicial is removed here; locationListenerGPS removes itself
        // after its first fix.
        super.onDestroy();
        ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListenerGPSInicial);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 1 is the one cargarPuntoInicial uses for both permission requests.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                return;
            }

        }
    }

    //Recibe las coordenadas iniciales del activity GPSLocation
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 0 belongs to the switch's startActivityForResult. A result other than RESULT_OK
        // leaves the coordinates and the map untouched.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                //Recibo del activity los datos en formato BUNDLE
                Bundle bundle = data.getExtras();
                // getDouble returns 0.0 for a missing key, so an absent value puts the marker at
                // 0.0.
                latitudInicial = bundle.getDouble("latitud");
                longitudInicial = bundle.getDouble("longitud");
                btnSave.setEnabled(true);
                // The map is requested only after the coordinates are stored, so onMapReady reads
                // the new values.
                lanzarMapa();
                btnSave.setEnabled(true);
            }
        }
    }

    //Listener que guarda un punto con la ubicación recibida.
    private final LocationListener locationListenerNetwork = new LocationListener() {
        // Each fix saves one new point and shows the asking dialog. The listener does not remove
        // itself, so every further fix it receives adds another point and opens another dialog.
        public void onLocationChanged(Location locFromGps) {

            longitud = locFromGps.getLongitude();
            latitud = locFromGps.getLatitude();

            // The database write and the dialog run on the UI thread. The fields read there hold
            // the newest fix at the moment the runnable runs.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    numPuntos++;
                    //Devuelve el punto con los datos
                    punto = new Punto("", longitud, latitud, "", "", UID);

                    //Crear un punto que solo contenga la localización actual
                    DatabaseReference ref = myRef.child("Puntos").push();

                    punto.setId(ref.getKey());

                    myRef.child("Puntos").child(String.valueOf(punto.getId())).setValue(punto);

                    progress.dismiss();

                    detallarPunto fragmento = new detallarPunto(punto, UID);

                    fragmento.show(getChildFragmentManager(), "");

                }
            });
        }

        // Left empty: only position changes matter to this listener, and the same holds for the
        // other two listeners.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    //Listener que buscará la ubicación por GPS.
    private final LocationListener locationListenerGPS = new LocationListener() {
        // Saves one point, then unregisters from locationGuardar so that it handles a single fix
        // per registration. It opens DetallarPunto directly instead of the asking dialog.
        public void onLocationChanged(Location locFromGps) {

            longitud = locFromGps.getLongitude();
            latitud = locFromGps.getLatitude();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    numPuntos++;
                    //Devuelve el punto con los datos
                    punto = new Punto("", longitud, latitud, "", "", UID);

                    //Crear un punto que solo contenga la localización actual
                    DatabaseReference ref = myRef.child("Puntos").push();

                    punto.setId(ref.getKey());

                    myRef.child("Puntos").child(punto.getId()).setValue(punto);

                    progress.dismiss();

                    locationGuardar.removeUpdates(locationListenerGPS);

                    // The saved spot also becomes the initial position, but the map is not redrawn
                    // here.
                    latitudInicial = latitud;
                    longitudInicial = longitud;

                    //Inicializo el activity
                    Intent intent = new Intent(getContext(), DetallarPunto.class);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("punto", punto);
                    bundle.putString("UID", UID);
                    intent.putExtras(bundle);

                    startActivity(intent);
                }
            });
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    //Listener que buscará la ubicación por GPS para el punto Inicial.
    private final LocationListener locationListenerGPSInicial = new LocationListener() {
        // Only moves the map: it copies the fix into the initial coordinates and relaunches the
        // map, saving nothing. It stays registered until onDestroy, so under the 20 s / 5 m limits
        // later fixes move the marker again.
        public void onLocationChanged(Location locFromGps) {

            longitud = locFromGps.getLongitude();
            latitud = locFromGps.getLatitude();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    //Colocar las coordenadas Iniciales.

                    latitudInicial=latitud;
                    longitudInicial=longitud;
                    lanzarMapa();

                    // Dismissing a dialog that is no longer showing has no effect, so later fixes
                    // pass through this line harmlessly.
                    progressInicial.dismiss();

                }
            });
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Static so the dialog holds no reference to the enclosing fragment. The point and UID come in
     * through the constructor, which also keeps them in the arguments for a recreation.
     */
    public static class detallarPunto extends DialogFragment {

        private Punto punto;
        private String UID;


        /**
         * Used when the system recreates the dialog; the fields are then filled from the arguments
         * in onCreateDialog.
         */
        public detallarPunto() {}

        public detallarPunto(Punto p, String UID) {
            super();
            this.punto = p;
            this.UID=UID;
            Bundle bundle = new Bundle();
            bundle.putSerializable("punto", p);
            bundle.putString("UID", UID);
            setArguments(bundle);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Read back from the arguments so that a dialog rebuilt through the empty constructor
            // still has the point and UID.
            punto = (Punto) getArguments().getSerializable("punto");
            UID = getArguments().getString("UID");
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("¿Quieres añadir información adiccional al punto guardado?")
                    .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                        // Hands the already saved point, with its generated id, to DetallarPunto
                        // so the extra details can be added.
                        public void onClick(DialogInterface dialog, int id) {

                            Intent intent = new Intent(getContext(), DetallarPunto.class);

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("punto", punto);
                            bundle.putString("UID", UID);
                            intent.putExtras(bundle);

                            startActivity(intent);

                        }
                    })
                    .setNegativeButton("No, quizás luego.", new DialogInterface.OnClickListener() {
                        // The point is already in the database, so declining only shows a notice.
                        public void onClick(DialogInterface dialog, int id) {
                            Toast.makeText(getContext(), "Punto guardado en \"Mis Puntos guardados\"", Toast.LENGTH_LONG).show();
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

}
