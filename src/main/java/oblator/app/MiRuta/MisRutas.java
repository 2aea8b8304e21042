/*
 * Lists the routes whose "uid" field matches the UID passed in the intent extras. onCreate binds
 * the views and click handlers through cargarLayout, then cargarRutas runs a one-time query on
 * "Rutas/" and starts a Firebase Storage download for each route's profile image. Every route adds
 * one entry to each of two parallel lists, olstRutasAux and lstImagenes, in the order its image
 * finished or immediately when it has no image. The entry that completes the count calls
 * cargarLista, which dismisses the progress dialog and binds RutaAdapter. Tapping a row opens
 * MiRuta2, and releasing a touch on the create area opens CrearRuta.
 */
package oblator.app.MiRuta;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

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
import oblator.app.Clases.RutaAdapter;
import oblator.app.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MisRutas extends AppCompatActivity {

    /**
     * Owner id from the extras; it filters the query and is forwarded to both activities opened
     * from here.
     */
    private String UID;
    private String username;
    private ListView lstRutas;
    private ImageView btnBuscarRuta, btnCrearRuta;
    private EditText edtBuscarRuta;
    private ArrayList<String> lstDatos = new ArrayList<>();
    /**
     * Routes in the order the query returned them; its size is the target count for the image
     * loads.
     */
    private ArrayList<Ruta> olstRutas = new ArrayList<>();
    /**
     * Parallel to olstRutasAux by index: null when the route has no image URL, or an Imagenes with
     * a null bitmap when the download failed.
     */
    final ArrayList<Imagenes> lstImagenes = new ArrayList<>();
    /**
     * Routes in the order their image step finished; this is the list the adapter shows and the
     * list row clicks index.
     */
    ArrayList<Ruta> olstRutasAux = new ArrayList<>();
    private DatabaseReference myRef;
    private StorageReference mStorageRef;
    private LinearLayout lytCrearMapa;
    /**
     * Shown by cargarRutas and dismissed by cargarLista, by the empty-result branch or by
     * onCancelled.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mis_rutas);

        // getExtras returns null when the intent has no extras, and the getString calls below
        // would then throw.
        Bundle bundle = getIntent().getExtras();
        myRef = FirebaseDatabase.getInstance().getReference();
        UID = bundle.getString("UID");
        username = bundle.getString("username");
        // Views must be bound first, because cargarLista writes to lstRutas when the query
        // callbacks arrive.
        cargarLayout();

        cargarRutas();
    }

    private void cargarRutas(){
        olstRutas.clear();
        olstRutasAux.clear();
        lstImagenes.clear();
        // myRef now points at the routes node, and the query keeps only children whose uid equals
        // UID.
        myRef = FirebaseDatabase.getInstance().getReference("Rutas/");
        Query query = myRef.orderByChild("uid").equalTo(UID);

        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                for (DataSnapshot p : dataSnapshot.getChildren()){
                    Ruta ruta = p.getValue(Ruta.class);
                    olstRutas.add(ruta);
                    lstDatos.add(ruta.getNombre());
                }

                // Each route appends exactly one entry to both olstRutasAux and lstImagenes,
                // either here or in a download callback, which keeps the two lists aligned.
                for(int i = 0; i < olstRutas.size(); i++){
                    if(olstRutas.get(i).getImagenperfil() != null && !olstRutas.get(i).getImagenperfil().equals("")){
                        mStorageRef = FirebaseStorage.getInstance().getReferenceFromUrl(olstRutas.get(i).getImagenperfil());
                        try {
                            // Total captured for the callbacks. With 3 routes where 2 have images,
                            // the imageless one is added at once (size 1 of 3), and whichever
                            // download finishes second brings the size to 3 and builds the list.
                            int sum = olstRutas.size();
                            final Ruta rutaAux = olstRutas.get(i);

                            // One temp file per download; both callbacks delete it once it has
                            // been decoded or the download has failed.
                            final File localFile = File.createTempFile("images", "jpg");
                            mStorageRef.getFile(localFile).
                                    addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                        @Override
                                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                            Bitmap bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
                                            localFile.delete();
                                            // Shrinks the image to a 48x48 thumbnail with
                                            // filtering off.
                                            bitmap = Bitmap.createScaledBitmap(bitmap, 48, 48, false);
                                            olstRutasAux.add(rutaAux);
                                            lstImagenes.add(new Imagenes("",bitmap));
                                            if(olstRutasAux.size() == sum){
                                                cargarLista();
                                            }
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception exception) {
                                    localFile.delete();
                                    olstRutasAux.add(rutaAux);
                                    // A failed download still counts toward the total, so the list
                                    // still appears.
                                    lstImagenes.add(new Imagenes("",null));
                                    if(olstRutasAux.size() == sum){
                                        cargarLista();
                                    }
                                }
                            });
                        } catch (IOException e) {

                        }
                    }else{
                        // A route without an image URL is added now with a null image. When no
                        // route has an image, the last loop pass calls cargarLista synchronously.
                        olstRutasAux.add(olstRutas.get(i));
                        lstImagenes.add(null);
                        if(olstRutasAux.size() == olstRutas.size()){
                            cargarLista();
                        }
                    }
                }
                // With no routes, nothing ever calls cargarLista, so the dialog has to be closed
                // here and the list stays empty.
                if(olstRutas.size() == 0){
                    progress.dismiss();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progress.dismiss();
                Toast.makeText(MisRutas.this, "Error", Toast.LENGTH_LONG).show();
            }
        };

        // The dialog is shown before the listener is attached, so it is already up when the data
        // arrives.
        progress = new ProgressDialog(this);
        progress.setMessage("Cargando mis mapas...");
        progress.setProgressStyle(progress.STYLE_HORIZONTAL);
        progress.setIndeterminate(true);
        progress.setProgress(50);
        progress.show();
        // Reads the data once; later changes in the database do not refresh the list.
        query.addListenerForSingleValueEvent(valueEventListener);
    }

    private void cargarLista(){
        progress.dismiss();
        // The adapter takes the two parallel lists, so a row's route and its image share the same
        // index.
        RutaAdapter dataAdapter = new RutaAdapter(getBaseContext(),R.layout.layout_ruta, olstRutasAux,lstImagenes);
        lstRutas.setAdapter(dataAdapter);
    }

    /**
     * Resets the route lists, binds the views and attaches the row-click and create-area touch
     * handlers.
     */
    private void cargarLayout(){
        olstRutas.clear();
        lstDatos.clear();
        olstRutasAux.clear();
        edtBuscarRuta = findViewById(R.id.edtBuscarRuta);
        lstRutas = findViewById(R.id.lstRutas);
        btnBuscarRuta = findViewById(R.id.btnBuscarRuta);
        btnCrearRuta = findViewById(R.id.btnCrearRuta2);
        lytCrearMapa = findViewById(R.id.lytCrearMapa);

        lstRutas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(MisRutas.this, MiRuta2.class);
                Bundle bundle = new Bundle();

                // Position i indexes olstRutasAux because that is the list handed to the adapter,
                // not olstRutas.
                bundle.putSerializable("ruta",olstRutasAux.get(i));
                bundle.putSerializable("UID", UID);

                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Swaps the background for pressed feedback on ACTION_DOWN, then restores it and opens
        // CrearRuta with UID and username on ACTION_UP.
        lytCrearMapa.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    lytCrearMapa.setBackgroundResource(R.drawable.fondo_lista_select_2);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    lytCrearMapa.setBackgroundResource(R.drawable.fondo_lista_select);
                    Intent intent = new Intent(MisRutas.this, CrearRuta.class);

                    Bundle bundle = new Bundle();
                    bundle.putString("UID", UID);
                    bundle.putString("username", username);

                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                // Returning true on ACTION_DOWN is what makes the view receive the later
                // ACTION_UP.
                return true;
            }
        });
    }
}
