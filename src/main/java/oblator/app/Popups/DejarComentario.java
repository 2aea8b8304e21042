/*
 * Lets a user write a comment on a route or a point and stores it in the Firebase Realtime
 * Database. The intent supplies the Ruta or Punto and the author's UID. Pressing save first looks
 * up the author's user record, then builds the Comentario with that name and profile image and
 * writes it under the target's Comentarios node. The activity sets RESULT_OK and finishes once the
 * write is issued.
 */
package oblator.app.Popups;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;

import oblator.app.Clases.Objetos.Comentario;
import oblator.app.Clases.Objetos.Imagenes;
import oblator.app.Clases.Objetos.Punto;
import oblator.app.Clases.Objetos.Ruta;
import oblator.app.Clases.Objetos.User;
import oblator.app.MiPunto.MiPunto;
import oblator.app.MiRuta.MirutaInfo;
import oblator.app.R;

public class DejarComentario extends Activity
{
    private Button btnCancelar;
    private Button btnGuardar;
    private EditText edtComentario;

    private Punto punto;
    private Ruta ruta;

    private String username;
    private String UID;

    private DatabaseReference myRef;

    private ProgressDialog progress;

    /**
     * Built only after the profile lookup, so it carries the name and image read there.
     */
    private Comentario comentario;

    private Imagenes imagen;
    private StorageReference mStorageRef;

    private String imagenperfil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dejar_comentario);

        this.btnGuardar = (Button) findViewById(R.id.btnAddComentario);

        edtComentario = (EditText) findViewById(R.id.edtComentario);

        // The starting intent must carry extras; ruta or punto may be missing, and
        // guardarComentario writes under whichever is non-null, or under both if both are set.
        Bundle datos = this.getIntent().getExtras();
        ruta = (Ruta) datos.getSerializable("ruta");
        UID= datos.getString("UID");
        punto = (Punto) datos.getSerializable("punto");

        // Stays null if no user record matches, in which case the comment is saved without a
        // profile image.
        this.imagenperfil=null;

        myRef = FirebaseDatabase.getInstance().getReference();

        cargarLayout();
    }

    private void guardarComentario()
    {
        // username and imagenperfil come from descargarPerfil, which calls this method only after
        // its query returns; a UID with no matching record leaves both null.
        comentario= new Comentario(edtComentario.getText().toString(),UID,username,"0000-00-00","",imagenperfil);

        if(ruta!=null) {

            // push() only generates a fresh, time-ordered unique key on the client; nothing is
            // stored until the setValue below writes the comment under that key, so the stored id
            // matches its node name.
            DatabaseReference dbreference = myRef.child("Rutas").child(ruta.getId()).child("Comentarios").push();
            comentario.setId(dbreference.getKey());

            myRef.child("Rutas").child(ruta.getId()).child("Comentarios").child(String.valueOf(comentario.getId())).setValue(comentario);
            Intent i = new Intent(this, MirutaInfo.class);
            // The result intent carries no extras; the caller learns only that a comment was
            // posted.
            setResult(Activity.RESULT_OK,i);
            Toast.makeText(this, "Gracias por tu comentario!!", Toast.LENGTH_LONG).show();

            finish();
        }

        if(punto!=null)
        {
            DatabaseReference dbreference = myRef.child("Puntos").child(String.valueOf(punto.getId())).child("Comentarios").push();
            comentario.setId(dbreference.getKey());

            myRef.child("Puntos").child(String.valueOf(punto.getId())).child("Comentarios").child(String.valueOf(comentario.getId())).setValue(comentario);
            Intent i = new Intent(this, MiPunto.class);
            setResult(Activity.RESULT_OK,i);

            finish();
            Toast.makeText(this, "Gracias por tu comentario!!", Toast.LENGTH_LONG).show();
        }

        // Runs whether or not either branch matched, so the popup closes even when neither a route
        // nor a point was supplied.
        finish();

    }

    private void cargarLayout()
    {
        // Saving goes through descargarPerfil, so the author's name is fetched fresh on every
        // press.
        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                descargarPerfil();
            }
        });
    }

    // Loads the user's name and profile image, then saves the comment
    private void descargarPerfil()
    {

        ValueEventListener event = new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {

                // With several matching records the last one wins; with none the loop body never
                // runs.
                for (final DataSnapshot postSnapshot1 : dataSnapshot.getChildren()) {

                    User u =postSnapshot1.getValue(User.class);
                    username=u.getNombre();
                    imagenperfil=u.getImagenperfil();
                }

                // Saving happens only on success; onCancelled shows an error and leaves the popup
                // open with the typed text intact.
                progress.dismiss();
                guardarComentario();

            }

            public void onCancelled(DatabaseError databaseError) {
                progress.dismiss();
                Toast.makeText(DejarComentario.this, "Error", Toast.LENGTH_LONG).show();
            }
        };

        // Shown while the user lookup runs and dismissed in both callbacks.
        progress= new ProgressDialog(this);
        progress.setMessage("Cargando mis puntos guardados...");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(true);
        progress.setProgress(50);
        progress.show();

        myRef = FirebaseDatabase.getInstance().getReference("");

        // Finds the user by its uid field rather than by node key, and reads it once instead of
        // listening for later changes.
        myRef.child("Usuarios").orderByChild("uid").equalTo(UID).addListenerForSingleValueEvent(event);
    }





}
