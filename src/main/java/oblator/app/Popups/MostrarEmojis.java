/*
 * Presents emoji images grouped by theme and returns the picked image to the calling screen. On
 * start it loads all themes from TemaEmojis into a spinner; each selection runs cargarImagenes,
 * which reads that theme's emoji records, downloads every image from Firebase Storage, scales it
 * to 128 by 128 pixels and shows it in a five-column grid. The spinner stays disabled while
 * downloads run, and numDescargas counts them back in. Tapping a grid cell sets an activity result
 * holding the chosen EmojiModel and finishes, with the opcion extra picking which screen the
 * result intent names.
 */
package oblator.app.Popups;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import oblator.app.Clases.EmojiAdapter;
import oblator.app.Clases.FruitAdapter;
import oblator.app.Clases.Objetos.Emoji;
import oblator.app.Clases.Objetos.EmojiModel;
import oblator.app.Clases.Objetos.Punto;
import oblator.app.Clases.Objetos.Tematica;
import oblator.app.Clases.RecyclerItemClickListener;
import oblator.app.MiPunto.DetallarPunto;
import oblator.app.MiRuta.CrearRuta;
import oblator.app.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MostrarEmojis extends AppCompatActivity {
    private DatabaseReference myRef;
    private DatabaseReference myRefComent;
    /**
     * URLs of the selected theme's emojis, rebuilt on every theme selection.
     */
    private ArrayList<String> lstImagenes = new ArrayList<>();
    private RecyclerView recyclerView;
    private FruitAdapter adapter;
    private EmojiAdapter adapter2;
    private StorageReference mStorageRef;
    /**
     * Backing list of the grid, filled in the order downloads finish rather than the order of
     * lstImagenes; grid positions index into it.
     */
    private ArrayList<EmojiModel> imageModelArrayList2 = new ArrayList<>();
    private Marker marker;

    private Spinner spntematica;

    private Punto punto;
    private String UID;

    /**
     * Parallel to olstTematicas: entry i is the name shown in spinner row i for theme i.
     */
    private ArrayList<String> lstTematicas= new ArrayList<String>();
    private ArrayList<Tematica> olstTematicas= new ArrayList<Tematica>();
    ValueEventListener event2=null;
    Query query2=null;

    private int opcion;
    /**
     * Finished downloads, successful or failed, for the current theme; reset by cargarImagenes.
     */
    private int numDescargas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mostrar_emojis);

        cargarLayout();



        cargarTematicas();

    }


    public void cargarImagenes(final String idtematica) {

        // Clears both lists and the counter before the query so the grid and the count start from
        // zero for the new theme.
        lstImagenes.clear();
        imageModelArrayList2.clear();
        numDescargas=0;
        this.event2 = new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {

                lstImagenes.clear();
                for (DataSnapshot postSnapshot1 : dataSnapshot.getChildren()) {
                    final Emoji emoji = postSnapshot1.getValue(Emoji.class);

                    // Keeps only records whose idtematica equals the selected theme, even though
                    // the read is already scoped to that theme's node.
                    if (emoji.getIdtematica().equals(idtematica)) {

                        lstImagenes.add(emoji.getUrl());
                    }

                }

                for (int i = 0; i < lstImagenes.size(); i++) {
                    mStorageRef = FirebaseStorage.getInstance().getReferenceFromUrl(lstImagenes.get(i));

                    try {
                        // total and url are copied into finals so each asynchronous callback knows
                        // its own URL and the count it must reach.
                        final int total=lstImagenes.size();
                        final String url= lstImagenes.get(i);
                        final File localFile = File.createTempFile("images", "jpg");

                        mStorageRef.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                // Decoding and scaling run in the success callback; each success
                                // rebuilds the layout manager and adapter over the whole list, so
                                // the grid grows one image at a time.
                                Bitmap yourSelectedImage = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(localFile.getAbsolutePath()), 128, 128, false);
                                // The temp file is removed once decoded, and also on failure, so
                                // downloads do not pile up in the temp directory.
                                localFile.delete();
                                EmojiModel mEmojiModel = new EmojiModel();
                                mEmojiModel.setBitmap(yourSelectedImage);
                                mEmojiModel.setUrl(url);
                                imageModelArrayList2.add(mEmojiModel);

                                recyclerView.setLayoutManager(new GridLayoutManager(getBaseContext(), 5));
                                adapter2 = new EmojiAdapter(getBaseContext(), imageModelArrayList2);
                                recyclerView.setAdapter(adapter2);
                                // Re-enable the selector once every image of the theme is loaded
                                // or has failed
                                descargaTerminada(total);


                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception exception) {
                                localFile.delete();
                                descargaTerminada(total);
                            }
                        });

                    } catch (IOException e1) {
                        // A temp file that cannot be created still counts as finished; otherwise
                        // the count could never reach total and the spinner would stay disabled.
                        descargaTerminada(lstImagenes.size());
                    }
                }
                // A theme without images starts no download
                if(lstImagenes.size()==0){spntematica.setEnabled(true);}

            }


            public void onCancelled(DatabaseError databaseError) {

            }
        };

        // Disabled before the query so another theme cannot be chosen while this one's downloads
        // still write into the shared lists and counter.
        spntematica.setEnabled(false);
        myRefComent = FirebaseDatabase.getInstance().getReference("TemaEmojis/"+idtematica+"/Emojis/");
        myRefComent.orderByChild("idtematica").addListenerForSingleValueEvent(this.event2);


    }

    /** Counts one finished download, failed or not; the theme selector is enabled once all have. */
    private void descargaTerminada(int total) {
        // With three images total is 3, and the selector re-enables on the third callback, for
        // example after two successes and one failure.
        numDescargas++;
        if(total<=numDescargas){spntematica.setEnabled(true);}
    }

    public void cargarLayout() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerEmojis);
        spntematica = (Spinner) findViewById(R.id.spntematica);

        Bundle datos = this.getIntent().getExtras();
        myRef = FirebaseDatabase.getInstance().getReference();

        // opcion decides the result target: 1 names the point detail screen, 2 the route creation
        // screen.
        punto=(Punto) datos.getSerializable("punto");
        UID=datos.getString("UID");

        opcion=datos.getInt("opcion");

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                Intent intent= new Intent();
                // For any other opcion no result is set, so the caller receives RESULT_CANCELED.
                if(opcion==1) {
                    intent = new Intent(MostrarEmojis.this, DetallarPunto.class);
                    setResult(RESULT_OK, intent);
                }
                if(opcion==2) {
                    intent= new Intent(MostrarEmojis.this, CrearRuta.class);
                    setResult(RESULT_OK, intent);
                }

                // Extras are added to the same Intent object already passed to setResult; Android
                // delivers that object at finish, so the chosen image still reaches the caller.
                Bundle bundle = new Bundle();
                bundle.putSerializable("image", imageModelArrayList2.get(position));
                intent.putExtras(bundle);


                finish();

            }


            @Override
            public void onItemLongClick(View view, int position) {
                Toast.makeText(MostrarEmojis.this, position + "LONG", Toast.LENGTH_LONG).show();
            }
        }));

        // The spinner reports its first selection after its adapter is set, so the first theme's
        // images load without a tap.
        spntematica.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Indexing olstTematicas by spinner position works because both theme lists are
                // filled in the same loop.
                Tematica tematica = olstTematicas.get(spntematica.getSelectedItemPosition());

                if(event2!=null && query2!=null){

                    query2.removeEventListener(event2);

                }
                cargarImagenes(tematica.getId());


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


    }

    private void cargarTematicas() {

        lstImagenes.clear();
        imageModelArrayList2.clear();
        ValueEventListener event = new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {


                for (DataSnapshot postSnapshot1 : dataSnapshot.getChildren()) {


                    Tematica tematica = postSnapshot1.getValue(Tematica.class);
                    // Appended in the query's order by nombre, so spinner rows appear sorted by
                    // theme name.
                    olstTematicas.add(tematica);
                    lstTematicas.add(tematica.getNombre());

                }

                ArrayAdapter<String> adaptador = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, lstTematicas);
                spntematica.setAdapter(adaptador);

                // An empty theme list leaves the spinner without items, so no selection event
                // fires and no images are requested.
                if (olstTematicas.size() <= 0) {
                    Toast.makeText(MostrarEmojis.this, "No se han podido cargar las librerias de emojis.", Toast.LENGTH_LONG).show();
                }


            }

            public void onCancelled(DatabaseError databaseError) {

            }
        };

        myRef = FirebaseDatabase.getInstance().getReference();
        myRef.child("TemaEmojis").orderByChild("nombre").addListenerForSingleValueEvent(event);

    }

}
