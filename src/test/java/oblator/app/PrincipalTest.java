/*
 * Tests sign-in, sign-up, guest entry, the update notice opened from the launch intent, the main
 * screen and its home map fragment. Tests inspect the intents Login or Registrar start. Where the
 * next screen matters, MainActivity3 is built with Robolectric from that same intent so it sees
 * the same extras, and its result can be passed back to Login. Sessions come from FirebaseAuth
 * under the test setup, so a test signs out whenever Login must show its form.
 */
package oblator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;

import oblator.app.Actualizaciones.ActualizarAPP;
import oblator.app.Clases.Objetos.Solicitud;
import oblator.app.Clases.Objetos.User;
import oblator.app.Principal.Login;
import oblator.app.Principal.MainActivity3;
import oblator.app.Principal.Portada;

/** Sign in, sign up, guest entry, update notice, main screen and home map. */
public class PrincipalTest extends AppTest {

    private Login login() {
        return start(Login.class, new Bundle());
    }

    /**
     * performIdentifierAction runs the drawer item's handler as a tap would, and idle lets the
     * work it queues finish before assertions.
     */
    private static void nav(MainActivity3 main, int item) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    @Test
    public void signInOpensMainScreenKeepsEmailAndSignOutClearsIt() {
        // The account is created and then signed out, because a held session makes Login skip the
        // form.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ana@example.com", "clave1");
        FirebaseAuth.getInstance().signOut();
        Login login = login();
        type(login, R.id.edteMail, "ana@example.com");
        type(login, R.id.edtPassword, "clave1");
        click(login.findViewById(R.id.btnLogin));

        Intent toMain = started(login);
        assertEquals(MainActivity3.class.getName(), toMain.getComponent().getClassName());
        // A successful sign-in stores the email in the mispreferencias preferences under the key
        // user.
        assertEquals("ana@example.com", login.getSharedPreferences("mispreferencias", Context.MODE_PRIVATE).getString("user", ""));

        // Signing out from the drawer finishes the main screen and clears the session. Its result,
        // handed back to Login, must remove the stored email.
        MainActivity3 main = Robolectric.buildActivity(MainActivity3.class, toMain).setup().get();
        idle();
        nav(main, R.id.nav_cerrarsesion);
        assertTrue(main.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        shadowOf(login).receiveResult(toMain, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
        assertFalse(login.getSharedPreferences("mispreferencias", Context.MODE_PRIVATE).contains("user"));
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongPassword() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("eva@example.com", "clave1");
        FirebaseAuth.getInstance().signOut();
        Login login = login();
        type(login, R.id.edteMail, "eva@example.com");
        // The email alone triggers the empty-field toast. A wrong password then gives the
        // wrong-data toast and starts nothing.
        click(login.findViewById(R.id.btnLogin));
        assertEquals("Algún campo vacío!", toast());

        type(login, R.id.edtPassword, "otra");
        click(login.findViewById(R.id.btnLogin));
        assertEquals("Datos incorrectos!", toast());
        assertNull(started(login));
    }

    @Test
    public void heldSessionSkipsTheForm() {
        signUp("Luz");
        // After signUp the session is still held, so Login opens the main screen straight away.
        assertEquals(MainActivity3.class.getName(), startedClass(login()));
    }

    @Test
    public void signUpStoresTheUserAndOpensMainScreen() {
        Registrar registrar = start(Registrar.class, new Bundle());
        // The email is checked before the password, and the typed email's trailing space is
        // trimmed before storing.
        click(registrar.findViewById(R.id.btnRegistrar));
        assertEquals("Se debe ingresar un email", toast());
        type(registrar, R.id.edteMailR, "nuevo@example.com ");
        click(registrar.findViewById(R.id.btnRegistrar));
        assertEquals("Falta ingresar la contraseña", toast());

        type(registrar, R.id.edtPasswordR, "clave2");
        type(registrar, R.id.edtusername, "Nuevo");
        click(registrar.findViewById(R.id.btnRegistrar));
        // Registration signs the new user in and stores a user record under that uid with the name
        // and the trimmed email.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        User stored = read(db.child("Usuarios").child(uid), User.class);
        assertEquals("Nuevo", stored.getNombre());
        assertEquals("nuevo@example.com", stored.getEmail());
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("nuevo@example.com", "clave2").isSuccessful());
        assertEquals(MainActivity3.class.getName(), startedClass(registrar));
    }

    @Test
    public void guestEntersWithItsLimits() {
        Login login = login();
        click(login.findViewById(R.id.btnInvitado));
        Intent toMain = started(login);
        assertEquals(MainActivity3.class.getName(), toMain.getComponent().getClassName());

        MainActivity3 main = Robolectric.buildActivity(MainActivity3.class, toMain).setup().get();
        idle();
        assertEquals("@invitado", ((TextView) main.findViewById(R.id.txtUser)).getText().toString());
        nav(main, R.id.nav_mispuntos);
        assertEquals("Debes estar registrado para poder guardar puntos.", toast());
        nav(main, R.id.nav_misrutas);
        assertEquals("Debes estar registrado para crear mapas.", toast());
        click(main.findViewById(R.id.btnNotificaciones));
        assertNull(started(main));
        nav(main, R.id.nav_explorarmapa);
        assertEquals("invitado", started(main).getStringExtra("UID"));
    }

    @Test
    public void updateNoticeOpensFromTheLaunchIntent() {
        // A click_action extra of ACTUALIZAR makes Login start ActualizarAPP, whose first content
        // child is a text about a new version.
        Login login = start(Login.class, extras("click_action", "ACTUALIZAR"));
        Intent aviso = started(login);
        assertEquals(ActualizarAPP.class.getName(), aviso.getComponent().getClassName());
        TextView texto = (TextView) ((ViewGroup) open(ActualizarAPP.class, aviso).findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(texto.getText().toString().contains("nueva versión"));
    }

    @Test
    public void mainScreenShowsNameRequestsAndLeadsToEachPart() {
        String uid = signUp("Ana");
        // Only the two requests with uid as the last constructor argument count toward the badge,
        // so it reads 2; the one with uid third does not.
        db.child("Solicitudes").child("s1").setValue(new Solicitud("Ruta", "r1", "otro", uid));
        db.child("Solicitudes").child("s2").setValue(new Solicitud("Ruta", "r1", "otro", uid));
        db.child("Solicitudes").child("s3").setValue(new Solicitud("Ruta", "r1", uid, "otro"));
        MainActivity3 main = start(MainActivity3.class, new Bundle());

        assertEquals("@Ana", ((TextView) main.findViewById(R.id.txtUser)).getText().toString());
        TextView badge = main.findViewById(R.id.txtNotificaciones);
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The messages badge stays hidden, and the messages button only shows a toast.
        assertEquals(View.GONE, main.findViewById(R.id.txtMensajes).getVisibility());
        click(main.findViewById(R.id.btnMensajes));
        assertEquals("Mensajes entre usuarios estarán disponibles en la siguiente versión.", toast());

        click(main.findViewById(R.id.btnNotificaciones));
        assertEquals("oblator.app.Notificaciones.MostrarNotificaciones", startedClass(main));
        nav(main, R.id.nav_mispuntos);
        assertEquals(uid, started(main).getStringExtra("UID"));
        nav(main, R.id.nav_misrutas);
        assertEquals("oblator.app.MiRuta.MisRutas", startedClass(main));
        nav(main, R.id.nav_explorarmapa);
        assertEquals("oblator.app.Explorar.MapsActivity", startedClass(main));
    }

    @Test
    public void homeMapLocatesAndSaves() {
        signUp("Ana");
        MainActivity3 main = start(MainActivity3.class, new Bundle());
        Portada portada = (Portada) main.getSupportFragmentManager().findFragmentById(R.id.contenedor);
        Button guardar = portada.getView().findViewById(R.id.btnSave);
        assertFalse(guardar.isEnabled());

        click(portada.getView().findViewById(R.id.btnActivar));
        Intent locate = started(main);
        assertEquals("oblator.app.GPS.GPSLocation", locate.getComponent().getClassName());
        assertEquals(0, locate.getIntExtra("opcion", -1));
        assertTrue(((Switch) portada.getView().findViewById(R.id.btnActivar)).isChecked());

        shadowOf(main).receiveResult(locate, Activity.RESULT_OK,
                new Intent().putExtras(extras("latitud", 40.4, "longitud", -3.7)));
        idle();
        GoogleMap map = map(portada, R.id.mapPortada);
        assertEquals(1, map.getMarkers().size());
        assertEquals("Me", map.getMarkers().get(0).getTitle());
        assertEquals(40.4, map.getMarkers().get(0).getPosition().latitude, 1e-9);

        click(guardar);
        assertEquals(1, started(main).getIntExtra("opcion", -1));
    }
}
