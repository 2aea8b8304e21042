/*
 * An Android screen that edits a point's name, description and marker image and writes them to
 * Firebase Realtime Database under Puntos/<id>. When a route came in the extras, saving also links
 * the point to that route and starts a chain of single-value queries. calcularPuntoMedio averages
 * the coordinates of every point linked to the route and reverse-geocodes that average into a
 * country and sub-admin area. It then calls descargarRegiones, which loads all regions and hands
 * them to comprobarRegiones, which adds the country and/or region records if absent. The marker
 * image is picked through MostrarEmojis, downloaded from Firebase Storage and shown at 128x128.
 */
package oblator.app.MiPunto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import oblator.app.Clases.Objetos.EmojiModel;
import oblator.app.Clases.Objetos.Pais;
import oblator.app.Clases.Objetos.PerteneceA;
import oblator.app.Clases.Objetos.Punto;
import oblator.app.Clases.Objetos.PuntoMedio;
import oblator.app.Clases.Objetos.Region;
import oblator.app.Clases.Objetos.Ruta;
import oblator.app.GPS.GPSLocation;
import oblator.app.MiRuta.MirutaMapa;
import oblator.app.Popups.MostrarEmojis;
import oblator.app.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DetallarPunto  extends AppCompatActivity{

    /**
     * The point being edited; filled from the extras, changed by the save handler and the emoji
     * result, and passed on to other screens.
     */
    private Punto punto;
    private EditText edtNombre;
    private EditText edtDescripcion;
    private Button btnGuardar;
    private StorageReference mStorageRef;
    private DatabaseReference myRef,myDataBaseRef;
    private ProgressDialog progress;
    /**
     * Filled by calcularPuntoMedio's listener with the points linked to the route; cleared before
     * each query so repeated saves do not add up.
     */
    private ArrayList<Punto> olstPuntos = new ArrayList<>();
    private ImageView imageMarcador;
    private String UID;
    /**
     * May be null; null means a standalone point, so no route link is written and the screen
     * closes right after saving.
     */
    private Ruta ruta;
    /**
     * When 1, saving opens MiPunto with the point and closes this screen.
     */
    private int opcion=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detallar_punto);

        Bundle bundle = this.getIntent().getExtras();


        myRef = FirebaseDatabase.getInstance().getReference();
        progress = new ProgressDialog(this);
        // The intent must carry extras with "punto", since bundle and punto are used without
        // checks.
        punto = (Punto) bundle.getSerializable("punto");
        UID = bundle.getString("UID");
        ruta = (Ruta) bundle.getSerializable("ruta");
        // getInt yields 0 when the key is absent, so opcion defaults to 0.
        opcion = bundle.getInt("opcion");

        // cargarLayout must run first, because cargarDatos writes into the views it looks up.
        cargarLayout();
        cargarDatos();

        // RESULT_OK is set up front so the caller gets it even on back; the save handler replaces
        // this intent with one carrying the point.
        setResult(Activity.RESULT_OK, new Intent(this, GPSLocation.class));
    }

    /**
     * Copies only the values that are set; null fields keep the layout defaults, and the image
     * loads asynchronously.
     */
    private void cargarDatos()
    {
        if (punto.getDescripcion() != null){
            edtDescripcion.setText(punto.getDescripcion());
        }
        if (punto.getNombre() != null){
            edtNombre.setText(punto.getNombre());
        }
        if (punto.getImagenperfil() != null){
            actualizarEmoji();
        }

    }

    private void cargarLayout()
    {
        btnGuardar = findViewById(R.id.btnGuardarDetallePunto);
        edtNombre = findViewById(R.id.edtNombreRuta);
        edtDescripcion = findViewById(R.id.edtDescripcionPunto);
        edtNombre = findViewById(R.id.edtNombrePunto);
        imageMarcador = findViewById(R.id.imgSelecMarcador);


        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                punto.setNombre(edtNombre.getText().toString());
                // A blank name field, for example, is stored as "Punto guardado".
                if(punto.getNombre().equals("")){
                    punto.setNombre("Punto guardado");
                }
                punto.setDescripcion(edtDescripcion.getText().toString());
                // Each field is written to its own child, so other children of Puntos/<id>, such
                // as PerteneceA, are kept; a null imagenperfil removes that child.
                myRef.child("Puntos").child(punto.getId()).child("nombre").setValue(punto.getNombre());
                myRef.child("Puntos").child(punto.getId()).child("descripcion").setValue(punto.getDescripcion());
                myRef.child("Puntos").child(punto.getId()).child("imagenperfil").setValue(punto.getImagenperfil());
                if (ruta != null){
                    PerteneceA pertenenciaRuta = new PerteneceA(ruta.getId(), ruta.getNombre());
                    myRef = FirebaseDatabase.getInstance().getReference();
                    // The query in calcularPuntoMedio matches points by the route id stored under
                    // this record, so this write is what makes the point count toward the route's
                    // average.
                    myRef.child("Puntos").child(String.valueOf(punto.getId())).child("PerteneceA").child(String.valueOf(ruta.getId())).setValue(pertenenciaRuta);
                    // With a route, finishing is left to the query callback, and the progress
                    // dialog stays up until then.
                    calcularPuntoMedio();
                }
                Intent intent = new Intent(DetallarPunto.this, MiPunto.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("puntoIn", punto);
                bundle.putSerializable("UID", UID);
                intent.putExtras(bundle);
                // The caller receives the edited point under "puntoIn".
                setResult(Activity.RESULT_OK, intent);

                // MiPunto gets the point under "punto", not "puntoIn", and this screen finishes
                // right after starting it.
                if (opcion == 1){
                    intent = new Intent(DetallarPunto.this, MiPunto.class);
                    bundle = new Bundle();
                    bundle.putSerializable("punto", punto);
                    bundle.putSerializable("UID", UID);
                    intent.putExtras(bundle);
                    startActivityForResult(intent,1);
                    finish();
                }

                if(ruta == null){
                    Toast.makeText(DetallarPunto.this,"Punto guardado",Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
        // Opens MostrarEmojis with request code 0; the chosen image comes back through
        // onActivityResult.
        imageMarcador.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DetallarPunto.this, MostrarEmojis.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("punto", punto);
                bundle.putSerializable("UID", UID);
                bundle.putSerializable("opcion", 1);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
    }

    /**
     * Takes a plain mean of degrees: points at (40.0, -3.0) and (42.0, -5.0) give (41.0, -4.0),
     * which is written to the route with its geocoded country and region.
     */
    private void calcularPuntoMedio()
    {
        olstPuntos.clear();
        // Captured for the region chain, which finishes it once the region check runs.
        final Activity activity = this;

        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each child is a point linked to this route, read as a Punto.
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    Punto puntoRuta = postSnapshot.getValue(Punto.class);
                    olstPuntos.add(puntoRuta);
                }
                Double latitudPM= 0.0;
                Double longitudPM = 0.0;
                int contador = 0;
                for (int i=0;i<olstPuntos.size();i++)
                {
                    contador ++;
                    latitudPM += olstPuntos.get(i).getLatitud();
                    longitudPM += olstPuntos.get(i).getLongitud();
                }
                latitudPM = latitudPM/contador;
                longitudPM = longitudPM/contador;

                // Each helper geocodes the same coordinates on its own call and returns "" if
                // geocoding throws.
                PuntoMedio puntoMedio = new PuntoMedio(latitudPM, longitudPM,getProvincia(latitudPM,longitudPM,getBaseContext()),getPais(latitudPM,longitudPM,getBaseContext()));
                // Route fields are written one by one under Rutas/<id>, leaving its other children
                // untouched.
                myRef.child("Rutas").child(ruta.getId()).child("latitudmedia").setValue(latitudPM);
                myRef.child("Rutas").child(ruta.getId()).child("longitudmedia").setValue(longitudPM);

                String pais = puntoMedio.getCountry();
                String region = puntoMedio.getSubArea();
                myRef.child("Rutas").child(ruta.getId()).child("pais").setValue(pais);
                myRef.child("Rutas").child(ruta.getId()).child("region").setValue(region);
                // Starts the region chain; its callbacks use only database references and the
                // captured activity.
                descargarRegiones(pais, region, activity);

                progress.dismiss();

                // The screen closes here, before the region lookups finish.
                finish();
                if(olstPuntos.size() == 0)
                {
                    progress.dismiss();
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                progress.dismiss();
                finish();
            }
        };

        progress.setMessage("Guardando punto...");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(true);
        progress.setProgress(50);
        progress.show();
        // Single read of every point whose link under PerteneceA/<routeId> has that route's id.
        myRef.child("Puntos").orderByChild("PerteneceA/"+ruta.getId()+"/idruta").equalTo(ruta.getId()).addListenerForSingleValueEvent(postListener);
    }

    /**
     * Reverse-geocodes one address with an English locale and returns its sub-admin area, which
     * may be null when unknown, or "" when an exception is thrown; the joined address lines are
     * built only for the log.
     */
    private static String getProvincia(double latitud, double longitud, Context context)
    {
        String provincia = "";
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(context, Locale.forLanguageTag("EN"));

        try {
            addresses = geocoder.getFromLocation(latitud, longitud, 1);
            if (addresses != null) {

                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");

                // getMaxAddressLineIndex is -1 when the address has no lines, so the loop then
                // runs zero times.
                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                }
                provincia = addresses.get(0).getSubAdminArea();
                Log.w("My Current ion address", strReturnedAddress.toString());
            } else{
                Log.w("My Current tion address", "No Address returned!");
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.w("My Current loon address", "Canont get Address!");
        }

        return provincia;
    }

    /**
     * Same lookup as getProvincia, but returns the country name.
     */
    private static String getPais(double latitud, double longitud, Context context)
    {
        String pais = "";
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(context, Locale.forLanguageTag("EN"));

        try {
            addresses = geocoder.getFromLocation(latitud, longitud, 1);
            if (addresses != null) {

                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");

                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                }
                pais = addresses.get(0).getCountryName();
                Log.w("My Current ion address", strReturnedAddress.toString());
            } else{
                Log.w("My Current tion address", "No Address returned!");
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.w("My Current loon address", "Canont get Address!");
        }

        return pais;
    }

    /**
     * Looks up countries named pais; if one exists, stores the region under it when the name is
     * new, otherwise stores the country and then the region under it, and finally finishes the
     * activity.
     */
    private static void comprobarRegiones(final String pais, final String region, final Activity activity, final ArrayList<Region> olstRegiones)
    {
        ValueEventListener postListener = new ValueEventListener() {
            // A new listener is built per call, so this starts as null each time.
            Pais paisEncontrado = null;
            DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // If several countries share the name, the last child read is the one used.
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    paisEncontrado = postSnapshot.getValue(Pais.class);
                }

                if(paisEncontrado != null)
                {
                    // Comprobar region
                    boolean noregionEncontrada = true;
                    // olstRegiones holds regions of every country. A name already used under any
                    // country counts as found. A null region (no sub-admin area) matches none and
                    // is then left out by the name check below.
                    for(int i=0; i<olstRegiones.size();i++)
                    {
                        if (region != null && region.equals(olstRegiones.get(i).getNombre()))
                        {
                            noregionEncontrada = false;
                            break;
                        } else{
                            noregionEncontrada = true;
                        }
                    }
                    if(noregionEncontrada)
                    {
                        // The id starts empty and is set below from a push key.
                        Region regionAGuardar = new Region("", paisEncontrado.getId(),region);
                        // Null or empty region names are never stored.
                        if(regionAGuardar.getNombre() != null && !regionAGuardar.getNombre().equals(""))
                        {
                            regionAGuardar.setId(myRef.child("Regiones").push().getKey());
                            myRef.child("Regiones").child(regionAGuardar.getId()).setValue(regionAGuardar);

                        }
                    }
                }
                else{
                    // No country matched; if geocoding gave "", neither the country nor the region
                    // is written.
                    paisEncontrado = new Pais();
                    paisEncontrado.setNombre(pais);
                    if(paisEncontrado.getNombre() != null && !paisEncontrado.getNombre().equals("")) {
                        paisEncontrado.setId(myRef.child("Paises").push().getKey());
                        myRef.child("Paises").child(paisEncontrado.getId()).setValue(paisEncontrado);

                        Region regionAGuardar = new Region("", paisEncontrado.getId(), region);

                        if (regionAGuardar.getNombre() != null && !regionAGuardar.getNombre().equals("")) {
                            regionAGuardar.setId(myRef.child("Regiones").push().getKey());
                            myRef.child("Regiones").child(regionAGuardar.getId()).setValue(regionAGuardar);
                        }
                    }
                }
                // Reached only through onDataChange; on cancellation the activity is not finished
                // here.
                activity.finish();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        };
        FirebaseDatabase.getInstance().getReference("Paises").orderByChild("nombre").equalTo(pais).addListenerForSingleValueEvent(postListener);
    }

    /**
     * Regions are read before the country check so that comprobarRegiones gets the full list for
     * its duplicate test.
     */
    private static void descargarRegiones(final String pais, final String region, final Activity activity) {
        final ArrayList<Region> olstRegiones = new ArrayList<>();
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    Region regionExistente = postSnapshot.getValue(Region.class);
                    olstRegiones.add(regionExistente);
                }
                comprobarRegiones(pais,region, activity, olstRegiones);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        // Orders by name but applies no filter, so every region is read.
        FirebaseDatabase.getInstance().getReference().child("Regiones").orderByChild("nombre").addListenerForSingleValueEvent(postListener);
    }

    /**
     * Request 0 carries the chosen EmojiModel under "image"; request 1 closes this screen when
     * MiPunto returns OK.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 0:{
                if (resultCode == Activity.RESULT_OK) {
                    Bundle b = data.getExtras();
                    EmojiModel emojiModel = (EmojiModel) b.getSerializable("image");
                    // Kept only in memory until Guardar writes imagenperfil.
                    punto.setImagenperfil(emojiModel.getUrl());
                    actualizarEmoji();
                }
                break;
            }
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                }
            }
        }
    }

    /**
     * Resolves the stored URL to a Storage reference, downloads it into a temp file, decodes it
     * and shows it on the marker; download and temp-file errors are ignored, so the marker keeps
     * its previous image.
     */
    public void actualizarEmoji()
    {
        if (punto.getImagenperfil() != null) {
            mStorageRef = FirebaseStorage.getInstance().getReferenceFromUrl(punto.getImagenperfil());
            try {final File localFile = File.createTempFile("images", "jpg");
                mStorageRef.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        Bitmap myBitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
                        // Scales to exactly 128x128 without filtering, so the aspect ratio is not
                        // kept.
                        Bitmap resized = Bitmap.createScaledBitmap(myBitmap, 128, 128, false);
                        imageMarcador.setImageBitmap(resized);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {

                    }
                });
            } catch (IOException e) {
            }
        }
    }
}
