/*
 * Management screen that adds sections, subsections, emoji themes and emoji images to the Firebase
 * database and storage. cargarSecciones and cargarTematicas attach live listeners that refill the
 * object lists and the string lists behind the two spinners. The subsection and emoji actions map
 * the selected spinner position back into those object lists to find the parent id. Adding an
 * emoji runs as a chain: subirEmoji opens a gallery or camera chooser, onActivityResult turns the
 * answer into a Uri or a Bitmap, and subirImagen uploads the file and then records an Emoji under
 * its theme. Each new record takes its id from push() before it is written at that key.
 */
package oblator.app.Gestion;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import oblator.app.Clases.Objetos.Emoji;
import oblator.app.Clases.Objetos.Seccion;
import oblator.app.Clases.Objetos.Subseccion;
import oblator.app.Clases.Objetos.Tematica;
import oblator.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class PanelControl extends AppCompatActivity {
    private EditText edtseccion,edtsubseccion,edttematica;
    private Spinner spnseccion,spntematica;
    private Button btnaddseccion,btnaddsubseccion,btnaddemoji,btnaddtematica;
    private DatabaseReference myRef;
    /**
     * olstSecciones and lstSeccionesS stay index-aligned: the object at position i is the one
     * whose name the section spinner shows at i.
     */
    private ArrayList<Seccion> olstSecciones = new ArrayList<>();
    private ArrayList<String> lstSeccionesS = new ArrayList<String>();
    private ArrayList<String> lstTematicas = new ArrayList<>();
    private ArrayAdapter<String> data,dataT;
    /**
     * The same pairing holds for themes: olstTematicas at i is the theme shown at position i of
     * spntematica.
     */
    private ArrayList<Tematica> olstTematicas = new ArrayList<>();
    /**
     * Set on each upload to the root of the default Firebase Storage bucket.
     */
    private StorageReference mStorageRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panel_control);
        myRef = FirebaseDatabase.getInstance().getReference();
        cargarLayout();
        // Both loaders register listeners that stay attached. Each fires once with the current
        // data and again on every change under its node.
        cargarSecciones();
        cargarTematicas();
    }

    private void subirEmoji() {
        // Either choice answers under request code 0, which onActivityResult checks before
        // anything is uploaded.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
//only images can be picked
        galleryIntent.setType("image/*");
//creates a new camera intent
        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
//Creates a chooser that will contain all the apps capable of taking a photo from the camera and from the gallery
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Some text here");
        //finally a put extra instruction to append the list of created intents to our main intent.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        // Start the chooser
        startActivityForResult(chooserIntent, 0);
    }

    /**
     * Receives either a gallery Uri, or a null Uri with a camera Bitmap. The file name comes from
     * the Uri or is generated, and in the Bitmap case getImageUri supplies a Uri for putFile.
     */
    private void subirImagen(Uri uri,Bitmap bitmap) {
        // With no theme loaded there is nowhere to put the emoji.
        if (spntematica.getSelectedItemPosition() < 0) {
            Toast.makeText(this, "Sin temática!", Toast.LENGTH_LONG).show();
            return;
        }
         //Obtenemos la referencia a nuestro Firebase Storage
        mStorageRef = FirebaseStorage.getInstance().getReference();
        String nombre;
        if (uri != null) {
            // The name is the text after the last "/" of the Uri's last path segment. For the
            // segment "fotos/gato.jpg" it is "gato.jpg", and a segment with no "/" is used whole.
            String[] nombreTemp = uri.getLastPathSegment().split("/");
            nombre = nombreTemp[nombreTemp.length - 1];
        } else {
            // Math.random() lies in [0, 1), so the cast gives 0 to 99999998 and the +1 shifts that
            // to 1..99999999. A draw of 4821 names the file "image4821.png".
            int nombreTemp = (int) (Math.random() * 99999999) + 1;
            nombre = "image" + String.valueOf(nombreTemp) + ".png";
            // A camera Bitmap is first written to MediaStore to get a Uri that putFile can upload.
            uri = getImageUri(this, bitmap);
        }
        // Spinner positions match list indices because olstTematicas and lstTematicas are filled
        // together in one loop.
        final String tema = olstTematicas.get(spntematica.getSelectedItemPosition()).getId();

        // Captured before the upload starts so that the success callback can delete the local file
        // at this path afterwards.
        final String  paraEliminar = uri.getPath();
        //Hacemos referencia al path Imagenes/Emojis/<tematica> del Storage de Firebase

        final StorageReference filepath = mStorageRef.child("Imagenes").child("Emojis").child(tema).child(nombre);

        // Shown until the success or failure listener dismisses it; the progress listener updates
        // it in the meantime.
        final ProgressDialog progreso = new ProgressDialog(this);
        progreso.setMessage("Subiendo emoji...");
        progreso.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progreso.setIndeterminate(true);
        progreso.setProgress(50);
        progreso.show();

        //Subimos el recurso
        filepath.putFile(uri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                Toast.makeText(getBaseContext(), "Subida", Toast.LENGTH_LONG).show();

                // Built with an empty id, the storage reference in string form and the theme id,
                // which links the database record to the uploaded file.
                Emoji emoji = new Emoji("",filepath.toString(),tema);
                //No pregunto si la ruta existe, la creo. Si está vacia o tiene nodos, me da igual.
                DatabaseReference databaseReference = myRef.child("TemaEmojis").child(tema).child("Emojis").push();
                emoji.setId(databaseReference.getKey());
                //Guardamos el emoji dentro de su temática
                myRef.child("TemaEmojis").child(tema).child("Emojis").child(emoji.getId()).setValue(emoji);
                // Runs only after a successful upload; when the upload fails, the local file is
                // kept.
                File file = new File(paraEliminar);
                file.delete();
                progreso.dismiss();
            }
        }).addOnProgressListener(new
         OnProgressListener<UploadTask.TaskSnapshot>() {
             @Override
             public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                 // Percentage of bytes sent. For example, 512 of 2048 bytes gives 25.0, which is
                 // set as 25. When both counts are still 0, 0.0 / 0 is NaN, and the int cast turns
                 // it into 0.
                 double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                 System.out.println("Upload is " + progress + "% done");
                 progreso.setProgress((int) progress);
             }
         }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                progreso.dismiss();
                // The emoji record is written only on success, so a failed upload leaves no
                // database entry for the file.
                Toast.makeText(getBaseContext(), "Error al subir", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void cargarLayout() {
        edtseccion = (EditText) findViewById(R.id.edtAddSeccion);
        edtsubseccion = (EditText) findViewById(R.id.edtaddsubseccion);
        edttematica = (EditText) findViewById(R.id.edtAddTematica);

        spnseccion = (Spinner) findViewById(R.id.spnSeccionselect);
        spntematica = (Spinner) findViewById(R.id.spnTematicaEmoji);

        btnaddseccion = (Button) findViewById(R.id.btnaddseccion);
        btnaddsubseccion = (Button) findViewById(R.id.btnAddSubseccion);
        btnaddemoji = (Button) findViewById(R.id.btnAddEmoji);
        btnaddtematica = (Button) findViewById(R.id.btnaddtematica);

        btnaddemoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subirEmoji();
            }
        });

        btnaddseccion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is used as typed. An empty field still writes a section with an empty
                // name, and the section listener then adds it to the spinner.
                Seccion seccion = new Seccion("",edtseccion.getText().toString());
                // push() reserves a unique key without writing anything. The object is then stored
                // at Secciones/<key> with that key as its id, so the node key and the id field
                // match.
                DatabaseReference databaseReference = myRef.child("Secciones").push();
                seccion.setId(databaseReference.getKey());
                myRef.child("Secciones").child(seccion.getId()).setValue(seccion);
            }
        });

        btnaddtematica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tematica tematica = new Tematica("",edttematica.getText().toString());
                // Themes sit directly under TemaEmojis, the same node whose children later receive
                // an Emojis child from subirImagen.
                DatabaseReference databaseReference = myRef.child("TemaEmojis").push();
                tematica.setId(databaseReference.getKey());
                myRef.child("TemaEmojis").child(tematica.getId()).setValue(tematica);
            }
        });

        btnaddsubseccion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same index pairing applies here: the position in spnseccion picks the parent
                // section from olstSecciones. With no section loaded there is no parent.
                if (spnseccion.getSelectedItemPosition() < 0) {
                    Toast.makeText(PanelControl.this, "Sin sección!", Toast.LENGTH_LONG).show();
                    return;
                }
                // The subsection stores the parent section's id, not its name, so renaming a
                // section does not break the link.
                Subseccion subseccion = new Subseccion("",olstSecciones.get(spnseccion.getSelectedItemPosition()).getId(),edtsubseccion.getText().toString());
                DatabaseReference databaseReference = myRef.child("Subsecciones").push();
                subseccion.setId(databaseReference.getKey());
                myRef.child("Subsecciones").child(subseccion.getId()).setValue(subseccion);
            }
        });
    }
    private void cargarSecciones() {
        final ValueEventListener SeccionListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Children arrive sorted by "nombre", so both lists and the spinner follow that
                // order. The lists are refilled after each change, so a new section shows at once.
                olstSecciones.clear();
                lstSeccionesS.clear();
                for(DataSnapshot datasnapshot: dataSnapshot.getChildren()) {
                    Seccion section = datasnapshot.getValue(Seccion.class);
                    olstSecciones.add(section);
                    lstSeccionesS.add(String.valueOf(section.getNombre()));
                }

                // A new adapter is built on every change instead of notifying the old one, which
                // also resets the section spinner's selection.
                data = new ArrayAdapter<>(getApplicationContext(),
                        android.R.layout.simple_spinner_dropdown_item, lstSeccionesS);
                spnseccion.setAdapter(data);
            }
            @Override
            public void onCancelled (DatabaseError databaseError){
            }
        };
        // Reassigns myRef to the same database root it already holds from onCreate.
        myRef = FirebaseDatabase.getInstance().getReference();
        myRef.child("Secciones").orderByChild("nombre").addValueEventListener(SeccionListener);
    }

    private void cargarTematicas() {
        final ValueEventListener tematicaListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Storing an emoji fires this listener too; the chosen theme is kept across the refill.
                int elegida = Math.max(spntematica.getSelectedItemPosition(), 0);
                olstTematicas.clear();
                lstTematicas.clear();
                for(DataSnapshot datasnapshot: dataSnapshot.getChildren()) {
                    Tematica tematica = datasnapshot.getValue(Tematica.class);
                    olstTematicas.add(tematica);
                    lstTematicas.add(tematica.getNombre());
                }
                dataT = new ArrayAdapter<>(getApplicationContext(),
                        android.R.layout.simple_spinner_dropdown_item, lstTematicas);
                spntematica.setAdapter(dataT);
                spntematica.setSelection(elegida);
            }
            @Override
            public void onCancelled (DatabaseError databaseError){
            }
        };
        myRef = FirebaseDatabase.getInstance().getReference();
        myRef.child("TemaEmojis").orderByChild("nombre").addValueEventListener(tematicaListener);

    }

    /**
     * insertImage writes the bitmap to the device's MediaStore under the title "Title" and returns
     * a content URI string, which is parsed here so that putFile can read it.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 0 is the chooser from subirEmoji; a cancelled pick fails the RESULT_OK check and
        // uploads nothing.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // Galeria devuelve una Uri; la camara, un Bitmap en los extras
            Uri currImageURI = intent.getData();
            Bitmap bitmap = null;
            if(currImageURI == null){
                // Without EXTRA_OUTPUT, the camera app returns only a small thumbnail in the
                // "data" extra, so the thumbnail is what gets uploaded.
                bitmap = (Bitmap) intent.getExtras().get("data");
            }
            subirImagen(currImageURI,bitmap);
        }
    }
}
