/*
 * Shows one route passed in through the intent extras: its name and description, its points as a
 * list and as map markers, a horizontal strip of point photos, and its comments, all read from the
 * Firebase Realtime Database with images fetched from Firebase Storage. onCreate binds the views,
 * then starts the point and comment queries; each query fills member lists in its callback and
 * then rebuilds the matching adapter. Point thumbnails download independently and are collected
 * into olstPuntosAux and lstImagenes side by side, and the list and map are refreshed as that
 * collection grows toward the point count. When the point picker returns RESULT_OK, the route is
 * read again and the points reloaded.
 */
package oblator.app.Deshuso;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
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

import oblator.app.Clases.FruitAdapter;
import oblator.app.Clases.Objetos.Comentario;
import oblator.app.Clases.Objetos.FruitModel;
import oblator.app.Clases.Objetos.Imagenes;
import oblator.app.Clases.Objetos.Punto;
import oblator.app.Clases.Objetos.PuntoMedio;
import oblator.app.Clases.Objetos.Ruta;
import oblator.app.Clases.PuntoAdapter;
import oblator.app.MiPunto.MiPunto;
import oblator.app.MiPunto.MisPuntos;
import oblator.app.Popups.DejarComentario;
import oblator.app.Popups.PedirPassword;
import oblator.app.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MiRuta extends AppCompatActivity implements OnMapReadyCallback{
    /**
     * Route being shown, taken from the "ruta" extra and replaced by recargarRuta; its id and UID
     * build every database path used here.
     */
    private Ruta ruta;
    private ListView lstComentarios, lstPuntos;
    private TextView txtNombre, txtDescripcion;
    private Button btnAñadirPunto, btnAñadirComentario;
    private DatabaseReference myRef,myRefComent;


    private PuntoMedio puntoMedio;



    private ArrayList<Comentario> olstComentarios = new ArrayList<Comentario>();
    /**
     * Points of the route in database order, with their names in lstPuntosS at the same index;
     * onMapReady and the picker's "puntos" extra read this list.
     */
    private ArrayList<Punto> olstPuntos = new ArrayList<Punto>();
    /**
     * Comment texts, appended in step with olstComentarios so index i holds the text of comment i;
     * this list backs the comments ListView.
     */
    private ArrayList<String> lstComentariosS=new ArrayList<String>();
    private ArrayList<String> lstPuntosS=new ArrayList<String>();

    private ArrayAdapter dataComent , data;
    /**
     * Reassigned before each download; the listeners capture their own localFile and point, so
     * overwriting this field does not affect downloads already started.
     */
    private StorageReference mStorageRef;
    private GoogleMap mMap;


    SupportMapFragment mapFragment;
    /**
     * Passed on unchanged to the picker, point and comment screens.
     */
    private String UID;


    /**
     * Points in the order their thumbnail results arrived, paired by index with lstImagenes; the
     * list adapter and item clicks use this order.
     */
    ArrayList<Punto> olstPuntosAux=new ArrayList<Punto>();
    /**
     * One entry per olstPuntosAux item: an Imagenes with a 48x48 bitmap, an Imagenes with a null
     * bitmap after a failed download, or null when the point has no profile image.
     */
    final ArrayList<Imagenes> lstImagenes=new ArrayList<Imagenes>();
    /**
     * URLs from the most recent Imagenes node read; each read clears it before refilling, so the
     * reads for several points take turns with this one list.
     */
    private ArrayList<String> lstImagenesPunto=new ArrayList<String>();

    /**
     * Gallery bitmaps, appended as each 128x128 download finishes.
     */
    private ArrayList<FruitModel> imageModelArrayList = new ArrayList<>();
    private RecyclerView recyclerView;
    private FruitAdapter adapter;
    private String idruta;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mi_ruta);
        // The extras must carry "ruta" as a Serializable Ruta and "UID" as a String, since
        // cargarLayout and the queries read ruta straight away.
        Bundle bundle = this.getIntent().getExtras();
        ruta=(Ruta) bundle.getSerializable("ruta");
        UID= bundle.getString("UID");
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapMiRuta);
        // cargarLayout must run before the loaders: it binds lstPuntos, lstComentarios and
        // recyclerView, which their callbacks write to.
        cargarLayout();
        cargarPuntosContenidos();
        cargarComentarios();

        // The result is set to RESULT_OK at creation, so the calling activity receives OK, with an
        // Intent addressed to PedirPassword, whenever this screen finishes.
        Intent resultIntent = new Intent(this, PedirPassword.class);
        setResult(RESULT_OK,resultIntent);


    }




    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Markers come from olstPuntos, not olstPuntosAux, so every loaded point is drawn whether
        // or not its image download has finished. The map is cleared first, so each call draws
        // every point once.
        mMap.clear();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for(int i=0;i<olstPuntos.size();i++){
            LatLng ubicacionPunto = new LatLng(olstPuntos.get(i).getLatitud(), olstPuntos.get(i).getLongitud());
            Marker markerAux=mMap.addMarker(new MarkerOptions().position(ubicacionPunto).title(olstPuntos.get(i).getNombre()));
            LatLng position = markerAux.getPosition(); // Fetch the position of the marker
            builder.include(position);
        }
        // LatLngBounds.Builder.build throws when nothing was included, so the camera moves only
        // when there is at least one point; 120 is the padding in pixels kept around the bounds.
        if(olstPuntos.size()!=0) {
            LatLngBounds bounds = builder.build();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 120);
            mMap.moveCamera(cameraUpdate);
            mMap.animateCamera(cameraUpdate);
        }
    }


    /**
     * Reads Rutas for the child whose id equals the current route id, keeps it in ruta, then
     * reloads the points; the single-value listener fires once per call.
     */
    private void recargarRuta(){

        //RECUPERAMOS LA RUTA PQ HA TENIDO CAMBIOS
        ValueEventListener valueEventListener = new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // If several children share the id the last one wins; if none match, ruta keeps
                // its previous value and the points are reloaded anyway.
                for (DataSnapshot ds : snapshot.getChildren()){
                    ruta=ds.getValue(Ruta.class);

                }
                cargarPuntosContenidos();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        myRef= FirebaseDatabase.getInstance().getReference("Rutas/");
        myRef.orderByChild("id").equalTo(ruta.getId()).addListenerForSingleValueEvent(valueEventListener);



    }

    /**
     * Rebuilds the points list, the map and the gallery. The lists are cleared first so a reload
     * replaces entries instead of appending.
     */
    private void cargarPuntosContenidos(){
        lstPuntosS.clear();
        olstPuntos.clear();
        olstPuntosAux.clear();
        lstImagenes.clear();
        imageModelArrayList.clear();
        // The gallery adapter is told about the clear so the RecyclerView drops old bitmaps before
        // new ones arrive; adapter stays null until the first gallery image loads.
        if(adapter!=null) adapter.notifyDataSetChanged();
        //RECUPERAMOS EL CONTENIDO DE LA RUTA
        ValueEventListener valueEventListener = new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot ds : snapshot.getChildren()) {
                    Punto punto = ds.getValue(Punto.class);
                    olstPuntos.add(punto);
                    lstPuntosS.add(String.valueOf(punto.getNombre()));

                }
                    //AQUI CARGAR LAS IMAGENES DE CADA PUNTO

                cargarImagenesPuntos();


                // cargarImagenesPuntos runs only after olstPuntos is filled because it issues one
                // read per point in it. This loop then starts one thumbnail download per point
                // with a profile image, and the order in which results arrive, not loop order,
                // decides positions in olstPuntosAux.
                for(int i=0;i<olstPuntos.size();i++){
                    if(olstPuntos.get(i).getImagenperfil()!=null) {
                        mStorageRef = FirebaseStorage.getInstance().getReferenceFromUrl(olstPuntos.get(i).getImagenperfil());
                        try {
                            // sum is the total point count, captured so each callback can tell
                            // whether it delivered the last entry; with 3 points, the callback
                            // that brings olstPuntosAux to size 3 rebuilds the list and the map.
                            final int sum = olstPuntos.size();
                            final Punto puntoaux = olstPuntos.get(i);
                            final File localFile;


                            // A temporary file with suffix "jpg" receives the download; it is
                            // deleted in both the success and the failure listener.
                            localFile = File.createTempFile("images", "jpg");
                            mStorageRef.getFile(localFile)
                                    .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                        @Override
                                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                            // The image is decoded and scaled to 48x48 for the
                                            // list row; the file is then removed since only the
                                            // bitmap is kept.
                                            Bitmap bitmapG = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(localFile.getAbsolutePath()), 48, 48, false);
                                            localFile.delete();
                                            olstPuntosAux.add(puntoaux);
                                            lstImagenes.add(new Imagenes("", bitmapG));
                                            if (olstPuntosAux.size() == sum) {
                                                cargarLista();
                                                lanzarMapa();
                                            }


                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            localFile.delete();
                                            // Failure also adds one entry to each paired list,
                                            // with a null bitmap, so the count can still reach sum
                                            // when a download fails.
                                            olstPuntosAux.add(puntoaux);
                                            lstImagenes.add(new Imagenes("", null));
                                            if (olstPuntosAux.size() == sum) {
                                                cargarLista();
                                                lanzarMapa();
                                            }
                                        }
                                    });



                        } catch (IOException ew) {
                        }
                    }else{
                        // A point with no profile image is added at once with a null thumbnail,
                        // and the list and map are refreshed for it, so they show the points
                        // collected so far.
                        olstPuntosAux.add(olstPuntos.get(i));
                        lstImagenes.add(null);
                        lanzarMapa();
                        cargarLista();
                        if (olstPuntosAux.size() == olstPuntos.size()) {
                            cargarLista();
                            lanzarMapa();
                        }
                    }


                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        // Points are matched on their nested PerteneceA/<route id>/idruta child equal to the route
        // id, so only points linked to this route come back.
        myRef= FirebaseDatabase.getInstance().getReference("Puntos/");
        myRef.orderByChild("PerteneceA/"+ruta.getId()+"/idruta").equalTo(ruta.getId()).addListenerForSingleValueEvent(valueEventListener);

    }

    /**
     * Reads each point's Imagenes child, a set of Storage URLs, and downloads each URL into the
     * gallery. One listener instance serves every per-point read, and each callback works only on
     * the URLs of the node it received.
     */
    private void cargarImagenesPuntos() {

        ValueEventListener valueEventListener = new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                lstImagenesPunto.clear();
                for (DataSnapshot ds : snapshot.getChildren()) {
                    String url = ds.getValue(String.class);
                    lstImagenesPunto.add(url);

                }
                //AQUI CARGAR LAS IMAGENES DE CADA PUNTO


                for (int i = 0; i < lstImagenesPunto.size(); i++) {
                    mStorageRef = FirebaseStorage.getInstance().getReferenceFromUrl(lstImagenesPunto.get(i));
                    try {
                        final File localFile;

                        localFile = File.createTempFile("images", "jpg");
                        mStorageRef.getFile(localFile)
                                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                        // Each gallery image is scaled to 128x128; a new
                                        // FruitAdapter and horizontal LinearLayoutManager are set
                                        // on every arrival, so the RecyclerView shows the whole
                                        // imageModelArrayList and adapter is non-null for the next
                                        // clear.
                                        Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(localFile.getAbsolutePath()), 128, 128, false);
                                        localFile.delete();
                                        FruitModel imageModel = new FruitModel();
                                        imageModel.setBitmap(bitmap);
                                        imageModelArrayList.add(imageModel);
                                        adapter = new FruitAdapter(getBaseContext(), imageModelArrayList);
                                        recyclerView.setAdapter(adapter);
                                        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        // A failed download only removes the temporary file, and
                                        // that image is left out of the gallery.
                                        localFile.delete();
                                    }
                                });
                    } catch (IOException ew) {
                    }


                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        // myRefComent is overwritten for each point, ending on the last point's path; the reads
        // already started are unaffected.
        for(int i=0;i<olstPuntos.size();i++) {
            myRefComent = FirebaseDatabase.getInstance().getReference("Puntos/" + olstPuntos.get(i).getId() + "/Imagenes/");
            myRefComent.addListenerForSingleValueEvent(valueEventListener);
        }
    }

    /**
     * Builds a new PuntoAdapter over olstPuntosAux and lstImagenes, which must stay index-aligned;
     * each call shows the entries collected at that moment.
     */
    private void cargarLista(){
        PuntoAdapter adapter1 = new PuntoAdapter(getBaseContext(),R.layout.layout_punto,olstPuntosAux,lstImagenes);
        lstPuntos.setAdapter(adapter1);
    }

    /**
     * Reads the Comentarios node under the route owner's user entry, taken from ruta.getUID()
     * rather than the viewer's UID, and lists each comment's text. It is called from onCreate and
     * its lists are never cleared here.
     */
    private void cargarComentarios(){
        //RECUPERAMOS LOS COMENTARIOS DE LA USUARIOS
        ValueEventListener valueEventListener = new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot ds : snapshot.getChildren()) {
                    Comentario comentario = ds.getValue(Comentario.class);
                    olstComentarios.add(comentario);
                    // String.valueOf turns a missing comment text into the string "null" instead
                    // of failing.
                    lstComentariosS.add(String.valueOf(comentario.getComentario()));

                }

                dataComent = new ArrayAdapter(getApplicationContext(), android.R.layout.simple_list_item_1, lstComentariosS);
                lstComentarios.setAdapter(dataComent);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        myRefComent= FirebaseDatabase.getInstance().getReference("Usuarios/" +ruta.getUID()+"/Rutas/"+ruta.getId()+"/Comentarios/");
        myRefComent.addListenerForSingleValueEvent(valueEventListener);

    }


    public void lanzarMapa(){
        // Each call triggers onMapReady again, which redraws the markers for every point in
        // olstPuntos.
        mapFragment.getMapAsync(MiRuta.this);
    }

    /**
     * Binds the views, fills in the route's name and description, and attaches the click handlers.
     */
    public void cargarLayout(){


        txtNombre = (TextView) findViewById(R.id.txtNombreMiRuta);
        txtDescripcion = (TextView) findViewById(R.id.txtDescripcionMiRuta);
        lstComentarios = (ListView) findViewById(R.id.lstComentariosRuta);
        lstPuntos = (ListView) findViewById(R.id.lstPuntosMiRuta);
        btnAñadirPunto = (Button) findViewById(R.id.btnAddRutaPunto);
        btnAñadirComentario = (Button) findViewById(R.id.btnAddComentarioRuta);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerImagenesRuta);

        txtNombre.setText(ruta.getNombre());
        txtDescripcion.setText(ruta.getDescripcion());

        //METODOS DE LOS BOTONES
        btnAñadirPunto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MiRuta.this, MisPuntos.class);
                Bundle bundle = new Bundle();
                bundle.putString("UID",UID);
                bundle.putSerializable("ruta",ruta);
                // The picker opens with "modoselec" true, the current olstPuntos and request code
                // 0, which onActivityResult checks.
                bundle.putBoolean("modoselec", true);
                bundle.putSerializable("puntos", olstPuntos);
                intent.putExtras(bundle);
                startActivityForResult(intent,0);
            }
        });

        lstPuntos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(MiRuta.this, MiPunto.class);
                Bundle bundle = new Bundle();
                // Position i indexes olstPuntosAux, the list the adapter was built on, not
                // olstPuntos, whose order can differ.
                bundle.putSerializable("punto", olstPuntosAux.get(i));
                bundle.putSerializable("UID",UID);
                intent.putExtras(bundle);
                startActivity(intent);

            }
        });

           btnAñadirComentario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startActivity is used without a result, so returning from the comment screen
                // does not refresh the comment list.
                Intent intent = new Intent(MiRuta.this, DejarComentario.class);
                Bundle bundle = new Bundle();
                bundle.putString("UID",UID);
                bundle.putSerializable("ruta", ruta);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });


    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker's request code with RESULT_OK reloads the route; a cancel leaves the
        // screen as it is.
        if(requestCode == 0) {
            if(resultCode == RESULT_OK){
                recargarRuta();
            }
        }
    }

}
