/*
 * Lets the user pick a section, subsection, country and region from Firebase lists, each switched
 * on by its own checkbox, and returns the choices to the caller as a RESULT_OK intent. Four String
 * fields hold the current choice; the spinner listeners, the checkbox listeners and
 * iniciarSelectores all write them. The Aux lists hold the children of the selected parent. The
 * lists load through chained single-value reads, each callback starting the next read, and the
 * progress dialog opened at the start stays up until the last read is done.
 */
package oblator.app.Explorar;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import oblator.app.Clases.Objetos.Pais;
import oblator.app.Clases.Objetos.Region;
import oblator.app.Clases.Objetos.Seccion;
import oblator.app.Clases.Objetos.Subseccion;
import oblator.app.R;

import java.util.ArrayList;

public class Filtros extends AppCompatActivity {
    /**
     * Each object list and its String list are filled in the same loop, so index i of a spinner's
     * adapter is index i of the object list; the listeners rely on this to turn a position into an
     * id or name.
     */
    private ArrayList<Seccion> olstSecciones = new ArrayList<Seccion>();
    private ArrayList<Subseccion> olstSubSecciones = new ArrayList<Subseccion>();
    private ArrayList<String> lstSeccionesS = new ArrayList<String>();
    private ArrayList<String> lstSubSeccionesS = new ArrayList<String>();

    private ArrayList<Pais> olstPaises = new ArrayList<Pais>();
    private ArrayList<String> lstPaisesS = new ArrayList<String>();
    private ArrayList<String> lstRegionesS = new ArrayList<String>();
    private ArrayList<Region> olstRegiones = new ArrayList<Region>();

    private DatabaseReference myRef;
    private ArrayAdapter<String> data;
    private ArrayAdapter<String> dataSub;
    private ArrayAdapter<String> dataP;
    private ArrayAdapter<String> dataR;
    private Spinner spnSeccion;
    private Spinner spnSubseccion;
    private Spinner spnPais;
    private Spinner spnRegion;
    private Spinner spnBusqueda;
    private Button btnAplicar;
    /**
     * Shown by cargarSecciones and dismissed by the region callback, so it stays up for the whole
     * load chain.
     */
    ProgressDialog progress;
    private CheckBox rdPais;
    private CheckBox rdRegion;
    private CheckBox rdBusqueda;
    private CheckBox rdSeccion;
    private CheckBox rdSubseccion;
    private EditText edtPalabras;
    private LinearLayout lytBusqueda;

    /**
     * seccion and subseccion hold ids, while pais and region hold names; an empty string means no
     * filter. They start from the caller's extras and are replaced as the user picks.
     */
    String seccion = "";
    String subseccion = "";
    String pais="";
    String region="";
    /**
     * The display names go back to the caller as null, not as an empty string, when their filter
     * is off.
     */
    String nombreseccion=null;
    String nombresubseccion=null;

    private String UID;

    /**
     * Subsections of the selected section and regions of the selected country. The subsection and
     * region spinners show these lists, so their positions index them, not olstSubSecciones or
     * olstRegiones.
     */
    ArrayList<String> lstSubAux = new ArrayList<String>();
    ArrayList<Subseccion> olstSubAux = new ArrayList<Subseccion>();
    ArrayList<String> lstRegAux = new ArrayList<String>();
    ArrayList<Region> olstRegAux = new ArrayList<Region>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_filtros);
        Bundle extras = getIntent().getExtras();
        myRef = FirebaseDatabase.getInstance().getReference();
        // All four extras must be present and non-null, with an empty string for no filter,
        // because iniciarSelectores later calls equals on each of them.
        region = extras.getString("nombreregion");
        pais  = extras.getString("nombrepais");
        seccion = extras.getString("idseccion");
        subseccion = extras.getString("idsubseccion");

        // Views and listeners are set up before loading starts, since the load callbacks set
        // adapters on these spinners.
        cargarLayout();
        cargarSelectores();

        // One load chain: Secciones, Subsecciones, Paises, then Regiones. It ends by applying the
        // incoming filters and closing the progress dialog, once every list is loaded.
        cargarSecciones();

    }

    private void cargarLayout() {
        spnSeccion = (Spinner)findViewById(R.id.spnSeccionFiltros);
        spnSubseccion = (Spinner)findViewById(R.id.spnSubseccionFiltros);
        spnPais = (Spinner)findViewById(R.id.spnPais);
        spnRegion = (Spinner)findViewById(R.id.spnRegion);
        btnAplicar = (Button) findViewById(R.id.btnAplicarFiltros);
        edtPalabras = (EditText)findViewById(R.id.edtBusquedaFiltros);
        rdBusqueda = (CheckBox) findViewById(R.id.rdBusquedaPalabras);
        rdPais = (CheckBox) findViewById(R.id.rdPais);
        rdRegion = (CheckBox) findViewById(R.id.rdRegion);
        rdSeccion = (CheckBox) findViewById(R.id.rdSeccion);
        rdSubseccion = (CheckBox) findViewById(R.id.rdSubseccion);
        lytBusqueda = (LinearLayout) findViewById(R.id.lytPalabras);

        spnSeccion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Spinners also report selections made by code, such as the first item after
                // setAdapter, so seccion can change even while its box is unticked.
                int posicion = spnSeccion.getSelectedItemPosition();
                Seccion seccion_ = olstSecciones.get(posicion);
                seccion = seccion_.getId();
                nombreseccion = seccion_.getNombre();
                // This replaces the subsection adapter, so the subsection choice starts over from
                // the new section's list, unless the current subsection is in it.
                cargarSubsecciones(spnSeccion.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                seccion="";nombreseccion=null;
            }
        });

        spnSubseccion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int posicion = spnSubseccion.getSelectedItemPosition();
                // Indexes olstSubAux, the list the current subsection adapter was built from.
                Subseccion subseccion_ = olstSubAux.get(posicion);
                subseccion = subseccion_.getId();
                nombresubseccion = subseccion_.getNombre();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                subseccion="";nombresubseccion=null;
            }
        });

        spnPais.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int posicion = spnPais.getSelectedItemPosition();
                // Selecting a country stores its name, not its id, then rebuilds the region list,
                // which cargarRegiones filters by the country's id.
                Pais pais_ = olstPaises.get(posicion);
                pais = pais_.getNombre();
                cargarRegiones(spnPais.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                pais="";
            }
        });

        spnRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int posicion = spnRegion.getSelectedItemPosition();
                // The region is kept by name; cargarRegiones and iniciarSelectores match it by
                // name as well.
                Region region_ = olstRegAux.get(posicion);
                region = region_.getNombre();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                region="";
            }
        });

        btnAplicar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner listeners update the values whether or not their box is ticked, so
                // this clearing is what makes an unticked box mean no filter. Each box counts on
                // its own, so a ticked subsection is kept even when the section box is off.
                if(!rdSubseccion.isChecked()){
                    subseccion="";nombresubseccion=null;
                }
                if(!rdSeccion.isChecked()){
                    seccion="";nombreseccion=null;
                }
                if(!rdPais.isChecked()){
                    pais="";
                }
                if(!rdRegion.isChecked()){
                    region="";
                }
                // Example: with only the country box ticked, the bundle carries pais with a name,
                // region, seccion and subseccion as empty strings, and nombreseccion and
                // nombresubseccion as null.
                Intent inten = new Intent(Filtros.this, MapsActivity.class);
                setResult(RESULT_OK, inten);
                Bundle b = new Bundle();
                b.putString("pais", pais);
                b.putString("region", region);
                b.putString("seccion", seccion);
                b.putString("subseccion", subseccion);
                b.putString("nombreseccion",nombreseccion);
                b.putString("nombresubseccion",nombresubseccion);
                inten.putExtras(b);
                finish();
            }
        });
    }

    /**
     * Ticking a box enables its spinner and takes the spinner's current item as the value.
     * Unticking clears the value and disables the spinner. An empty spinner reports position -1,
     * and then the value stays empty.
     */
    private void cargarSelectores() {
        rdPais.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!rdPais.isChecked()){
                    pais="";
                    spnPais.setEnabled(false);
                }else{
                    spnPais.setEnabled(true);
                    int posicion = spnPais.getSelectedItemPosition();
                    if(posicion < 0) return;
                    Pais pais_ = olstPaises.get(posicion);
                    pais = pais_.getNombre();
                    // Re-ticking the country rebuilds the region list for it, so the regions
                    // offered match this country.
                    cargarRegiones(spnPais.getSelectedItemPosition());
                }
            }
        });
        rdSeccion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!rdSeccion.isChecked()){
                    seccion="";nombreseccion=null;
                    spnSeccion.setEnabled(false);
                }else{
                    spnSeccion.setEnabled(true);
                    int posicion = spnSeccion.getSelectedItemPosition();
                    if(posicion < 0) return;
                    Seccion Seccion_ = olstSecciones.get(posicion);
                    seccion = Seccion_.getId();
                    nombreseccion = Seccion_.getNombre();
                    cargarSubsecciones(spnSeccion.getSelectedItemPosition());
                }
            }
        });
        rdRegion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!rdRegion.isChecked()){
                    region="";
                    spnRegion.setEnabled(false);
                }else{
                    spnRegion.setEnabled(true);
                    int posicion = spnRegion.getSelectedItemPosition();
                    if(posicion < 0) return;
                    Region region_ = olstRegAux.get(posicion);
                    region = region_.getNombre();
                }
            }
        });
        rdSubseccion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!rdSubseccion.isChecked()){
                    subseccion="";nombresubseccion=null;
                    spnSubseccion.setEnabled(false);
                }else{
                    spnSubseccion.setEnabled(true);
                    int posicion = spnSubseccion.getSelectedItemPosition();
                    if(posicion < 0) return;
                    Subseccion Subseccion_ = olstSubAux.get(posicion);
                    subseccion = Subseccion_.getId();
                    nombresubseccion = Subseccion_.getNombre();
                }
            }
        });
    }

    private void iniciarSelectores() {
        // Re-reads the extras so that the incoming values, not whatever the spinner listeners may
        // have stored while the lists loaded, decide the initial ticks and selections.
        Bundle extras = getIntent().getExtras();
        region = extras.getString("nombreregion");
        pais  = extras.getString("nombrepais");
        seccion= extras.getString("idseccion");
        subseccion= extras.getString("idsubseccion");
        // An empty value unticks the box and disables its spinner. Otherwise the box is ticked and
        // the spinner moves to the entry whose name equals the value. The loop has no break, so
        // with duplicate names the last match wins; with no match the spinner keeps its position.
        if(pais.equals("")){
            spnPais.setEnabled(false);
            rdPais.setChecked(false);
        }else{
            spnPais.setEnabled(true);
            rdPais.setChecked(true);
            for(int i = 0; i < olstPaises.size(); i++){
                if(olstPaises.get(i).getNombre().equals(pais)){
                    spnPais.setSelection(i);
                }
            }
        }
        // The region is searched only in olstRegAux, the regions built for the selected country
        // just before this call.
        if(region.equals("")){
            spnRegion.setEnabled(false);
            rdRegion.setChecked(false);
        }else{
            spnRegion.setEnabled(true);
            rdRegion.setChecked(true);
            for(int i = 0; i < olstRegAux.size(); i++){
                if(olstRegAux.get(i).getNombre().equals(region)){
                    spnRegion.setSelection(i);
                }
            }
        }
        // Sections are matched by id, unlike countries and regions, which match by name.
        if(seccion.equals("")){
            spnSeccion.setEnabled(false);
            rdSeccion.setChecked(false);
        }else{
            spnSeccion.setEnabled(true);
            rdSeccion.setChecked(true);
            for(int i = 0; i < olstSecciones.size(); i++){
                if(olstSecciones.get(i).getId().equals(seccion)){
                    spnSeccion.setSelection(i);
                }
            }
        }
        if(subseccion.equals("")){
            spnSubseccion.setEnabled(false);
            rdSubseccion.setChecked(false);
        }else{
            spnSubseccion.setEnabled(true);
            rdSubseccion.setChecked(true);
            // olstSubAux holds the subsections of the section selected when this method ran.
            for(int i = 0; i < olstSubAux.size(); i++){
                if(olstSubAux.get(i).getId().equals(subseccion)){
                    spnSubseccion.setSelection(i);
                }
            }
        }
    }

    /**
     * Opens the progress dialog and starts the load chain. Each query is ordered by the nombre
     * child, so every spinner lists its entries sorted by that field.
     */
    private void cargarSecciones(){
        ValueEventListener postListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Firebase maps each child onto a Seccion, which goes into both lists at the same
                // time so that positions stay aligned.
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    Seccion secc = snapshot.getValue(Seccion.class);
                    olstSecciones.add(secc);
                    lstSeccionesS.add(String.valueOf(secc.getNombre()));
                }
                data = new ArrayAdapter<>(getApplicationContext(),
                        android.R.layout.simple_spinner_dropdown_item, lstSeccionesS);
                spnSeccion.setAdapter(data);
                // Subsections are read only after the sections, because their callback calls
                // cargarSubsecciones, which indexes olstSecciones.
                descargarSubsecciones();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

        };
        progress = new ProgressDialog(this);
        progress.setMessage("Cargando filtros...");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(true);
        progress.setProgress(50);
        progress.show();
        myRef = FirebaseDatabase.getInstance().getReference();
        myRef.child("Secciones").orderByChild("nombre").addListenerForSingleValueEvent(postListener);

    }
    /**
     * Third read of the chain, started from the subsection callback: fills the country lists and
     * adapter, then reads the regions.
     */
    private void cargarPaises(){
        ValueEventListener postListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    Pais paisObj = snapshot.getValue(Pais.class);
                    olstPaises.add(paisObj);
                    lstPaisesS.add(String.valueOf(paisObj.getNombre()));
                }
                dataP = new ArrayAdapter<>(getApplicationContext(),
                        android.R.layout.simple_spinner_dropdown_item, lstPaisesS);
                spnPais.setAdapter(dataP);
                // Regions are read only now, since their callback builds the region list from
                // olstPaises.
                descargarRegiones();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

        };
        myRef = FirebaseDatabase.getInstance().getReference();
        myRef.child("Paises").orderByChild("nombre").addListenerForSingleValueEvent(postListener);
    }

    /**
     * Reads every subsection into olstSubSecciones; the spinner shows only the filtered copy made
     * by cargarSubsecciones.
     */
    private void descargarSubsecciones(){
        ValueEventListener postListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    Subseccion subsecc = snapshot.getValue(Subseccion.class);
                    olstSubSecciones.add(subsecc);
                    lstSubSeccionesS.add(String.valueOf(subsecc.getNombre()));
                }
                // Starts with the first section's subsections, matching the section spinner's
                // initial position 0. The countries load once the sections are in.
                if(!olstSecciones.isEmpty()) cargarSubsecciones(0);
                cargarPaises();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

        };
        myRef = FirebaseDatabase.getInstance().getReference();
        myRef.child("Subsecciones").orderByChild("nombre").addListenerForSingleValueEvent(postListener);

    }

    /**
     * Rebuilds olstSubAux and lstSubAux with the subsections whose idseccion equals the id of the
     * section at nSeccion, and selects the current subsection if it is among them. It throws if
     * nSeccion is out of range. A subsection whose idseccion matches no section never appears.
     */
    public void cargarSubsecciones(int nSeccion){
        Seccion seccion = olstSecciones.get(nSeccion);
        olstSubAux.clear();
        lstSubAux.clear();
        for(int i=0; i<olstSubSecciones.size();i++){
            // Example: with sections A (id 1) and B (id 2), and subsections x and y with idseccion
            // 1 and z with idseccion 2, nSeccion 0 gives x and y, and nSeccion 1 gives z.
            if(olstSecciones.get(nSeccion).getId().equals(olstSubSecciones.get(i).getIdseccion())){
                lstSubAux.add(olstSubSecciones.get(i).getNombre());
                olstSubAux.add(olstSubSecciones.get(i));
            }
        }
        dataSub = new ArrayAdapter<String>(getApplicationContext(),
                android.R.layout.simple_spinner_dropdown_item, lstSubAux);
        // A new non-empty adapter puts the spinner back at position 0, so the loop below restores
        // the current subsection by id when the new list holds it; with duplicate ids the last
        // match stays selected.
        spnSubseccion.setAdapter(dataSub);
        for(int i=0; i<olstSubAux.size();i++){
            if(olstSubAux.get(i).getId().equals(subseccion)) spnSubseccion.setSelection(i);
        }
    }

    /**
     * Keeps the regions whose idpais equals the id of the country at nPais, and selects the current
     * region if it is among them. If none match, the region spinner is left empty.
     */
    public void cargarRegiones(int nPais){
        // Regions are filtered by the country's id, while the region choice below is matched by
        // name.
        Pais pais = olstPaises.get(nPais);
        olstRegAux.clear();
        lstRegAux.clear();
        for(int i=0; i<olstRegiones.size();i++){
            if(pais.getId().equals(olstRegiones.get(i).getIdpais())){
                lstRegAux.add(olstRegiones.get(i).getNombre());
                olstRegAux.add(olstRegiones.get(i));
            }
        }
        dataR = new ArrayAdapter<String>(getApplicationContext(),
                android.R.layout.simple_spinner_dropdown_item, lstRegAux);
        // Setting the adapter moves the spinner to position 0, or to no selection when the list is
        // empty; the loop then restores the current region by name.
        spnRegion.setAdapter(dataR);
        for(int i=0; i<olstRegAux.size();i++){
            if(olstRegAux.get(i).getNombre().equals(region)) spnRegion.setSelection(i);
        }
    }

    /**
     * Regions have no String list of their own; the region spinner shows lstRegAux, built by
     * cargarRegiones.
     */
    private void descargarRegiones(){
        ValueEventListener postListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    Region regionObj = snapshot.getValue(Region.class);
                    olstRegiones.add(regionObj);
                }
                // Regions are built for the country selected before the incoming filters are
                // applied; the incoming country's selection then rebuilds them for that country.
                if(!olstPaises.isEmpty()) cargarRegiones(spnPais.getSelectedItemPosition());
                // Runs only after all four lists are filled, so the loops in iniciarSelectores can
                // find the incoming values.
                iniciarSelectores();
                progress.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

        };
        myRef = FirebaseDatabase.getInstance().getReference();
        myRef.child("Regiones").orderByChild("nombre").addListenerForSingleValueEvent(postListener);
    }

}
