/*
 * Shows the requests from "Solicitudes/" whose "uiddestino" equals the UID in the intent extras.
 * Loading runs as a chain: cargarNotificaciones reads the matches once, cargarImagenes downloads
 * each request's point image, and once all of those are counted, cargarImagenPerfil downloads each
 * sender's profile image. Each stage rebuilds its lists in completion order while keeping the
 * request and image lists aligned by index. cargarLista then binds NotificacionAdapter to the
 * final three lists. The lists, view, context and activity are static, so the public static
 * borrarSolicitud can remove a row and rebind the list from outside this activity.
 */
package oblator.app.Notificaciones;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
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

import oblator.app.Clases.NotificacionAdapter;
import oblator.app.Clases.Objetos.Imagenes;
import oblator.app.Clases.Objetos.Solicitud;
import oblator.app.Principal.MainActivity3;
import oblator.app.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MostrarNotificaciones extends AppCompatActivity {

    private String UID;
    /**
     * Static so that the static cargarLista can reach it; it is assigned in cargarLayout.
     */
    private static ListView lstNotificaciones;
    private LinearLayout lytPunto, lytBusqueda;
    /**
     * Set in onCreate and passed to every adapter built by cargarLista, so cargarLista depends on
     * onCreate having run.
     */
    private static Context ctx;
    private DatabaseReference myRef;
    private static Solicitud solEstatic;
    private static Activity activity;
    private ProgressDialog progress;
    private StorageReference mStorageRef;
    /**
     * Point images aligned by index with olstSolicitudesAux: null when there is no URL, or an
     * Imagenes with a null bitmap when the download failed.
     */
    static ArrayList<Imagenes> lstImagenesPunto = new ArrayList<>();
    /**
     * The point images reordered to line up with olstSolicitudesAux2.
     */
    static ArrayList<Imagenes> lstImagenesPuntoAux = new ArrayList<>();
    /**
     * Profile images aligned with olstSolicitudesAux2; null when there is no URL or the download
     * failed.
     */
    static ArrayList<Imagenes> lstImagenesPerfil = new ArrayList<>();
    /**
     * Requests in query order.
     */
    private static ArrayList<Solicitud> olstSolicitudes = new ArrayList<>();
    /**
     * Requests in the order their point image step finished.
     */
    private static ArrayList<Solicitud> olstSolicitudesAux = new ArrayList<>();
    /**
     * Requests in the order their profile image step finished; these are the rows shown.
     */
    private static ArrayList<Solicitud> olstSolicitudesAux2 = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mis_puntos);

        ctx = this.getBaseContext();
        activity = this;
        Bundle bundle = getIntent().getExtras();
        UID = bundle.getString("UID");
        myRef = FirebaseDatabase.getInstance().getReference();

        // Created here and then configured and shown by cargarNotificaciones.
        progress = new ProgressDialog(this);

        cargarLayout();

        cargarNotificaciones();
        Intent intentMisPuntos = new Intent(this, MainActivity3.class);
        // The result is set up front, so the caller receives RESULT_OK whenever this activity
        // finishes.
        setResult(RESULT_OK, intentMisPuntos);
    }

    private void cargarLayout(){
        lytBusqueda = findViewById(R.id.lytBusqueda);
        lytPunto = findViewById(R.id.lytAddPunto);
        lstNotificaciones = findViewById(R.id.lstPuntos);

        // The layout is shared with a points screen, so its search and add-point areas are hidden.
        lytBusqueda.setVisibility(View.GONE);
        lytPunto.setVisibility(View.GONE);

        lstNotificaciones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
    }

    /**
     * Second stage; it requires olstSolicitudesAux and lstImagenesPunto to be complete and
     * index-aligned, which cargarImagenes guarantees before calling it.
     */
    private void cargarImagenPerfil(){
        for(int i = 0; i < olstSolicitudesAux.size(); i++){

            if(olstSolicitudesAux.get(i).getImagenuser() != null){
                mStorageRef = FirebaseStorage.getInstance().getReferenceFromUrl(olstSolicitudesAux.get(i).getImagenuser());
                try {
                    final int sum = olstSolicitudesAux.size();
                    // The captured index lets the callback copy the request and its point image
                    // from the same position. Even when entry 2 finishes before entry 0, its
                    // request and point image still land together at the same new index.
                    final int pos = i;
                    final File localFile = File.createTempFile("images", "jpg");
                    mStorageRef.getFile(localFile).
                            addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
                                    localFile.delete();
                                    bitmap = Bitmap.createScaledBitmap(bitmap, 48, 48, false);
                                    olstSolicitudesAux2.add(olstSolicitudesAux.get(pos));
                                    lstImagenesPuntoAux.add(lstImagenesPunto.get(pos));
                                    lstImagenesPerfil.add(new Imagenes("", bitmap));
                                    // Only the completion that fills the count binds the list and
                                    // closes the dialog.
                                    if(olstSolicitudesAux2.size() == sum){
                                        cargarLista();
                                        progress.dismiss();
                                    }
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            localFile.delete();
                            olstSolicitudesAux2.add(olstSolicitudesAux.get(pos));
                            lstImagenesPuntoAux.add(lstImagenesPunto.get(pos));
                            // A failure still counts toward the total, with no image (the row
                            // shows the default icon), so the list still appears.
                            lstImagenesPerfil.add(null);
                            if(olstSolicitudesAux2.size() == sum){
                                cargarLista();
                                progress.dismiss();
                            }
                        }
                    });
                } catch (IOException e) {
                }
            }else{
                // A request with no profile URL is added at once with a null profile image.
                olstSolicitudesAux2.add(olstSolicitudesAux.get(i));
                lstImagenesPuntoAux.add(lstImagenesPunto.get(i));
                lstImagenesPerfil.add(null);
                if(olstSolicitudesAux2.size() == olstSolicitudesAux.size()){
                    cargarLista();
                    progress.dismiss();
                }
            }
        }
    }

    /**
     * First stage. Clearing every derived list first keeps a repeat run from appending to stale
     * entries and breaking the index alignment.
     */
    private void cargarImagenes(){
        olstSolicitudesAux.clear();
        olstSolicitudesAux2.clear();
        lstImagenesPerfil.clear();
        lstImagenesPunto.clear();
        lstImagenesPuntoAux.clear();
        for(int i = 0; i < olstSolicitudes.size(); i++){
            if(olstSolicitudes.get(i).getImagenpunto() != null){
                mStorageRef = FirebaseStorage.getInstance().getReferenceFromUrl(olstSolicitudes.get(i).getImagenpunto());
                try {
                    // When this count is reached in olstSolicitudesAux, the profile image stage
                    // starts.
                    final int sum = olstSolicitudes.size();
                    final int pos = i;
                    final File localFile = File.createTempFile("images", "jpg");
                    mStorageRef.getFile(localFile).
                            addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
                                    localFile.delete();
                                    // Shrinks the image to a 48x48 thumbnail with filtering off.
                                    bitmap = Bitmap.createScaledBitmap(bitmap, 48, 48, false);
                                    olstSolicitudesAux.add(olstSolicitudes.get(pos));
                                    lstImagenesPunto.add(new Imagenes("",bitmap));
                                    if(olstSolicitudesAux.size() == sum){
                                        cargarImagenPerfil();
                                    }
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            localFile.delete();
                            olstSolicitudesAux.add(olstSolicitudes.get(pos));
                            // A failed download is stored as an Imagenes with a null bitmap,
                            // whereas a missing URL stores null itself.
                            lstImagenesPunto.add(new Imagenes("",null));
                            if(olstSolicitudesAux.size() == sum){
                                cargarImagenPerfil();
                            }
                        }
                    });
                } catch (IOException e) {

                }
            }else{
                olstSolicitudesAux.add(olstSolicitudes.get(i));
                lstImagenesPunto.add(null);
                // When no request has a point image, this synchronous path starts the profile
                // stage on the last loop pass.
                if(olstSolicitudesAux.size() == olstSolicitudes.size()){
                    cargarImagenPerfil();
                }
            }
        }
    }

    /**
     * Removes the first request whose id matches from all three aligned lists at the same index,
     * then rebinds. With no match, the list is rebound unchanged. It uses the static view and
     * context left by the last onCreate.
     */
    public static void borrarSolicitud(Solicitud solicitud){
        for(int i = 0; i < olstSolicitudesAux2.size(); i++){
            if(solicitud.getId().equals(olstSolicitudesAux2.get(i).getId())){
                olstSolicitudesAux2.remove(i);
                lstImagenesPuntoAux.remove(i);
                lstImagenesPerfil.remove(i);
                break;
            }
        }
        cargarLista();
    }

    /**
     * Builds a new adapter on each call instead of refreshing the old one.
     */
    private static void cargarLista(){
        NotificacionAdapter dataAdapter = new NotificacionAdapter(ctx,R.layout.layout_notificacion, olstSolicitudesAux2, lstImagenesPuntoAux, lstImagenesPerfil, activity);
        lstNotificaciones.setAdapter(dataAdapter);
    }

    /**
     * Only olstSolicitudes is cleared here; cargarImagenes clears the derived lists.
     */
    private void cargarNotificaciones(){
        olstSolicitudes.clear();

        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                for (DataSnapshot p : dataSnapshot.getChildren()){
                    Solicitud solicitud = p.getValue(Solicitud.class);
                    olstSolicitudes.add(solicitud);
                }

                // With no matches, cargarImagenes loops zero times and no adapter is ever set, so
                // the dialog is closed here.
                if(olstSolicitudes.size() == 0){
                    progress.dismiss();
                }

                cargarImagenes();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progress.dismiss();
                Toast.makeText(MostrarNotificaciones.this, "Error", Toast.LENGTH_LONG).show();
            }
        };

        progress.setMessage("Cargando notificaciones...");
        progress.setProgressStyle(progress.STYLE_HORIZONTAL);
        progress.setIndeterminate(true);
        progress.setProgress(50);
        progress.show();

        myRef = FirebaseDatabase.getInstance().getReference("Solicitudes/");
        // Reads once the requests addressed to this user, matched on the uiddestino field.
        Query query = myRef.orderByChild("uiddestino").equalTo(UID);
        query.addListenerForSingleValueEvent(valueEventListener);
    }
}
