/*
 * Builds one row per Punto with its name, description and image. The image is taken from
 * lstimagenes at the same position as the point. A point without an image name, or with a null
 * entry at its position, shows the location drawable. The rows set no click listeners here.
 */
package oblator.app.Clases;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.storage.StorageReference;

import oblator.app.Clases.Objetos.Imagenes;
import oblator.app.Clases.Objetos.Punto;
import oblator.app.R;

import java.util.ArrayList;

public class PuntoAdapter extends ArrayAdapter<Punto> {

    Context context;
    int layoutpersona;
    ArrayList<Punto> list;
    private StorageReference mStorageRef;
    /**
     * Parallel to list. It is read only for points that have an image name, and then must have an
     * entry at that position.
     */
    private ArrayList<Imagenes> lstimagenes;
    /**
     * Overwritten by every getView, so it refers to the icon of the last row built.
     */
    ImageView icono;

    public PuntoAdapter(@NonNull Context context, int layoutpersona, @NonNull ArrayList<Punto> list, ArrayList<Imagenes> lstimagenes) {
        super(context, layoutpersona, list);
        this.context = context;
        this.layoutpersona = layoutpersona;
        this.list = list;
        this.lstimagenes = lstimagenes;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater layoutPersonaLayoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on each call, and convertView is never reused.
        View LayoutPersonaInyectar = layoutPersonaLayoutInflater.inflate(layoutpersona, parent, false);

        Punto puntoElemento = list.get(position);
        icono = (ImageView) LayoutPersonaInyectar.findViewById(R.id.imagePunto);
        TextView nombrePunto = (TextView) LayoutPersonaInyectar.findViewById(R.id.txtNombreP);
        TextView descripcion = (TextView) LayoutPersonaInyectar.findViewById(R.id.txtDescripcion);

        nombrePunto.setText(puntoElemento.getNombre());
        descripcion.setText(puntoElemento.getDescripcion());
        // Falls back to the location drawable both when the point has no image name and when its
        // image entry is null.
        if (puntoElemento.getImagenperfil() != null) {
            if (lstimagenes.get(position) != null) {
                icono.setImageBitmap(lstimagenes.get(position).getImagen());
            } else {
                icono.setImageResource(R.drawable.location);
            }
        } else {
            icono.setImageResource(R.drawable.location);
        }
        return LayoutPersonaInyectar;
    }

}
