/*
 * Tests the profile screen, the presentation editor, the requests list and OPFire.addPunto.
 * Helpers write routes, points, optionally linked to a route through a PerteneceA child, and
 * requests straight into db. Activities are then started with extras, and the tests check their
 * views, the intents they start, their toasts and the resulting database contents. Route centres
 * and the country and region records are checked after a request is accepted, with the geocoded
 * location set beforehand by place.
 */
package oblator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oblator.app.Clases.Objetos.Pais;
import oblator.app.Clases.Objetos.PerteneceA;
import oblator.app.Clases.Objetos.Punto;
import oblator.app.Clases.Objetos.Region;
import oblator.app.Clases.Objetos.Ruta;
import oblator.app.Clases.Objetos.Solicitud;
import oblator.app.Clases.Objetos.User;
import oblator.app.MiPunto.MiPunto;
import oblator.app.MiRuta.MiRuta2;
import oblator.app.Notificaciones.MostrarNotificaciones;
import oblator.app.Perfil.MostrarFotos;
import oblator.app.Perfil.Perfil;
import oblator.app.Popups.EditarPresentacion;

/** Profile, edit presentation, requests; and OPFire.addPunto's centre and region rules. */
public class PerfilTest extends AppTest {

    /**
     * Writes a route where only the id, name and owner uid matter; the other text fields are
     * empty.
     */
    private void ruta(String id, String nombre, String uid) {
        db.child("Rutas").child(id).setValue(new Ruta(id, nombre, "", "", "", "", "", 1, "", uid, ""));
    }

    /**
     * The Punto constructor takes longitude before latitude, so this helper swaps its arguments
     * when passing them on. A non-null idruta also stores a PerteneceA child keyed by that route
     * id, with the fixed route name Costa, which marks the point as already in the route.
     */
    private void punto(String id, double lat, double lng, String nombre, String uid, String idruta) {
        db.child("Puntos").child(id).setValue(new Punto(id, lng, lat, nombre, "", uid));
        if (idruta != null) {
            db.child("Puntos").child(id).child("PerteneceA").child(idruta).setValue(new PerteneceA(idruta, "Costa"));
        }
    }

    /** A request as MisPuntos.addPuntos writes it: the 10-argument constructor, then the pushed key as id. */
    private Solicitud solicitud(String idruta, String origen, String destino, String idpunto, String nombrePunto, String user) {
        // push generates a fresh unique key. It is set as the id before writing so the stored
        // request carries its own key, which later assertions use to read the request or expect it
        // deleted.
        Solicitud s = new Solicitud("Costa", idruta, origen, destino, idpunto, nombrePunto, "", user, null, null);
        s.setId(db.child("Solicitudes").push().getKey());
        db.child("Solicitudes").child(s.getId()).setValue(s);
        return s;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Builds a new row view from the adapter each time, so clicks reach the listeners the adapter
     * attaches. Rows must be fetched again after the list changes.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Runs the activity's own onCreateOptionsMenu on a RoboMenu, so the items it adds depend on
     * whose profile is shown.
     */
    private static RoboMenu menu(Perfil perfil) {
        RoboMenu menu = new RoboMenu(perfil);
        perfil.onCreateOptionsMenu(menu);
        return menu;
    }

    /** The next started intent past the permission request that the gallery action asks first. */
    private static Intent startedPastPermissions(Activity activity) {
        // Skips any number of permission-request intents and returns null once nothing else was
        // started.
        Intent next = started(activity);
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            next = started(activity);
        }
        return next;
    }

    @Test
    public void profileShowsUserRoutesAndPhotosAndOwnerMenuUploadsTheAvatar() throws Exception {
        // The profile opened is the second user's. Only that profile gets the owner menu, and
        // another user's profile does not.
        String luis = signUp("Luis");
        String uid = signUp("Ana");
        User ana = read(db.child("Usuarios").child(uid), User.class);
        ana.setDescripcion("Hola, soy Ana");
        ana.setImagenperfil(stored("Usuarios/" + uid + "/Fotos/a.png", Color.RED));
        db.child("Usuarios").child(uid).setValue(ana);
        ruta("r1", "Costa", uid);
        ruta("r2", "Sierra", uid);
        ruta("r3", "Ajena", luis);
        Perfil perfil = start(Perfil.class, extras("UID", uid, "username", "Ana"));

        assertEquals("@Ana", perfil.getSupportActionBar().getTitle().toString());
        assertEquals("Hola, soy Ana", text(perfil.getWindow().getDecorView(), R.id.txtDescripcionPerfil));
        assertTrue(((ImageView) perfil.findViewById(R.id.btnfotosperfil)).getDrawable() instanceof RoundedBitmapDrawable);
        ListView rutas = perfil.findViewById(R.id.lstRutasPerfil);
        // Only routes whose owner is uid are listed, so r3 is left out; row 1 opens r2 in MiRuta2.
        assertEquals(2, rutas.getAdapter().getCount());
        clickRow(rutas, 1);
        Intent toRuta = started(perfil);
        assertEquals(MiRuta2.class.getName(), toRuta.getComponent().getClassName());
        assertEquals("r2", ((Ruta) toRuta.getSerializableExtra("ruta")).getId());
        click(perfil.findViewById(R.id.btnfotosperfil));
        Intent toFotos = started(perfil);
        assertEquals(MostrarFotos.class.getName(), toFotos.getComponent().getClassName());
        assertEquals(uid, toFotos.getStringExtra("UID"));

        RoboMenu menu = menu(perfil);
        perfil.onOptionsItemSelected(menu.findItem(R.id.action_edit));
        Intent toEdit = started(perfil);
        assertEquals(EditarPresentacion.class.getName(), toEdit.getComponent().getClassName());
        assertEquals("Hola, soy Ana", ((User) toEdit.getSerializableExtra("user")).getDescripcion());
        perfil.onOptionsItemSelected(menu.findItem(R.id.action_camera));
        assertEquals("Camara deshabilitada temporalmente. Utiliza la galería, por favor.", toast());
        // Without storage permission, the gallery action shows a toast and starts nothing apart
        // from a permission request.
        perfil.onOptionsItemSelected(menu.findItem(R.id.action_gallery));
        assertEquals("Sin permisos", toast());
        assertNull(startedPastPermissions(perfil));

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        perfil.onOptionsItemSelected(menu.findItem(R.id.action_gallery));
        Uri foto = picture(Color.BLUE);
        shadowOf(perfil).receiveResult(startedPastPermissions(perfil), Activity.RESULT_OK, new Intent().setData(foto));
        idle();
        List<String> fotos = children(db.child("Usuarios").child(uid).child("Fotos"), String.class);
        assertEquals(1, fotos.size());
        assertTrue(fotos.get(0).startsWith("gs://") && fotos.get(0).endsWith("/Usuarios/" + uid + "/Fotos/" + foto.getLastPathSegment()));
        assertEquals(fotos.get(0), read(db.child("Usuarios").child(uid).child("imagenperfil"), String.class));
        perfil.onOptionsItemSelected(menu.findItem(R.id.action_gallery));
        // The cache-dir file is never created, so this upload fails; the error toast appears and
        // the progress dialog must be closed.
        shadowOf(perfil).receiveResult(startedPastPermissions(perfil), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "borrada.png"))));
        idle();
        assertEquals("Error al subir", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A profile must still load when its avatar value, taken from PuntoTest.perdida, cannot be
        // fetched. It falls back to the placeholder description and shows an empty menu because it
        // belongs to another user.
        db.child("Usuarios").child(luis).child("imagenperfil").setValue(PuntoTest.perdida());
        Perfil ajeno = start(Perfil.class, extras("UID", luis, "username", "Luis"));
        assertEquals("Presentación...", text(ajeno.getWindow().getDecorView(), R.id.txtDescripcionPerfil));
        assertEquals(0, menu(ajeno).size());
    }

    @Test
    public void editPresentationSavesTheDescriptionAndKeepsPhotosOrCancelWritesNothing() {
        String uid = signUp("Ana");
        User ana = read(db.child("Usuarios").child(uid), User.class);
        // Uploaded from Perfil after this copy of the user was read.
        db.child("Usuarios").child(uid).child("Fotos").child("f1").setValue("gs://b/Usuarios/" + uid + "/Fotos/a.png");
        db.child("Usuarios").child(uid).child("imagenperfil").setValue("gs://b/Usuarios/" + uid + "/Fotos/a.png");
        // Cancelling with edited text must finish the editor without writing anything, so
        // descripcion stays absent.
        EditarPresentacion cancelar = start(EditarPresentacion.class, extras("user", ana));
        ((EditText) cancelar.findViewById(R.id.edtPresentacion)).setText("Borrador");
        click(cancelar.findViewById(R.id.btnCancelarPresentacion));
        assertEquals("Cancelado", toast());
        assertTrue(cancelar.isFinishing());
        assertNull(read(db.child("Usuarios").child(uid).child("descripcion"), String.class));

        EditarPresentacion editar = start(EditarPresentacion.class, extras("user", ana));
        ((EditText) editar.findViewById(R.id.edtPresentacion)).setText("Me gusta el monte");
        // Saving uses the stale copy passed in the extras, yet the stored name, email,
        // imagenperfil and single Fotos entry must survive. Only the description may change.
        click(editar.findViewById(R.id.btnEditar));
        User saved = read(db.child("Usuarios").child(uid), User.class);
        assertEquals("Me gusta el monte", saved.getDescripcion());
        assertEquals("Ana", saved.getNombre());
        assertEquals(ana.getEmail(), saved.getEmail());
        assertEquals("gs://b/Usuarios/" + uid + "/Fotos/a.png", saved.getImagenperfil());
        assertEquals(1, children(db.child("Usuarios").child(uid).child("Fotos"), String.class).size());
        assertTrue(editar.isFinishing());
        assertEquals("Presentación editada", toast());
    }

    @Test
    public void requestsListMineAndAcceptRejectOrOpenThePointOrSender() {
        String luis = signUp("Luis");
        String ana = signUp("Ana");
        ruta("r1", "Costa", ana);
        punto("p1", 10, 1, "Faro", ana, "r1");
        punto("p2", 20, 2, "Puerto", ana, "r1");
        punto("p3", 30, 3, "Cala", luis, null);
        punto("p4", 50, 5, "Cueva", luis, null);
        solicitud("r1", luis, ana, "p3", "Cala", "Luis");
        Solicitud cueva = solicitud("r1", luis, ana, "p4", "Cueva", "Luis");
        Solicitud ajena = solicitud("r9", ana, luis, "p1", "Faro", "Ana");
        place("Spain", "Murcia");
        MostrarNotificaciones notif = start(MostrarNotificaciones.class,
                extras("UID", ana, "solicitudes", new ArrayList<Solicitud>()));

        ListView list = notif.findViewById(R.id.lstPuntos);
        assertEquals(2, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("Luis", text(first, R.id.txtnombreuser));
        assertEquals("Cala", text(first, R.id.txtnombrePNot));
        assertEquals("Costa", text(first, R.id.txtnombreRNot));

        // The point image opens MiPunto with the stored point p3. The sender image opens Perfil
        // with the sender's uid and name.
        click(first.findViewById(R.id.imagePunto));
        Intent toPunto = started(notif);
        assertEquals(MiPunto.class.getName(), toPunto.getComponent().getClassName());
        assertEquals("p3", ((Punto) toPunto.getSerializableExtra("punto")).getId());
        click(first.findViewById(R.id.imagePerfil));
        Intent toPerfil = started(notif);
        assertEquals(Perfil.class.getName(), toPerfil.getComponent().getClassName());
        assertEquals(luis, toPerfil.getStringExtra("UID"));
        assertEquals("Luis", toPerfil.getStringExtra("username"));

        // Rejecting removes the row and deletes the request, and p4 gets no PerteneceA link to r1.
        click(row(list, 1).findViewById(R.id.imgSad));
        assertEquals("Marcado rechazado!", toast());
        assertEquals(1, list.getAdapter().getCount());
        assertNull(read(db.child("Solicitudes").child(cueva.getId()), Solicitud.class));
        assertNull(read(db.child("Puntos").child("p4").child("PerteneceA").child("r1"), PerteneceA.class));

        // Accepting links p3 to r1 and recentres the route on all its points. p1 (lat 10, lng 1),
        // p2 (20, 2) and p3 (30, 3) give latitude (10+20+30)/3 = 20 and longitude (1+2+3)/3 = 2.
        // The country and region from place are stored once, the region pointing at the country's
        // id, and only the request not addressed to this user remains.
        click(row(list, 0).findViewById(R.id.imgHappy));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("r1", read(db.child("Puntos").child("p3").child("PerteneceA").child("r1"), PerteneceA.class).getIdruta());
        Ruta r1 = read(db.child("Rutas").child("r1"), Ruta.class);
        assertEquals(20, r1.getLatitudmedia(), 1e-9);
        assertEquals(2, r1.getLongitudmedia(), 1e-9);
        assertEquals("Spain", r1.getPais());
        assertEquals("Murcia", r1.getRegion());
        List<Pais> paises = children(db.child("Paises"), Pais.class);
        assertEquals(1, paises.size());
        assertEquals("Spain", paises.get(0).getNombre());
        List<Region> regiones = children(db.child("Regiones"), Region.class);
        assertEquals(1, regiones.size());
        assertEquals("Murcia", regiones.get(0).getNombre());
        assertEquals(paises.get(0).getId(), regiones.get(0).getIdpais());
        List<Solicitud> quedan = children(db.child("Solicitudes"), Solicitud.class);
        assertEquals(1, quedan.size());
        assertEquals(ajena.getId(), quedan.get(0).getId());

        // A point no longer stored, a sender with no user record and an avatar that fails to download; two quick accepts.
        ruta("r2", "Sierra", ana);
        punto("p5", 70, 7, "Isla", luis, null);
        solicitud("r1", luis, ana, "p9", "Nada", "Luis");
        solicitud("r2", luis, ana, "p4", "Cueva", "Luis");
        Solicitud isla = solicitud("r1", "nadie", ana, "p5", "Isla", "Nadie");
        isla.setImagenuser("gs://b/falta.png");
        db.child("Solicitudes").child(isla.getId()).setValue(isla);
        // No solicitudes extra this time; the three requests addressed to the user are still
        // listed.
        notif = start(MostrarNotificaciones.class, extras("UID", ana));
        list = notif.findViewById(R.id.lstPuntos);
        assertEquals(3, list.getAdapter().getCount());
        // A sender with no user record still opens Perfil, using the name stored in the request.
        click(row(list, 2).findViewById(R.id.imagePerfil));
        assertEquals("Nadie", started(notif).getStringExtra("username"));
        // The request for p9 refers to a point that does not exist, so its image opens nothing and
        // accepting it shows an error without creating the point.
        click(row(list, 0).findViewById(R.id.imagePunto));
        assertNull(started(notif));
        click(row(list, 0).findViewById(R.id.imgHappy));
        assertEquals("Error", toast());
        assertNull(read(db.child("Puntos").child("p9"), Punto.class));
        // performClick does not idle, so the second accept is pressed before the first has been
        // processed. r2 was empty, so it is centred on p4 alone at latitude 50, and one row is
        // left.
        row(list, 1).findViewById(R.id.imgHappy).performClick();
        click(row(list, 2).findViewById(R.id.imgHappy));
        assertEquals(50, read(db.child("Rutas").child("r2"), Ruta.class).getLatitudmedia(), 1e-9);
        assertEquals(1, list.getAdapter().getCount());
    }

    /**
     * Calls addPunto directly with a freshly stored request and the caller's list of points
     * already in the route, then idles so the writes land.
     */
    private void aceptar(String idruta, Punto punto, ArrayList<Punto> enRuta) {
        Solicitud s = solicitud(idruta, "otro", "yo", punto.getId(), punto.getNombre(), "Otro");
        new OPFire(app, null).addPunto(s, enRuta, punto);
        idle();
    }

    @Test
    public void addPuntoCentresAnEmptyRouteOnTheAddedPoint() {
        place("Spain", "Murcia");
        aceptar("r1", new Punto("p1", -3.7, 40.4, "Sol", "", "otro"), new ArrayList<>());
        Ruta r1 = read(db.child("Rutas").child("r1"), Ruta.class);
        assertEquals(40.4, r1.getLatitudmedia(), 1e-9);
        assertEquals(-3.7, r1.getLongitudmedia(), 1e-9);
    }

    @Test
    public void addPuntoAddsOnlyMissingRegionsOfAKnownCountryAndNothingForAnEmptyCountry() {
        db.child("Paises").child("c1").setValue(new Pais("c1", "Spain"));
        db.child("Regiones").child("g1").setValue(new Region("g1", "c1", "Murcia"));
        Punto punto = new Punto("p1", 1, 38, "Sol", "", "otro");

        place("Spain", "Murcia");
        aceptar("r1", punto, new ArrayList<>());
        assertEquals(1, children(db.child("Regiones"), Region.class).size());

        place("Spain", "Valencia");
        aceptar("r1", punto, new ArrayList<>());
        List<Region> regiones = children(db.child("Regiones"), Region.class);
        assertEquals(2, regiones.size());
        Region valencia = regiones.stream().filter(r -> "Valencia".equals(r.getNombre())).findFirst().get();
        assertEquals("c1", valencia.getIdpais());
        assertEquals(1, children(db.child("Paises"), Pais.class).size());

        place("", "Nada");
        aceptar("r1", punto, new ArrayList<>());
        assertEquals(1, children(db.child("Paises"), Pais.class).size());
        assertEquals(2, children(db.child("Regiones"), Region.class).size());

        place("Spain", null);
        aceptar("r1", punto, new ArrayList<>());
        assertEquals(2, children(db.child("Regiones"), Region.class).size());
    }
}
