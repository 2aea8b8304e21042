/*
 * Builds one row per Comentario for a list view, showing the author's name followed by " dijo:",
 * the comment text and a round avatar. Avatars come from a second list, lstimagenes, read at the
 * same position as the comment, so the two lists must stay aligned and be equally long. Tapping
 * the avatar opens Perfil with the commenter's UID and username.
 */
package oblator.app.Clases;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.google.firebase.storage.StorageReference;

import oblator.app.Clases.Objetos.Comentario;
import oblator.app.Clases.Objetos.Imagenes;
import oblator.app.Perfil.Perfil;
import oblator.app.R;

import java.util.ArrayList;

public class ComentarioAdapter extends ArrayAdapter<Comentario> {
    Context context;
    int layoutpersona;
    private StorageReference mStorageRef;
    ArrayList<Comentario> list;
    private ArrayList<Imagenes> lstimagenes;
    /**
     * icono holds the avatar of whichever row getView built last; each click listener captures its
     * own comentario instead, so a tap still opens the right profile.
     */
    ImageView icono;
    Activity activity;

    public ComentarioAdapter(Context context, int resource, ArrayList<Comentario> objects, ArrayList<Imagenes> lstimagenes) {
        super(context, resource, objects);
        this.context = context;
        this.layoutpersona = resource;
        this.list = objects;
        this.lstimagenes = lstimagenes;

    }
    /**
     * Avatar taps open the profile from this activity; without one they start it from the context.
     */
    public ComentarioAdapter(Context context, int resource, ArrayList<Comentario> objects, ArrayList<Imagenes> lstimagenes,Activity activity) {
        super(context, resource, objects);
        this.context = context;
        this.layoutpersona = resource;
        this.list = objects;
        this.lstimagenes = lstimagenes;
        this.activity = activity;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is not reused, so no state from an
        // earlier row can carry over.
        View view = inflater.inflate(layoutpersona, parent, false);

        final Comentario comentario = list.get(position);

        icono = (ImageView) view.findViewById(R.id.imageButton);

        TextView nombre = (TextView) view.findViewById(R.id.txtNombreC);
        TextView comentarioV = (TextView) view.findViewById(R.id.txtComentario);

        // A username of x shows as "x dijo:".
        nombre.setText(comentario.getUsername() + " dijo:");
        comentarioV.setText(comentario.getComentario());

        // The location icon is used when the comment has no profile image reference or when the
        // matching lstimagenes entry is null; lstimagenes.get(position) still runs in the second
        // case, so the list needs an entry at every position.
        if (comentario.getImagenperfil() != null) {
            if (lstimagenes.get(position) != null) {


                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), lstimagenes.get(position).getImagen());
                // Using the bitmap height as the corner radius rounds it fully: for an 80×80
                // bitmap the radius of 80 exceeds half a side, so the image draws as a circle.
                roundedBitmapDrawable.setCornerRadius(lstimagenes.get(position).getImagen().getHeight());
                icono.setImageDrawable(roundedBitmapDrawable);

            } else {
                icono.setImageResource(R.drawable.location);
            }
        } else {
            icono.setImageResource(R.drawable.location);
        }


        icono.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Perfil.class);
                Bundle bundle = new Bundle();
                bundle.putString("UID", comentario.getUID());
                bundle.putString("username", comentario.getUsername());

                intent.putExtras(bundle);

                if (activity != null) {
                    activity.startActivity(intent);
                } else {
                    // Without an activity, Perfil starts from the context in a new task.
                    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        });

        return view;


    }



}
