/*
 * Lists PuntoMarcado items as rows with name, description, image and a checkbox. The checkbox both
 * shows and writes each item's marcado flag, so the selection lives in the list items themselves
 * rather than in the views. getMarcados later reads that state back as ids. Images follow the same
 * parallel-list rule as the other adapters: they are indexed by position and fall back to the
 * location drawable.
 */
package oblator.app.Clases;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.storage.StorageReference;

import oblator.app.Clases.Objetos.Imagenes;
import oblator.app.Clases.Objetos.PuntoMarcado;
import oblator.app.R;

import java.util.ArrayList;

public class PuntoMarcarAdapter extends ArrayAdapter<PuntoMarcado> {

    Context context;
    int layoutpersona;
    ArrayList<PuntoMarcado> list;
    private StorageReference mStorageRef;
    /**
     * Parallel to list, and read only for items that have an image name.
     */
    private ArrayList<Imagenes> lstimagenes;
    ImageView icono;

    public PuntoMarcarAdapter(@NonNull Context context, int layoutpersona, @NonNull ArrayList<PuntoMarcado> list, ArrayList<Imagenes> lstimagenes) {
        super(context, layoutpersona, list);
        this.context = context;
        this.layoutpersona = layoutpersona;
        this.list = list;
        this.lstimagenes = lstimagenes;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater layoutPersonaLayoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View LayoutPersonaInyectar = layoutPersonaLayoutInflater.inflate(layoutpersona, parent, false);

        // Final so that the checkbox listener updates exactly this item, even after other rows
        // have been built.
        final PuntoMarcado puntoElemento = list.get(position);
        icono = (ImageView) LayoutPersonaInyectar.findViewById(R.id.imageButton);
        TextView nombrePunto = (TextView) LayoutPersonaInyectar.findViewById(R.id.txtNombreP);
        TextView descripcion = (TextView) LayoutPersonaInyectar.findViewById(R.id.txtDescripcion);
        final CheckBox chkmarcado = (CheckBox) LayoutPersonaInyectar.findViewById(R.id.chkMarcado);

        nombrePunto.setText(puntoElemento.getNombre());
        descripcion.setText(puntoElemento.getDescripcion());
        if (puntoElemento.getImagenperfil() != null) {
            if (lstimagenes.get(position) != null) {
                icono.setImageBitmap(lstimagenes.get(position).getImagen());
            } else {
                icono.setImageResource(R.drawable.location);
            }
        } else {
            icono.setImageResource(R.drawable.location);
        }
        // Restores the box from the item's flag, since every row is newly inflated and has no
        // state of its own.
        if (puntoElemento.getMarcado())
            chkmarcado.setChecked(true);
        else
            chkmarcado.setChecked(false);

        chkmarcado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When onClick runs, the CheckBox has already toggled, so isChecked gives the new
                // state. Copying it into the item keeps the mark when the row is rebuilt on
                // scroll.
                if (chkmarcado.isChecked()) {
                    chkmarcado.setChecked(true);
                    puntoElemento.setMarcado(true);
                } else {
                    chkmarcado.setChecked(false);
                    puntoElemento.setMarcado(false);
                }
            }
        });
        return LayoutPersonaInyectar;
    }

    /**
     * Walks list in order and returns the ids of items whose marcado flag is true, in that same
     * order. Example: items flagged true, false, true give the first and third ids. An empty list
     * or no marks gives an empty result.
     */
    public ArrayList<String> getMarcados() {
        ArrayList<String> lstmarcados = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if(list.get(i).getMarcado())
            {
                lstmarcados.add(list.get(i).getId());
            }
        }
        return lstmarcados;
    }
}
