/*
 * Fills the information tab for one route: its name, author and description, a horizontal strip of
 * the images of the route's points, and the list of comments with their authors' profile pictures.
 * onCreateView binds the views and then starts three steps in order. cargarLayout fills the text
 * and wires the buttons, cargarPuntosContenidos queries the route's points from Firebase Realtime
 * Database and chains to cargarImagenesPuntos, and cargarComentarios reads the comments. Images
 * are downloaded from Firebase Storage into temporary files, then decoded and scaled. The points
 * load and the comments load run side by side and share one progress dialog, and a successful
 * return from the comment screen reloads the comments.
 */
package oblator.app.MiRuta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

import oblator.app.Clases.ComentarioAdapter;
import oblator.app.Clases.FruitAdapter;
import oblator.app.Clases.Objetos.Comentario;
import oblator.app.Clases.Objetos.FruitModel;
import oblator.app.Clases.Objetos.Imagenes;
import oblator.app.Clases.Objetos.Punto;
import oblator.app.Clases.Objetos.Ruta;
import oblator.app.Perfil.Perfil;
import oblator.app.Popups.DejarComentario;
import oblator.app.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MirutaInfo extends Fragment {
    private TextView txtDescripcion;
    private ListView lstComentarios;
    private ProgressDialog progress;
    private ImageView btnAñadirComentario,btnEditarRuta;
    private TextView txtNombreRuta,txtUserRuta;
    private DatabaseReference myRefComent,myRef;
    private ListView lstPuntos;
    private FruitAdapter adapter;
    private Context context;
    private StorageReference mStorageRef;
    private ArrayList<String> lstImagenesPunto;
    private ArrayList<FruitModel> imageModelArrayList;
    private RecyclerView recyclerView;
    private ArrayList<Comentario> olstComentarios;
    private ArrayList<Punto> olstPuntosAux = new ArrayList<>();
    final ArrayList<Imagenes> lstImagenes = new ArrayList<>();
    final ArrayList<Imagenes> lstImagenesComentario = new ArrayList<>();
    private ArrayList<Punto> olstPuntos;
    private String UID;
    private ArrayList<Comentario> olstComentariosAux;
    private ProgressBar progressBar;
    private LinearLayout lytDescripcion;

    private Ruta ruta;
    /**
     * Point image queries and downloads still awaited; the dialog closes when none is left.
     */
    private int pendientes;

    /**
     * Leaves UID, ruta and context unset; onCreateView takes ruta and UID from the arguments and
     * the host as context, so a page the system recreates has them too.
     */
    public MirutaInfo() {
        this.lstImagenesPunto = new ArrayList<>();
        this.imageModelArrayList = new ArrayList<>();
        this.olstPuntos = new ArrayList<>();
        this.olstComentariosAux = new ArrayList<>();
        this.olstComentarios = new ArrayList<>();
    }

    /**
     * Used by MiRuta2. The ruta and UID given here are replaced in onCreateView by the argument
     * values, while the context is kept unless it is null.
     */
    public MirutaInfo(String UID, Ruta ruta,Context context){
        this.UID = UID;
        this.ruta = ruta;
        this.context = context;
        this.lstImagenesPunto = new ArrayList<>();
        this.imageModelArrayList = new ArrayList<>();
        this.olstPuntos = new ArrayList<>();
        this.olstComentariosAux = new ArrayList<>();
        this.olstComentarios = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's returned view is attached to the pager's
        // container by the fragment machinery, not here.
        View vRutas = inflater.inflate(R.layout.fragment_miruta, container, false);
        // MiRuta2 puts "ruta" and "UID" in each page's arguments.
        ruta = (Ruta) getArguments().getSerializable("ruta");
        UID = getArguments().getString("UID");
        // The context is used when building the image and comment adapters. When the no-argument
        // constructor was used, the fragment's own context takes its place.
        if(context == null) context = getContext();
        txtDescripcion = (TextView) vRutas.findViewById(R.id.txtDescripcionMiruta2);
        lstComentarios = (ListView) vRutas.findViewById(R.id.lstComentariosRuta2);
        btnAñadirComentario = (ImageView) vRutas.findViewById(R.id.btnAddComentarioRuta2);
        txtNombreRuta = (TextView) vRutas.findViewById(R.id.txtNombreRuta2);
        txtUserRuta = (TextView) vRutas.findViewById(R.id.txtUserRuta);
        btnEditarRuta =  (ImageView) vRutas.findViewById(R.id.btnEditarRuta);
        lytDescripcion = (LinearLayout) vRutas.findViewById(R.id.lytDescripcion);

        recyclerView = vRutas.findViewById(R.id.recyclerImagenesRuta2);
        progressBar = (ProgressBar) vRutas.findViewById(R.id.progressBar2);
        // One dialog is shared by the points load and the comments load. Each path dismisses it
        // when its own work ends, so it closes as soon as either one finishes, and a second
        // dismiss has no further effect.
        progress = new ProgressDialog(getContext());

        // cargarLayout needs ruta and UID, which are set above, and both loads read ruta.getId().
        // The two loads start together and do not wait for each other.
        cargarLayout();
        cargarPuntosContenidos();
        cargarComentarios();
        return vRutas;
    }

    public void cargarLayout(){

        // The text is set only when a description exists; otherwise the layout's own text stays.
        if(ruta.getDescripcion() != null)
            txtDescripcion.setText(ruta.getDescripcion());

        // A missing description and "." are treated like an empty one and hide the whole block.
        if(ruta.getDescripcion() == null || ruta.getDescripcion().equals(".") || ruta.getDescripcion().equals(""))
            lytDescripcion.setVisibility(View.GONE);

        if(ruta.getNombre() != null)
            txtNombreRuta.setText(ruta.getNombre());

        if(ruta.getUsername() != null)
            txtUserRuta.setText("@"+ruta.getUsername());

        btnAñadirComentario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A guest, whose UID is the literal "invitado", gets a toast instead of the
                // comment screen.
                if(!"invitado".equals(UID)){
                    Intent intent = new Intent(getContext(),DejarComentario.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("UID",UID);
                    bundle.putSerializable("ruta",ruta);
                    intent.putExtras(bundle);
                    // Request code 1 is the one onActivityResult checks, so a successfully left
                    // comment reloads the list.
                    startActivityForResult(intent,1);
                }
                else{
                    Toast.makeText(getActivity(),"Debes estar registrado para dejar comentarios.",Toast.LENGTH_LONG).show();
                }
            }
        });

        btnEditarRuta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the route editor in edit mode with this route as input; the result under
                // request code 2 is not acted on in this fragment.
                Intent intent = new Intent(getActivity(),CrearRuta.class);
                Bundle bundle = new Bundle();
                bundle.putString("UID",UID);
                bundle.putSerializable("rutaIn",ruta);
                bundle.putBoolean("editar",true);
                intent.putExtras(bundle);
                startActivityForResult(intent,2);
            }
        });

        txtUserRuta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the profile of the route's author, taken from the route itself rather than
                // from the viewer's UID.
                Intent intent = new Intent(getContext(), Perfil.class);
                Bundle bundle = new Bundle();
                bundle.putString("UID",ruta.getUID());
                bundle.putSerializable("username",ruta.getUsername());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // The edit button is hidden and disabled unless the viewer's UID equals the route owner's
        // UID.
        if(!UID.equals(ruta.getUID())){
            btnEditarRuta.setEnabled(false);
            btnEditarRuta.setVisibility(View.GONE);
        }

    }

    private void cargarPuntosContenidos(){
        // The lists are emptied first, so a repeated call starts from nothing instead of appending
        // to earlier results.
        olstPuntos.clear();
        olstPuntosAux.clear();
        lstImagenes.clear();
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each child is one point node, mapped onto Punto.
                for(DataSnapshot data: dataSnapshot.getChildren()){
                    Punto punto = data.getValue(Punto.class);
                    olstPuntos.add(punto);
                }
                // With no points, no image countdown will run, so the dialog is closed here.
                // Otherwise the countdown in cargarImagenesPuntos closes it when it reaches zero.
                if(olstPuntos.size() == 0){
                    progress.dismiss();
                }
                // The small progress bar is hidden as soon as the point list arrives, before any
                // image has been fetched.
                progressBar.setVisibility(View.GONE);
                // This is called even with zero points; it then sets pendientes to 0 and issues no
                // queries.
                cargarImagenesPuntos();
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        };
        progress.setMessage("Cargando puntos...");

        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(true);
        progress.setProgress(50);
        progress.show();
        myRef = FirebaseDatabase.getInstance().getReference("Puntos/");
        // Selects the points whose PerteneceA/<route id>/idruta child equals the route id, that
        // is, the points linked to this route, and reads them once.
        myRef.orderByChild("PerteneceA/"+ruta.getId()+"/idruta").equalTo(ruta.getId()).addListenerForSingleValueEvent(listener);
    }

    /**
     * One listener serves every point's Imagenes query and fires once per point. lstImagenesPunto
     * is cleared on each call, so it covers only the point in hand, while imageModelArrayList
     * keeps growing across all points and pendientes counts down for all of them.
     */
    private void cargarImagenesPuntos(){
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                lstImagenesPunto.clear();
                for(DataSnapshot data: dataSnapshot.getChildren()){
                    String url = data.getValue(String.class);
                    // A missing or empty URL has no image to download and is left out.
                    if(url != null && !url.equals(""))
                        lstImagenesPunto.add(url);
                }
                // This point's query is answered; its downloads are awaited instead.
                pendientes += lstImagenesPunto.size() - 1;
                // pendientes reaches zero here when this point's answer was the last outstanding
                // item and it had no images to download.
                if(pendientes == 0){
                    progress.dismiss();
                    progressBar.setVisibility(View.GONE);
                }
                for(int i=0;i<lstImagenesPunto.size();i++) {
                    if(lstImagenesPunto.get(i) != null && !lstImagenesPunto.get(i).equals("")) {
                        // mStorageRef is a shared field, but getFile is called on it right away,
                        // so each download uses the reference for its own URL.
                        mStorageRef = FirebaseStorage.getInstance().getReferenceFromUrl(lstImagenesPunto.get(i));
                    }
                    try {
                        // Each image gets its own temporary file, which is deleted in both the
                        // success handler and the failure handler.
                        final File localFile = File.createTempFile("images", "jpg");

                        mStorageRef.getFile(localFile)

                                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                        // The file is decoded before it is deleted because the
                                        // bitmap is read from it.
                                        Bitmap bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
                                        localFile.delete();
                                        // Every point image is forced to 128 by 128 pixels without
                                        // keeping its aspect ratio.
                                        bitmap = Bitmap.createScaledBitmap(bitmap, 128, 128, false);

                                        FruitModel imageModel = new FruitModel();

                                        imageModel.setBitmap(bitmap);
                                        // Models are appended in the order the downloads finish,
                                        // not in point order. The adapter is rebuilt over the
                                        // whole list each time, so the strip grows image by image.
                                        imageModelArrayList.add(imageModel);

                                        adapter = new FruitAdapter(context,imageModelArrayList,1,getActivity(),olstPuntos);
                                        recyclerView.setAdapter(adapter);
                                        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

                                        if(--pendientes == 0) {
                                            progress.dismiss();
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                                // A failure adds no model but counts as done, so the dialog still
                                // closes once every download has ended.
                                localFile.delete();
                                if(--pendientes == 0) {
                                    progress.dismiss();
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        });

                    } catch (IOException exception) {
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        };



        // pendientes starts with one unit per point query. Example with two points, the first
        // holding three images and the second none: pendientes starts at 2. The first answer adds
        // 3 - 1 to make 4, and the second adds 0 - 1 to make 3. The three downloads then bring it
        // to 0 and close the dialog, whatever order the answers and downloads arrive in.
        pendientes = olstPuntos.size();
        for(int i=0;i<olstPuntos.size();i++){
            // Each query reads one point's Imagenes node once, and all of the queries go through
            // the same listener.
            myRefComent = FirebaseDatabase.getInstance().getReference("Puntos/"+olstPuntos.get(i).getId()+"/Imagenes/");
            myRefComent.addListenerForSingleValueEvent(listener);
        }
    }

    private void  cargarComentarios(){
        // This clearing matters because onActivityResult calls the method again after a new
        // comment; without it every earlier comment would be listed twice.
        olstComentarios.clear();
        olstComentariosAux.clear();
        lstImagenesComentario.clear();
        // The activity is captured now and handed to the adapter built for comments that have no
        // picture.
        final Activity activity = getActivity();
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for(DataSnapshot data: dataSnapshot.getChildren()){
                    Comentario comentario = data.getValue(Comentario.class);
                    olstComentarios.add(comentario);
                }
                // Each shown comment adds one entry to olstComentariosAux and one to
                // lstImagenesComentario together, so the two lists stay index-aligned for
                // ComentarioAdapter.
                for(int i=0;i<olstComentarios.size();i++) {
                    final int ifinal = i;
                    if(olstComentarios.get(i).getImagenperfil() != null && !olstComentarios.get(i).getImagenperfil().equals("")) {
                        mStorageRef = FirebaseStorage.getInstance().getReferenceFromUrl(olstComentarios.get(i).getImagenperfil());
                        try {
                            // numImagenes is the total number of comments, with or without a
                            // picture. Example with three comments, one without a picture: that
                            // one is added at once, and when the second of the two downloads
                            // succeeds the image list reaches 3, which closes the dialog.
                            final int numImagenes = olstComentarios.size();
                            final File localFile = File.createTempFile("images", "jpg");

                            mStorageRef.getFile(localFile)

                                    .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                        @Override
                                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                            Bitmap bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
                                            localFile.delete();
                                            // Profile pictures are scaled to 64 by 64 pixels.
                                            bitmap = Bitmap.createScaledBitmap(bitmap, 64, 64, false);
                                            Imagenes imagenes = new Imagenes();
                                            imagenes.setImagen(bitmap);
                                            lstImagenesComentario.add(imagenes);
                                            // ifinal pins the loop index so that the callback,
                                            // which runs after the loop has moved on, pairs the
                                            // image with its own comment. Comments with a picture
                                            // therefore appear in the order their downloads
                                            // complete.
                                            olstComentariosAux.add(olstComentarios.get(ifinal));
                                            ComentarioAdapter adapterComentario = new ComentarioAdapter(context, R.layout.layout_comentario, olstComentariosAux, lstImagenesComentario, getActivity());
                                            lstComentarios.setAdapter(adapterComentario);


                                            if (numImagenes == lstImagenesComentario.size()) {
                                                progress.dismiss();
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception exception) {
                                    localFile.delete();
                                    // A failed picture adds neither an image nor its comment, so
                                    // that comment is left out of the list.
                                    if (numImagenes <= lstImagenesComentario.size()) {
                                        progress.dismiss();
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            });

                        } catch (IOException exception) {
                        }
                    }
                    else{
                        // A comment without a picture is listed at once with a null image, without
                        // waiting on any download.
                        Imagenes imagenes = new Imagenes();
                        imagenes.setImagen(null);
                        lstImagenesComentario.add(imagenes);
                        olstComentariosAux.add(olstComentarios.get(i));
                        ComentarioAdapter adapterComentario = new ComentarioAdapter(getContext(), R.layout.layout_comentario, olstComentariosAux, lstImagenesComentario,activity);
                        lstComentarios.setAdapter(adapterComentario);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        };
        myRefComent = FirebaseDatabase.getInstance().getReference("Rutas/" + ruta.getId() + "/Comentarios/");
        // The comments are read once, so they refresh only through another call to this method.
        myRefComent.addListenerForSingleValueEvent(listener);

    }

    @Override
    public void onActivityResult( int requestCode,int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data);
        // Only RESULT_OK from the comment screen triggers a reload, and only the comments are
        // reloaded; the points and their images stay as they are.
        if(requestCode == 1){
            if(resultCode == Activity.RESULT_OK){
                cargarComentarios();
            }
        }
    }
}
