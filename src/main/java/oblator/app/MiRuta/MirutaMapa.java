/*
 * Shows one route's points as markers on a Google map and as rows in a list. It also lets the
 * route's owner add or unlink points, and lets other registered users ask to add one. onCreateView
 * wires the views, then cargarPuntosContenidos queries the Realtime Database for the route's
 * points and downloads each point's picture from Storage. Once every point has been handled, it
 * fills the list and requests the map, whose onMapReady draws one marker per point and frames them
 * with centrarMapa. olstPuntosAux, lstImagenes, markers and the list rows share one index, which
 * the click handlers use to move between list and map. An OK result to request code 0, or
 * unlinking a point, restarts the host activity so everything reloads.
 */
package oblator.app.MiRuta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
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
import oblator.app.Clases.Objetos.Ruta;
import oblator.app.Clases.PuntoAdapter;
import oblator.app.MiPunto.MiPunto;
import oblator.app.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements OnMapReadyCallback so lanzarMapa can pass this fragment to getMapAsync and receive
 * the map in onMapReady.
 */
public class MirutaMapa extends Fragment implements OnMapReadyCallback {

    /**
     * Comes from the three-argument constructor or, failing that, from getContext in onCreateView;
     * cargarLista builds the list adapter with it.
     */
    Context context;
    private ListView lstPuntos;
    private ImageView btnAñadirPunto,btnDondeEstoy, btnCentrarMapa;
    private LinearLayout lytCentrar,lytDonde,lytAñadir;
    /**
     * One dialog shared by several steps: cargarPuntosContenidos shows it, and the load callbacks,
     * lanzarMapa and centrarMapa close it.
     */
    private ProgressDialog progress;
    /**
     * Null until the first onMapReady; the touch and location handlers check it before use.
     */
    private GoogleMap mMap;
    private DatabaseReference myRef;
    private StorageReference mStorageRef;
    /**
     * Points in the order their loading finished, not the query order; entry i matches lstImagenes
     * i, markers i and list row i.
     */
    ArrayList<Punto> olstPuntosAux = new ArrayList<>();
    /**
     * Per point: null when it has no picture URL, an Imagenes with a null bitmap when the download
     * failed, otherwise a 72x72 bitmap.
     */
    final ArrayList<Imagenes> lstImagenes = new ArrayList<>();
    private ArrayList<String> lstImagenesPunto = new ArrayList<>();
    private ArrayList<FruitModel> imageModelArrayList = new ArrayList<>();
    private FruitAdapter adapter;
    private RecyclerView recyclerView;
    private ArrayList<Comentario> olstComentarios  = new ArrayList<Comentario>();
    private DatabaseReference myRefComent;
    /**
     * Raw query results in query order; used only to iterate and to know how many points must
     * finish before the list and map are built.
     */
    private ArrayList<Punto> olstPuntos  = new ArrayList<Punto>();
    /**
     * Rebuilt by onMapReady in olstPuntosAux order, so a list position indexes it directly.
     */
    final ArrayList<Marker> markers = new ArrayList<Marker>();
    /**
     * "Yo" markers added by dondeEstoy; kept across redraws, and centrarMapa(true) includes each
     * of their positions in the bounds.
     */
    final ArrayList<Marker> markersPosition = new ArrayList<Marker>();
    SupportMapFragment mapFragment;
    private FusedLocationProviderClient fusedLocationClient;
    LatLngBounds.Builder builder = new LatLngBounds.Builder();
    LatLngBounds.Builder builderAux = new LatLngBounds.Builder();

    /**
     * "invitado" marks a user without an account; comparing with ruta.getUID() tells whether the
     * current user owns the route.
     */
    private String UID;
    private Ruta ruta;

    /**
     * Needed so the framework can recreate the fragment; onCreateView then fills UID, ruta and
     * context.
     */
    public MirutaMapa(){

    }

    /**
     * The arguments are kept in fields. A fragment recreated through the empty constructor takes
     * UID and ruta from the arguments and its host as context in onCreateView.
     */
    @SuppressLint("ValidFragment")
    public MirutaMapa(String UID, Ruta ruta, Context c){
        this.UID =UID;
        this.ruta = ruta;
        this.context =c;
    }

    /**
     * The load started at the end runs asynchronously, and the map is requested only after every
     * point has finished loading, so mMap is still null when this returns.
     */
    @SuppressLint("MissingPermission")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View vista = inflater.inflate(R.layout.fragment_miruta2,container,false);
        // MiRuta2 puts "ruta" and "UID" in each page's arguments.
        ruta = (Ruta) getArguments().getSerializable("ruta");
        UID = getArguments().getString("UID");
        if(context == null) context = getContext();

        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapMiRuta3);
        progress= new ProgressDialog(getContext());

        cargarLayout(vista);
        cargarPuntosContenidos();

        return vista;
    }

    /**
     * Binds the list and buttons and installs their handlers; it must run before
     * cargarPuntosContenidos, whose callbacks set the list adapter.
     */
    public void cargarLayout(View view){
        lstPuntos=(ListView)view.findViewById(R.id.lstPuntosMiRuta3);
        btnAñadirPunto=(ImageView)view.findViewById(R.id.btnAddRutaPunto3);
        btnDondeEstoy =(ImageView)view.findViewById(R.id.btnDondeEstoy);
        btnCentrarMapa =(ImageView)view.findViewById(R.id.btnCentrarMapa);
        lytCentrar = view.findViewById(R.id.lytCentrarMapa);
        lytDonde = view.findViewById(R.id.lytDondeEstoy);
        lytAñadir = view.findViewById(R.id.lytAñadir);

        // The add button and the lytAñadir layout run the same three-way choice: guests get a
        // message, the owner goes straight to AgregarPunto, and anyone else gets the permission
        // dialog.
        btnAñadirPunto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!UID.equals("invitado")){

                    // The owner opens AgregarPunto in selection mode with invitado false and the
                    // current points. Request code 0 makes onActivityResult restart the screen on
                    // RESULT_OK.
                    if(UID.equals(ruta.getUID())){
                        Intent intent = new Intent(getContext(), AgregarPunto.class);
                        Bundle extras = new Bundle();
                        extras.putString("UID",UID);
                        extras.putSerializable("ruta",ruta);
                        extras.putBoolean("modoselec",true);
                        extras.putBoolean("invitado",false);
                        extras.putSerializable("puntos",olstPuntosAux);
                        intent.putExtras(extras);
                        startActivityForResult(intent,0);
                    }else{
                        // A registered user who is not the owner is asked first whether to request
                        // the owner's permission.
                        DialogFragment fragment= new MirutaMapa.añadirInvitado(UID,ruta,olstPuntosAux);
                        fragment.show(getChildFragmentManager(),"");
                    }
                }else{
                    Toast.makeText(getActivity(),"Debes estar registrado para introducir puntos.",Toast.LENGTH_LONG).show();
                }

            }
        });



        // The adapter is built on olstPuntosAux and the markers in the same order, so row i maps
        // to markers.get(i). For example, tapping the third row opens the info window of
        // markers.get(2) and zooms to level 15 on it.
        lstPuntos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                markers.get(position).showInfoWindow();
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(position).getPosition(), 15));
            }
        });

        // Only the owner gets the unlink dialog. Returning true consumes the long press in every
        // case, so the short-click handler does not also fire.
        lstPuntos.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if(ruta.getUID().equals(UID)){
                    Punto item = olstPuntosAux.get(position);
                    DialogFragment fragment= new borrarPunto(item,UID,ruta);
                    fragment.show(getChildFragmentManager(),"");
                }
                return true;
            }
        });

        // Gives the layout a pressed look: on ACTION_DOWN it sets the darker background, and on
        // ACTION_UP it restores it and acts. Returning true keeps the rest of the gesture,
        // including ACTION_UP, coming to this view.
        lytDonde.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    lytDonde.setBackgroundResource(R.drawable.fondo_lista_select_2);
                }else if(event.getAction()==MotionEvent.ACTION_UP){
                    lytDonde.setBackgroundResource(R.drawable.fondo_lista_select);
                    dondeEstoy();
                }
                return true;
            }
        });

        // Same pressed-look pattern; on release it redraws the map and frames all points again.
        lytCentrar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    lytCentrar.setBackgroundResource(R.drawable.fondo_lista_select_2);
                }else if(event.getAction()==MotionEvent.ACTION_UP){
                    lytCentrar.setBackgroundResource(R.drawable.fondo_lista_select);
                    // Re-running onMapReady redraws all markers and reframes the camera. It needs
                    // mMap, which is set only once the map has loaded (never for a route without
                    // points), so until then the touch does nothing.
                    if(mMap != null) onMapReady(mMap);
                }
                return true;
            }
        });

        // Same pressed-look pattern, running the same add-point choice as btnAñadirPunto.
        lytAñadir.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    lytAñadir.setBackgroundResource(R.drawable.fondo_lista_select_2);
                }else if(event.getAction()==MotionEvent.ACTION_UP){
                    lytAñadir.setBackgroundResource(R.drawable.fondo_lista_select);
                    if(!UID.equals("invitado")){

                        if(UID.equals(ruta.getUID())){
                            Intent intent = new Intent(getContext(), AgregarPunto.class);
                            Bundle extras = new Bundle();
                            extras.putString("UID",UID);
                            extras.putSerializable("ruta",ruta);
                            extras.putBoolean("modoselec",true);
                            extras.putBoolean("invitado",false);
                            extras.putSerializable("puntos",olstPuntosAux);
                            intent.putExtras(extras);
                            startActivityForResult(intent,0);
                        }else{
                            DialogFragment fragment= new MirutaMapa.añadirInvitado(UID,ruta,olstPuntosAux);
                            fragment.show(getChildFragmentManager(),"");
                        }
                    }else{
                        Toast.makeText(getActivity(),"Debes estar registrado para introducir puntos.",Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
        });

    }

    /**
     * Runs when getMapAsync delivers the map and again from the centre button. Clearing the map
     * and the marker list first means each call starts from nothing instead of stacking duplicate
     * markers; it also removes any "Yo" marker from the map.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
        mMap.clear();
        markers.clear();
        mMap.getUiSettings().setZoomControlsEnabled(true);
        // Adds one marker per point, in olstPuntosAux order, which keeps markers aligned with the
        // list.
        for (int i = 0; i <olstPuntosAux.size() ; i++) {
            LatLng ubicacionPunto = new LatLng(olstPuntosAux.get(i).getLatitud(), olstPuntosAux.get(i).getLongitud());
            // Points without a picture (null entry) and points whose download failed (null bitmap)
            // both get the default location icon.
            if(lstImagenes.get(i)!=null && lstImagenes.get(i).getImagen()!=null){
                Marker marker =mMap.addMarker(new MarkerOptions().position(ubicacionPunto).title(olstPuntosAux.get(i).getNombre()).icon(BitmapDescriptorFactory.fromBitmap(lstImagenes.get(i).getImagen())));
                markers.add(marker);
            }else {
                Marker marker =mMap.addMarker(new MarkerOptions().position(ubicacionPunto).title(olstPuntosAux.get(i).getNombre()).icon(BitmapDescriptorFactory.fromResource(R.drawable.location)));
                markers.add(marker);
            }
        }
        // Returning true consumes the tap, so the map skips its default of moving the camera to
        // the marker; the handler shows the info window itself instead.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // A linear search by marker id recovers the shared index, and setSelection scrolls
                // the list to that row.
                for (int i = 0; i < markers.size(); i++) {
                    Marker itemMarker = markers.get(i);
                    if (itemMarker.getId().equals(marker.getId())) {
                        marker.showInfoWindow();
                        lstPuntos.setSelection(i);
                        break;
                    }
                }

                return true;
            }
        });

        // Tapping an info window opens MiPunto for the matching point with request code 0, so an
        // OK result restarts this screen.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                for (int i = 0; i < markers.size(); i++) {
                    Marker mark = markers.get(i);
                    if (mark.getId().equals(marker.getId())) {
                        Intent intent = new Intent(getActivity(), MiPunto.class);
                        Bundle extras = new Bundle();
                        extras.putSerializable("punto",olstPuntosAux.get(i));
                        extras.putSerializable("UID",UID);
                        intent.putExtras(extras);
                        startActivityForResult(intent,0);
                    }
                }

            }
        });

        // Frames only the route's points, without the user's position.
        centrarMapa(false);
    }

    /**
     * Fits the camera to the markers, and also to markersPosition when posicion is true. With more
     * than one marker, it fits bounds with 100 px padding; for example, points at (40,-3) and
     * (41,-4) give bounds from (40,-4) to (41,-3). With exactly one marker, it zooms to 15 on that
     * point and ignores the user's position. With none, the camera stays put. In every case it
     * closes the progress dialog.
     */
    private void centrarMapa(boolean posicion){
        // A new builder on each call, so bounds from earlier calls do not carry over.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if(markers.size()>1){

            for (int i = 0; i<markers.size(); i++) {
                builder.include(markers.get(i).getPosition());
            }
            if(posicion){
                for (int i = 0; i<markersPosition.size(); i++) {
                    builder.include(markersPosition.get(i).getPosition());
                }
            }
            LatLngBounds bounds = builder.build();
            int padding = 100; // offset from edges of the map in pixels
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            mMap.moveCamera(cu);
            mMap.animateCamera(cu);
        }

        if(markers.size()==1){
            // olstPuntosAux.get(0) is the point behind markers.get(0), so this centres on the only
            // marker.
            LatLng ubicacionPunto = new LatLng(olstPuntosAux.get(0).getLatitud(), olstPuntosAux.get(0).getLongitud());
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ubicacionPunto, 15));
        }
        progress.dismiss();
    }

    /**
     * Shows the device's last known location as a "Yo" marker and reframes the camera to include
     * it along with the route's points.
     */
    public void dondeEstoy(){
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
        // Replaces the field, so centrarMapa closes this dialog once a location arrives; the
        // listeners below close it otherwise.
        progress = new ProgressDialog(getContext());
        progress.setMessage("Cargando mapa...");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(true);
        progress.setProgress(50);
        progress.show();

        // getLastLocation returns the cached fix rather than requesting a new one. Because the
        // listeners are tied to the activity, they are dropped if the activity stops before the
        // task completes.
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null, and
                        // mMap is null until the map has loaded; then the dialog just closes.
                        if (location != null && mMap != null) {
                            // Turns on the map's built-in my-location layer in addition to the
                            // custom "Yo" marker.
                            mMap.setMyLocationEnabled(true);
                            LatLng ubicacion = new LatLng(location.getLatitude(), location.getLongitude());
                            Bitmap marker = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.location2);
                            Marker posicion = mMap.addMarker(new MarkerOptions().position(ubicacion).title("Yo").icon(BitmapDescriptorFactory.fromBitmap(marker)));
                            markersPosition.add(posicion);
                            // Besides reframing, centrarMapa closes this method's dialog. With a
                            // single route point, the camera zooms on that point and not on the
                            // user.
                            centrarMapa(true);
                        }else {
                            progress.dismiss();
                        }
                    }
                }).addOnFailureListener(getActivity(), new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        progress.dismiss();
                        Toast.makeText(getActivity(), "Error", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Re-reads the route by id from "Rutas/", then reloads its points. If several children match,
     * the last one read wins; if none match, ruta keeps its old value. A cancelled read changes
     * nothing.
     */
    public void recargarRuta(){
        ValueEventListener checkRuta = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot snapshot: dataSnapshot.getChildren()){
                    ruta = snapshot.getValue(Ruta.class);
                }
                cargarPuntosContenidos();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

        };

        myRef = FirebaseDatabase.getInstance().getReference("Rutas/");
        myRef.orderByChild("id").equalTo(ruta.getId()).addListenerForSingleValueEvent(checkRuta);
    }

    /**
     * Clears every list first so that a reload starts empty. Shows the progress dialog, then runs
     * one query whose callback fills olstPuntosAux and lstImagenes and builds the list and map
     * once all points are done.
     */
    private void cargarPuntosContenidos(){
        olstPuntos.clear();
        olstPuntosAux.clear();
        lstImagenes.clear();
        markers.clear();
        ValueEventListener checkPunto = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot snapshot: dataSnapshot.getChildren()){
                    Punto punto = snapshot.getValue(Punto.class);
                    olstPuntos.add(punto);
                }
                // Each point is appended to olstPuntosAux and lstImagenes together, in one
                // callback, which keeps the two aligned. For example, if A and C have pictures and
                // B has none, B is appended during the loop, and the downloads finish afterwards
                // in any order, giving for instance [B, C, A]. The third append triggers
                // cargarLista and lanzarMapa.
                for (int i = 0 ; i<olstPuntos.size();i++){
                    if(olstPuntos.get(i).getImagenperfil()!=null ) {
                        // Builds a Storage reference from the full picture URL kept on the point.
                        mStorageRef = FirebaseStorage.getInstance().getReferenceFromUrl(olstPuntos.get(i).getImagenperfil());
                        try {
                            // Captured as final, so the asynchronous callbacks know how many
                            // points must finish.
                            final int sumatoria = olstPuntos.size();
                            final Punto puntoaux = olstPuntos.get(i);
                            // Each download gets its own temporary file, which is deleted after
                            // decoding or on failure.
                            final File localFile = File.createTempFile("images", "jpg");
                            mStorageRef.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                    Bitmap ImageBitmap =  BitmapFactory.decodeFile(localFile.getAbsolutePath());
                                    localFile.delete();
                                    // Scales the picture to 72x72 without filtering, the size used
                                    // for the marker icon and the list row.
                                    Bitmap imageDirecto = Bitmap.createScaledBitmap(ImageBitmap, 72,72, false);

                                    olstPuntosAux.add(puntoaux);
                                    lstImagenes.add(new Imagenes("",imageDirecto));
                                    if(olstPuntosAux.size()==sumatoria){
                                        cargarLista();
                                        lanzarMapa();
                                        progress.dismiss();
                                    }
                                }
                            })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception exception) {
                                            // A failed download still adds its point, with a null
                                            // bitmap, so the count can reach the total and the
                                            // point falls back to the default icon.
                                            localFile.delete();
                                            olstPuntosAux.add(puntoaux);
                                            lstImagenes.add(new Imagenes("",null));
                                            if(olstPuntosAux.size()==sumatoria){
                                                cargarLista();
                                                lanzarMapa();
                                                progress.dismiss();
                                            }
                                        }
                                    });
                        } catch (IOException e) {

                        }
                    }else {
                        // Points without a picture are added at once, during the loop.
                        olstPuntosAux.add(olstPuntos.get(i));
                        lstImagenes.add(null);
                        if(olstPuntosAux.size()==olstPuntos.size()){
                            cargarLista();
                            lanzarMapa();
                            progress.dismiss();
                        }
                    }
                }
                // With no points, nothing ever requests the map, so only the dialog is closed and
                // mMap stays null.
                if(olstPuntos.size()==0)
                    progress.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progress.dismiss();
            }

        };

        progress.setMessage("Cargando ruta...");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(true);
        progress.setProgress(50);
        progress.show();
        // Finds points linked to this route: each has a child PerteneceA/<route id>/idruta equal
        // to the route id. For route 7, it orders by "PerteneceA/7/idruta" and matches 7.
        // borrarPunto removes exactly that PerteneceA/<route id> node, which drops the point from
        // this query.
        myRef = FirebaseDatabase.getInstance().getReference("Puntos/");
        myRef.orderByChild("PerteneceA/"+ruta.getId()+"/idruta").equalTo(ruta.getId()).addListenerForSingleValueEvent(checkPunto);

    }

    /**
     * Gives the adapter both aligned lists, so row i shows point i with its picture.
     */
    private void cargarLista(){
        PuntoAdapter adapter = new PuntoAdapter(context,R.layout.layout_punto, olstPuntosAux, lstImagenes);
        lstPuntos.setAdapter(adapter);
    }

    /**
     * Each getMapAsync call leads to one onMapReady call with this fragment as the callback, which
     * redraws the markers from scratch.
     */
    public void lanzarMapa(){
        progress.dismiss();
        mapFragment.getMapAsync(this);
    }

    /**
     * Request code 0 is used when launching both AgregarPunto and MiPunto. On RESULT_OK, the host
     * activity is finished and started again with its own intent, with no transition animations,
     * so this fragment reloads from the database. Any other result leaves the screen as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode== 0){
            if (resultCode== Activity.RESULT_OK){
                Intent intent = getActivity().getIntent();
                getActivity().overridePendingTransition(0, 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                getActivity().finish();
                getActivity().overridePendingTransition(0, 0);
                startActivity(intent);
            }
        }
    }

    /**
     * Confirmation shown to a registered user who does not own the route. Answering yes opens
     * AgregarPunto in selection mode with invitado true and the route's current points.
     */
    public static class añadirInvitado extends DialogFragment {
        private Ruta ruta;
        private String UID;
        private ArrayList<Punto> olstPuntosAux;

        /**
         * Used when the system recreates the dialog; onCreateDialog then reads every value from
         * the arguments.
         */
        public añadirInvitado(){
        }

        /** Also stored as arguments, so the dialog the system recreates has them too. */
        public añadirInvitado(String UID, Ruta ruta,ArrayList<Punto> olstPuntosAux){
            this.ruta=ruta;
            this.UID=UID;
            this.olstPuntosAux=olstPuntosAux;
            Bundle bundle = new Bundle();
            bundle.putString("UID",UID);
            bundle.putSerializable("ruta",ruta);
            bundle.putSerializable("puntos",olstPuntosAux);
            setArguments(bundle);
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Reads the arguments instead of the fields, so a recreated dialog, whose fields are
            // empty, still has its data.
            UID = getArguments().getString("UID");
            ruta = (Ruta) getArguments().getSerializable("ruta");
            olstPuntosAux = (ArrayList<Punto>) getArguments().getSerializable("puntos");
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("¿Quieres pedir permiso al propietario de la ruta para añadir un punto a la ruta \""+ruta.getNombre()+"\"?")
                    .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            Intent intent = new Intent(getContext(), AgregarPunto.class);
                            Bundle extras = new Bundle();
                            extras.putString("UID",UID);
                            extras.putSerializable("ruta",ruta);
                            extras.putBoolean("modoselec",true);
                            extras.putBoolean("invitado",true);
                            extras.putSerializable("puntos",olstPuntosAux);

                            intent.putExtras(extras);
                            startActivityForResult(intent,0);

                        }
                    })
                    .setNegativeButton("No.", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();

        }

    }

    /**
     * Confirmation shown to the route's owner before unlinking one point from the route.
     */
    public static class borrarPunto extends DialogFragment {
        private Punto punto;
        private Ruta ruta;
        private int pos;


        public borrarPunto(){
        }

        /** Also stored as arguments, so the dialog the system recreates has them too. */
        public borrarPunto(Punto punto, String UID,Ruta ruta){
            this.punto=punto;
            this.ruta=ruta;
            Bundle bundle = new Bundle();
            bundle.putSerializable("punto",punto);
            bundle.putSerializable("ruta",ruta);
            setArguments(bundle);
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Taken from the arguments for the same reason as in añadirInvitado, so the dialog
            // still works after recreation.
            punto = (Punto) getArguments().getSerializable("punto");
            ruta = (Ruta) getArguments().getSerializable("ruta");
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("¿Quieres borrar el punto \""+punto.getNombre()+"\" de la ruta \""+ruta.getNombre()+"\"?")
                    .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Removes only the Puntos/<point id>/PerteneceA/<route id> node. For
                            // example, point 12 in route 7 loses Puntos/12/PerteneceA/7. The point
                            // itself stays in the database but no longer matches
                            // cargarPuntosContenidos's query for this route.
                            FirebaseDatabase.getInstance().getReference()
                                    .child("Puntos")
                                    .child(String.valueOf(punto.getId()))
                                    .child("PerteneceA")
                                    .child(String.valueOf(ruta.getId()))
                                    .removeValue();
                            Toast.makeText(getContext(),"Punto borrado de ruta",Toast.LENGTH_LONG).show();

                            // Restarts the host activity without animations, the same way
                            // onActivityResult does, so the list and map reload without the
                            // unlinked point.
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
                            // User cancelled the dialog
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();

        }

    }
}
