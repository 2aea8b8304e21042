/*
 * Offers two ways to add a point to a route: picking from the user's saved points or locating one
 * by GPS. Each button forwards the user id, route and guest flag it received and starts its screen
 * with request code 0. onActivityResult only reacts to that code.
 */
package oblator.app.MiRuta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import oblator.app.Clases.Objetos.Punto;
import oblator.app.Clases.Objetos.Ruta;
import oblator.app.GPS.GPSLocation;
import oblator.app.MiPunto.MisPuntos;
import oblator.app.R;

import java.util.ArrayList;

public class AgregarPunto extends Activity {

    private Ruta ruta;
    private Button btnDesdePuntos,btnLocalizar;
    private String UID;
    private Punto punto;
    private Boolean invitado = false;
    /**
     * Replaced in onCreate by the list passed under "puntos", then handed on unchanged to
     * MisPuntos.
     */
    private ArrayList<Punto> olstPuntosselec = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agregar_punto);

        // Every extra below comes from this bundle, so the activity must be started with extras or
        // this line throws. Missing keys give null, or false for invitado.
        Bundle bundle = getIntent().getExtras();
        punto = (Punto) bundle.getSerializable("punto");
        UID = bundle.getString("UID");
        ruta = (Ruta) bundle.getSerializable("ruta");
        invitado = bundle.getBoolean("invitado");
        olstPuntosselec = (ArrayList<Punto>) bundle.getSerializable("puntos");
        cargarLayout();
    }

    private void cargarLayout() {
        btnDesdePuntos = (Button) findViewById(R.id.btnDesdePunto);
        btnLocalizar =  (Button) findViewById(R.id.btnLocalizar);
        btnDesdePuntos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AgregarPunto.this, MisPuntos.class);
                Bundle bundle = new Bundle();
                bundle.putString("UID",UID);
                bundle.putSerializable("ruta",ruta);
                // Unlike the GPS path, the picker gets modoselec set to true plus the current
                // selection of points.
                bundle.putBoolean("modoselec",true);
                bundle.putBoolean("invitado",invitado);
                bundle.putSerializable("puntos", olstPuntosselec);
                intent.putExtras(bundle);
                startActivityForResult(intent,0);
            }
        });
        btnLocalizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AgregarPunto.this, GPSLocation.class);
                Bundle bundle = new Bundle();
                bundle.putString("UID",UID);
                // The GPS screen instead gets opcion 1 and guardarruta set to true, and no point
                // list.
                bundle.putInt("opcion",1);
                bundle.putSerializable("ruta",ruta);
                bundle.putBoolean("invitado",invitado);
                bundle.putBoolean("guardarruta",true);
                intent.putExtras(bundle);
                startActivityForResult(intent,0);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both buttons use request code 0, so a result from either screen is handled the same way
        // here.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                // Only marks this activity's own result as OK for its caller. The activity stays
                // open, and a cancelled result changes nothing.
                Intent intent = new Intent(this, MirutaMapa.class);
                setResult(RESULT_OK,intent);
            }
        }
    }
}
