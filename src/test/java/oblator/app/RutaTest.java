/*
 * Robolectric tests for the route screens: listing a user's routes, creating and editing a route,
 * the route's map and info pages, and adding a point to a route. Private helpers seed the Rutas,
 * Puntos, Secciones and Subsecciones nodes of the test database `db`. Each test then starts an
 * activity, drives its views and asserts on launched intents, stored records, toasts and dialogs.
 * MiRuta2 hosts the MirutaMapa and MirutaInfo pages, which tests reach through page(). Most steps
 * call idle() before asserting, so queued work has already changed the views.
 */
package oblator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oblator.app.Clases.Objetos.Comentario;
import oblator.app.Clases.Objetos.EmojiModel;
import oblator.app.Clases.Objetos.PerteneceA;
import oblator.app.Clases.Objetos.Punto;
import oblator.app.Clases.Objetos.Ruta;
import oblator.app.Clases.Objetos.Seccion;
import oblator.app.Clases.Objetos.Subseccion;
import oblator.app.MiRuta.AgregarPunto;
import oblator.app.MiRuta.CrearRuta;
import oblator.app.MiRuta.MiRuta2;
import oblator.app.MiRuta.MirutaInfo;
import oblator.app.MiRuta.MirutaMapa;
import oblator.app.MiRuta.MisRutas;

/** My routes, create / edit route, route map, add point to route and route info. */
public class RutaTest extends AppTest {

    /**
     * Stores a route under Rutas/<id> owned by `uid` with username Ana, then returns the same
     * object so tests can pass it in an intent. Every route made here sits in section s2 /
     * subsection sub3, and the 3 argument is the visibility that the edit test later expects to
     * survive a save.
     */
    private Ruta ruta(String id, String nombre, String uid, String imagen) {
        Ruta r = new Ruta(id, nombre, "Por " + nombre, "s2", "Playa", "sub3", "Surf", 3, "#" + nombre, uid, "");
        r.setUsername("Ana");
        r.setImagenperfil(imagen);
        db.child("Rutas").child(id).setValue(r);
        return r;
    }

    /**
     * Stores a point, then links it to each given route id with a PerteneceA child under the
     * point. Passing no route ids leaves the point linked to no route. The Punto constructor takes
     * longitude before latitude, so the arguments are swapped here: punto("p2", 41.0, -4.0, ...)
     * gives a point at latitude 41.
     */
    private void punto(String id, double lat, double lng, String imagen, String... rutas) {
        Punto p = new Punto(id, lng, lat, "P " + id, "D " + id, "u");
        p.setImagenperfil(imagen);
        db.child("Puntos").child(id).setValue(p);
        for (String r : rutas) {
            db.child("Puntos").child(id).child("PerteneceA").child(r).setValue(new PerteneceA(r, "x"));
        }
    }

    /**
     * Seeds two sections and three subsections: s1 (Montaña) owns sub1 (Senderismo) and sub2
     * (Escalada), and s2 (Playa) owns only sub3 (Surf). The spinner tests rely on this split.
     */
    private void secciones() {
        db.child("Secciones").child("s1").setValue(new Seccion("s1", "Montaña"));
        db.child("Secciones").child("s2").setValue(new Seccion("s2", "Playa"));
        db.child("Subsecciones").child("sub1").setValue(new Subseccion("sub1", "s1", "Senderismo"));
        db.child("Subsecciones").child("sub2").setValue(new Subseccion("sub2", "s1", "Escalada"));
        db.child("Subsecciones").child("sub3").setValue(new Subseccion("sub3", "s2", "Surf"));
    }

    /**
     * Opens the route screen for route `r` as seen by viewer `uid`. Whether that viewer owns the
     * route, is another user or is the "invitado" guest decides which actions the tests expect.
     */
    private MiRuta2 open(Ruta r, String uid) {
        return start(MiRuta2.class, extras("ruta", r, "UID", uid));
    }

    /** MiRuta2 as the system recreates it, pages and dialogs included. */
    private ActivityController<MiRuta2> recreated(Ruta r, String uid) {
        // setup() runs the whole lifecycle before recreate() tears the activity down and rebuilds
        // it, as on a configuration change. idle() then lets the rebuilt pages reload before
        // callers inspect them.
        ActivityController<MiRuta2> c = Robolectric.buildActivity(MiRuta2.class, new Intent(app, MiRuta2.class).putExtras(extras("ruta", r, "UID", uid))).setup().recreate();
        idle();
        return c;
    }

    /**
     * Returns the first hosted fragment of the requested class. The assertion failure names the
     * page when MiRuta2 holds none.
     */
    private static <F extends Fragment> F page(MiRuta2 a, Class<F> cls) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        throw new AssertionError("no page " + cls.getSimpleName());
    }

    private static void select(Spinner s, int position) {
        // idle() after the selection lets the selection listener run, for example the one that
        // refills the subsection spinner, before the caller checks the result.
        s.setSelection(position);
        idle();
    }

    private static void pickEmoji(CrearRuta crear, String url) {
        // Checks that the marker image button opens the emoji picker with option 2. It then
        // answers that request with RESULT_OK and an EmojiModel under "image", as the picker
        // would.
        click(crear.findViewById(R.id.imgSelecMarcadorRuta));
        Intent pick = started(crear);
        assertEquals("oblator.app.Popups.MostrarEmojis", pick.getComponent().getClassName());
        assertEquals(2, pick.getIntExtra("opcion", -1));
        EmojiModel emoji = new EmojiModel();
        emoji.setUrl(url);
        shadowOf(crear).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtras(extras("image", emoji)));
        idle();
    }

    private static Punto row(ListView rows, int i) {
        // Adapter items on the route map list are the Punto objects themselves, so row i can be
        // compared with marker i.
        return (Punto) rows.getAdapter().getItem(i);
    }

    @Test
    public void myRoutesListsOwnRoutesAndOpensThemOrTheCreator() throws Exception {
        // Ana owns r1 and r2, and r3 belongs to "otro". r1's image path is built by renaming the
        // stored one, so it points at nothing stored. The list must still show exactly Ana's two
        // routes.
        String uid = signUp("Ana");
        String url = stored("Imagenes/Emojis/caras/feliz", Color.YELLOW);
        ruta("r1", "Sierra", uid, url.replace("feliz", "perdido"));
        ruta("r2", "Costa", uid, url);
        ruta("r3", "Ajena", "otro", "");
        MisRutas mis = start(MisRutas.class, extras("UID", uid, "username", "Ana"));

        ListView list = mis.findViewById(R.id.lstRutas);
        assertEquals(2, list.getAdapter().getCount());
        Ruta second = (Ruta) list.getAdapter().getItem(1);
        assertEquals(uid, ((Ruta) list.getAdapter().getItem(0)).getUID());
        assertEquals(uid, second.getUID());
        clickRow(list, 1);
        Intent toRoute = started(mis);
        assertEquals(MiRuta2.class.getName(), toRoute.getComponent().getClassName());
        assertEquals(second.getId(), ((Ruta) toRoute.getSerializableExtra("ruta")).getId());
        assertEquals(uid, toRoute.getStringExtra("UID"));

        // The create-route area reacts to touch rather than click. The creator must receive the
        // same UID and username that MisRutas was started with.
        touch(mis.findViewById(R.id.lytCrearMapa));
        Intent toCreate = started(mis);
        assertEquals(CrearRuta.class.getName(), toCreate.getComponent().getClassName());
        assertEquals(uid, toCreate.getStringExtra("UID"));
        assertEquals("Ana", toCreate.getStringExtra("username"));
    }

    @Test
    public void createRouteStoresSectionVisibilityAndEmojiThenOpensIt() throws Exception {
        String uid = signUp("Ana");
        secciones();
        CrearRuta crear = start(CrearRuta.class, extras("UID", uid, "username", "Ana"));
        // Position 1 of the section spinner is Playa, so the saved route is expected to carry
        // s2/Playa and its only subsection, sub3/Surf.
        select(crear.findViewById(R.id.spnSeccion), 1);
        // Choosing public hides the password field. Choosing closed-private shows it and unchecks
        // public, so the radio buttons act as one group.
        click(crear.findViewById(R.id.rdPublica));
        assertEquals(View.GONE, crear.findViewById(R.id.layoutPassword).getVisibility());
        click(crear.findViewById(R.id.rdPrivadaCerrada));
        assertEquals(View.VISIBLE, crear.findViewById(R.id.layoutPassword).getVisibility());
        assertFalse(((RadioButton) crear.findViewById(R.id.rdPublica)).isChecked());
        type(crear, R.id.edtNombreRuta, "Calas");
        type(crear, R.id.edtDescripcionRuta, "Calas del sur");
        type(crear, R.id.edtHashtagRuta, "calas");
        type(crear, R.id.edtPasswordNuevaRuta, "clave");

        click(crear.findViewById(R.id.imgSelecMarcadorRuta));
        // A cancelled picker returns null data. The later checks show that this leaves the screen
        // usable and the emoji still unset.
        shadowOf(crear).receiveResult(started(crear), Activity.RESULT_CANCELED, null);
        String url = stored("Imagenes/Emojis/caras/sol", Color.YELLOW);
        pickEmoji(crear, url);
        click(crear.findViewById(R.id.btnGuardarRuta));

        List<Ruta> rutas = children(db.child("Rutas"), Ruta.class);
        assertEquals(1, rutas.size());
        Ruta r = rutas.get(0);
        assertEquals("Calas", r.getNombre());
        assertEquals(uid, r.getUID());
        assertEquals("Ana", r.getUsername());
        assertEquals(Arrays.asList("s2", "Playa", "sub3", "Surf"),
                Arrays.asList(r.getIdseccion(), r.getNombreseccion(), r.getIdsubseccion(), r.getNombresubseccion()));
        // The closed-private choice is expected to be stored as visibility 2, with the typed
        // password saved next to it.
        assertEquals(2, r.getVisibilidad());
        assertEquals("calas", r.getHashtag());
        assertEquals("clave", r.getPassword());
        assertEquals(url, r.getImagenperfil());
        Intent toRoute = started(crear);
        assertEquals(MiRuta2.class.getName(), toRoute.getComponent().getClassName());
        assertEquals(r.getId(), ((Ruta) toRoute.getSerializableExtra("ruta")).getId());
        // After saving a new route, the creator opens MiRuta2 on the stored id and finishes
        // itself.
        assertTrue(crear.isFinishing());

        // A second creator saved without touching any visibility radio button is expected to add a
        // route with visibility 4. It lands at index 1 after the first route.
        click(start(CrearRuta.class, extras("UID", uid, "username", "Ana")).findViewById(R.id.btnGuardarRuta));
        assertEquals(4, children(db.child("Rutas"), Ruta.class).get(1).getVisibilidad());
    }

    @Test
    public void routeMapShowsPointsAsRowsAndMarkersAndLeadsToThem() {
        String uid = signUp("Ana");
        Ruta r = ruta("r1", "Sierra", uid, "");
        punto("p1", 40.0, -3.0, null, "r1");
        punto("p2", 41.0, -4.0, null, "r1");
        MiRuta2 a = open(r, uid);
        MirutaMapa mapa = page(a, MirutaMapa.class);
        ListView rows = mapa.getView().findViewById(R.id.lstPuntosMiRuta3);
        GoogleMap map = map(mapa, R.id.mapMiRuta3);

        // Each linked point appears both as a list row and as a marker, in the same order. Once
        // loaded, the camera is fitted to bounds around all markers.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(2, map.getMarkers().size());
        assertEquals("P p1", map.getMarkers().get(0).getTitle());
        assertNotNull(map.getCameraUpdate().getBounds());

        // Tapping row 1 (p2, latitude 41) must open that marker's info window and centre the
        // camera on it at zoom 15.
        clickRow(rows, 1);
        assertTrue(map.getMarkers().get(1).isInfoWindowShown());
        assertEquals(41.0, map.getCameraUpdate().getTarget().latitude, 1e-9);
        assertEquals(15f, map.getCameraUpdate().getZoom(), 0f);

        Marker first = map.getMarkers().get(0);
        map.getOnMarkerClickListener().onMarkerClick(first);
        assertTrue(first.isInfoWindowShown());
        // Tapping an open info window launches the point screen with the matching Punto as the
        // "punto" extra.
        map.getOnInfoWindowClickListener().onInfoWindowClick(first);
        Intent toPoint = started(a);
        assertEquals("oblator.app.MiPunto.MiPunto", toPoint.getComponent().getClassName());
        assertEquals("p1", ((Punto) toPoint.getSerializableExtra("punto")).getId());

        // Re-centring fits the bounds again without adding markers.
        touch(mapa.getView().findViewById(R.id.lytCentrarMapa));
        assertEquals(2, map.getMarkers().size());
        assertNotNull(map.getCameraUpdate().getBounds());

        grantLocation();
        // With permission granted but no device location yet, "where am I" adds no marker. Once
        // the device reports 43,-5, a third marker titled "Yo" is added and included in the
        // bounds. Its latitude of 43 is above both points (40 and 41), so it becomes the
        // north-east corner.
        touch(mapa.getView().findViewById(R.id.lytDondeEstoy));
        assertEquals(2, map.getMarkers().size());
        device(43.0, -5.0);
        touch(mapa.getView().findViewById(R.id.lytDondeEstoy));
        Marker yo = map.getMarkers().get(2);
        assertEquals("Yo", yo.getTitle());
        assertEquals(43.0, yo.getPosition().latitude, 1e-9);
        assertEquals(43.0, map.getCameraUpdate().getBounds().northeast.latitude, 1e-9);

        // A route with no linked points must accept both buttons and leave the most recent dialog
        // not showing.
        View vacia = page(open(ruta("r2", "Costa", uid, ""), uid), MirutaMapa.class).getView();
        touch(vacia.findViewById(R.id.lytCentrarMapa));
        touch(vacia.findViewById(R.id.lytDondeEstoy));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void addPointToRouteFromSavedPointsOrByLocatingPassesTheResultOn() {
        String uid = signUp("Ana");
        Ruta r = ruta("r1", "Sierra", uid, "");
        // One point is handed in through the "puntos" extra. The test expects it to be forwarded
        // unchanged to the saved-points chooser.
        ArrayList<Punto> puntos = new ArrayList<>(Arrays.asList(new Punto("p1", -3.0, 40.0, "P p1", "", uid)));
        AgregarPunto add = start(AgregarPunto.class,
                extras("UID", uid, "ruta", r, "modoselec", true, "invitado", false, "puntos", puntos));

        // Locating opens the GPS screen with option 1 and the route. Its cancelled result becomes
        // AgregarPunto's own result code, so the caller sees the cancel.
        click(add.findViewById(R.id.btnLocalizar));
        Intent locate = started(add);
        assertEquals("oblator.app.GPS.GPSLocation", locate.getComponent().getClassName());
        assertEquals(1, locate.getIntExtra("opcion", -1));
        assertEquals("r1", ((Ruta) locate.getSerializableExtra("ruta")).getId());
        shadowOf(add).receiveResult(locate, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());

        // Choosing from saved points opens MisPuntos in selection mode with the route and the
        // points list. Its OK result is passed back as AgregarPunto's result.
        click(add.findViewById(R.id.btnDesdePunto));
        Intent choose = started(add);
        assertEquals("oblator.app.MiPunto.MisPuntos", choose.getComponent().getClassName());
        assertTrue(choose.getBooleanExtra("modoselec", false));
        assertEquals("r1", ((Ruta) choose.getSerializableExtra("ruta")).getId());
        assertEquals(1, ((List<?>) choose.getSerializableExtra("puntos")).size());
        shadowOf(add).receiveResult(choose, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
    }

    @Test
    public void routeInfoShowsRouteAuthorImagesAndCommentsAndLeadsOn() throws Exception {
        String uid = signUp("Ana");
        Ruta r = ruta("r1", "Sierra", uid, "");
        punto("p1", 40.0, -3.0, null, "r1");
        punto("p2", 41.0, -4.0, null, "r1");
        // p1 gets three image entries (a stored image, an empty string and the value from
        // PuntoTest.perdida()) and p2 gets one stored image. The gallery is expected to show only
        // the two stored images, so the empty entry and the PuntoTest.perdida() entry are left
        // out.
        db.child("Puntos").child("p1").child("Imagenes").push().setValue(stored("Imagenes/Puntos/p1/a", Color.RED));
        db.child("Puntos").child("p2").child("Imagenes").push().setValue(stored("Imagenes/Puntos/p2/b", Color.BLUE));
        db.child("Puntos").child("p1").child("Imagenes").push().setValue("");
        db.child("Puntos").child("p1").child("Imagenes").push().setValue(PuntoTest.perdida());
        db.child("Rutas").child("r1").child("Comentarios").child("c1").setValue(new Comentario("Bonita", "u2", "Luis", "0000-00-00", "c1", null));
        db.child("Rutas").child("r1").child("Comentarios").child("c2").setValue(new Comentario("Dura", "u3", "Eva", "0000-00-00", "c2", null));
        MiRuta2 a = open(r, uid);
        View info = page(a, MirutaInfo.class).getView();

        assertEquals("Sierra", ((TextView) info.findViewById(R.id.txtNombreRuta2)).getText().toString());
        // The author line shows the route's username with an "@" prefix.
        assertEquals("@Ana", ((TextView) info.findViewById(R.id.txtUserRuta)).getText().toString());
        assertEquals("Por Sierra", ((TextView) info.findViewById(R.id.txtDescripcionMiruta2)).getText().toString());
        assertEquals(2, ((RecyclerView) info.findViewById(R.id.recyclerImagenesRuta2)).getAdapter().getItemCount());
        // After the page loads, no dialog that the loading opened may still be showing.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()));
        ListView comments = info.findViewById(R.id.lstComentariosRuta2);
        assertEquals(2, comments.getAdapter().getCount());

        // Tapping the author opens the profile screen for the route's UID, which here is also the
        // viewer.
        click(info.findViewById(R.id.txtUserRuta));
        Intent toProfile = started(a);
        assertEquals("oblator.app.Perfil.Perfil", toProfile.getComponent().getClassName());
        assertEquals(uid, toProfile.getStringExtra("UID"));

        click(info.findViewById(R.id.btnAddComentarioRuta2));
        Intent comment = started(a);
        assertEquals("oblator.app.Popups.DejarComentario", comment.getComponent().getClassName());
        assertEquals("r1", ((Ruta) comment.getSerializableExtra("ruta")).getId());
        // The new comment is written before the DejarComentario result arrives. The OK result must
        // reload the comments, raising the count from 2 to 3.
        db.child("Rutas").child("r1").child("Comentarios").child("c3").setValue(new Comentario("Mía", uid, "Ana", "0000-00-00", "c3", null));
        shadowOf(a).receiveResult(comment, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(3, comments.getAdapter().getCount());

        // The owner sees the edit button. It reopens CrearRuta in edit mode with the route under
        // "rutaIn" and "editar" set to true.
        assertEquals(View.VISIBLE, info.findViewById(R.id.btnEditarRuta).getVisibility());
        click(info.findViewById(R.id.btnEditarRuta));
        Intent edit = started(a);
        assertEquals(CrearRuta.class.getName(), edit.getComponent().getClassName());
        assertEquals("r1", ((Ruta) edit.getSerializableExtra("rutaIn")).getId());
        assertTrue(edit.getBooleanExtra("editar", false));

        // After recreation, the info page must fill itself again from the intent's route.
        View again = page(recreated(r, uid).get(), MirutaInfo.class).getView();
        assertEquals("Sierra", ((TextView) again.findViewById(R.id.txtNombreRuta2)).getText().toString());
    }

    @Test
    public void subsectionSpinnerKeepsOnlyTheChosenSectionsSubsections() {
        secciones();
        // Section s3 (Río) has no subsections. It is used to check the empty-spinner case.
        db.child("Secciones").child("s3").setValue(new Seccion("s3", "Río"));
        CrearRuta crear = start(CrearRuta.class, extras("UID", signUp("Ana"), "username", "Ana"));
        Spinner seccion = crear.findViewById(R.id.spnSeccion);
        Spinner sub = crear.findViewById(R.id.spnSubseccion);

        // Both spinners list names in alphabetical order, not in insertion order: sub1 Senderismo
        // was stored before sub2 Escalada, yet Escalada comes first. With section 0 (Montaña)
        // selected, only s1's two subsections are shown.
        assertEquals(Arrays.asList("Montaña", "Playa", "Río"), items(seccion));
        assertEquals(Arrays.asList("Escalada", "Senderismo"), items(sub));
        select(seccion, 1);
        assertEquals(Arrays.asList("Surf"), items(sub));
        select(seccion, 2);
        // Choosing Río empties the subsection spinner. Saving then shows the empty-field toast and
        // stores no route.
        assertEquals(0, items(sub).size());
        click(crear.findViewById(R.id.btnGuardarRuta));
        assertEquals("Algún campo vacío!", toast());
        assertTrue(children(db.child("Rutas"), Ruta.class).isEmpty());
        // Going back to Montaña must refill the subsection spinner with its subsections.
        select(seccion, 0);
        assertEquals(Arrays.asList("Escalada", "Senderismo"), items(sub));
    }

    @Test
    public void editModeWritesTheEditedFieldsAndKeepsCommentsAndCentre() throws Exception {
        String uid = signUp("Ana");
        secciones();
        Ruta r = ruta("r1", "Sierra", uid, "");
        MiRuta2 a = open(r, uid);
        // Stored after MiRuta2 got its copy, as DejarComentario and AgregarPunto do.
        db.child("Rutas").child("r1").child("Comentarios").child("c1").setValue(new Comentario("Bonita", uid, "Ana", "hoy", "c1", ""));
        // latitudmedia and pais are written only to the stored route and never to the object that
        // MiRuta2 holds. The edit below must keep them instead of overwriting the record from that
        // older copy.
        db.child("Rutas").child("r1").child("latitudmedia").setValue(-54.87);
        db.child("Rutas").child("r1").child("pais").setValue("Argentina");
        click(page(a, MirutaInfo.class).getView().findViewById(R.id.btnEditarRuta));
        Intent edit = started(a);
        // The edit intent is replayed into a real CrearRuta, so the form is filled from "rutaIn".
        CrearRuta crear = open(CrearRuta.class, edit);

        assertEquals("Sierra", ((EditText) crear.findViewById(R.id.edtNombreRuta)).getText().toString());
        assertEquals("Playa", ((Spinner) crear.findViewById(R.id.spnSeccion)).getSelectedItem());
        // A stored visibility of 3 is shown as the open-private radio button.
        assertTrue(((RadioButton) crear.findViewById(R.id.rdPrivadaAbierta)).isChecked());
        type(crear, R.id.edtNombreRuta, "Sierra Norte");
        String url = stored("Imagenes/Emojis/caras/pino", Color.GREEN);
        pickEmoji(crear, url);
        click(crear.findViewById(R.id.btnGuardarRuta));

        List<Ruta> rutas = children(db.child("Rutas"), Ruta.class);
        assertEquals(1, rutas.size());
        Ruta stored = rutas.get(0);
        assertEquals("r1", stored.getId());
        assertEquals("Sierra Norte", stored.getNombre());
        assertEquals(url, stored.getImagenperfil());
        // Fields left alone (description, section, visibility) keep their stored values. The route
        // keeps its id r1, and its comment and extra fields remain.
        assertEquals("Por Sierra", stored.getDescripcion());
        assertEquals("s2", stored.getIdseccion());
        assertEquals(3, stored.getVisibilidad());
        assertEquals(-54.87, stored.getLatitudmedia(), 0);
        assertEquals("Argentina", stored.getPais());
        assertEquals(1, children(db.child("Rutas").child("r1").child("Comentarios"), Comentario.class).size());
        assertTrue(crear.isFinishing());
        // Edit mode finishes without launching MiRuta2, unlike creating a route.
        assertNull(started(crear));

        CrearRuta otra = open(CrearRuta.class, edit);
        click(otra.findViewById(R.id.rdPrivadaCerrada));
        // Section 0 is Montaña (s1). Its first subsection in alphabetical order is Escalada, whose
        // id is sub2, so the save is expected to store s1/sub2 with closed-private visibility 2.
        select(otra.findViewById(R.id.spnSeccion), 0);
        click(otra.findViewById(R.id.btnGuardarRuta));
        stored = read(db.child("Rutas").child("r1"), Ruta.class);
        assertEquals(2, stored.getVisibilidad());
        assertEquals(Arrays.asList("s1", "sub2"), Arrays.asList(stored.getIdseccion(), stored.getIdsubseccion()));
        assertEquals(-54.87, stored.getLatitudmedia(), 0);
        assertEquals(1, children(db.child("Rutas").child("r1").child("Comentarios"), Comentario.class).size());
    }

    @Test
    public void routeShowsOnlyPointsLinkedToIt() throws Exception {
        String uid = signUp("Ana");
        Ruta r = ruta("r1", "Sierra", uid, "");
        ruta("r2", "Costa", uid, "");
        // p1 is linked to r1, p2 only to r2, p3 to both routes and p4 to none. r1 must therefore
        // show p1 and p3 only.
        punto("p1", 40.0, -3.0, null, "r1");
        punto("p2", 41.0, -4.0, null, "r2");
        punto("p3", 42.0, -5.0, null, "r2", "r1");
        punto("p4", 43.0, -6.0, null);
        // Both p2 and p3 have an image, but only p3 belongs to r1, so r1's gallery is expected to
        // hold one image.
        db.child("Puntos").child("p2").child("Imagenes").push().setValue(stored("Imagenes/Puntos/p2/a", Color.RED));
        db.child("Puntos").child("p3").child("Imagenes").push().setValue(stored("Imagenes/Puntos/p3/b", Color.BLUE));
        MiRuta2 a = open(r, uid);

        MirutaMapa mapa = page(a, MirutaMapa.class);
        ListView rows = mapa.getView().findViewById(R.id.lstPuntosMiRuta3);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("p1", row(rows, 0).getId());
        assertEquals("p3", row(rows, 1).getId());
        assertEquals(2, map(mapa, R.id.mapMiRuta3).getMarkers().size());
        View info = page(a, MirutaInfo.class).getView();
        assertEquals(1, ((RecyclerView) info.findViewById(R.id.recyclerImagenesRuta2)).getAdapter().getItemCount());
    }

    @Test
    public void rowsAndMarkersStayAlignedWhenPointImagesArriveLate() throws Exception {
        String uid = signUp("Ana");
        Ruta r = ruta("r1", "Sierra", uid, "");
        // p1 has a stored profile image, p2 has none, and p3's image path is derived from p1's but
        // points at nothing stored. The three point icons therefore finish loading at different
        // times.
        String url = stored("Imagenes/Puntos/p1/perfil", Color.RED);
        punto("p1", 40.0, -3.0, url, "r1");
        punto("p2", 41.0, -4.0, null, "r1");
        punto("p3", 42.0, -5.0, url.replace("p1", "p3"), "r1");
        MiRuta2 a = open(r, uid);
        MirutaMapa mapa = page(a, MirutaMapa.class);
        ListView rows = mapa.getView().findViewById(R.id.lstPuntosMiRuta3);
        GoogleMap map = map(mapa, R.id.mapMiRuta3);

        // p2 needs no icon download and is expected first. The loop then checks that row i and
        // marker i are still the same point for every row, whatever the load order.
        assertEquals("p2", row(rows, 0).getId());
        touch(mapa.getView().findViewById(R.id.lytCentrarMapa));
        assertEquals(3, map.getMarkers().size());
        for (int i = 0; i < 3; i++) {
            Punto p = row(rows, i);
            clickRow(rows, i);
            assertEquals(p.getNombre(), map.getMarkers().get(i).getTitle());
            assertTrue(map.getMarkers().get(i).isInfoWindowShown());
            assertEquals(p.getLatitud(), map.getCameraUpdate().getTarget().latitude, 1e-9);
            // Only p1 gets its own icon bitmap. p2 has no image and p3's image cannot be loaded,
            // so their marker icons carry no bitmap.
            boolean ownIcon = map.getMarkers().get(i).getIcon().getBitmap() != null;
            assertEquals(p.getId().equals("p1"), ownIcon);
        }
    }

    @Test
    public void addingAPointDependsOnWhoAsks() {
        String owner = signUp("Ana");
        Ruta r = ruta("r1", "Sierra", owner, "");
        punto("p1", 40.0, -3.0, null, "r1");

        // The owner goes straight to AgregarPunto as a non-guest, with the route's one linked
        // point in "puntos".
        MiRuta2 mine = open(r, owner);
        click(page(mine, MirutaMapa.class).getView().findViewById(R.id.btnAddRutaPunto3));
        Intent add = started(mine);
        assertEquals(AgregarPunto.class.getName(), add.getComponent().getClassName());
        assertFalse(add.getBooleanExtra("invitado", true));
        assertEquals(1, ((List<?>) add.getSerializableExtra("puntos")).size());

        String other = signUp("Luis");
        // Another signed-in user first gets a confirmation dialog. Only its positive button starts
        // AgregarPunto, with invitado set to true and that user's UID.
        MiRuta2 theirs = open(r, other);
        click(page(theirs, MirutaMapa.class).getView().findViewById(R.id.btnAddRutaPunto3));
        assertNull(started(theirs));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent request = started(theirs);
        assertEquals(AgregarPunto.class.getName(), request.getComponent().getClassName());
        assertTrue(request.getBooleanExtra("invitado", false));
        assertEquals(other, request.getStringExtra("UID"));

        // The dialog is opened and the activity recreated before it is confirmed. The rebuilt
        // dialog must still send the right UID and route.
        ActivityController<MiRuta2> c = recreated(r, other);
        click(page(c.get(), MirutaMapa.class).getView().findViewById(R.id.btnAddRutaPunto3));
        c.recreate();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        request = started(c.get());
        assertEquals(other, request.getStringExtra("UID"));
        assertEquals("r1", ((Ruta) request.getSerializableExtra("ruta")).getId());

        // A UID of "invitado" is treated as not signed in: adding a point only shows a toast and
        // launches nothing.
        MiRuta2 guest = open(r, "invitado");
        click(page(guest, MirutaMapa.class).getView().findViewById(R.id.btnAddRutaPunto3));
        assertEquals("Debes estar registrado para introducir puntos.", toast());
        assertNull(started(guest));
    }

    @Test
    public void onlyTheOwnerRemovesAPointFromTheRouteByLongPress() {
        String owner = signUp("Ana");
        Ruta r = ruta("r1", "Sierra", owner, "");
        punto("p1", 40.0, -3.0, null, "r1");
        punto("p2", 41.0, -4.0, null, "r1");

        // A long press from a non-owner opens no confirmation AlertDialog.
        ListView theirRows = page(open(r, signUp("Luis")), MirutaMapa.class).getView().findViewById(R.id.lstPuntosMiRuta3);
        theirRows.getOnItemLongClickListener().onItemLongClick(theirRows, null, 0, 0);
        idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        MiRuta2 mine = open(r, owner);
        ListView rows = page(mine, MirutaMapa.class).getView().findViewById(R.id.lstPuntosMiRuta3);
        // The owner's long press on row 0 asks for confirmation. Confirming removes only p1's
        // PerteneceA link to r1 and keeps the point itself.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(read(db.child("Puntos").child("p1").child("PerteneceA").child("r1"), Object.class));
        assertEquals("P p1", read(db.child("Puntos").child("p1"), Punto.class).getNombre());
        assertEquals("Punto borrado de ruta", toast());
        // After removal the screen finishes and starts itself again. The fresh MiRuta2 built from
        // that intent must list only p2.
        assertTrue(mine.isFinishing());

        MiRuta2 again = Robolectric.buildActivity(MiRuta2.class, started(mine)).setup().get();
        idle();
        ListView left = page(again, MirutaMapa.class).getView().findViewById(R.id.lstPuntosMiRuta3);
        assertEquals(1, left.getAdapter().getCount());
        assertEquals("p2", row(left, 0).getId());
    }

    @Test
    public void guestCannotCommentAndOnlyTheOwnerMayEdit() {
        Ruta r = ruta("r1", "Sierra", "u1", "");
        // The "." description is set after ruta() has already written the route, so it reaches
        // only the object passed to MiRuta2. Both "." and null descriptions are expected to hide
        // the description block.
        r.setDescripcion(".");
        MiRuta2 a = open(r, "invitado");
        View info = page(a, MirutaInfo.class).getView();

        assertEquals(View.GONE, info.findViewById(R.id.lytDescripcion).getVisibility());
        // The guest does not own route u1's r1, so the edit button is hidden. Adding a comment
        // only shows the registration toast.
        assertEquals(View.GONE, info.findViewById(R.id.btnEditarRuta).getVisibility());
        click(info.findViewById(R.id.btnAddComentarioRuta2));
        assertEquals("Debes estar registrado para dejar comentarios.", toast());
        assertNull(started(a));

        Ruta sin = ruta("r2", "Costa", "u1", "");
        sin.setDescripcion(null);
        assertEquals(View.GONE, page(open(sin, "invitado"), MirutaInfo.class).getView().findViewById(R.id.lytDescripcion).getVisibility());
    }
}
