/*
 * Main screen after sign-in or guest entry: a navigation drawer whose header shows the username
 * and the notification and message counters, plus a Portada fragment in the container.
 * cargarPerfil sets UID from the FirebaseAuth session, or to "invitado", and attaches a live query
 * on Usuarios that keeps the username up to date. cargarNotificaciones and cargarMensajes each run
 * a one-time query on Solicitudes or Mensajes, filtered by uiddestino equal to UID, to fill the
 * counters. Drawer items open other screens with UID in the extras, and some are refused to
 * guests. Sign-out returns RESULT_OK to Login and finishes. The profile listener is removed in
 * onDestroy.
 */
package oblator.app.Principal;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import oblator.app.Clases.Objetos.Solicitud;
import oblator.app.Clases.Objetos.User;
import oblator.app.Explorar.MapsActivity;
import oblator.app.MiPunto.MisPuntos;
import oblator.app.MiRuta.MisRutas;
import oblator.app.Notificaciones.MostrarNotificaciones;
import oblator.app.Perfil.Perfil;
import oblator.app.R;

import java.util.ArrayList;

public class MainActivity3 extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Null for a signed-in user until the first profile snapshot arrives; "invitado" for a guest.
     */
    private String username;
    /**
     * Either the FirebaseAuth uid or the literal "invitado". Every guest check in this class
     * compares against it.
     */
    private String UID;

    private FrameLayout contenedor;
    private String PREFS_KEY= "mispreferencias";
    /**
     * Overwritten with the matched User's getNumPuntos by the profile listener.
     */
    private int numPuntos = 0;

    private FirebaseAuth firebaseAuth;
    private DatabaseReference myRef;

    private TextView txtUserName, txtNotificaciones, txtMensajes;
    private ImageView btnNotificaciones, btnMensajes;

    /**
     * Filled by cargarNotificaciones and passed whole, as a Serializable, to
     * MostrarNotificaciones.
     */
    private ArrayList<Solicitud> olstSolicitudes = new ArrayList<>();
    private ArrayList<String> olstMensajes = new ArrayList<>();

    /**
     * Kept as fields so that onDestroy can detach exactly the listener that cargarPerfil attached.
     */
    private Query q;
    private ValueEventListener perfilListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);
        myRef = FirebaseDatabase.getInstance().getReference();
        firebaseAuth = FirebaseAuth.getInstance();
        // Must run before cargarLayout and Portada, which read UID and username. For a signed-in
        // user, username is only filled in when the profile query answers, and the header is
        // rewritten then.
        this.cargarPerfil();
        this.cargarLayout();

        // UID is already set here because cargarPerfil ran before this line.
        Portada portada = new Portada(UID);
        getSupportFragmentManager().beginTransaction().replace(R.id.contenedor, portada).commit();
        // Both queries filter on UID; for a guest they look for the literal "invitado".
        this.cargarNotificaciones();
        this.cargarMensajes();
    }

    private void cargarLayout() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View headerView = navigationView.getHeaderView(0);

        Toolbar mytool = (Toolbar) findViewById(R.id.toolbar);

        mytool.setTitle("Naked World");

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The screen always opens with the drawer closed.
        drawerLayout.closeDrawer(GravityCompat.START);

        // Links the toolbar's navigation icon to the drawer; syncState makes the icon match the
        // drawer's current closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, mytool, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        float elevation = 200.0f;
        drawerLayout.setDrawerElevation(elevation);

        ImageView icono = (ImageView) headerView.findViewById(R.id.imageViewIcono);
        txtUserName = (TextView) headerView.findViewById(R.id.txtUser);
        txtNotificaciones = (TextView) headerView.findViewById(R.id.txtNotificaciones);
        txtMensajes = (TextView) headerView.findViewById(R.id.txtMensajes);

        btnNotificaciones = (ImageView) headerView.findViewById(R.id.btnNotificaciones);
        btnMensajes = (ImageView) headerView.findViewById(R.id.btnMensajes);

        txtUserName.setText("@"+username);

        txtUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For guests, tapping the name does nothing. UID and username go into the extras
                // as Serializable values.
                if(!UID.equals("invitado")){
                    Intent i = new Intent(MainActivity3.this, Perfil.class);
                    Bundle b = new Bundle();
                    b.putSerializable("UID",UID);
                    b.putSerializable("username",username);
                    i.putExtras(b);
                    startActivity(i);
                }
            }
        });

        btnNotificaciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses request code 0 so that a RESULT_OK from the notifications screen reloads
                // the counter in onActivityResult.
                if(!UID.equals("invitado")){
                    Intent i = new Intent(MainActivity3.this, MostrarNotificaciones.class);
                    Bundle b = new Bundle();
                    b.putSerializable("UID",UID);
                    b.putSerializable("solicitudes", olstSolicitudes);
                    i.putExtras(b);
                    startActivityForResult(i, 0);
                }
            }
        });

        btnMensajes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(MainActivity3.this, "Mensajes entre usuarios estarán disponibles en la siguiente versión.", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // When the drawer is open, the first back press only closes it; the activity is left only
        // when the drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_mispuntos) {
            if(!this.UID.equals("invitado")){
                Intent i = new Intent(this, MisPuntos.class);
                Bundle b = new Bundle();
                b.putString("UID",UID);
                i.putExtras(b);
                startActivity(i);
            }else{
                Toast.makeText(this,"Debes estar registrado para poder guardar puntos.",Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.nav_misrutas) {
            if(!this.UID.equals("invitado")){
                Intent i = new Intent(this, MisRutas.class);
                Bundle b = new Bundle();
                b.putString("username",username);
                b.putString("UID",UID);
                i.putExtras(b);
                startActivity(i);
            }else{
                Toast.makeText(this,"Debes estar registrado para crear mapas.",Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.nav_explorarmapa) {
            Intent i = new Intent(MainActivity3.this, MapsActivity.class);
            Bundle b = new Bundle();
            b.putString("UID",UID);
            i.putExtras(b);
            startActivity(i);


        } else if (id == R.id.nav_cerrarsesion) {
            // Signs out before reporting RESULT_OK. Login clears its preferences only if it
            // started this activity with request code 0; in a guest session the result is ignored.
            firebaseAuth.signOut();
            setResult(RESULT_OK, new Intent(this, Login.class));
            finish();
        }

        return true;
    }

    private void cargarPerfil() {
        // The session is read once, when the activity is created.
        if(firebaseAuth.getCurrentUser() != null){
            this.UID = firebaseAuth.getCurrentUser().getUid();
        }else{
            this.UID = "invitado";
            this.username="invitado";
        }



        // Persistent listener, so username and numPuntos refresh on every change to the matching
        // user, until onDestroy removes it. If several children match, the last one wins; if none
        // match, the earlier values stay.
        q = myRef.child("Usuarios").orderByChild("uid").equalTo(UID);
        perfilListener = q.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                for(DataSnapshot child : dataSnapshot.getChildren()){
                    User a = child.getValue(User.class);
                    username = a.getNombre();
                    numPuntos = a.getNumPuntos();
                }

                // Runs even when no child matched. In that case the header is rewritten with the
                // previous username.
                txtUserName.setText("@"+username);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


    }

    /**
     * Empties the list, then adds every matching Solicitud from a single snapshot. The list does
     * not follow later database changes until this method is called again.
     */
    private void cargarNotificaciones() {
        this.olstSolicitudes.clear();
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for(DataSnapshot child : dataSnapshot.getChildren()){
                    Solicitud a = child.getValue(Solicitud.class);
                    olstSolicitudes.add(a);
                }

                // The count ends equal to olstSolicitudes.size(). For example, 3 matching requests
                // show "3"; 0 hides the badge and any other value shows it.
                int contador = 0;
                for (int i = 0 ; i < olstSolicitudes.size() ; i++){
                    contador++;
                }
                txtNotificaciones.setText(String.valueOf(contador));

                if(contador == 0){
                    txtNotificaciones.setVisibility(View.GONE);
                } else {
                    txtNotificaciones.setVisibility(View.VISIBLE);
                }

            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        // Reassigns myRef, so from here on it points at Solicitudes and no longer at the root.
        myRef = FirebaseDatabase.getInstance().getReference("Solicitudes/");
        myRef.orderByChild("uiddestino").equalTo(UID).addListenerForSingleValueEvent(valueEventListener);
    }

    /**
     * Reads each matching child's value as a String and counts the results the same way
     * cargarNotificaciones does.
     */
    private void cargarMensajes() {
        this.olstMensajes.clear();
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for(DataSnapshot child : dataSnapshot.getChildren()){
                    String a = child.getValue(String.class);
                    olstMensajes.add(a);
                }

                int contador = 0;
                for (int i = 0 ; i < olstMensajes.size() ; i++){
                    contador++;
                }
                txtMensajes.setText(String.valueOf(contador));

                // A count of zero hides the message badge.
                if(contador == 0){
                    txtMensajes.setVisibility(View.GONE);
                }

            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        FirebaseDatabase.getInstance().getReference("Mensajes/").orderByChild("uiddestino").equalTo(UID).addListenerForSingleValueEvent(valueEventListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the live profile query from writing to the views of a destroyed activity.
        q.removeEventListener(perfilListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 0, which comes from the notifications screen, with RESULT_OK triggers
        // a reload of the notification count.
        switch (requestCode) {

            case 0:
                if (resultCode == RESULT_OK) {
                    this.cargarNotificaciones();
                }
                break;

        }
    }
}
