/*
 * Shows each pending request as a row with the point, route and sender names and images, and lets
 * the user open the point, open the sender's profile, accept or reject. Images come from two lists
 * indexed by the same position as the requests. Rejecting deletes Solicitudes/<id> at once.
 * Accepting chains two single-read queries on Puntos: first the point by id, then every point of
 * the request's route. Only then does OPFire.addPunto run and the request get deleted. Point and
 * profile clicks query the database first and then start an activity.
 */
package oblator.app.Clases;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;

import oblator.app.Clases.Objetos.Imagenes;
import oblator.app.Clases.Objetos.Punto;
import oblator.app.Clases.Objetos.Solicitud;
import oblator.app.Clases.Objetos.User;
import oblator.app.MiPunto.MiPunto;
import oblator.app.Notificaciones.MostrarNotificaciones;
import oblator.app.OPFire;
import oblator.app.Perfil.Perfil;
import oblator.app.R;

import java.util.ArrayList;
import java.util.Iterator;

public class NotificacionAdapter extends ArrayAdapter<Solicitud> {

    Context context;
    int layoutpersona;
    ArrayList<Solicitud> list;
    /**
     * Holds the row most recently built by getView; each call replaces it, as it does the view
     * fields below, so they only ever refer to the newest row.
     */
    View LayoutPersonaInyectar;
    /**
     * Reassigned by every query method just before it attaches its one-shot listener.
     */
    private DatabaseReference myRef;
    TextView txtnombreP;
    TextView txtnombreuser;
    TextView txtnombreR;
    TextView txtdescripcion;
    LinearLayout lytNotificacion;
    ImageView iconoPunto;
    ImageView iconoPerfil;
    ImageView imgSad;
    ImageView imgHappy;
    Punto punto;
    Solicitud solicitud2;
    Activity activity;
    private StorageReference mStorageRef;
    /**
     * Parallel to list: entry i is the point image for request i. A null entry falls back to the
     * default icon.
     */
    private ArrayList<Imagenes> lstimagenesPunto;
    /**
     * Parallel to list in the same way, holding the sender's profile image for each request.
     */
    private ArrayList<Imagenes> lstimagenesPerfil;

    /**
     * This constructor leaves activity null, so clicks that open MiPunto or Perfil start them
     * from the context in a new task.
     */
    public NotificacionAdapter(@NonNull Context context, int layoutpersona, @NonNull ArrayList<Solicitud> list, ArrayList<Imagenes> pListaImagenesPunto, ArrayList<Imagenes> pListaImagenesPerfil) {
        super(context, layoutpersona, list);
        this.context = context;
        this.layoutpersona = layoutpersona;
        this.list = list;
        this.lstimagenesPunto = pListaImagenesPunto;
        this.lstimagenesPerfil = pListaImagenesPerfil;
    }

    /**
     * With an activity given, MiPunto and Perfil start through startActivityForResult with request
     * code 0, and OPFire receives this activity instead of null.
     */
    public NotificacionAdapter(@NonNull Context context, int layoutpersona, @NonNull ArrayList<Solicitud> list, ArrayList<Imagenes> pListaImagenesPunto, ArrayList<Imagenes> pListaImagenesPerfil, Activity activity) {
        super(context, layoutpersona, list);
        this.context = context;
        this.layoutpersona = layoutpersona;
        this.list = list;
        this.lstimagenesPunto = pListaImagenesPunto;
        this.lstimagenesPerfil = pListaImagenesPerfil;
        this.activity = activity;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Inflates a fresh row on every call without using convertView, so a row never carries
        // listeners or images left from another position.
        LayoutInflater layoutPersonaLayoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        LayoutPersonaInyectar = layoutPersonaLayoutInflater.inflate(layoutpersona, parent, false);
        solicitud2 = list.get(position);

        // This final local, not the field, is what the click listeners capture; the fields are
        // overwritten by later getView calls for other rows.
        final Solicitud solicitud = list.get(position);
        iconoPunto = (ImageView) LayoutPersonaInyectar.findViewById(R.id.imagePunto);
        iconoPerfil = (ImageView) LayoutPersonaInyectar.findViewById(R.id.imagePerfil);
        lytNotificacion = (LinearLayout) LayoutPersonaInyectar.findViewById(R.id.lytNotificacion);
        imgSad = (ImageView) LayoutPersonaInyectar.findViewById(R.id.imgSad);
        imgHappy = (ImageView) LayoutPersonaInyectar.findViewById(R.id.imgHappy);
        txtnombreP = (TextView) LayoutPersonaInyectar.findViewById(R.id.txtnombrePNot);
        txtdescripcion = (TextView) LayoutPersonaInyectar.findViewById(R.id.txtDescripcion);
        txtnombreuser = (TextView) LayoutPersonaInyectar.findViewById(R.id.txtnombreuser);
        txtnombreR = (TextView) LayoutPersonaInyectar.findViewById(R.id.txtnombreRNot);
        // A fixed phrase shown between the sender's name and the point name.
        txtdescripcion.setText(" quiere añadir ");

        txtnombreP.setText(solicitud.getNombrepunto());
        txtnombreR.setText(solicitud.getNombreRuta());
        txtnombreuser.setText(solicitud.getUserorigen());
        // The image list is only read when the request names an image. In that case it must have
        // an entry at this position, or ArrayList.get throws. A null entry shows the location
        // drawable.
        if (solicitud.getImagenpunto() != null) {
            if (lstimagenesPunto.get(position) != null) {
                iconoPunto.setImageBitmap(lstimagenesPunto.get(position).getImagen());
            } else {
                iconoPunto.setImageResource(R.drawable.location);
            }
        } else {
            iconoPunto.setImageResource(R.drawable.location);
        }
        if (solicitud.getImagenuser() != null) {
            if (lstimagenesPerfil.get(position) != null) {
                // A corner radius as large as the bitmap's height rounds the short sides fully, so
                // a square picture shows as a circle.
                RoundedBitmapDrawable circle = RoundedBitmapDrawableFactory.create(context.getResources(), lstimagenesPerfil.get(position).getImagen());
                circle.setCornerRadius(lstimagenesPerfil.get(position).getImagen().getHeight());
                iconoPerfil.setImageDrawable(circle);
            } else {
                // A missing profile picture falls back to the same location drawable used for
                // points.
                iconoPerfil.setImageResource(R.drawable.location);
            }
        } else {
            iconoPerfil.setImageResource(R.drawable.location);
        }

        // Decodes and scales the sad and happy drawables to 42 by 42 pixels again for every row;
        // filter false means no smoothing when scaling.
        Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.sad), 42, 42, false);
        imgSad.setImageBitmap(bitmap);

        Bitmap bitmap2 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.happy), 42, 42, false);
        imgHappy.setImageBitmap(bitmap2);

        iconoPunto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cargarPunto(solicitud);
            }
        });

        iconoPerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cargaruserName(solicitud);
            }
        });

        // Accepting starts a two-step chain (descargarPunto, then cargarPuntosRuta). The request
        // is removed only after both queries have returned data.
        imgHappy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                descargarPunto(solicitud);
            }
        });
        // Rejecting needs no query: the request node is deleted and the request dropped locally
        // straight away.
        imgSad.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FirebaseDatabase database = FirebaseDatabase.getInstance();
                DatabaseReference databaseReference = database.getReference();
                databaseReference.child("Solicitudes").child(String.valueOf(solicitud.getId())).removeValue();
                // The toast and the local removal do not wait for removeValue to finish, so they
                // appear even if the write later fails.
                Toast.makeText(getContext(), "Marcado rechazado!", Toast.LENGTH_LONG).show();
                MostrarNotificaciones.borrarSolicitud(solicitud);
            }
        });
        return LayoutPersonaInyectar;
    }

    /**
     * Looks up the point by its id field and opens MiPunto with it. With several matches the last
     * child wins. With none, it shows "Error" and opens nothing.
     */
    private void cargarPunto(final Solicitud solicitud) {
        ValueEventListener valEvents = new ValueEventListener() {
            // A field of the listener object, so each click gets its own holder starting at null;
            // that null check is what detects an empty result.
            Punto punto;

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Each child overwrites punto, so only the last match survives the loop.
                for (DataSnapshot objSnapshot : snapshot.getChildren()) {
                    punto = objSnapshot.getValue(Punto.class);
                }
                if (punto == null) {
                    Toast.makeText(getContext(), "Error", Toast.LENGTH_LONG).show();
                    return;
                }
                Intent puntoIntent = new Intent(context, MiPunto.class);
                Bundle b = new Bundle();
                b.putSerializable("punto", punto);
                // The UID extra is the request's destination uid, not the sender's.
                b.putSerializable("UID", solicitud.getUiddestino());
                puntoIntent.putExtras(b);
                if (activity != null) {
                    activity.startActivityForResult(puntoIntent, 0);
                } else {
                    context.startActivity(puntoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }

            }

            // A cancelled or denied read does nothing, so the tap opens no screen and shows no
            // message.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        // Reads once the Puntos children whose id field equals the request's point id.
        myRef = FirebaseDatabase.getInstance().getReference("Puntos/");
        myRef.orderByChild("id").equalTo(solicitud.getIdpunto()).addListenerForSingleValueEvent(valEvents);

    }

    /**
     * Accept, step one: loads this request's point and only then starts the route query with it,
     * so addPunto never runs before the point is filled. A point no longer stored shows "Error"
     * and leaves the request.
     */
    private void descargarPunto(final Solicitud solicitud) {
        ValueEventListener valEvents = new ValueEventListener() {
            Punto punto;

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot objSnapshot : snapshot.getChildren()) {
                    punto = objSnapshot.getValue(Punto.class);
                }
                if (punto == null) {
                    Toast.makeText(getContext(), "Error", Toast.LENGTH_LONG).show();
                    return;
                }
                // Passes the request's route id together with the point just read, so the route
                // query starts only after the point exists.
                cargarPuntosRuta(solicitud.getIdruta(), solicitud, punto);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        };
        myRef = FirebaseDatabase.getInstance().getReference("Puntos/");
        myRef.orderByChild("id").equalTo(solicitud.getIdpunto()).addListenerForSingleValueEvent(valEvents);
    }

    /**
     * Opens the sender's profile. The name comes from the last Usuarios child with that uid, or
     * from the request when there is none.
     */
    private void cargaruserName(final Solicitud solicitud) {
        ValueEventListener valEvents = new ValueEventListener() {
            // Starts null and stays null when no Usuarios child matches, which triggers the
            // fallback to the request's stored name.
            User user;

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                for (DataSnapshot objSnapshot : snapshot.getChildren()) {
                    user = objSnapshot.getValue(User.class);

                }

                Intent perfil = new Intent(context, Perfil.class);
                Bundle b = new Bundle();
                // Here UID is the sender's uid, unlike the point screen, which receives the
                // destination uid.
                b.putSerializable("UID", solicitud.getUidorigen());
                b.putSerializable("username", user != null ? user.getNombre() : solicitud.getUserorigen());
                perfil.putExtras(b);
                if (activity != null) {
                    activity.startActivityForResult(perfil, 0);
                } else {
                    context.startActivity(perfil.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        myRef = FirebaseDatabase.getInstance().getReference("Usuarios/");
        // A single read of the Usuarios children whose uid field equals the request's sender uid.
        myRef.orderByChild("uid").equalTo(solicitud.getUidorigen()).addListenerForSingleValueEvent(valEvents);
    }

    /**
     * Accept, step two. It collects every Puntos child that lists this route under
     * PerteneceA/<idruta>/idruta. It then hands them and the requested point to OPFire.addPunto,
     * deletes the request and removes it locally. If this read is cancelled, nothing is added and
     * the request stays.
     */
    private void cargarPuntosRuta(String idruta, final Solicitud solicitud, final Punto punto) {
        ValueEventListener valEvents = new ValueEventListener() {
            // A fresh list for each call. With no matching points it stays empty, and addPunto
            // still runs with it.
            ArrayList<Punto> olstPuntos = new ArrayList<>();

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot objSnapshot : snapshot.getChildren()) {
                    Punto unPunto = objSnapshot.getValue(Punto.class);
                    olstPuntos.add(unPunto);
                }
                // When the adapter was built without an activity, OPFire receives null here.
                OPFire opfire = new OPFire(context, activity);
                opfire.addPunto(solicitud, olstPuntos, punto);
                FirebaseDatabase database = FirebaseDatabase.getInstance();
                DatabaseReference databaseReference = database.getReference();
                // The request is deleted right after addPunto is called, on the same success path
                // only.
                databaseReference.child("Solicitudes").child(String.valueOf(solicitud.getId())).removeValue();
                Toast.makeText(getContext(), "Marcado añadido!", Toast.LENGTH_LONG).show();
                MostrarNotificaciones.borrarSolicitud(solicitud);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        };
        myRef = FirebaseDatabase.getInstance().getReference("Puntos/");
        // Queries a nested path. For idruta "r7" it orders by PerteneceA/r7/idruta and keeps
        // children whose value there equals "r7".
        myRef.orderByChild("PerteneceA/" + idruta + "/idruta").equalTo(idruta).addListenerForSingleValueEvent(valEvents);
    }
}
