/*
 * Form that creates a route or edits an existing one, stored under the Realtime Database node
 * Rutas. onCreate binds the views and, when editing, fills them from rutaIn. It then starts an
 * asynchronous chain: sections load first, then every subsection, and only then is the subsection
 * spinner filtered for the chosen section. The radio buttons keep visibilidad and the password and
 * hashtag rows in step, and the marker image opens an emoji picker whose image is downloaded from
 * Firebase Storage and shown. Saving builds a fresh Ruta from the form and either pushes it as a
 * new node or overwrites single fields of rutaIn's node.
 */
package oblator.app.MiRuta;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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

import oblator.app.Clases.Objetos.EmojiModel;
import oblator.app.Clases.Objetos.FruitModel;
import oblator.app.Clases.Objetos.Ruta;
import oblator.app.Clases.Objetos.Seccion;
import oblator.app.Clases.Objetos.Subseccion;
import oblator.app.Popups.MostrarEmojis;
import oblator.app.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class CrearRuta extends AppCompatActivity {

    // DECLARE VARIABLES
    private Button btnGuardar;
    private EditText edtNombre, edtDescripcion, edtHashTag, edtPassword;
    private Spinner spnSeccion,spnSubseccion;
    /**
     * id stays empty, because a new route gets its key from push() on save. imagenPerfil holds the
     * storage URL of the chosen emoji and is written on save.
     */
    private String id = "", username = "",UID,imagenPerfil = "";
    /**
     * initial is only cleared in cargarDatosSecciones. While it is true, every subsection refill
     * reselects rutaIn's subsection.
     */
    private boolean editar = false, initial = true;
    /**
     * Index in olstSecciones of rutaIn's section, used for the first subsection filter. It stays 0
     * for a new route, so the first section's subsections show.
     */
    private int seccioninitial = 0;
    private ArrayAdapter<String> data,dataSub;
    /**
     * Full section list in spinner order. lstSeccionesS is filled in the same loop, so a spinner
     * position is also an index into this list.
     */
    private ArrayList<Seccion> olstSecciones = new ArrayList();
    /**
     * All subsections of every section. olstSubAux and lstSubAux hold the filtered pair for the
     * current section, index-aligned with the subsection spinner.
     */
    private ArrayList<Subseccion> olstSubSecciones = new ArrayList();
    private ArrayList <String> lstSeccionesS = new ArrayList();
    private ArrayList<String> lstSubSeccionesS = new ArrayList();
    private RelativeLayout lytPass,lytHash;
    ArrayList <String > lstSubAux = new ArrayList();
    ArrayList <Subseccion> olstSubAux = new ArrayList();
    /**
     * Spinner positions, not ids. They are mapped to Seccion and Subseccion objects only on save.
     */
    int seccion;
    int subseccion;
    /**
     * ruta receives the emoji choice for a new route and is replaced by a freshly built object on
     * save. rutaIn is the route being edited, or null when none was passed.
     */
    private Ruta ruta = new Ruta();
    private Ruta rutaIn = new Ruta();
    private DatabaseReference myRef;
    private ImageView imageMarcador;
    private RadioButton rdPersonal, rdPrivadaAbierta, rdPrivadaCerrada,rdPublica;
    /**
     * 1 personal, 2 private closed, 3 private open, 4 public. A new route starts public, as the
     * checked radio button shows; an edited one starts from rutaIn's value.
     */
    private int visibilidad = 4;
    FruitModel fruitModel = new FruitModel();
    EmojiModel  emojiModel = new EmojiModel();
    private DatabaseReference myDataBaseRef;
    private StorageReference mStorageRef;
    private TextView txthash, txtpass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crear_ruta);

        // getExtras must not be null, since UID, username, editar and rutaIn all come from it.
        Bundle bundle = getIntent().getExtras();
        myRef = FirebaseDatabase.getInstance().getReference();
        UID = bundle.getString("UID");
        username = bundle.getString("username");
        editar = bundle.getBoolean("editar");
        rutaIn = (Ruta) bundle.getSerializable("rutaIn");
        seccion = 0;
        subseccion = 0;
        // Order matters: views must be bound before cargarDatos fills them, and the section
        // spinner needs its listener before cargarSecciones sets its adapter.
        cargarLayout();
        cargarDatos();
        cargarSecciones();
        radioButtons();
    }

    /**
     * Copies rutaIn's text, emoji and visibility into the form and does nothing for a new route. A
     * null field leaves its view untouched.
     */
    private void cargarDatos() {
        if(editar){

            if(rutaIn.getDescripcion() != null)
            {
                edtDescripcion.setText(rutaIn.getDescripcion());
            }

            if(rutaIn.getNombre() != null)
            {
                edtNombre.setText(rutaIn.getNombre());
            }

            if(rutaIn.getHashtag() != null)
            {
                edtHashTag.setText(rutaIn.getHashtag());
            }

            if(rutaIn.getPassword()!= null)
            {
                edtPassword.setText(rutaIn.getPassword());
            }

            if(rutaIn.getImagenperfil()!= null)
            {
                imagenPerfil = rutaIn.getImagenperfil();
                // actualizarEmoji reads the URL back from rutaIn, so the marker shows the stored
                // emoji.
                actualizarEmoji();
            }

            // Codes match those set by the radio handlers, and 0 keeps the public default from
            // cargarLayout. setChecked does not fire the OnClickListeners, so visibilidad starts
            // from rutaIn here and the field visibility is not touched.
            if(rutaIn.getVisibilidad() != 0)
            {
                visibilidad = rutaIn.getVisibilidad();
                switch (rutaIn.getVisibilidad())
                {
                    case 1:
                        rdPersonal.setChecked(true);
                        break;
                    case 2:
                        rdPrivadaCerrada.setChecked(true);
                        break;
                    case 3:
                        rdPrivadaAbierta.setChecked(true);
                        break;
                    case 4:
                        rdPublica.setChecked(true);
                        break;
                }
            }
        }
    }

    /**
     * Binds the views and wires the spinners, the marker and the save button. The radio handlers
     * are added separately in radioButtons.
     */
    private void cargarLayout() {
        spnSeccion = (Spinner) findViewById(R.id.spnSeccion);
        spnSubseccion = (Spinner) findViewById(R.id.spnSubseccion);
        btnGuardar  = (Button) findViewById(R.id.btnGuardarRuta);
        edtNombre = (EditText) findViewById(R.id.edtNombreRuta);
        edtDescripcion = (EditText) findViewById(R.id.edtDescripcionRuta);
        edtHashTag = (EditText) findViewById(R.id.edtHashtagRuta);
        edtPassword = (EditText) findViewById(R.id.edtPasswordNuevaRuta);
        imageMarcador = (ImageView) findViewById(R.id.imgSelecMarcadorRuta);

        rdPersonal = (RadioButton) findViewById(R.id.rdPersonal);
        rdPrivadaAbierta = (RadioButton) findViewById(R.id.rdPrivadaAbierta);
        rdPrivadaCerrada  = (RadioButton) findViewById(R.id.rdPrivadaCerrada);
        rdPublica  = (RadioButton) findViewById(R.id.rdPublica);

        lytPass =  (RelativeLayout) findViewById(R.id.layoutPassword);
        lytHash =  (RelativeLayout) findViewById(R.id.layoutHashtag);

        txthash = (TextView) findViewById(R.id.txtHashtag);
        txtpass = (TextView) findViewById(R.id.txtPassword);

        // Public is checked by default, matching the starting visibilidad of 4.
        rdPublica.setChecked(true);

        spnSeccion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // Changing the section refilters the subsections. Before the subsection download
                // finishes, the filtered list is empty.
                seccion = spnSeccion.getSelectedItemPosition();
                cargarSubsecciones(spnSeccion.getSelectedItemPosition());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }


        });

        spnSubseccion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Only the position is kept. It indexes olstSubAux, which cargarSubsecciones
                // rebuilds for each section.
                subseccion = spnSubseccion.getSelectedItemPosition();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        imageMarcador.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 is the code onActivityResult handles. The picker gets the current
                // ruta and opcion 2.
                Intent intent = new Intent(CrearRuta.this, MostrarEmojis.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("ruta",ruta);
                bundle.putSerializable("UID",UID);
                bundle.putSerializable("opcion",2);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });

        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nombre, descripcion, hashtag, password;
                nombre = edtNombre.getText().toString();
                descripcion = edtDescripcion.getText().toString();
                hashtag = edtHashTag.getText().toString();
                password = edtPassword.getText().toString();

                // In edit mode these text fields and the emoji are copied into rutaIn. Section,
                // subsection and visibility reach only the new ruta object, which the edit writes.
                if(rutaIn != null)
                {
                    rutaIn.setNombre(nombre);
                    rutaIn.setDescripcion(descripcion);
                    rutaIn.setHashtag(hashtag);
                    rutaIn.setPassword(password);
                    rutaIn.setImagenperfil(imagenPerfil);
                }
                // olstSubAux has an entry at subseccion only once the sections have loaded and the
                // chosen section has a subsection; until then nothing is saved.
                if(subseccion >= olstSubAux.size())
                {
                    Toast.makeText(CrearRuta.this, "Algún campo vacío!", Toast.LENGTH_LONG).show();
                    return;
                }
                // seccion and subseccion are spinner positions. For example, with section position
                // 2 and subsection 1, the ids and names come from olstSecciones.get(2) and from
                // the second subsection whose idseccion matches that section. visibilidad is
                // whatever the last radio click or cargarDatos set.
                ruta = new Ruta(id, nombre, descripcion, olstSecciones.get(seccion).getId(), olstSecciones.get(seccion).getNombre(), olstSubAux.get(subseccion).getId(),olstSubAux.get(subseccion).getNombre(), visibilidad, hashtag, UID,password);
                ruta.setImagenperfil(imagenPerfil);

                // username may be absent from the extras, and in that case it is not set here.
                if(username!=null)
                    ruta.setUsername(username);

                // A new route needs both no rutaIn and editar false. Any other combination takes
                // the edit path.
                if(rutaIn == null && !editar) {
                    // push() makes a unique key locally. That same key becomes the Ruta id and the
                    // child it is written to, so the id and the node name match.
                    DatabaseReference nRuta = myRef.child("Rutas").push();
                    ruta.setId(nRuta.getKey());
                    myRef.child("Rutas").child(ruta.getId()).setValue(ruta);


                    // The form finishes after starting MiRuta2, so going back does not return to
                    // it.
                    final Intent intent = new Intent(CrearRuta.this, MiRuta2.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("ruta",ruta);
                    bundle.putSerializable("UID",UID);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    CrearRuta.this.finish();
                }
                else{
                    // Writes only the fields this form edits, so the route keeps its comments,
                    // centre and region. If editar is set without a rutaIn, this call throws.
                    DatabaseReference refRuta = myRef.child("Rutas").child(rutaIn.getId());
                    refRuta.child("nombre").setValue(ruta.getNombre());
                    refRuta.child("descripcion").setValue(ruta.getDescripcion());
                    refRuta.child("hashtag").setValue(ruta.getHashtag());
                    refRuta.child("password").setValue(ruta.getPassword());
                    refRuta.child("imagenperfil").setValue(ruta.getImagenperfil());
                    refRuta.child("idseccion").setValue(ruta.getIdseccion());
                    refRuta.child("nombreseccion").setValue(ruta.getNombreseccion());
                    refRuta.child("idsubseccion").setValue(ruta.getIdsubseccion());
                    refRuta.child("nombresubseccion").setValue(ruta.getNombresubseccion());
                    refRuta.child("visibilidad").setValue(ruta.getVisibilidad());
                    CrearRuta.this.finish();
                }


            }
        });

    }


    /**
     * Reads Secciones once, ordered by nombre, appends them to both lists and sets the spinner
     * adapter. It then preselects rutaIn's section and starts the subsection download. It runs
     * once from onCreate, since the lists are appended to and never cleared.
     */
    private void cargarSecciones(){

        ValueEventListener valueEventListener =
            new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        Seccion obj = snapshot.getValue(Seccion.class);
                        olstSecciones.add(obj);
                        lstSeccionesS.add(String.valueOf(obj.getNombre()));
                    }

                    data = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, lstSeccionesS);
                    spnSeccion.setAdapter(data);


                    if(rutaIn != null && initial)
                    {
                        for(int i = 0;i<olstSecciones.size();i++)
                        {
                            // rutaIn's idseccion must be non-null here. If several sections shared
                            // the id, the last match would win.
                            if(rutaIn.getIdseccion().equals(olstSecciones.get(i).getId()))
                            {
                                spnSeccion.setSelection(i);
                                seccioninitial = i;
                            }
                        }
                    }


                    // Subsections are fetched only after the sections exist, because
                    // cargarSubsecciones indexes olstSecciones by position.
                    descargarSubsecciones();
                }
                // On a load error the spinners stay as they are and the user is told.
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Toast.makeText(CrearRuta.this, "Error", Toast.LENGTH_LONG).show();
                }
            };
        myRef = FirebaseDatabase.getInstance().getReference();
        myRef.child("Secciones").orderByChild("nombre").addListenerForSingleValueEvent(valueEventListener);

    }

    /**
     * Each handler sets its visibility code and unchecks the other three by hand. Public and
     * private open show the hashtag only, private closed shows the hashtag and the password, and
     * personal hides both.
     */
    private void radioButtons() {

        rdPublica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                visibilidad = 4;
                rdPersonal.setChecked(false);
                rdPrivadaAbierta.setChecked(false);
                rdPrivadaCerrada.setChecked(false);
                lytPass.setVisibility(View.GONE);
                lytHash.setVisibility(View.VISIBLE);
                txtpass.setVisibility(View.GONE);
                txthash.setVisibility(View.VISIBLE);
            }
        });

        rdPrivadaAbierta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                visibilidad = 3;
                rdPersonal.setChecked(false);
                rdPublica.setChecked(false);
                rdPrivadaCerrada.setChecked(false);
                lytPass.setVisibility(View.GONE);
                lytHash.setVisibility(View.VISIBLE);
                txtpass.setVisibility(View.GONE);
                txthash.setVisibility(View.VISIBLE);
            }
        });

        rdPrivadaCerrada.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                visibilidad = 2;
                rdPersonal.setChecked(false);
                rdPublica.setChecked(false);
                rdPrivadaAbierta.setChecked(false);
                lytPass.setVisibility(View.VISIBLE);
                lytHash.setVisibility(View.VISIBLE);
                txtpass.setVisibility(View.VISIBLE);
                txthash.setVisibility(View.VISIBLE);
            }
        });

        rdPersonal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                visibilidad = 1;
                rdPrivadaCerrada.setChecked(false);
                rdPublica.setChecked(false);
                rdPrivadaAbierta.setChecked(false);
                lytPass.setVisibility(View.GONE);
                lytHash.setVisibility(View.GONE);
                txtpass.setVisibility(View.GONE);
                txthash.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Takes the URL from rutaIn when editing and from ruta otherwise. A null or empty URL leaves
     * the marker image as it is.
     */
    public void actualizarEmoji()
    {
        String imagenEmoji = "";
        if(rutaIn != null)
        {
            imagenEmoji = rutaIn.getImagenperfil();
        }
        else{
            imagenEmoji = ruta.getImagenperfil();
        }

        if(imagenEmoji != null && !imagenEmoji.isEmpty())
        {
            FirebaseStorage storage = FirebaseStorage.getInstance();
            // imagenEmoji must be a Firebase Storage URL for getReferenceFromUrl to resolve it.
            mStorageRef = storage.getReferenceFromUrl(imagenEmoji);


            try {
                // Downloads into a temp file, decodes it and deletes it on either outcome, so no
                // temp file is kept.
                final File localFile = File.createTempFile("images", "jpg");

                mStorageRef.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        String filePath = localFile.getAbsolutePath();
                        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                        localFile.delete();
                        // The decoded bitmap is scaled to 128 by 128 pixels without filtering,
                        // whatever its aspect ratio.
                        Bitmap  scaled = Bitmap.createScaledBitmap(bitmap, 128, 128, false);
                        imageMarcador.setImageBitmap(scaled);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        localFile.delete();
                    }
                });

            } catch (IOException e ) {}
        }
    }



    /**
     * Loads every subsection once, ordered by nombre, then filters them for seccioninitial, which
     * is rutaIn's section index or 0.
     */
    private void descargarSubsecciones(){

        ValueEventListener valueEventListener =
            new ValueEventListener() {
                @Override

                public void onDataChange(DataSnapshot dataSnapshot) {

                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        Subseccion obj = snapshot.getValue(Subseccion.class);
                        olstSubSecciones.add(obj);
                        lstSubSeccionesS.add(String.valueOf(obj.getNombre()));

                    }

                    // Uses the index found in cargarSecciones, so an edited route shows its own
                    // section's subsections.
                    cargarSubsecciones(seccioninitial);

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Toast.makeText(CrearRuta.this, "Error", Toast.LENGTH_LONG).show();
                }
            };
        myRef = FirebaseDatabase.getInstance().getReference();
        myRef.child("Subsecciones").orderByChild("nombre").addListenerForSingleValueEvent(valueEventListener);
    }

    /**
     * Rebuilds olstSubAux and lstSubAux for the section at position and gives the subsection
     * spinner a new adapter. For example, if 6 subsections are loaded and 2 carry that section's
     * id, both lists get those 2 in load order and the spinner shows 2 items. position must be a
     * valid index in olstSecciones.
     */
    public void cargarSubsecciones(int position){

        Seccion seccion = olstSecciones.get(position);
        olstSubAux.clear();
        lstSubAux.clear();


        for(int i = 0; i<olstSubSecciones.size(); i++){
            if(olstSecciones.get(position).getId().equals(olstSubSecciones.get(i).getIdseccion())){

                lstSubAux.add(olstSubSecciones.get(i).getNombre());
                olstSubAux.add(olstSubSecciones.get(i));
            }
        }

        dataSub = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, lstSubAux);
        spnSubseccion.setAdapter(dataSub);

        // rutaIn's subsection is reselected whenever it is in the filtered list, as long as
        // initial is true.
        if(rutaIn != null && initial)
        {
            for(int j =0;j<olstSubAux.size();j++)
            {
                if(rutaIn.getIdsubseccion().equals(
                        olstSubAux.get(j).getId()))
                        spnSubseccion.setSelection(j);
            }
        }
    }

    /**
     * On its first call, if ruta has a section id, selects that section and rebuilds the
     * subsection lists for it. Later calls do nothing, since initial is then false.
     */
    private void cargarDatosSecciones(){


        if(initial)
        {
            initial = false;
            if(ruta.getIdseccion() != null)
            {

                for(int i = 0;i<olstSecciones.size();i++)
                {
                    if(ruta.getIdseccion().equals(
                            olstSecciones.get(i).getId()))
                    {
                        spnSeccion.setSelection(i);
                        spnSeccion.setEnabled(true);

                        olstSubAux.clear();
                        lstSubAux.clear();

                        for(int j =0;j<olstSubSecciones.size();j++){
                            if(olstSecciones.get(i).getId().equals(olstSubSecciones.get(j).getIdseccion())){

                                lstSubAux.add(olstSubSecciones.get(j).getNombre());
                                olstSubAux.add(olstSubSecciones.get(j));
                            }
                        }
                        dataSub = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, lstSubAux);
                        spnSubseccion.setAdapter(dataSub);

                    }

                }
            }
        }
    }

    /**
     * Only request code 0 with RESULT_OK is handled, and data must carry an EmojiModel under
     * "image".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {

                Bundle result = data.getExtras();
                emojiModel = (EmojiModel) result.getSerializable("image");

                // When editing, the URL goes to rutaIn, so actualizarEmoji, which prefers rutaIn,
                // reads the new one. imagenPerfil keeps the URL for the save.
                if(rutaIn == null)
                {
                    ruta.setImagenperfil(emojiModel.getUrl());
                }
                else
                    rutaIn.setImagenperfil(emojiModel.getUrl());

                imagenPerfil = emojiModel.getUrl();
                actualizarEmoji();

            }
        }
    }

}
