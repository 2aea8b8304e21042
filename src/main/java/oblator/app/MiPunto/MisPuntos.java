package oblator.app.MiPunto;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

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

import oblator.app.Clases.Objetos.Imagenes;
import oblator.app.Clases.Objetos.Pais;
import oblator.app.Clases.Objetos.PerteneceA;
import oblator.app.Clases.Objetos.Punto;
import oblator.app.Clases.Objetos.PuntoMarcado;
import oblator.app.Clases.Objetos.PuntoMedio;
import oblator.app.Clases.Objetos.Region;
import oblator.app.Clases.Objetos.Ruta;
import oblator.app.Clases.Objetos.Solicitud;
import oblator.app.Clases.Objetos.User;
import oblator.app.Clases.PuntoAdapter;
import oblator.app.Clases.PuntoMarcarAdapter;
import oblator.app.MiRuta.AgregarPunto;
import oblator.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MisPuntos extends AppCompatActivity {
    private ImageView btnAjustes;
    private ArrayList<String> lstDatos = new ArrayList<String>();
    private ArrayList<Punto> olstPuntos = new ArrayList<Punto>();
    private ArrayList<Punto> olstPuntosselec = new ArrayList<Punto>();
    private ArrayList<PuntoMarcado> olstPuntosmarcados = new ArrayList<PuntoMarcado>();
    private ArrayList<PuntoMarcado> olstPuntosmarcadosaux = new ArrayList<PuntoMarcado>();
    private ArrayList<Integer> lstPuntosmarcados = new ArrayList<Integer>();
    private EditText edtBuscarPunto;
    private StorageReference mStorageRef;
    private Button btnBuscarPunto;
    private ImageView imgBuscarPunto;
    private boolean modoselec;
    private Button btnAddPunto;
    private Activity activity;
    private boolean invitado = false;
    private String username, imagenperfil;
    private boolean usercargado = false;

    //Array para almacenar las imagenes de los puntos
    final ArrayList<Imagenes> lstImagenes = new ArrayList<Imagenes>();

    private Ruta ruta;
    //Lista de puntos
    PuntoMarcarAdapter adapterMarcados;
    private String UID;
    private ListView lstPuntos;

    //Progreso
    private ProgressDialog progress;

    //Database reference
    private DatabaseReference myRef;
    private String pais;
    private String region;

    //Arraylist auxiliar para comparar imagenes
    ArrayList<Punto> olstPuntosAux = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mis_puntos);

        //Recoger las variables
        Bundle bundle = getIntent().getExtras();
        activity = this;

        //Base de datos
        myRef = FirebaseDatabase.getInstance().getReference();

        //Recogida de datos
        UID = bundle.getString("UID");
        modoselec = bundle.getBoolean("modoselec");
        ruta = (Ruta) bundle.getSerializable("ruta");
        invitado = bundle.getBoolean("invitado");
        // In selection mode, "puntos" holds the points already on the route. cargarLista and
        // addPuntos both read it.
        olstPuntosselec = (ArrayList<Punto>) bundle.getSerializable("puntos");

        //Cargar layout
        cargarLayout();

        //Cargar los puntos del servidor
        cargarPuntos();

        //Cargar usuario
        if(invitado) {
            cargarPerfil();
        }
    }

    private void cargarPerfil() {
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // If several users match the UID, the last one's name and picture are kept.
                // usercargado is set even when none match.
                for(DataSnapshot ds : snapshot.getChildren()) {
                    User user = ds.getValue(User.class);
                    username = user.getNombre();
                    imagenperfil = user.getImagenperfil();
                }
                usercargado = true;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        myRef = FirebaseDatabase.getInstance().getReference("Usuarios/");
        myRef.orderByChild("uid").equalTo(UID).addListenerForSingleValueEvent(valueEventListener);
    }

    private void cargarPuntos() {
        //Limpiar lista
        olstPuntos.clear();
        olstPuntosAux.clear();
        lstImagenes.clear();
        olstPuntosmarcados.clear();
        olstPuntosmarcadosaux.clear();

        //Cargar lista desde la referencia
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for(DataSnapshot ds : snapshot.getChildren()) {
                    Punto punto = ds.getValue(Punto.class);
                    olstPuntos.add(punto);
                    lstDatos.add(String.valueOf(punto.getNombre()));
                }

                for(int j=0; j<olstPuntos.size(); j++) {
                    if(olstPuntos.get(j).getImagenperfil() != null) {
                        // Only points with an image URL start a download. Each one gets its own
                        // temp file, deleted once it is decoded or has failed, and the image is
                        // scaled to 48×48 pixels for the list row.
                        mStorageRef = FirebaseStorage.getInstance().getReferenceFromUrl(olstPuntos.get(j).getImagenperfil());

                        try {
                            final Punto puntoaux = olstPuntos.get(j);
                            final File localFile = File.createTempFile("images", "jpg");
                            mStorageRef.getFile(localFile)
                                    .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                        @Override
                                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                            Bitmap bitmaprecortado = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(localFile.getAbsolutePath()), 48, 48, false);
                                            localFile.delete();
                                            //Añadir punto y su imagen asociada
                                            olstPuntosAux.add(puntoaux);
                                            lstImagenes.add(new Imagenes("",bitmaprecortado));
                                            PuntoMarcado puntomarcado = new PuntoMarcado(puntoaux.getId(),puntoaux.getNombre(),puntoaux.getDescripcion(),puntoaux.getUID(), puntoaux.getImagenperfil());
                                            olstPuntosmarcadosaux.add(puntomarcado);
                                            // cargarLista runs after each single download
                                            // finishes, so the list is rebuilt once per point and
                                            // rows appear in completion order rather than database
                                            // order. olstPuntosAux, lstImagenes and
                                            // olstPuntosmarcadosaux are always appended together,
                                            // so index i refers to the same point in each.
                                            cargarLista();
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception exception) {
                                            localFile.delete();
                                            //Añadir punto e imagen por defecto
                                            olstPuntosAux.add(puntoaux);
                                            // A failed download still keeps the point, with an
                                            // Imagenes holding a null bitmap, so the three lists
                                            // stay aligned.
                                            lstImagenes.add(new Imagenes("",null));
                                            PuntoMarcado puntomarcado = new PuntoMarcado(puntoaux.getId(),puntoaux.getNombre(),puntoaux.getDescripcion(),puntoaux.getUID(), puntoaux.getImagenperfil());
                                            olstPuntosmarcadosaux.add(puntomarcado);
                                            cargarLista();
                                        }
                                    });
                        } catch (IOException e) {

                        }
                    } else {
                        // Without an image URL, the slot in lstImagenes is a plain null rather
                        // than an Imagenes, so adapters must accept both forms.
                        olstPuntosAux.add(olstPuntos.get(j));
                        lstImagenes.add(null);
                        PuntoMarcado puntomarcado = new PuntoMarcado(olstPuntos.get(j).getId(),olstPuntos.get(j).getNombre(),olstPuntos.get(j).getDescripcion(),olstPuntos.get(j).getUID(), olstPuntos.get(j).getImagenperfil());
                        olstPuntosmarcadosaux.add(puntomarcado);
                        cargarLista();
                    }
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        //Barra de progreso
        progress = new ProgressDialog(this);
        progress.setMessage("Cargando mis puntos guardados...");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(true);
        progress.setProgress(50);

        //Conectar a la referencia
        myRef = FirebaseDatabase.getInstance().getReference("Puntos/");
        // Only points whose "uid" child equals this user's UID. myRef is a shared field that is
        // reassigned here, in cargarPerfil and in cargarLayout.
        myRef.orderByChild("uid").equalTo(UID).addListenerForSingleValueEvent(valueEventListener);
    }

    /**
     * Selection mode shows checkboxes and leaves out points already on the route. Otherwise a
     * plain list of olstPuntosAux is shown.
     */
    private void cargarLista() {
        if(modoselec == true) {
            //Realizar comprobación de los que se han seleccionado del layout anterior
            for(int m=0; m<olstPuntosselec.size(); m++) {
                //Eliminar si está repetido
                int size = olstPuntosmarcadosaux.size();
                // Removes every point already on the route from the checkable list. The same index
                // is removed from lstImagenes so that entry c of both lists keeps describing the
                // same point for PuntoMarcarAdapter, and size shrinks to match the shorter list.
                for(int c=0; c<size; c++) {
                    if(olstPuntosselec.get(m).getId().equals(olstPuntosmarcadosaux.get(c).getId())) {
                        //Eliminar repetido
                        olstPuntosmarcadosaux.remove(c);
                        lstImagenes.remove(c);
                        size--;
                    }
                }
            }

            //Cargar los puntos con casilla para marcar
            adapterMarcados = new PuntoMarcarAdapter(this.getBaseContext(),R.layout.layout_puntomarcar, olstPuntosmarcadosaux, lstImagenes);
            lstPuntos.setAdapter(adapterMarcados);
        } else {
            //Cargar los puntos
            PuntoAdapter adapter = new PuntoAdapter(this.getBaseContext(),R.layout.layout_punto, olstPuntosAux, lstImagenes);
            lstPuntos.setAdapter(adapter);
        }
    }

    private void cargarLayout() {
        //Conexión a base de datos
        myRef = FirebaseDatabase.getInstance().getReference();

        //Asignar texts
        edtBuscarPunto = (EditText)findViewById(R.id.edtBuscarPunto);
        olstPuntos.clear();
        lstDatos.clear();

        //Asignar listas
        lstPuntos = (ListView)findViewById(R.id.lstPuntos);
        imgBuscarPunto = (ImageView)findViewById(R.id.btnBuscarPunto);

        //Asignar botones
        btnAddPunto = (Button)findViewById(R.id.btnAddPuntosLista);

        //Comprobar modo selección de puntos
        if(modoselec == true) {
            lstPuntos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Toast.makeText(MisPuntos.this, "Seleccionar punto en la casilla de la derecha.", Toast.LENGTH_LONG).show();
                }
            });

            //Listener de añadir puntos
            btnAddPunto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Sobreescribir los datos de la lista para que no contengan las imagenes
                    ArrayList<Punto> puntosToAdd = new ArrayList<>();
                    ArrayList<String> listaidsmarcados = adapterMarcados.getMarcados();
                    // Collects the marked points in olstPuntosAux order. An id marked twice adds
                    // the point twice.
                    for(int n=0; n< olstPuntosAux.size(); n++) {
                        for(int m=0; m<listaidsmarcados.size(); m++) {
                            if(olstPuntosAux.get(n).getId().equals(listaidsmarcados.get(m))) {
                                //Añadir punto a la lista
                                puntosToAdd.add(olstPuntosAux.get(n));
                            }
                        }
                    }

                    //Añadir puntos que se han seleccionado a la ruta
                    addPuntos(puntosToAdd, UID, ruta, olstPuntosselec);

                    Intent intent = new Intent(MisPuntos.this, AgregarPunto.class);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
        } else {
            lstPuntos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent intent = new Intent(MisPuntos.this, MiPunto.class);
                    //creo un bundle para poder enviar el objeto dos clase
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("punto", olstPuntosAux.get(i));
                    bundle.putSerializable("UID", UID);
                    intent.putExtras(bundle);

                    // Request code 0 is what onActivityResult checks before reloading.
                    startActivityForResult(intent, 0);

                }
            });

            //Ocultar botón para añadir pulsaciones si no se va a seleccionar puntos para la ruta
            btnAddPunto.setVisibility(View.GONE);

            lstPuntos.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    //Borrar elemento
                    Punto punto = olstPuntosAux.get(position);

                    // Only the point's owner gets the delete dialog. Returning true consumes the
                    // long press so the click listener doesn't also open the point.
                    if(punto.getUID().equals(UID)) {
                        borrarPunto dialog = new borrarPunto(punto);
                        dialog.show(MisPuntos.this.getSupportFragmentManager(), "");
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Links each chosen point to the route under "PerteneceA" and recomputes the route centre,
     * country and region. Guests file requests instead.
     */
    private void addPuntos(ArrayList<Punto> uniquetoAdd, String UID, Ruta ruta, ArrayList<Punto> puntosselec) {
        Double latitudmedia = 0.0;
        Double longitudmedia = 0.0;

        //Añadir la ruta a los puntos seleccionados (devolviéndolos y actualizando)
        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();

        // Guests don't change the route or the points. Each chosen point becomes a Solicitud under
        // "Solicitudes" carrying the route's name, id and UID. username and imagenperfil come from
        // cargarPerfil and stay null until its callback has run.
        if(invitado == true) {
            //Invitado
            for(int i=0; i<uniquetoAdd.size(); i++) {
                Solicitud solicitud = new Solicitud(ruta.getNombre(), ruta.getId(), UID, ruta.getUID(), uniquetoAdd.get(i).getId(), uniquetoAdd.get(i).getNombre(), uniquetoAdd.get(i).getDescripcion(),username,imagenperfil, uniquetoAdd.get(i).getImagenperfil());
                solicitud.setId(myRef.child("Solicitudes").push().getKey());
                //Enviar a la base de datos
                myRef.child("Solicitudes").child(solicitud.getId()).setValue(solicitud);

            }
        } else {
            //Punto medio (media)
            int valoresmedios = 0;
            for (int p = 0; p < puntosselec.size(); p++) {
                valoresmedios++;
                latitudmedia += puntosselec.get(p).getLatitud();
                longitudmedia += puntosselec.get(p).getLongitud();
            }
            for(int j=0; j<uniquetoAdd.size(); j++) {
                //Generar bicho
                PerteneceA bicho = new PerteneceA(ruta.getId(), ruta.getNombre());
                //Modificar las base de datos
                myRef.child("Puntos").child(String.valueOf(uniquetoAdd.get(j).getId())).child("PerteneceA").child(String.valueOf(ruta.getId())).setValue(bicho);

                latitudmedia += uniquetoAdd.get(j).getLatitud();
                longitudmedia += uniquetoAdd.get(j).getLongitud();
                valoresmedios++;
            }

            // Mean of the route's points plus all the added ones. For example, latitudes 10 and 20
            // on the route plus new 30 and 40 give (10 + 20 + 30 + 40) / 4 = 25. Longitude is
            // averaged the same way, as plain numbers. Nothing is written when no point was added.
            if(uniquetoAdd.size() != 0) {
                latitudmedia = latitudmedia / valoresmedios;
                longitudmedia = longitudmedia / valoresmedios;

                //Colocar datos de la media en la ruta
                PuntoMedio puntoMedio = new PuntoMedio(latitudmedia, longitudmedia,
                        getProvincia(latitudmedia, longitudmedia, getBaseContext()), getPais(latitudmedia, longitudmedia, getBaseContext()));
                //Actualizar ruta
                myRef.child("Rutas").child(ruta.getId()).child("latitudmedia").setValue(latitudmedia);
                myRef.child("Rutas").child(ruta.getId()).child("longitudmedia").setValue(longitudmedia);
                myRef.child("Rutas").child(ruta.getId()).child("pais").setValue(puntoMedio.getCountry());
                myRef.child("Rutas").child(ruta.getId()).child("region").setValue(puntoMedio.getSubArea());

                //Descargar lista de regiones y actualizar
                descargarRegiones(puntoMedio.getCountry(), puntoMedio.getSubArea(), this);
            }
        }
    }

    private static String getProvincia(double latitudmedia, double longitudmedia, Context mcontext) {
        String StateName = "";
        Geocoder geocoder;
        List<Address> addresses;
        // English locale, so names come back in English whatever the device language, keeping the
        // name lookups in comprobarRegiones consistent.
        geocoder = new Geocoder(mcontext, Locale.forLanguageTag("EN"));

        try {
            // Blocking lookup for a single result. Any exception, including get(0) on an empty
            // list, is caught and leaves StateName as "".
            addresses = geocoder.getFromLocation(latitudmedia, longitudmedia, 1);
            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");

                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                }

                // The sub-administrative area is what gets stored as the route's "region".
                StateName = addresses.get(0).getSubAdminArea();// get StateName

                Log.w("My Current ion address", strReturnedAddress.toString());

            } else
                Log.w("My Current tion address", "No Address returned!");
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("My Current loon address", "Canont get Address!");
        }
        return StateName;
    }

    private static String getPais(double latitudmedia, double longitudmedia, Context mcontext) {
        String CountryName = "";
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(mcontext, Locale.forLanguageTag("EN"));

        try {
            // Same handling as getProvincia: any exception, including an empty result list,
            // returns "".
            addresses = geocoder.getFromLocation(latitudmedia, longitudmedia, 1);
            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");

                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                }

                // The country name is stored as the route's "pais" and used to find or create the
                // country record.
                CountryName = addresses.get(0).getCountryName();// get CountryName

                Log.w("My Current ion address", strReturnedAddress.toString());

            } else
                Log.w("My Current tion address", "No Address returned!");
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("My Current loon address", "Canont get Address!");
        }
        return CountryName;
    }

    /**
     * Creates the country and/or region for the route centre when they are missing, using the full
     * region list fetched by descargarRegiones.
     */
    private static void comprobarRegiones(String country, String subArea, Activity activity, ArrayList<Region> listaregiones){
        ValueEventListener valueEventListener = new ValueEventListener() {
            Pais pais = null;
            DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                //Recoger país
                for(DataSnapshot ds : snapshot.getChildren()) {
                    // If several countries share the name, the last child read is the one kept.
                    pais = ds.getValue(Pais.class);
                }

                //Crear pais si no existe y después crear la región
                if(pais != null) {
                    //Comprobación de que no esté duplicado
                    boolean existe = false;
                    for(int i=0; i<listaregiones.size(); i++) {
                        // Duplicate check by name across every region in the database, whatever
                        // its country. An exact, case-sensitive match skips creation. A null
                        // subArea matches none and is left out by the check below.
                        if(subArea != null && subArea.equals(listaregiones.get(i).getNombre())) {
                            existe = true;
                            break;
                        }
                    }

                    //Si no existe el nombre se crea
                    if(existe == false) {
                        //Recoger región
                        Region region = new Region("", pais.getId(), subArea);

                        //Comprobación para que no se añada una fila vacía
                        if(region.getNombre() != null && !region.getNombre().equals("")) {
                            //Enviar a la base de datos
                            region.setId(myRef.child("Regiones").push().getKey());
                            myRef.child("Regiones").child(region.getId()).setValue(region);
                        }
                    }

                } else {
                    //Enviar a la base de datos (país)
                    pais = new Pais();
                    pais.setNombre(country);

                    //Comprobación
                    if(!(pais.getNombre() == null || pais.getNombre().equals("")) ) {
                        DatabaseReference databaseReference = myRef.child("Paises").push();
                        pais.setId(databaseReference.getKey());

                        //Guardar el país
                        myRef.child("Paises").child(pais.getId()).setValue(pais);

                        //Recoger región
                        Region region = new Region("", pais.getId(), subArea);

                        //Comprobación para que no se añada una fila vacía
                        if(!(region.getNombre() == null || region.getNombre().equals(""))) {
                            //Enviar a la base de datos
                            region.setId(myRef.child("Regiones").push().getKey());
                            myRef.child("Regiones").child(region.getId()).setValue(region);
                        }
                    }


                }

                //Cerrar la actividad
                activity.finish();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        //Conectar a la referencia
        FirebaseDatabase.getInstance().getReference("Paises").orderByChild("nombre").equalTo(country).addListenerForSingleValueEvent(valueEventListener);
    }

    /**
     * Reads the whole "Regiones" node (ordered, not filtered) and passes every region to
     * comprobarRegiones.
     */
    private static void descargarRegiones(String country, String subArea, Activity activity){
        //Con este método se descargan las regiones
        ValueEventListener valueEventListener = new ValueEventListener() {
            //Lista de regiones auxiliares
            ArrayList<Region> listaregionesaux = new ArrayList<Region>();

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                //Descargar regiones
                for(DataSnapshot ds : snapshot.getChildren()) {
                    Region region = ds.getValue(Region.class);
                    listaregionesaux.add(region);
                }

                //Comprobar la región y el país
                comprobarRegiones(country, subArea, activity, listaregionesaux);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        //Conectar a la referencia "Regiones"
        FirebaseDatabase.getInstance().getReference().child("Regiones").orderByChild("nombre").addListenerForSingleValueEvent(valueEventListener);
    }

    //Función para convertir de bitmap a uri
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // Saves the bitmap as a new entry in the shared media store and parses the location
        // returned for it.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    //Actualizar información al volver de un punto
    @Override
    public void onActivityResult(final int requestCode, final int resultcode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultcode, data);

        // Reloads only when the point screen comes back with RESULT_OK.
        if (requestCode == 0 && resultcode == Activity.RESULT_OK) {
            //Actualizar información
            cargarPuntos();
        }
    }

    //Clase para borrar el punto
    public static class borrarPunto extends DialogFragment {
        private Punto punto;
        private int pos;

        // The system recreates the dialog through this constructor, so the point is kept in the
        // arguments.
        public borrarPunto() {
        }

        public borrarPunto(Punto punto) {
            this.punto = punto;
            Bundle bundle = new Bundle();
            bundle.putSerializable("punto", punto);
            setArguments(bundle);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            punto = (Punto) getArguments().getSerializable("punto");
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("¿Quieres borrar el punto \"" + punto.getNombre() + "\"?")
                    .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //Borrar punto de la base de datos
                            FirebaseDatabase.getInstance().getReference().child("Puntos").child(String.valueOf(punto.getId())).removeValue();
                            Toast.makeText(getContext(), "Punto borrado", Toast.LENGTH_LONG).show();

                            /* Recargar acitivity para
                               evitar parpadeo */
                            Intent intent = getActivity().getIntent();
                            getActivity().overridePendingTransition(0, 0);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            getActivity().finish();
                            getActivity().overridePendingTransition(0, 0);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("No.", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    //Clase para añadir el punto a la ruta
    public static class addPunto extends DialogFragment {
        private Punto punto;
        private String UID;
        private Ruta ruta;
        private ArrayList<Punto> olstPuntos;

        // The system recreates the dialog through this constructor, so the fields are kept in
        // the arguments.
        public addPunto() {
        }

        public addPunto(Punto punto, String UID, Ruta ruta, ArrayList<Punto> puntos) {
            this.punto = punto;
            this.UID = UID;
            this.ruta = ruta;
            this.olstPuntos = puntos;
            Bundle bundle = new Bundle();
            bundle.putSerializable("punto", punto);
            bundle.putString("UID", UID);
            bundle.putSerializable("ruta", ruta);
            bundle.putSerializable("puntos", puntos);
            setArguments(bundle);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            punto = (Punto) getArguments().getSerializable("punto");
            UID = getArguments().getString("UID");
            ruta = (Ruta) getArguments().getSerializable("ruta");
            olstPuntos = (ArrayList<Punto>) getArguments().getSerializable("puntos");
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("¿Quieres añadir el punto \"" + punto.getNombre() + "\" a la ruta \"" + ruta.getNombre() + "\"?")
                    .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //Modificar datos en la base de datos
                            //Generar bicho
                            PerteneceA bicho = new PerteneceA(ruta.getId(), ruta.getNombre());
                            //Modificar las base de datos
                            DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
                            myRef.child("Puntos").child(String.valueOf(punto.getId())).child("PerteneceA").child(String.valueOf(ruta.getId())).setValue(bicho);

                            //Actualizar el punto medio de la ruta si ya tiene otros puntos
                            Double latitudmedia = 0.0;
                            Double longitudmedia = 0.0;
                            //Buscar si ya tiene asociado puntos existentes y realizar el punto medio
                            int valoresmedios = 0;
                            // olstPuntos are the points already on the route. The new point is
                            // added to the sum once more below, e.g. 40.0 and 42.0 plus 44.0 give
                            // 42.0.
                            if(olstPuntos.size() != 0) {
                                for (int p = 0; p < olstPuntos.size(); p++) {
                                    valoresmedios++;
                                    latitudmedia += olstPuntos.get(p).getLatitud();
                                    longitudmedia += olstPuntos.get(p).getLongitud();
                                }

                                //Incluir punto que se está añadiendo por primera vez (en el for de arriba no está)
                                latitudmedia += punto.getLatitud();
                                longitudmedia += punto.getLongitud();
                                valoresmedios++;

                                latitudmedia = latitudmedia / valoresmedios;
                                longitudmedia = longitudmedia / valoresmedios;
                            } else {
                                latitudmedia = punto.getLatitud();
                                longitudmedia = punto.getLongitud();
                            }

                            //Colocar datos de la media en la ruta
                            PuntoMedio puntoMedio = new PuntoMedio(latitudmedia, longitudmedia,
                                    MisPuntos.getProvincia(latitudmedia, longitudmedia, getContext()), MisPuntos.getPais(latitudmedia, longitudmedia, getContext()));
                            //Actualizar ruta
                            myRef.child("Rutas").child(ruta.getId()).child("latitudmedia").setValue(latitudmedia);
                            myRef.child("Rutas").child(ruta.getId()).child("longitudmedia").setValue(longitudmedia);
                            myRef.child("Rutas").child(ruta.getId()).child("pais").setValue(puntoMedio.getCountry());
                            myRef.child("Rutas").child(ruta.getId()).child("region").setValue(puntoMedio.getSubArea());

                            //Descargar lista de regiones y actualizar
                            descargarRegiones(puntoMedio.getCountry(), puntoMedio.getSubArea(), getActivity());
                        }
                    })
                    .setNegativeButton("No.", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
