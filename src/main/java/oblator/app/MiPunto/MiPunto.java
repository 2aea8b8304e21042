/*
 * Shows one point passed in the launching intent: its name as the action bar title, its
 * description, a map marker, a horizontal strip of images and a list of comments, read from the
 * Firebase Realtime Database under Puntos/<id> with image files from Firebase Storage. onCreate
 * reads the extras and then starts the marker, image and comment loads, each asynchronous. The map
 * is requested only after the marker image download succeeds or fails, so onMapReady can read
 * Imagenpunto. When the signed-in UID matches the point's UID, a menu lets the user pick a gallery
 * image, which is uploaded and listed under the point, or open an edit screen. onActivityResult
 * handles results by request code: 0 for a picked image, 1 for a new comment, 2 for an edited
 * point.
 */
package oblator.app.MiPunto;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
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
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import oblator.app.Clases.ComentarioAdapter;
import oblator.app.Clases.FruitAdapter;
import oblator.app.Clases.Objetos.Comentario;
import oblator.app.Clases.Objetos.FruitModel;
import oblator.app.Clases.Objetos.Imagenes;
import oblator.app.Clases.Objetos.PerteneceA;
import oblator.app.Clases.Objetos.Punto;
import oblator.app.MiRuta.MirutaMapa;
import oblator.app.Popups.DejarComentario;
import oblator.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MiPunto extends AppCompatActivity implements OnMapReadyCallback {

    private GoogleMap mMap;
    private ListView lstRutas,lstComentarios;
    private Button btnAñadiraRuta;
    private ImageView btnAñadirComentario, btnEditarPunto, image;
    private TextView txtDescripcion, txtNombre;
    /**
     * Taken from the "punto" extra in onCreate. It is replaced by the edited copy when request
     * code 2 returns RESULT_OK.
     */
    private Punto punto;
    private Marker marker;
    /**
     * myRef is the database root, used when an uploaded image URL is stored. myRefComent is
     * reassigned by both the comment load and the image load, so it holds whichever query path was
     * set last.
     */
    private DatabaseReference myRef,myRefComent;

    /**
     * olstComentarios holds every comment read. olstComentariosAux holds them in the order their
     * image step finished and stays index-aligned with lstImagenesComentario, which the adapter
     * reads in parallel.
     */
    private ArrayList<Comentario> olstComentarios = new ArrayList<Comentario>();
    private ArrayList<Comentario> olstComentariosAux = new ArrayList<Comentario>();
    private ArrayList<PerteneceA> olstPertenece = new ArrayList<PerteneceA>();
    private ArrayAdapter data;
    private ArrayAdapter dataComent;
    private ArrayList<String> lstComentariosS = new ArrayList<String>();
    private ArrayList<String> lstPerteneceA = new ArrayList<String>();
    /**
     * Storage URLs read from Puntos/<id>/Imagenes. The current count is the target that ends the
     * image progress display.
     */
    private ArrayList<String> lstImagenes = new ArrayList<String>();
    /**
     * Records the storage path of each image uploaded from this activity.
     */
    private ArrayList<String> lstImagenesNuevas = new ArrayList<String>();
    private StorageReference mStorageRef;
    private String UID;
    /**
     * The 128x128 marker icon, or null when the default location icon must be used.
     */
    private Imagenes Imagenpunto;
    final ArrayList<Imagenes> lstImagenesComentario = new ArrayList<>();
    private  ProgressDialog progress;
    private RecyclerView recyclerView,recyclerCargando;
    private ArrayList<FruitModel> imageModelArrayList = new ArrayList<>();
    private ArrayList<FruitModel> imageModelArrayListComent = new ArrayList<>();
    private ArrayList<FruitModel> imageModelArrayListAux = new ArrayList<>();
    /**
     * Counts the image downloads that failed in the current load. cargarImagenes resets it so the
     * completion check starts from zero.
     */
    private int imagenesFallidas;
    private FruitAdapter adapter;
    private LinearLayout lytImagenes;

    private ProgressBar progressBar;
    private LinearLayout layoutDescripcion;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mi_punto);
        myRef = FirebaseDatabase.getInstance().getReference();
        // The launching intent must carry the "punto" (a Serializable Punto) and "UID" extras. If
        // there are no extras, getExtras returns null and the next line throws.
        Bundle bundle = this.getIntent().getExtras();
        punto = (Punto) bundle.getSerializable("punto");
        UID = bundle.getString("UID");

        // Must be assigned before cargarMarker, because a point without an image URL calls
        // lanzarMapa synchronously from there.
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapMiPunto);
        // The views are looked up first because the asynchronous loads below write to progressBar,
        // recyclerView and lstComentarios from their callbacks.
        cargarLayout();
        cargarMarker();
        cargarImagenes();
        cargarComentarios();
    }

    public void lanzarMapa() {
        // The map fragment later calls onMapReady on this activity, which places the marker from
        // Imagenpunto.
        mapFragment.getMapAsync(this);
    }

    SupportMapFragment mapFragment;

    private void cargarMarker(){
        // With an image URL, the map is requested only from the download callbacks. Without one,
        // it is requested at once.
        if(punto.getImagenperfil()!=null){
            mStorageRef = FirebaseStorage.getInstance().getReferenceFromUrl(punto.getImagenperfil());
            try {
                // Each download gets its own new temporary file, so overlapping downloads never
                // write into the same file.
                final File localFile = File.createTempFile("images", "jpg");
                mStorageRef.getFile(localFile)
                        .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                Bitmap bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
                                // Scaled to a fixed 128x128 icon, ignoring the source's aspect
                                // ratio. The false argument turns bitmap filtering off.
                                Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, 128, 128, false);
                                Imagenpunto=(new Imagenes("",bitmapResized));
                                lanzarMapa();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                                // Without the picture, the marker gets the default location icon.
                                Imagenpunto=null;
                                lanzarMapa();
                            }
                        });

            }catch(IOException e){}
        }else{
            Imagenpunto=null;
            lanzarMapa();
        }
    }

    /**
     * Cuando el mapa este listo.
     **/
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        LatLng utm = new LatLng(punto.getLatitud(), punto.getLongitud());


        // Imagenpunto is null when the point has no profile image URL or its download failed.
        if(Imagenpunto!=null){
            mMap.addMarker(new MarkerOptions()
                    .position(utm)
                    .title(punto.getNombre())
                    .icon(BitmapDescriptorFactory.fromBitmap(Imagenpunto.getImagen())));

        }else{
            mMap.addMarker(new MarkerOptions()
                    .position(utm)
                    .title(punto.getNombre())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.location)));

        }

        // Centres the camera on the point at zoom level 15 without animation.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(utm,15));

    }


    /**
     * Cargamos el layout al iniciar la actividad.
     */
    private void cargarLayout() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        getSupportActionBar().setTitle(punto.getNombre());

        txtDescripcion = (TextView) findViewById(R.id.txtDescripcionMiPunto);
        lstComentarios = (ListView) findViewById(R.id.lstComentariosPunto);
        btnAñadirComentario = (ImageView) findViewById(R.id.btnAddComentarioPunto);
        lytImagenes = (LinearLayout) findViewById(R.id.lytImagenes);
        layoutDescripcion = (LinearLayout) findViewById(R.id.layoutDescripcion);
        progressBar= (ProgressBar) findViewById(R.id.progressBar);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerImagenes);

        if(punto.getDescripcion()!=null){
            txtDescripcion.setText(punto.getDescripcion());
        }

        // A description that is empty or only "." counts as absent and hides the whole description
        // section.
        if (txtDescripcion.getText().toString().equals("") || txtDescripcion.getText().toString().equals(".")) {
            layoutDescripcion.setVisibility(View.GONE);
        }

        btnAñadirComentario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The UID "invitado" marks a guest. Guests get a toast instead of the comment
                // screen.
                if(UID.equals("invitado")==false) {
                    Intent intent = new Intent(MiPunto.this, DejarComentario.class);
                    Bundle b = new Bundle();
                    b.putString("UID", UID);
                    b.putSerializable("punto", punto);
                    intent.putExtras(b);
                    // Request code 1. A RESULT_OK return reloads the comments in onActivityResult.
                    startActivityForResult(intent, 1);
                }else{
                    Toast.makeText(MiPunto.this,"Debes estar registrado para dejar comentarios.",Toast.LENGTH_LONG).show();
                }
            }
        });


    }

    private void cargarComentarios(){
        // All three lists are cleared so a reload after a new comment rebuilds the list instead of
        // appending duplicates.
        olstComentarios.clear();
        olstComentariosAux.clear();
        lstImagenesComentario.clear();
        // Kept because, inside the anonymous listeners below, this refers to the listener and not
        // to the activity that the adapter needs.
        final MiPunto activity= this;

        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each child under Comentarios is mapped onto a Comentario bean.
                for (com.google.firebase.database.DataSnapshot postSnapshot:dataSnapshot.getChildren()){
                    Comentario comentario = postSnapshot.getValue(Comentario.class);
                    olstComentarios.add(comentario);
                }

                for(int i=0; i<olstComentarios.size(); i++){
                    // A comment without a profile image URL is added at once with a null bitmap. A
                    // comment with a URL is added from the download callback, and after a failed
                    // download with a null entry, which the adapter shows as the default icon.
                    if(olstComentarios.get(i).getImagenperfil()!=null && !olstComentarios.get(i).getImagenperfil().isEmpty()) {
                        mStorageRef = FirebaseStorage.getInstance().getReferenceFromUrl(olstComentarios.get(i).getImagenperfil());
                        try {
                            // A final copy of the index so the download callbacks can find their
                            // comment after the loop has moved on.
                            final int iFinal=i;
                            final File localFile = File.createTempFile("images", "jpg");
                            mStorageRef.getFile(localFile)
                                    .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                        @Override
                                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                            Bitmap bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
                                            Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, 64, 64, false);
                                            Imagenes Imagen = new Imagenes();
                                            Imagen.setImagen(bitmapResized);
                                            lstImagenesComentario.add(Imagen);
                                            olstComentariosAux.add(olstComentarios.get(iFinal));
                                            // The adapter is rebuilt each time one comment is
                                            // ready, so the list grows as downloads finish.
                                            // Display order follows completion, not database
                                            // order. For example, with comment A (has an image
                                            // URL) and then B (no URL), B appears first and A
                                            // appears when its download ends.
                                            ComentarioAdapter adapter = new ComentarioAdapter(getBaseContext(), R.layout.layout_comentario, olstComentariosAux, lstImagenesComentario, activity);
                                            lstComentarios.setAdapter(adapter);
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception exception) {
                                            lstImagenesComentario.add(null);
                                            olstComentariosAux.add(olstComentarios.get(iFinal));
                                            lstComentarios.setAdapter(new ComentarioAdapter(getBaseContext(), R.layout.layout_comentario, olstComentariosAux, lstImagenesComentario, activity));
                                        }
                                    });

                        } catch (IOException e) {
                        }
                    }else{
                        Imagenes Imagen = new Imagenes();
                        Imagen.setImagen(null);
                        lstImagenesComentario.add(Imagen);
                        olstComentariosAux.add(olstComentarios.get(i));
                        ComentarioAdapter adapter = new ComentarioAdapter(getBaseContext(), R.layout.layout_comentario, olstComentariosAux, lstImagenesComentario, activity);
                        lstComentarios.setAdapter(adapter);
                    }

                }

            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        // A one-time read of Puntos/<id>/Comentarios. Later changes are not observed, which is why
        // a new comment triggers an explicit reload.
        myRefComent = FirebaseDatabase.getInstance().getReference("Puntos/" + punto.getId() + "/Comentarios/");
        myRefComent.addListenerForSingleValueEvent(postListener);


    }
    public void cargarImagenes(){
        lstImagenes.clear();
        imageModelArrayList.clear();
        imageModelArrayListAux.clear();
        // Reset before the query because the success and failure callbacks compare against it.
        imagenesFallidas = 0;
        final MiPunto activity = this;
        /**
         * Cargar imagenes
         */

        ValueEventListener postListener2 = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (com.google.firebase.database.DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    // Each child value is one Storage URL string.
                    String imageurl = postSnapshot.getValue(String.class);
                    lstImagenes.add(imageurl);
                }
                // With no image URLs the spinner is hidden at once, since no download callback
                // will ever do it.
                if(lstImagenes.size()==0){
                    progressBar.setVisibility(View.GONE);
                }
                for (int i=0; i<lstImagenes.size();i++){
                    mStorageRef = FirebaseStorage.getInstance().getReferenceFromUrl(lstImagenes.get(i));
                    try {
                        // The total is captured when each download starts. The success callback
                        // compares against it, and the failure callback reads lstImagenes.size()
                        // directly.
                        final int numImagenes = lstImagenes.size();
                        final File localFile = File.createTempFile("images", "jpg");
                        mStorageRef.getFile(localFile)
                                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                        Bitmap bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
                                        Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, 128, 128, false);
                                        FruitModel Imagen = new FruitModel();
                                        Imagen.setBitmap(bitmapResized);
                                        imageModelArrayList.add(Imagen);
                                        // The adapter and layout manager are recreated after every
                                        // decoded image so the strip shows each new picture. The
                                        // third argument 0 is passed as it stands.
                                        adapter = new FruitAdapter(getBaseContext(), imageModelArrayList, 0, activity, punto);
                                        recyclerView.setAdapter(adapter);
                                        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
                                        // The progress bar is hidden once the decoded images plus
                                        // the failed downloads equal the number of URLs read. For
                                        // example, with 3 URLs it is hidden after the third download.
                                        if(numImagenes==imageModelArrayList.size()+imagenesFallidas){
                                            progress.dismiss();
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception exception) {
                                        // A failed download still counts toward completion, so one
                                        // bad URL cannot keep the progress display open.
                                        imagenesFallidas++;
                                        // Same completion test as the success path. For example,
                                        // with 3 URLs, 2 decoded and this being the first failure,
                                        // 3 == 2 + 1 and the spinner is hidden.
                                        if(lstImagenes.size()==imageModelArrayList.size()+imagenesFallidas){
                                            progress.dismiss();
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                });
                    } catch (IOException e) {
                    }
                }
                // With zero URLs no download callback runs, so the dialog and bar are dismissed
                // here instead.
                if(lstImagenes.size()==0){
                    progress.dismiss();
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        // Created before the query starts, so the field is set by the time any callback calls
        // dismiss on it.
        progress=new ProgressDialog(this);
        progress.setMessage("Cargando imagenes...");
        progress.setProgressStyle(progress.STYLE_HORIZONTAL);
        progress.setIndeterminate(true);
        progress.setProgress(50);
        // Reads the point's image URL list once. Uploads call cargarImagenes again to refresh it.
        myRefComent = FirebaseDatabase.getInstance().getReference("Puntos/" + punto.getId() + "/Imagenes/");
        myRefComent.addListenerForSingleValueEvent(postListener2);


    }

    /**
     * Uploads either a picked file Uri or, when filePath is null, a bitmap that is first stored
     * through MediaStore to get a Uri. Both go to Imagenes/Puntos/<id>/<name> in Storage.
     */
    private void subirImagen(Uri filePath,Bitmap bitmap){
    mStorageRef = FirebaseStorage.getInstance().getReference();
    String nombreImagen=null;
    if(filePath!=null){
        String urlImagen = filePath.getLastPathSegment();
        // The file name is the text after the last "/" in the Uri's last path segment. For
        // example, a segment "DCIM/foto.jpg" gives "foto.jpg".
        String[] nombre=urlImagen.split("/");
        nombreImagen=(nombre[nombre.length-1]);
    }else{
        filePath=getImageUri(this,bitmap);
        // Math.random() * 99999999 lies in [0, 99999999), so after the cast and the +1 the number
        // ranges from 1 to 99999999, giving names such as "image42.jpg".
        int cantidad = (int) (Math.random() * 99999999) + 1;
        nombreImagen="image"+String.valueOf(cantidad)+".jpg";
    }

    StorageReference filepath = mStorageRef.child("Imagenes").child("Puntos").child(punto.getId()).child(nombreImagen);
    // A local dialog for this upload only. It shadows the image-loading progress field.
    final ProgressDialog progress=new ProgressDialog(this);
    progress.setMessage("Subiendo imagen...");
    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progress.setIndeterminate(true);
    progress.setProgress(50);
    progress.show();
    filepath.putFile(filePath).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
        @Override
        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
            Toast.makeText(getBaseContext(), "Subida", Toast.LENGTH_LONG).show();
            myRef.child("Puntos").child(punto.getId()).child("Imagenes").push().setValue(filepath.toString());
            lstImagenesNuevas.add(filepath.toString());
            // Reloads the whole image strip from the database so the new image appears alongside
            // the existing ones.
            cargarImagenes();
            progress.dismiss();
        }
    }).addOnFailureListener(new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception exception) {
            progress.dismiss();
            Toast.makeText(getBaseContext(), "Error al subir", Toast.LENGTH_LONG).show();
        }
    }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
        @Override
        public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
            // Observe upload progress events
            double progreso = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
            System.out.println("Upload is " + progreso + "% done");
            progress.setProgress((int) progreso);
        }
    });
}

    /**
     * Saves the bitmap into the device's MediaStore images under the title "Title" and returns the
     * content Uri string that insertImage reports, parsed as a Uri.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The edit, gallery and camera actions are inflated only when the viewer's UID equals the
        // point's owner UID. Other users see no extra menu items.
        if(UID.equals(punto.getUID())){
        getMenuInflater().inflate(R.menu.mipunto_actions, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_gallery:
                // requestPermissions returns immediately and the check below reads the current
                // grant. The picker therefore opens only if read access was already granted when
                // the item was tapped.
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},1);
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this,"Sin permisos", Toast.LENGTH_LONG).show();
                }else {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    // Request code 0. The picked image is handled in onActivityResult and uploaded
                    // by subirImagen.
                    MiPunto.this.startActivityForResult(Intent.createChooser(intent, "Some text here"), 0);
                }
                return true;
            case R.id.action_camera:
                Toast.makeText(MiPunto.this,"Camara deshabilitada temporalmente. Utiliza la galería, por favor.",Toast.LENGTH_LONG).show();
                return true;
            case R.id.action_edit:
                // Opens the edit screen with the same UID and point extras. Request code 2 brings
                // back the edited point.
                Intent intent = new Intent(MiPunto.this,DetallarPunto.class);
                Bundle b = new Bundle();
                b.putString("UID", UID);
                b.putSerializable("punto", punto);
                intent.putExtras(b);
                startActivityForResult(intent, 2);
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // The request codes are the ones used above: 0 for a gallery pick, 1 for a comment screen,
        // 2 for the edit screen.
        switch(requestCode) {
            case 0:
                if(resultCode == RESULT_OK){

                    Uri path = data.getData();
                    // A result with a Uri is uploaded from that Uri. Without one, the bitmap in
                    // the "data" extra is used, and subirImagen then stores it through MediaStore
                    // first.
                    subirImagen(path, path == null ? (Bitmap) data.getExtras().get("data") : null);
                }
                break;
            case 1:
                if(resultCode == RESULT_OK){
                    cargarComentarios();
                }
                break;
            case 2:
                if(resultCode == RESULT_OK){
                    Bundle bundle = data.getExtras();
                    if(bundle!=null){
                        // The edited point comes back under the "puntoIn" key and replaces the one
                        // shown.
                        punto = (Punto) bundle.getSerializable("puntoIn");
                        if(txtNombre!=null){
                            txtNombre.setText(punto.getNombre());
                        }
                        txtDescripcion.setText(punto.getDescripcion());
                        // Only an empty description hides the section here. The "." rule used in
                        // cargarLayout is not applied on this path.
                        if(txtDescripcion.getText().toString().equals("")){
                            layoutDescripcion.setVisibility(View.GONE);
                        }else{
                            layoutDescripcion.setVisibility(View.VISIBLE);
                        }
                        Intent intent = new Intent(MiPunto.this,MisPuntos.class);
                        setResult(RESULT_OK,intent);
                        // The second setResult replaces the first, so the caller receives
                        // RESULT_OK with the MirutaMapa intent. This activity then finishes, and
                        // the caller gets the signal that the point changed.
                        setResult(RESULT_OK,new Intent(MiPunto.this,MirutaMapa.class));
                        finish();
             }

                }
                break;
        }
    }




}
