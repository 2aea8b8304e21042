/*
 * Gets one location fix and either hands it back to the caller or stores it as a new point,
 * depending on the "opcion" extra. With opcion 0, cargarPuntoInicial listens for GPS updates and
 * puts the first fix in the result intent as "latitud" and "longitud". With opcion 1,
 * cargarLocalizacionGPS saves the first fix as a Punto under "Puntos" in the Firebase database and
 * opens DetallarPunto for it. The gps flag records that a fix has been handled, so later updates
 * and the ten-second MiContador timer do nothing. If no fix arrives within those ten seconds, a
 * button appears that runs the same two branches on the fused provider's last known location
 * instead.
 */
package oblator.app.GPS;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import oblator.app.Clases.Objetos.Punto;
import oblator.app.Clases.Objetos.Ruta;
import oblator.app.MiPunto.DetallarPunto;
import oblator.app.MiRuta.AgregarPunto;
import oblator.app.Principal.Portada;
import oblator.app.R;

public class GPSLocation extends Activity {
    private double longitud;
    private double latitud;
    private Ruta ruta;
    private String UID;
    /**
     * Shared by both listeners, the fused callback and onDestroy. Each path that handles a fix
     * unregisters its listener here, so a second fix cannot save another point or set another
     * result.
     */
    LocationManager locationGuardar;
    private TextView txt2;
    private Button btnSave;
    /**
     * Set to true by the first fix in either listener. MiContador reads it to decide whether the
     * fallback button is needed, and both listeners read it to skip any fix after the first.
     */
    private boolean gps = false;
    private Punto punto;
    private DatabaseReference myRef;
    /**
     * Selects the mode: 0 returns the position to the caller, 1 stores a new point. Bundle.getInt
     * yields 0 when the extra is absent, so a caller that omits it gets mode 0.
     */
    private int opcion = -1;
    private boolean guardarRuta;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Copies of the first fix in mode 0; these are the values placed in the result.
     */
    double latitudInicial, longitudInicial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gpslocation);
        myRef = FirebaseDatabase.getInstance().getReference();
        Bundle bundle = this.getIntent().getExtras();
        punto = (Punto) bundle.getSerializable("punto");
        // UID becomes the owner of each new Punto and is forwarded, together with ruta, to
        // DetallarPunto. The punto extra is replaced before it is ever read.
        UID = bundle.getString("UID");
        opcion = bundle.getInt("opcion");
        ruta = (Ruta) bundle.getSerializable("ruta");
        guardarRuta = bundle.getBoolean("guardarruta");

        // Obtained before either mode starts because both modes, the fused callback and onDestroy
        // all call removeUpdates on it.
        locationGuardar = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        cargarLayout();

        if (opcion == 0) {
            cargarPuntoInicial();
        }

        if (opcion == 1) {
            cargarLocalizacionGPS();
        }
    }

    private void cargarLayout() {
        btnSave = (Button) findViewById(R.id.btnGuardarUltimaLocalizacion);
        txt2 = (TextView) findViewById(R.id.txt2);
        // Both views start hidden and only MiContador.onFinish reveals them, so the fallback
        // appears only when GPS has produced nothing in time.
        txt2.setVisibility(View.GONE);
        btnSave.setVisibility(View.GONE);

        // The fallback does not wait on the GPS listeners; it asks the fused provider for the
        // location it already holds, which may be old or approximate.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    cargarlocalizacionFused();
            }
        });
    }

    private void cargarlocalizacionFused() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // When the returned location is null nothing happens and the button stays visible, so the
        // user can press it again.
        fusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            public void onLocationChanged(Location location) {

            }

            @Override
            public void onSuccess(Location location) {
                // Got last known location. In some rare situations this can be null.
                if (location != null) {
                    latitud = location.getLatitude();
                    longitud = location.getLongitude();

                    // Mirrors locationListenerGPSInicial. The GPS listener is removed first so
                    // that a late fix cannot set a second result, then the position is returned
                    // and the screen closes.
                    if (opcion == 0) {
                        if (locationListenerGPSInicial != null) {
                            locationGuardar.removeUpdates(locationListenerGPSInicial);
                        }
                        Context context = GPSLocation.this;
                        Intent intent = new Intent(context, Portada.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("latitud", latitud);
                        bundle.putSerializable("longitud", longitud);
                        intent.putExtras(bundle);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    // Mirrors locationListenerGPS, except that this screen stays open and opcion 1
                    // is passed on to DetallarPunto. onActivityResult closes the screen once
                    // DetallarPunto returns RESULT_OK.
                    if (opcion == 1) {
                        if (locationListenerGPS != null) {
                            locationGuardar.removeUpdates(locationListenerGPS);
                        }
                        punto = new Punto("", longitud, latitud, "", "", UID);
                        // push() only generates a unique key on the client. The Punto is then
                        // written at Puntos/<key>, so its id field always equals the key of its
                        // node.
                        DatabaseReference databaseReference = myRef.child("Puntos").push();
                        punto.setId(databaseReference.getKey());
                        myRef.child("Puntos").child(punto.getId()).setValue(punto);
                        Intent intent = new Intent(GPSLocation.this, AgregarPunto.class);
                        // RESULT_OK is set now so that the caller sees success when this screen
                        // later finishes.
                        setResult(RESULT_OK, intent);
                        Intent intent1 = new Intent(GPSLocation.this, DetallarPunto.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("punto", punto);
                        bundle.putString("UID", UID);
                        bundle.putSerializable("ruta", ruta);
                        bundle.putInt("opcion", 1);
                        intent1.putExtras(bundle);
                        startActivityForResult(intent1,0);

                    }
                }

            }
        });
    }

    private void cargarPuntoInicial() {

        // Without permission it is requested, a toast is shown and no updates are requested yet:
        // onRequestPermissionsResult calls this method again once the user grants it.
        if (ActivityCompat.checkSelfPermission(GPSLocation.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //Solicitud de permiso
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            Toast.makeText(GPSLocation.this, "Sin permisos", Toast.LENGTH_LONG).show();
            return;
        }

        // Obtener localizacion
        locationGuardar = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Ten seconds in total with one-second ticks. Only onFinish does any work.
        MiContador contador = new MiContador(10 * 1000, 1000);
        contador.start();
        // Asks the GPS provider for updates at most every 20 000 ms and 5 m apart. Only the first
        // update delivered is used.
        locationGuardar.requestLocationUpdates(LocationManager.GPS_PROVIDER, 20000, 5, locationListenerGPSInicial);
    }

    private void cargarLocalizacionGPS() {

        // As in cargarPuntoInicial, updates start here or after the user grants the permission.
        if (ActivityCompat.checkSelfPermission(GPSLocation.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //Solicitud de permiso
            ActivityCompat.requestPermissions(GPSLocation.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            Toast.makeText(GPSLocation.this, "Sin permisos", Toast.LENGTH_LONG).show();
            return;
        }

        // Obtener localizacion
        MiContador contador = new MiContador(10 * 1000, 1000);
        contador.start();
        // The same request as mode 0, but with a 3 m minimum distance.
        locationGuardar.requestLocationUpdates(LocationManager.GPS_PROVIDER, 20000, 3, locationListenerGPS);
    }

    private final LocationListener locationListenerGPS = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            // The coordinates go into the shared fields inside the callback. Saving, view work and
            // activity starts are posted with runOnUiThread.
            longitud = location.getLongitude();
            latitud = location.getLatitude();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!gps) {
                        // On the first fix only, a Punto is built with empty strings in its other
                        // fields and the user's UID, stored under a pushed key, and the listener
                        // is removed before any more updates can arrive.
                        punto = new Punto("", longitud, latitud, "", "", UID);

                        DatabaseReference databaseReference = myRef.child("Puntos").push();
                        punto.setId(databaseReference.getKey());
                        myRef.child("Puntos").child(punto.getId()).setValue(punto);
                        locationGuardar.removeUpdates(locationListenerGPS);
                        Intent intent = new Intent(GPSLocation.this, AgregarPunto.class);
                        setResult(RESULT_OK, intent);
                        Intent intent1 = new Intent(GPSLocation.this, DetallarPunto.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("punto", punto);
                        bundle.putString("UID", UID);
                        bundle.putSerializable("ruta", ruta);
                        intent1.putExtras(bundle);
                        startActivityForResult(intent1, 0);
                        // Unlike the fused path, this path closes the screen at once after
                        // starting DetallarPunto, so the RESULT_OK set above reaches the caller
                        // right away.
                        finish();
                    }
                    // Set outside the if, so every later callback, including any already queued,
                    // skips the block.
                    gps = true;
                }
            });
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private final LocationListener locationListenerGPSInicial = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            longitud = location.getLongitude();
            latitud = location.getLatitude();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!gps) {
                        // The first fix is copied so that later callbacks, which still overwrite
                        // latitud and longitud, cannot change what was returned.
                        latitudInicial = latitud;
                        longitudInicial = longitud;
                        Context context = GPSLocation.this;
                        Intent intent = new Intent(context, Portada.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("latitud", latitudInicial);
                        bundle.putSerializable("longitud", longitudInicial);
                        intent.putExtras(bundle);
                        setResult(RESULT_OK, intent);
                        locationGuardar.removeUpdates(locationListenerGPSInicial);

                    }
                    gps = true;
                    // finish sits outside the guard, so a repeated callback only calls it again on
                    // an activity that is already finishing.
                    finish();
                }
            });
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };


    /**
     * Fallback timer started by both modes. A new instance is created on each call, including the
     * call made after a permission grant.
     */
    public class MiContador extends CountDownTimer {

        public MiContador(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Acts only if neither listener has handled a fix yet. Otherwise the buttons stay
            // hidden and the screen is already finishing.
            if (!gps) {
                //Como ya han pasado los 10 segundos, mostramos el botón que permite guardar una localización aproximada de la última conocida.
                txt2.setVisibility(View.VISIBLE);
                btnSave.setVisibility(View.VISIBLE);
                btnSave.setEnabled(true);
            }

        }

        @Override
        public void onTick(long l) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 1 is the location permission asked for by the mode that is waiting for it.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (opcion == 0) {
                cargarPuntoInicial();
            }
            if (opcion == 1) {
                cargarLocalizacionGPS();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fix arriving after the user left must not save a point or return a result.
        locationGuardar.removeUpdates(locationListenerGPS);
        locationGuardar.removeUpdates(locationListenerGPSInicial);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 is DetallarPunto, started by either mode-1 path. Any result other than
        // RESULT_OK leaves this screen open.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }
}
