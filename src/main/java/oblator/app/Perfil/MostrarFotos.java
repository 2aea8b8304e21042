/*
 * Shows a one-column grid of photos collected from up to three kinds of database list, all named
 * in the launching intent: a user's photo URLs, one point's image URLs, and the image URLs of each
 * point in a list. onCreate reads those extras and sets up the RecyclerView. Then cargarImagenes
 * registers one single-value listener for each source present. Each answer appends its URLs to the
 * shared lstImagenes and starts one storage download per new URL. Each finished download adds a
 * scaled bitmap to the grid. descargaTerminada counts finished downloads against lstImagenes to
 * decide when the progress dialog closes.
 */
package oblator.app.Perfil;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.Marker;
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

import oblator.app.Clases.EmojiAdapter;
import oblator.app.Clases.FotoAdapter;
import oblator.app.Clases.Objetos.EmojiModel;
import oblator.app.Clases.Objetos.FruitModel;
import oblator.app.Clases.Objetos.Punto;
import oblator.app.Clases.Objetos.Tematica;
import oblator.app.Clases.RecyclerItemClickListener;
import oblator.app.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MostrarFotos extends AppCompatActivity {

    /**
     * Reassigned to each URL's storage reference just before its download starts, so it only ever
     * points at the download most recently begun.
     */
    private StorageReference mStorageRef;
    private DatabaseReference myRefComent;
    private ProgressDialog progress;
    /**
     * URLs from every source answered so far, in arrival order; its size is the target that
     * numDescargas is compared against.
     */
    private ArrayList<String> lstImagenes = new ArrayList<>();
    private String UID;
    private DatabaseReference myRef;
    private EmojiAdapter adapter2;
    private ArrayList<EmojiModel> imageModelArrayList2 = new ArrayList<EmojiModel>();
    /**
     * Bitmaps in the order their downloads finished, which can differ from the order of
     * lstImagenes.
     */
    private ArrayList<FruitModel> imageModelArrayList = new ArrayList<>();
    private ArrayList<FruitModel> imageModelArrayListAux = new ArrayList<>();
    private FotoAdapter adapter;
    private RecyclerView recyclerView;
    private Spinner spntematica;
    private ArrayList<Punto> olstPuntos = new ArrayList<Punto>();
    private Punto punto;
    private Marker marker;
    private int opcion;
    private ArrayList<String> lstTematicas = new ArrayList<String>();
    private ArrayList<Tematica> olstTematicas = new ArrayList<Tematica>();
    /**
     * Downloads finished since the last cargarImagenes call, counting successes, failures and
     * temp-file errors alike.
     */
    private int numDescargas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mostrar_fotos);
        // Datos enviados anteriormente
        Bundle bundle = getIntent().getExtras();
        myRef = FirebaseDatabase.getInstance().getReference();
        // Each of "UID", "punto" and "puntos" may be missing from the extras; every one that is
        // present adds its own source in cargarImagenes.
        UID=bundle.getString("UID");
        punto = (Punto) bundle.getSerializable("punto");
        olstPuntos = (ArrayList<Punto>) bundle.getSerializable("puntos");
       // Must run before cargarImagenes, because the download callbacks set an adapter on
       // recyclerView.
       cargarLayout();
        cargarImagenes();
    }

    /**
     * Counts one finished download, failed or not; the dialog closes once every URL read so far
     * has finished.
     */
    private void descargaTerminada() {
        numDescargas++;
        // Example: three URLs where two downloads succeed and one fails gives calls that count 1,
        // 2, 3, and only the third call closes the dialog.
        if(numDescargas==lstImagenes.size()){
            progress.dismiss();
        }
    }

    /**
     * Reads image URLs from the database and downloads each one to a temporary file. The lists and
     * the count of finished downloads are cleared first so a repeated call starts empty.
     */
    public void cargarImagenes(){
        // Limpiando listas
        lstImagenes.clear();
        imageModelArrayList.clear();
        imageModelArrayList2.clear();
        numDescargas=0;
        // Listener para valor único

        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Obtención de las imágenes de la colección

                // Each source answers this same listener, so only the URLs it adds are downloaded.
                final int inicio=lstImagenes.size();
                for (DataSnapshot snapshotObtenerDatos : dataSnapshot.getChildren()) {
                    // Obtiene los objetos

                    String obj=snapshotObtenerDatos.getValue(String.class);
                    // Null and empty values are dropped here, so every stored URL can be turned
                    // into a storage reference below.
                    if (obj != null && !obj.equals("")) {
                        lstImagenes.add(obj);
                    }
                }

                for (int i=inicio; i<lstImagenes.size();i++) {
                    if (lstImagenes.get(i) != null && !lstImagenes.get(i).equals("")) {
                        mStorageRef = FirebaseStorage.getInstance().getReferenceFromUrl(lstImagenes.get(i));
                    }
                    try {
                        // Each download writes to its own temp file. If the file can't be created,
                        // the URL counts as finished at once (see the catch below).
                        final File localFile = File.createTempFile("images", "jpg");
                        mStorageRef.getFile(localFile)
                                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                        // Escalar bitmap
                                        Bitmap bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
                                        // The temp file can go as soon as it is decoded, because
                                        // the bitmap now holds the pixels.
                                        localFile.delete();
                                        // Forced to 480x820 without keeping the aspect ratio.
                                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 480, 820, false);
                                        FruitModel fruitModel = new FruitModel();
                                        fruitModel.setBitmap(scaledBitmap);
                                        imageModelArrayList.add(fruitModel);
                                        // The adapter is rebuilt for every arriving image, so the
                                        // grid always shows every bitmap received so far; a span
                                        // count of 1 gives a single column.
                                        adapter = new FotoAdapter(getBaseContext(), imageModelArrayList);
                                        recyclerView.setAdapter(adapter);
                                        recyclerView.setLayoutManager(new GridLayoutManager(getBaseContext(), 1));
                                        // The dialog closes once as many downloads have finished
                                        // as there are URLs from every source answered so far.
                                        // Failed downloads count as finished, without a picture.
                                        descargaTerminada();

                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception exception) {
                                localFile.delete();
                                descargaTerminada();
                            }
                        });
                    } catch (IOException io) {
                        descargaTerminada();
                    }
                }
                // When no URLs have arrived at all, no download will call descargaTerminada, so
                // the dialog is closed here instead.
                if(lstImagenes.size()==0){
                    progress.dismiss();
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read from any one source closes the shared dialog and shows a
                // generic toast.
                progress.dismiss();
                Toast.makeText(MostrarFotos.this, "Error", Toast.LENGTH_LONG).show();
            }
        };
        // The dialog is created before any listener is registered, so every callback has a dialog
        // to dismiss.
        progress=new ProgressDialog(this);
        progress.setMessage("Cargando fotos...");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(true);
        progress.setProgress(50);
        progress.show();
        // The same listener instance serves every source. myRefComent is overwritten for each
        // source, so it keeps only the last reference registered.
        if(UID!=null) {
            myRefComent = FirebaseDatabase.getInstance().getReference("Usuarios/" + UID + "/Fotos/");
            myRefComent.addListenerForSingleValueEvent(postListener);
        }
        if(punto!=null) {
            myRefComent = FirebaseDatabase.getInstance().getReference("Puntos/"+punto.getId()+"/Imagenes/");
            myRefComent.addListenerForSingleValueEvent(postListener);
        }
        if(olstPuntos!=null) {
            for(int i=0;i<olstPuntos.size();i++){
                myRefComent = FirebaseDatabase.getInstance().getReference("Puntos/" + olstPuntos.get(i).getId() + "/Imagenes/");
                myRefComent.addListenerForSingleValueEvent(postListener);
            }
        }

    }

    public void cargarLayout(){

        recyclerView = (RecyclerView) findViewById(R.id.recyclerFotos);
        // Both handlers are empty, so taps and long presses on a photo have no effect.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }
            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
    }


}
