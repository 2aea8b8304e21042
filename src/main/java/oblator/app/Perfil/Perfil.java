/*
 * Shows a user's profile: a description, a profile picture on the photos button, and the routes
 * whose "uid" matches. onCreate reads UID and username and builds the layout. It then calls
 * descargarPerfil, which queries the user, downloads the profile picture and calls cargarPerfil
 * and then cargarRutas. cargarRutas queries the user's routes and fetches a thumbnail for each.
 * Once every route is accounted for, cargarLista fills the ListView and closes the progress
 * dialog. When the signed-in user views their own profile, the options menu allows editing the
 * presentation or uploading a gallery picture. subirImagen stores that picture, records it as a
 * photo and as imagenperfil, and reloads the whole profile.
 */
package oblator.app.Perfil;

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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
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

import oblator.app.Clases.Objetos.Imagenes;
import oblator.app.Clases.Objetos.Ruta;
import oblator.app.Clases.Objetos.User;
import oblator.app.Clases.RutaAdapter;
import oblator.app.MiRuta.MiRuta2;
import oblator.app.Popups.EditarPresentacion;
import oblator.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Perfil de usuario
 */
public class Perfil extends AppCompatActivity {

    private TextView txtDescripcion;
    private ArrayList<String> lstDatos=new ArrayList<String>();
    /**
     * Routes in the order the query returned them.
     */
    private ArrayList<Ruta>olstRutas=new ArrayList<Ruta>();
    private ListView lstRutas;
    private User user;
    private ProgressDialog progress;
    private DatabaseReference myRef;
    private String UID;
    private StorageReference mStorageRef;
    /**
     * Profile picture: null when the user has no picture URL, and an Imagenes with a null bitmap
     * when the download failed.
     */
    private Imagenes imagen;
    private TextView txtNombre;
    private FirebaseAuth firebaseAuth;
    private String username;
    private ImageView btnMandarMensaje;
    /**
     * One entry per route, paired by index with olstRutasAux: a scaled thumbnail, an Imagenes with
     * a null bitmap after a failed download, or a null entry when the route has no picture.
     */
    final ArrayList<Imagenes> lstImagenes=new ArrayList<Imagenes>();
    /**
     * Routes in the order their picture step finished. This order, not olstRutas, is what the
     * adapter and the item click handler index into.
     */
    ArrayList<Ruta>olstRutasAux=new ArrayList<Ruta>();
    private String imagenPerfil;
    private ImageView btnsubirfoto;
    private ImageView btnEditarPresentacion;
    private ImageView btnVerFotos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);
        /**
         * Eventos que se lanzan cuando se crea el perfil
         */
        // Datos enviados anteriormente
        Bundle bundle = getIntent().getExtras();
        myRef = FirebaseDatabase.getInstance().getReference();
        // UID selects whose profile, routes and photos are loaded; username is used only for the
        // title.
        UID=bundle.getString("UID");
        username=bundle.getString("username");
        cargarLayout();
        descargarPerfil();
    }

    private void cargarRutas(){
        // Limpiando variable externa
        olstRutas.clear();
        olstRutasAux.clear();
        lstImagenes.clear();
        // Listener para obtener rutas
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Obtención del objeto
                for (DataSnapshot snapshotObtenerDatos: dataSnapshot.getChildren()) {
                    // Obtener objeto
                    Ruta obj = snapshotObtenerDatos.getValue(Ruta.class);
                    olstRutas.add(obj);
                    lstDatos.add(obj.getNombre());
                }
                for(int i=0;i<olstRutas.size();i++){
                        if (olstRutas.get(i).getImagenperfil() != null && !olstRutas.get(i).getImagenperfil().equals("")) {
                            mStorageRef = FirebaseStorage.getInstance().getReferenceFromUrl(olstRutas.get(i).getImagenperfil());
                            try {
                                // Captured so each async callback can compare against the full
                                // route count. Example: with three routes, one of them without a
                                // picture is added at once, and two downloads finish later. The
                                // third addition brings the size to 3 and calls cargarLista.
                                final int numRutas=olstRutas.size();
                                final Ruta rutaux=olstRutas.get(i);
                                final File localFile = File.createTempFile("images", "jpg");
                                mStorageRef.getFile(localFile)
                                        .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                            @Override
                                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                                // Escalar bitmap
                                                Bitmap bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
                                                // Route pictures become 48x48 thumbnails for the
                                                // list rows.
                                                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 48, 48, false);
                                                olstRutasAux.add(rutaux);
                                                lstImagenes.add(new Imagenes("",scaledBitmap));
                                                if(olstRutasAux.size()==numRutas){
                                                    cargarLista();
                                                }
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception exception) {
                                        olstRutasAux.add(rutaux);
                                        lstImagenes.add(new Imagenes("",null));
                                        if(olstRutasAux.size()==numRutas){
                                            cargarLista();
                                        }
                                    }
                                });
                            } catch (IOException io) {

                            }
                        }
                        else{
                            // A route with no picture is added immediately with a null image, so
                            // it still counts toward the total.
                            olstRutasAux.add(olstRutas.get(i));
                            lstImagenes.add(null);
                            if(olstRutasAux.size()==olstRutas.size()){
                                cargarLista();
                            }
                        }

                }
                // With no routes, nothing reaches cargarLista, so the dialog opened by
                // descargarPerfil is closed here.
                if(olstRutas.size()==0) {
                    progress.dismiss();
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        myRef = FirebaseDatabase.getInstance().getReference("Rutas/");
        // orderByChild with equalTo returns only the routes whose "uid" child equals this
        // profile's UID.
        myRef.orderByChild("uid").equalTo(UID).addListenerForSingleValueEvent(postListener);
    }


    /**
     * Método para cargar la interfaz de usuario
     */
    private void cargarLayout(){

        Toolbar myToolbar=(Toolbar)findViewById(R.id.toolbar);
        // Establece título de la barra
        getSupportActionBar().setTitle("@"+username);
        txtDescripcion=(TextView) findViewById(R.id.txtDescripcionPerfil);
        lstRutas=(ListView)findViewById(R.id.lstRutasPerfil);
        btnVerFotos=(ImageView)findViewById(R.id.btnfotosperfil);

        btnVerFotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only "UID" is sent, so MostrarFotos loads this user's Fotos list.
                Intent intent = new Intent(Perfil.this,MostrarFotos.class);
                Bundle bundle=new Bundle();
                bundle.putSerializable("UID",UID);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        lstRutas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(Perfil.this,MiRuta2.class);
                Bundle bundle=new Bundle();
                // The position indexes olstRutasAux because the adapter was built from that list,
                // so rows and routes line up.
                bundle.putSerializable("ruta",olstRutasAux.get(i));
                bundle.putSerializable("UID",UID);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

    }
    /**
     * Método para cargar perfil
     */
    private void cargarPerfil(){
        String descripcion=user.getDescripcion();
        // A placeholder text is shown when the user has no description.
        if(descripcion!=null){
            txtDescripcion.setText(descripcion);
        }
        else{
            txtDescripcion.setText("Presentación...");
        }
        imagenPerfil=user.getImagenperfil();
        // The picture replaces the button image only when the user has a URL and the download
        // produced a bitmap.
        if(imagenPerfil!=null && !imagenPerfil.equals("") && imagen!=null && imagen.getImagen()!=null){
            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), imagen.getImagen());
            // A radius equal to the 480-pixel height of the 480x480 bitmap is larger than half its
            // side, which rounds the picture fully.
            roundedBitmapDrawable.setCornerRadius(imagen.getImagen().getHeight());
            // Escogemos el Bitmap anteriormente descargado.

            btnVerFotos.setImageDrawable(roundedBitmapDrawable);
        }

    }

    /**
     * Método para cargar la lista de rutas
     */
    private void cargarLista() {

        // Closes the dialog opened in descargarPerfil. This runs once per load, after every route
        // has been placed in olstRutasAux.
        progress.dismiss();
        // Adaptador
        RutaAdapter adapter = new
                RutaAdapter(getBaseContext(), R.layout.layout_ruta, olstRutasAux,lstImagenes);
        // Relacionamos la lista con el control
        lstRutas.setAdapter(adapter);
    }
    /**
     * Descargga el perfil de usuario
     */
    private void descargarPerfil(){

        // Listener para obtener usuario
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Obtención del objeto
                for (DataSnapshot snapshotObtenerDatos: dataSnapshot.getChildren()) {
                    // Obtener objeto
                    user = snapshotObtenerDatos.getValue(User.class);
                }
                // user starts as a new User before the query, so when nothing matches this check
                // sees its default values instead of null.
                if (user.getImagenperfil() != null && !user.getImagenperfil().equals("")) {
                    mStorageRef = FirebaseStorage.getInstance().getReferenceFromUrl(user.getImagenperfil());
                    try {
                        final File localFile = File.createTempFile("images", "jpg");
                        mStorageRef.getFile(localFile)
                                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                        // Escalar bitmap
                                        Bitmap bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
                                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 480, 480, false);
                                        imagen=new Imagenes("",scaledBitmap);
                                        // Each branch (success, failure and no picture) calls
                                        // cargarPerfil and then cargarRutas, so the route list
                                        // loads whatever happens to the picture.
                                        cargarPerfil();
                                        cargarRutas();
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception exception) {
                                imagen=new Imagenes("",null);
                                cargarPerfil();
                                cargarRutas();
                            }
                        });
                    } catch (IOException io) {

                    }
                }
                else{
                    imagen=null;
                    cargarPerfil();
                    cargarRutas();
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        // This dialog stays open until cargarLista runs or the route query returns no routes.
        progress=new ProgressDialog(this);
        progress.setMessage("Cargando perfil...");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(true);
        progress.setProgress(50);
        progress.show();
        // Reset so that the user loaded earlier is replaced by the result of this query.
        user=new User();
        // Instancia el identificador de BD Firebase
        myRef = FirebaseDatabase.getInstance().getReference();
        myRef.child("Usuarios").orderByChild("uid").equalTo(UID).addListenerForSingleValueEvent(postListener);

    }
    /**
     * Método para cargar la foto seleccionada a firebase
     */
    private void subirImagen(Uri imageURI,Bitmap bitmap){

        mStorageRef = FirebaseStorage.getInstance().getReference();
        String nombreImagen;
        Uri uri;
        // A picked URI is uploaded as it is, under the final part of its last path segment.
        // Without one, the bitmap from the result extras is used under a random name.
        if(imageURI!=null){
            String imagePath = imageURI.getLastPathSegment();
            uri= imageURI;
            // Example: a last segment of "albums/foto.jpg" gives the name "foto.jpg".
            String[] pathFragments=imagePath.split("/");
            nombreImagen=pathFragments[pathFragments.length-1];
        }
        else{
            uri= getImageUri(this, bitmap);
            // Math.random() is in [0, 1), so the cast gives a value from 1 to 99999999, as in
            // "image4711.png".
            int cantidad=(int)(Math.random()*99999999+1);
            nombreImagen="image"+String.valueOf(cantidad)+".png";
        }
        // Files are stored at Usuarios/UID/Fotos/ followed by the file name.
        final StorageReference filepath = mStorageRef.child("Usuarios").child(UID).child("Fotos").child(nombreImagen);
        final ProgressDialog progress=new ProgressDialog(this);
        progress.setMessage("Subiendo foto de perfil...");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(true);
        progress.setProgress(50);
        progress.show();
        filepath.putFile(uri)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        Toast.makeText(getBaseContext(), "Subida", Toast.LENGTH_LONG).show();
                        // Instancia el identificador de BD Firebase
                        myRef = FirebaseDatabase.getInstance().getReference();
                        String key=myRef.child("Usuarios").child(UID).child("Fotos").push().getKey();
                        myRef.child("Usuarios").child(UID).child("Fotos").child(key).setValue(filepath.toString());
                        // The same URL also becomes the profile picture.
                        myRef.child("Usuarios").child(UID).child("imagenperfil").setValue(filepath.toString());
                        progress.dismiss();
                        // Reloading the profile shows the new picture and rebuilds the route list.
                        descargarPerfil();
                    }
                }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                // Obtener progreso
                double progressStatus =(( (double) taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount())*100.0);
                System.out.println("Upload is " + progressStatus + "% done");
                progress.setProgress((int)progressStatus);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                progress.dismiss();
                Toast.makeText(getBaseContext(), "Error al subir", Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Writes the bitmap into the device's MediaStore images and returns the resulting content URI,
     * which subirImagen can pass to putFile.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        firebaseAuth = FirebaseAuth.getInstance();
        // The menu is inflated only when a signed-in user's uid equals UID, so editing and
        // uploading are offered only on one's own profile.
        if(firebaseAuth.getCurrentUser()!=null){
            String currentUid=firebaseAuth.getCurrentUser().getUid();
            if(UID.equals(currentUid)){
                getMenuInflater().inflate(R.menu.mipunto_actions, menu);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Selección de una opción
     * @param item Opción seleccionada
     * @return true si se ha gestionado la opción
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                Intent intent = new Intent(Perfil.this,EditarPresentacion.class);
                Bundle bundle=new Bundle();
                // The loaded user object is handed to the editing screen.
                bundle.putSerializable("user",user);
                intent.putExtras(bundle);
                startActivity(intent);
                return true;
            case R.id.action_camera:
                String editTextValue = "Camara deshabilitada temporalmente. Utiliza la galería, por favor.";
                Toast.makeText(this, editTextValue, Toast.LENGTH_LONG).show();
                return true;
            case R.id.action_gallery:
                String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                // requestPermissions does not wait for the user's answer, so the picker opens only
                // when the permission is already granted at this point.
                ActivityCompat.requestPermissions(this, new String[]{permission}, 1);
                int grant = ActivityCompat.checkSelfPermission(this, permission);
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Sin permisos", Toast.LENGTH_LONG).show();
                } else {
                    Intent intentP = new Intent(Intent.ACTION_PICK);
                    intentP.setType("image/*");
                    // Request code 0 is the case that onActivityResult handles.
                    startActivityForResult(Intent.createChooser(intentP, "Some text here"), 0);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    // A gallery pick returns a URI. When there is none, the "data" bitmap from the
                    // extras is used instead.
                    Uri imageURI = data.getData();
                    Bitmap imageBitmap=null;
                    if(imageURI==null) {
                        // Se obtiene la imagen capturada
                        Bundle extras = data.getExtras();
                        imageBitmap = (Bitmap) extras.get("data");
                    }
                    // One of the two arguments may be null; subirImagen uses the URI whenever it
                    // is present.
                    subirImagen(imageURI,imageBitmap);
                }
                break;
        }
    }

}
