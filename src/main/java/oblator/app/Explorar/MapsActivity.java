/*
 * Shows routes stored under the Firebase Realtime Database node Rutas as markers on a Google map
 * around the device and lets the user open one of them. On start, the last known location is
 * reverse-geocoded to a country name, and that name drives the first query in cargarRutas. Filter
 * results from Filtros (request 0) replace the country, region and section values and rerun that
 * query, while a hashtag from BuscarHashTag (request 1) goes to buscarHashtag instead. cargarRutas
 * downloads an icon for each matching route from Firebase Storage. Only when every filtered route
 * has an icon or a failed download does it call lanzarMapa, whose callback onMapReady draws the
 * markers. olstRutaAux and lstImagenes are appended in pairs and read by the same index, and
 * markers is rebuilt in that order, so index i in all three refers to the same route.
 */
package oblator.app.Explorar;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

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
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import oblator.app.Clases.Objetos.Imagenes;
import oblator.app.Clases.Objetos.Ruta;
import oblator.app.MiRuta.MiRuta2;
import oblator.app.Popups.PedirPassword;
import oblator.app.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

  /**
   * Null until the first onMapReady; cargarRutas checks it so a later load can redraw directly on
   * the existing map.
   */
  private GoogleMap mMap;
  SupportMapFragment mapFragment;
  private StorageReference mStorageRef;
  /**
   * Icon for the route at the same index of olstRutaAux; a null bitmap makes onMapReady draw the
   * default pin instead.
   */
  final ArrayList<Imagenes> lstImagenes = new ArrayList<>();
  /**
   * Reassigned by buscarHashtag and cargarRutas to whichever node they query, so its value depends
   * on the last call.
   */
  private DatabaseReference myRef;
  private FusedLocationProviderClient fusedLocationClient;
  private String UID;
  ImageView btnBuscarHashtag,btnFiltros;
  LinearLayout lytBusqueda;
  LinearLayout lytFiltros;
  TextView txtpais,txtregion,txtseccion,txtsubseccion;
  LinearLayout lytPais,lytRegion,lytSeccion,lytSubseccion;

  //Datos del dispositivo
  double latitudInicial,longitudInicial;

  //ArrayList para control de las rutas descargadas y para centrar el mapa.
  final ArrayList<Marker> markers = new ArrayList<>();
  /**
   * Every route returned by the latest query, before the local section filter is applied.
   */
  private ArrayList<Ruta> olstRutas=new ArrayList<>();
  /**
   * Routes whose icon is resolved, in the order downloads finish rather than query order;
   * onMapReady places one marker per entry.
   */
  private ArrayList<Ruta> olstRutaAux=new ArrayList<>();
  /**
   * Routes that passed the section or subsection filter; its size is the count cargarRutas waits
   * for before drawing.
   */
  private ArrayList<Ruta> olstRutasFiltradas=new ArrayList<>();

  /**
   * Replaced by a new dialog at each load; lanzarMapa, centrarMapa and the empty-result path
   * dismiss it.
   */
  ProgressDialog progress;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_maps);

    myRef = FirebaseDatabase.getInstance().getReference();
    Bundle bundle = getIntent().getExtras();
    // The launching intent must carry extras holding UID; it is passed on to every route screen
    // and to Filtros.
    UID= bundle.getString("UID");
    mMap=null;
    cargarLayout();
    // requestPermissions returns at once and the user's answer comes later, so the check that
    // follows sees only a permission already granted; otherwise a toast is shown and no location
    // or routes are loaded.
    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},  1);
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      Toast.makeText(this,"Sin permisos",Toast.LENGTH_LONG).show();
    }else {
      cargarPuntoInicial();
    }

  }





  private void cargarLayout() {
    // The fragment is only asked for its map in lanzarMapa, after routes have been loaded.
    mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

    btnBuscarHashtag=(ImageView)findViewById(R.id.btnBuscarHashtag);
    btnFiltros=(ImageView)findViewById(R.id.btnFiltros);
    txtpais=(TextView)findViewById(R.id.txtpais);
    txtregion=(TextView)findViewById(R.id.txtregion);
    txtseccion=(TextView)findViewById(R.id.txtseccion);
    txtsubseccion=(TextView)findViewById(R.id.txtsubseccion);
    lytPais=(LinearLayout)findViewById(R.id.lytPais);
    lytRegion=(LinearLayout)findViewById(R.id.lytRegion);
    lytSeccion=(LinearLayout)findViewById(R.id.lytseccion);
    lytSubseccion=(LinearLayout)findViewById(R.id.lytsubseccion);
    lytFiltros =(LinearLayout)findViewById(R.id.lytFiltros);
    lytBusqueda=(LinearLayout)findViewById(R.id.lytHash);
    // The four filter tags start hidden; cargarEtiquetas shows the ones that have a value.
    lytPais.setVisibility(View.GONE);
    lytRegion.setVisibility(View.GONE);
    lytSeccion.setVisibility(View.GONE);
    lytSubseccion.setVisibility(View.GONE);


    // Returning true consumes the whole gesture, so ACTION_UP reaches this listener: DOWN shows
    // the pressed background, UP restores it and opens the hashtag search, whose result comes back
    // as request code 1.
    lytBusqueda.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN){
          lytBusqueda.setBackgroundResource(R.drawable.fondo_lista_select_2);
        }
        else if(event.getAction() ==MotionEvent.ACTION_UP){
          lytBusqueda.setBackgroundResource(R.drawable.fondo_lista_select);
          Intent i = new Intent(MapsActivity.this, BuscarHashTag.class);
          Bundle bundle = new Bundle();
          i.putExtras(bundle);
          startActivityForResult(i, 1);
        }
        return true;
      }
    });

    // Same pressed/released handling; on release Filtros is opened with UID and the current filter
    // values, and its result comes back as request code 0.
    lytFiltros.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN){
          lytFiltros.setBackgroundResource(R.drawable.fondo_lista_select_2);
        }
        else if(event.getAction() ==MotionEvent.ACTION_UP){
          lytFiltros.setBackgroundResource(R.drawable.fondo_lista_select);
          Intent i = new Intent(MapsActivity.this, Filtros.class);
          Bundle bundle = new Bundle();
          bundle.putString("UID", UID);
          bundle.putString("nombrepais", nombrepais);
          bundle.putString("nombreregion", nombreregion);
          bundle.putString("idseccion", idseccion);
          bundle.putString("idsubseccion", idsubseccion);
          i.putExtras(bundle);
          startActivityForResult(i, 0);
        }
        return true;
      }
    });


  }

  /**
   * Queries Rutas for children whose hashtag equals the argument; if several match, the loop keeps
   * the last one. No match leaves ruta null and shows a toast. A route with visibilidad 2 owned by
   * another user goes through PedirPassword; any other match opens MiRuta2 directly. Database
   * errors are ignored.
   */
  private void buscarHashtag(String Hashtag) {
    ValueEventListener postListener = new ValueEventListener() {
      // Held by this listener instance, which is created per search, so each search starts from
      // null.
      private Ruta ruta;

      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        for (DataSnapshot s : dataSnapshot.getChildren()){
          ruta = s.getValue(Ruta.class);
        }
        if(ruta==null){
          Toast.makeText(getBaseContext(), "No encontrado ", Toast.LENGTH_LONG).show();
        }else{
          if(ruta.getVisibilidad()==2 && !ruta.getUID().equals(UID)){
            Intent i = new Intent(MapsActivity.this, PedirPassword.class);
            Bundle b = new Bundle();
            b.putSerializable("ruta", ruta);
            b.putSerializable("UID", UID);
            i.putExtras(b);
            // Request code 2 has no case in onActivityResult: a wrong password only returns here.
            startActivityForResult(i, 2);
          }else{
            Intent i = new Intent(MapsActivity.this, MiRuta2.class);
            Bundle b = new Bundle();
            b.putSerializable("ruta", ruta);
            b.putSerializable("UID", UID);
            i.putExtras(b);
            startActivity(i);
          }


        }
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
      }
    };
    myRef=FirebaseDatabase.getInstance().getReference("Rutas");
    myRef.orderByChild("hashtag").equalTo(Hashtag).addListenerForSingleValueEvent(postListener);

  }


  //Cargar punto inicial
  private void cargarPuntoInicial(){
    // Shows an indeterminate dialog, then asks for the last known location; if that comes back
    // null nothing follows and the dialog stays up.
    fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    progress = new ProgressDialog(this);
    progress.setMessage("Buscándote...");
    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progress.setIndeterminate(true);
    progress.setProgress(50);
    progress.show();

    fusedLocationClient.getLastLocation()
            .addOnSuccessListener(this, new OnSuccessListener<Location>() {
              @Override
              public void onSuccess(Location location) {
                // Got last known location. In some rare situations this can be null.
                if (location != null) {
                  latitudInicial=location.getLatitude();
                  longitudInicial=location.getLongitude();
                  // Region is cleared so cargarRutas queries by country; if getPais fails it
                  // returns "", and then every route is read.
                  nombreregion="";
                  nombrepais=getPais(latitudInicial, longitudInicial,getBaseContext());
                  progress.setMessage("Cargando mapa...");
                  cargarEtiquetas();
                  cargarRutas(true);
                }

              }
            });
  }

  /**
   * getMapAsync calls onMapReady once the map is available, on each call, so every completed load
   * redraws.
   */
  private void lanzarMapa() {
    progress.dismiss();
    mapFragment.getMapAsync(this);
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    // onMapReady can run twice per load, from getMapAsync and directly from cargarRutas; clearing
    // the map and the markers list first keeps markers from being duplicated.
    mMap = googleMap;
    mMap.clear();
    // Showing the device location requires the fine location permission, so it is shown only when
    // that permission is granted.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      mMap.setMyLocationEnabled(true);
    }

    markers.clear();
    // The device position stays as the camera target only when no marker is drawn; centrarMapa
    // replaces it for one or more.
    LatLng posicionActual = new LatLng(latitudInicial, longitudInicial);
    for (int i=0; i<olstRutaAux.size();i++){
      LatLng ubicacionRuta = new LatLng(olstRutaAux.get(i).getLatitudmedia(), olstRutaAux.get(i).getLongitudmedia());
      Marker marcasAux=mMap.addMarker(new MarkerOptions().position(ubicacionRuta).title(olstRutaAux.get(i).getNombre()).snippet(olstRutaAux.get(i).getDescripcion()));
      // A route without a downloaded icon gets the location drawable scaled to 64x64, the same
      // size as downloaded icons.
      if(lstImagenes.get(i).getImagen()!=null){
        marcasAux.setIcon(BitmapDescriptorFactory.fromBitmap(lstImagenes.get(i).getImagen()));
      }else{
      Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.location);
        Bitmap scaled = Bitmap.createScaledBitmap(bm, 64, 64, false);
        marcasAux.setIcon(BitmapDescriptorFactory.fromBitmap(scaled));
      }
      markers.add(marcasAux);
    }
      mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(posicionActual, 15.0f));

      // Returning true stops the map's default click handling, so the camera does not move; only
      // the info window opens.
      mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
          for(int i=0;i<markers.size();i++){
            if(markers.get(i).getId().equals(marker.getId())){
              marker.showInfoWindow();
            }
          }
          return(true);
        }
      });

      mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
          // The index found in markers is also the route's index in olstRutaAux, because both were
          // filled in the same loop of onMapReady.
          for(int i=0;i<markers.size();i++){
            if(markers.get(i).getId().equals(marker.getId())){
              Intent i2 = new Intent(MapsActivity.this, MiRuta2.class);
              Bundle b = new Bundle();
              b.putSerializable("ruta", olstRutaAux.get(i));
              b.putSerializable("UID", UID);
              i2.putExtras(b);
              startActivity(i2);
            }
          }
        }
      });
      centrarMapa(false);
    }


  // Para controlar los limites del mapa en función de la distancia de los puntos de interés de nuestra ruta.
  private void centrarMapa(boolean soloruta) {
    // With two or more markers the camera fits all of them with 180 px padding; with one it zooms
    // to 15 on that route; with none it stays where onMapReady put it. The dialog is dismissed in
    // every case.
    LatLngBounds.Builder builder = new LatLngBounds.Builder();
    if (markers.size() > 1) {
      for (int i = 0; i < markers.size(); i++) {
        builder.include(markers.get(i).getPosition());
      }
      LatLngBounds bounds = builder.build();
      int padding = 180; // offset from edges of the map in pixels
      CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
      mMap.moveCamera(cu);
      mMap.animateCamera(cu);

    }
    if(markers.size()==1){
      // Index 0 of olstRutaAux is the route of the single marker.
      LatLng ubicacionRuta = new LatLng(olstRutaAux.get(0).getLatitudmedia(), olstRutaAux.get(0).getLongitudmedia());
      mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ubicacionRuta, 15.0f));
    }
    progress.dismiss();
  }

  /**
   * Reverse-geocodes one result in the default locale and returns its sub-admin area. An empty
   * result list makes get(0) throw, which the catch turns into "". The address lines are joined
   * only for the log.
   */
  private static String getProvincia(double latitude, double longitude, Context context) {
    String cityName = "";
    Geocoder geocoder;

    geocoder = new Geocoder(context, Locale.getDefault());
    try {
      List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
      if (addresses != null) {
        Address returnedAddress = addresses.get(0);
        StringBuilder strReturnedAddress = new StringBuilder("");
        for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
          strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
        }
        cityName= addresses.get(0).getSubAdminArea();
        Log.w("My Current ion address", strReturnedAddress.toString());
      } else {
        Log.w("My Current tion address", "No Address returned!");
      }
    } catch (Exception e) {
      e.printStackTrace();
      Log.w("My Current loon address", "Canont get Address!");
    }
    return cityName;
  }

  /**
   * Returns the country name of the first geocoder result in the English locale, whatever the
   * device language; cargarRutas matches it verbatim against each route's pais child. On failure
   * or no result it returns "".
   */
  private static String getPais(double latitude, double longitude, Context context) {
    String cityName = "";
    Geocoder geocoder;

    geocoder = new Geocoder(context, Locale.forLanguageTag("EN"));
    try {
      List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
      if (addresses != null) {
        Address returnedAddress = addresses.get(0);
        StringBuilder strReturnedAddress = new StringBuilder("");
        for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
          strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
        }
        cityName= addresses.get(0).getCountryName();
        Log.w("My Current ion address", strReturnedAddress.toString());
      } else {
        Log.w("My Current tion address", "No Address returned!");
      }
    } catch (Exception e) {
      e.printStackTrace();
      Log.w("My Current loon address", "Canont get Address!");
    }
    return cityName;
  }


  /**
   * An empty string means "no filter": nombrepais and nombreregion choose the database query,
   * idseccion and idsubseccion filter locally, and the two nombre fields only feed the tag labels.
   */
  String nombrepais="";
  String nombreregion="";
  String idseccion="";
  String idsubseccion="";
  String nombreseccion=null;
  String nombresubseccion=null;

  private void cargarRutas(boolean buscarRegion) {

    ValueEventListener postListener = new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {

        // The lists were cleared before this query, so olstRutas holds only this result.
        for (DataSnapshot s : dataSnapshot.getChildren()){
          Ruta ruta = s.getValue(Ruta.class);
          olstRutas.add(ruta);
        }
        // Exactly one branch applies. With both ids empty, every route is kept; with only a
        // section set, getIdseccion is compared; with a subsection set, only getIdsubseccion is
        // compared. For example, section "a" and subsection "b" keep a route whose subsection is
        // "b", whatever its section.
        if(idseccion.equals("")){
          for(int i=0;i<olstRutas.size();i++){
            olstRutasFiltradas.add(olstRutas.get(i));
          }
        }

        if(!idseccion.equals("") && idsubseccion.equals("")){
          for(int i=0;i<olstRutas.size();i++){
            if(olstRutas.get(i).getIdseccion().equals(idseccion))
            olstRutasFiltradas.add(olstRutas.get(i));
          }
        }

        if(!idseccion.equals("") && !idsubseccion.equals("")){
          for(int i=0;i<olstRutas.size();i++){
            if(olstRutas.get(i).getIdsubseccion().equals(idsubseccion))
              olstRutasFiltradas.add(olstRutas.get(i));
          }
        }


        // With no results the map is still shown, just without markers; the loop below then does
        // nothing.
        if(olstRutasFiltradas.size()==0){
          progress.dismiss();
          Toast.makeText(MapsActivity.this,"Sin resultados!",Toast.LENGTH_LONG).show();
          lanzarMapa();
        }

        for (int i=0;i<olstRutasFiltradas.size();i++) {
          // Routes with an icon URL are counted when their download finishes; the others are
          // counted right away in the else branch.
          if(olstRutasFiltradas.get(i).getImagenperfil()!=null && !olstRutasFiltradas.get(i).getImagenperfil().equals("")   ) {
            mStorageRef= FirebaseStorage.getInstance().getReferenceFromUrl(olstRutasFiltradas.get(i).getImagenperfil());
            try {
              // total is captured now, because a later load can clear olstRutasFiltradas before
              // this download finishes.
              final int total = olstRutasFiltradas.size();
              final Ruta rutaAux=olstRutasFiltradas.get(i);
              final File localFile = File.createTempFile("images", "jpg");
              mStorageRef.getFile(localFile)
                      .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                          // Successfully downloaded data to local file
                          // A download from an earlier load, whose lists were cleared, is dropped.
                          if (!olstRutasFiltradas.contains(rutaAux)) return;
                          Bitmap myBitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
                          // Scaled to 64x64, matching the default pin size used in onMapReady.
                          Bitmap scaled = Bitmap.createScaledBitmap(myBitmap, 64, 64, false);
                          olstRutaAux.add(rutaAux);
                          lstImagenes.add(new Imagenes("",scaled));
                          // The map is drawn once, when the last route is counted. For 3 routes,
                          // two with icons and one without, the iconless route counts first (size
                          // 1) and drawing happens when the second download ends (size 3).
                          if (olstRutaAux.size()==total){
                            lanzarMapa();
                            // If a map exists from an earlier load, it is redrawn at once as well
                            // as through getMapAsync.
                            if(mMap!=null){
                              onMapReady(mMap);
                            }
                          }
                        }
                      }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                  // Handle failed download
                  if (!olstRutasFiltradas.contains(rutaAux)) return;
                  // A failed download still counts, with a null icon; otherwise the count would
                  // never reach total and the map would not be drawn.
                  olstRutaAux.add(rutaAux);
                  lstImagenes.add(new Imagenes("",null));
                  if(olstRutaAux.size()==total){
                    lanzarMapa();
                    if(mMap!=null){
                      onMapReady(mMap);
                    }
                  }

                }
              });
            } catch (IOException e) {

            }
          }else{
            olstRutaAux.add(olstRutasFiltradas.get(i));
            lstImagenes.add(new Imagenes("", null));
            if(olstRutaAux.size()==olstRutasFiltradas.size()){
              lanzarMapa();
              if(mMap!=null){
                onMapReady(mMap);
              }
            }
          }
        }
      }
      @Override
      public void onCancelled(DatabaseError databaseError) {

      }
    };
    // Resets the shared reference to the route root before building the query.
    myRef=FirebaseDatabase.getInstance().getReference("Rutas/");
    // The lists are emptied before querying, so a new filter keeps no routes or icons from the
    // previous load; its pending downloads find their route gone from olstRutasFiltradas.
    olstRutas.clear();
    olstRutaAux.clear();
    olstRutasFiltradas.clear();
    lstImagenes.clear();
    Query myRefValue=myRef;
    // A region, when set, takes priority over the country. The country query applies only when no
    // region is set. With neither set, all routes are read.
    if(!nombreregion.equals("")){
      myRefValue=myRef.orderByChild("region").equalTo(nombreregion);
    }
    if(!nombrepais.equals("")&&nombreregion.equals("")){
      myRefValue=myRef.orderByChild("pais").equalTo(nombrepais);
    }
    // A single read: later database changes do not update the map until another load.
    myRefValue.addListenerForSingleValueEvent(postListener);

  }

  /**
   * Reverse-geocodes one result with this activity's locale and returns its sub-admin area, or ""
   * on any failure.
   */
  private String getCompleteAddressString(double latitude, double longitude) {
    String cityName = "";
    Geocoder geocoder;

    geocoder = new Geocoder(this, Locale.getDefault());
    try {
      List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
      if (addresses != null) {
        Address returnedAddress = addresses.get(0);
        StringBuilder strReturnedAddress = new StringBuilder("");
        for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
          strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
        }
        cityName= addresses.get(0).getSubAdminArea();
        Log.w("My Current ion address", strReturnedAddress.toString());
      } else {
        Log.w("My Current tion address", "No Address returned!");
      }
    } catch (Exception e) {
      e.printStackTrace();
      Log.w("My Current loon address", "Canont get Address!");
    }
    return cityName;
  }


  /**
   * Each tag is shown with a "#" prefix when its value is non-null and non-empty, e.g. "Spain"
   * becomes "#Spain"; otherwise it is hidden. The null checks matter because the section names
   * start null.
   */
  private void cargarEtiquetas() {
    if(nombreregion!=null && !nombreregion.equals("")){
      txtregion.setText("#"+ nombreregion);
      lytRegion.setVisibility(View.VISIBLE);
    }else {
      lytRegion.setVisibility(View.GONE);
    }
    if(nombrepais!=null && !nombrepais.equals("")){
      txtpais.setText("#"+ nombrepais);
      lytPais.setVisibility(View.VISIBLE);
    }else {
    lytPais.setVisibility(View.GONE);
    }
    if(nombreseccion!=null && !nombreseccion.equals("")){
      txtseccion.setText("#"+ nombreseccion);
      lytSeccion.setVisibility(View.VISIBLE);
    }else {
    lytSeccion.setVisibility(View.GONE);
    }
    if(nombresubseccion!=null && !nombresubseccion.equals("")){
      txtsubseccion.setText("#"+ nombresubseccion);
      lytSubseccion.setVisibility(View.VISIBLE);
    }else {
    lytSubseccion.setVisibility(View.GONE);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    switch(requestCode)
    {
      case (0) :
        if (resultCode ==  RESULT_OK)
        {
          // All six filter values are replaced together, then routes reload behind a fresh dialog,
          // since the earlier one was dismissed.
          Bundle bundle = data.getExtras();
          nombrepais=bundle.getString("pais");
          nombreregion=bundle.getString("region");
          idseccion=bundle.getString("seccion");
          idsubseccion=bundle.getString("subseccion");
          nombreseccion=bundle.getString("nombreseccion");
          nombresubseccion=bundle.getString("nombresubseccion");
          cargarEtiquetas();
          progress = new ProgressDialog(this);
          progress.setMessage("Cargando mapa...");
          progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
          progress.setIndeterminate(true);
          progress.setProgress(50);
          progress.show();
          cargarRutas(false);

        }
        break;
      case (1) :
        if (resultCode ==  RESULT_OK)
        {
          Bundle bundle = data.getExtras();
          String hashtag = bundle.getString("hashtag");
          // The hashtag only opens a route screen; the map and its filters are left as they are.
          buscarHashtag(hashtag);

        }
        break;
    }

  }


}
