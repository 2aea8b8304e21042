/*
 * Drives the point screens end to end under Robolectric and checks the rules behind their less
 * common branches by reading back what each screen writes under Puntos, Rutas, Paises, Regiones
 * and Solicitudes. PuntoTest's static helpers write points and routes straight into the database.
 * The private helpers here save through DetallarPunto, look up countries and regions, and tick
 * rows in MisPuntos' selection mode. Each test starts screens with extras, lets the main looper
 * run, then asserts on views, toasts, started intents and stored rows. Latitudes are picked so
 * route averages are easy to trace, since a point made with latitude n gets longitude n / 2.
 */
package oblator.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oblator.app.Clases.Objetos.Emoji;
import oblator.app.Clases.Objetos.EmojiModel;
import oblator.app.Clases.Objetos.Pais;
import oblator.app.Clases.Objetos.PerteneceA;
import oblator.app.Clases.Objetos.Punto;
import oblator.app.Clases.Objetos.Region;
import oblator.app.Clases.Objetos.Ruta;
import oblator.app.Clases.Objetos.Solicitud;
import oblator.app.Clases.Objetos.Tematica;
import oblator.app.GPS.GPSLocation;
import oblator.app.MiPunto.DetallarPunto;
import oblator.app.MiPunto.MiPunto;
import oblator.app.MiPunto.MisPuntos;
import oblator.app.Popups.MostrarEmojis;

/** Rules and branches under locating, point details, the emoji picker, my points and the point screen: fallback fix, route places, themes, selection, failed thumbnails, gallery. */
public class PuntoReglasTest extends AppTest {

    /**
     * Stores a picture of the given color and registers it as an emoji under
     * TemaEmojis/tema/Emojis/id, with the theme key itself as the emoji's theme, so every emoji
     * here matches the theme it sits under; returns the url so a test can compare it with what the
     * picker hands back.
     */
    private String emoji(String tema, String id, int color) throws Exception {
        // System.nanoTime keeps each file path distinct, so emojis of the same theme never
        // overwrite one another.
        String url = stored("Imagenes/Emojis/" + tema + "/" + System.nanoTime() + ".png", color);
        db.child("TemaEmojis").child(tema).child("Emojis").child(id).setValue(new Emoji(id, url, tema));
        return url;
    }

    /** Saves a new point on the route as DetallarPunto does when GPSLocation opens it for a route. */
    private void guardarEnRuta(String uid, Ruta ruta, String id, double lat) {
        // The point is stored with a blank name; lat sets its latitude and lat / 2 its longitude.
        Punto p = PuntoTest.punto(id, uid, "", lat, null);
        // Passing the route makes the save attach the point to it and recompute the route's
        // average position and place names, which the tests below read back.
        DetallarPunto d = start(DetallarPunto.class, extras("punto", p, "UID", uid, "ruta", ruta));
        click(d.findViewById(R.id.btnGuardarDetallePunto));
    }

    /**
     * Scans every stored country for the first one with exactly this name and returns null when
     * none matches; nombre must not be null.
     */
    private Pais pais(String nombre) {
        for (Pais p : children(db.child("Paises"), Pais.class)) {
            if (nombre.equals(p.getNombre())) return p;
        }
        return null;
    }

    /**
     * Collects, in stored order, the names of the regions whose idpais equals the given country
     * id, so a test can see which regions were filed under that country.
     */
    private List<String> regiones(String idpais) {
        List<String> nombres = new ArrayList<>();
        for (Region r : children(db.child("Regiones"), Region.class)) {
            if (idpais.equals(r.getIdpais())) nombres.add(r.getNombre());
        }
        return nombres;
    }

    /**
     * Opens MisPuntos in selection mode for the route. The varargs become the "puntos" list of
     * points already on the route, which the screen leaves out of its list, and invitado chooses
     * between joining the route and filing requests.
     */
    private MisPuntos seleccion(String uid, Ruta ruta, boolean invitado, Punto... yaEnRuta) {
        return start(MisPuntos.class, extras("UID", uid, "ruta", ruta, "modoselec", true, "invitado", invitado,
                "puntos", new ArrayList<>(Arrays.asList(yaEnRuta))));
    }

    /**
     * Ticks the checkbox on each named row, found by name through PuntoTest.fila, then presses the
     * add button once so all ticked points are handled together.
     */
    private static void marcar(MisPuntos mis, String... nombres) {
        ListView lista = mis.findViewById(R.id.lstPuntos);
        for (String nombre : nombres) {
            lista.getAdapter().getView(PuntoTest.fila(lista, nombre), null, lista).findViewById(R.id.chkMarcado).performClick();
        }
        click(mis.findViewById(R.id.btnAddPuntosLista));
    }

    /**
     * Without a fix, the button to save the last known location stays hidden for 9 seconds and
     * shows by 11. Pressing it saves a point at the device's last position for this user and opens
     * its details with the same opcion.
     */
    @Test
    public void noFixInTenSecondsOffersTheLastKnownLocation() {
        String uid = signUp("Ana");
        grantLocation();
        GPSLocation gps = start(GPSLocation.class, extras("UID", uid, "opcion", 1));
        View boton = gps.findViewById(R.id.btnGuardarUltimaLocalizacion);
        // Idling 9 seconds and then 2 more brackets the ten-second wait, with no fix reported at
        // any point.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(View.GONE, boton.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, boton.getVisibility());

        // Only the last known position is set here, never a fix, so the saved coordinates can come
        // only from it.
        device(43.3, -8.4);
        click(boton);
        List<Punto> guardados = children(db.child("Puntos"), Punto.class);
        assertEquals(1, guardados.size());
        assertEquals(43.3, guardados.get(0).getLatitud(), 1e-9);
        assertEquals(-8.4, guardados.get(0).getLongitud(), 1e-9);
        assertEquals(uid, guardados.get(0).getUID());
        Intent detalle = started(gps);
        assertEquals(DetallarPunto.class.getName(), detalle.getComponent().getClassName());
        assertEquals(1, detalle.getIntExtra("opcion", 0));
    }

    /**
     * Three saves on one route. Madrid and Toledo are new regions of Spain, while a Norte row
     * already exists under Portugal's id p2. The test expects two countries, three regions, Spain
     * holding only Madrid and Toledo, and the route taking the place of the last save.
     */
    @Test
    public void countryAndRegionRowsAreAddedOnlyWhenNew() {
        String uid = signUp("Ana");
        Ruta ruta = PuntoTest.ruta("r1", uid);
        db.child("Paises/p2").setValue(new Pais("p2", "Portugal"));
        db.child("Regiones/g2").setValue(new Region("g2", "p2", "Norte"));

        // Spain does not exist yet, so the first save must create it along with Madrid.
        place("Spain", "Madrid");
        guardarEnRuta(uid, ruta, "a", 10);
        Pais spain = pais("Spain");
        assertNotNull(spain);
        assertEquals(Arrays.asList("Madrid"), regiones(spain.getId()));

        place("Spain", "Toledo");
        guardarEnRuta(uid, ruta, "b", 20);
        place("Spain", "Norte");
        guardarEnRuta(uid, ruta, "c", 30);
        assertEquals(2, children(db.child("Paises"), Pais.class).size());
        assertEquals(Arrays.asList("Madrid", "Toledo"), regiones(spain.getId()));
        // Portugal's Norte plus Madrid and Toledo make three: saving with region Norte adds no
        // row, even though the stored Norte belongs to another country.
        assertEquals(3, children(db.child("Regiones"), Region.class).size());
        Ruta centro = read(db.child("Rutas/r1"), Ruta.class);
        // The average latitude is (10 + 20 + 30) / 3 = 20 over the three saved points.
        assertEquals(20, centro.getLatitudmedia(), 1e-9);
        assertEquals("Norte", centro.getRegion());
    }

    /**
     * Saving with no place set, with an empty region or with a null region must not create a
     * country or region row from a blank name. The point still counts toward the route's average
     * in each case.
     */
    @Test
    public void emptyOrMissingPlaceNamesAreNotStored() {
        String uid = signUp("Ana");
        Ruta ruta = PuntoTest.ruta("r1", uid);
        guardarEnRuta(uid, ruta, "a", 10);
        // With no place given, the route's country reads back as an empty string and no country
        // row exists.
        assertEquals("", read(db.child("Rutas/r1"), Ruta.class).getPais());
        assertTrue(children(db.child("Paises"), Pais.class).isEmpty());

        place("Spain", "");
        guardarEnRuta(uid, ruta, "b", 20);
        guardarEnRuta(uid, ruta, "c", 30);
        // Two saves with Spain create it once; the empty region name adds no region row.
        assertEquals(1, children(db.child("Paises"), Pais.class).size());
        assertTrue(children(db.child("Regiones"), Region.class).isEmpty());
        // Points a, b and c give (10 + 20 + 30) / 3 = 20.
        assertEquals(20, read(db.child("Rutas/r1"), Ruta.class).getLatitudmedia(), 1e-9);

        // A region stored under an unrelated country id checks that a null region name neither
        // matches it nor adds a row.
        db.child("Regiones/g1").setValue(new Region("g1", "p9", "Norte"));
        place("Spain", null);
        guardarEnRuta(uid, ruta, "d", 40);
        assertEquals(1, children(db.child("Regiones"), Region.class).size());
        // Adding d at 40 gives (10 + 20 + 30 + 40) / 4 = 25.
        assertEquals(25, read(db.child("Rutas/r1"), Ruta.class).getLatitudmedia(), 1e-9);
    }

    /**
     * With no themes stored, the picker only shows a warning toast. With three themes, choosing
     * the second shows its one emoji, and tapping it returns that emoji's url. Choosing the third,
     * which has no emojis, leaves the theme spinner enabled.
     */
    @Test
    public void emojiPickerSwitchesThemeAndWarnsWithoutThemes() throws Exception {
        String uid = signUp("Ana");
        Punto p = PuntoTest.punto("p1", uid, "Faro", 40, null);
        start(MostrarEmojis.class, extras("punto", p, "UID", uid, "opcion", 1));
        // This first picker is started before any theme exists.
        assertEquals("No se han podido cargar las librerias de emojis.", toast());

        db.child("TemaEmojis/t1").setValue(new Tematica("t1", "Caras"));
        db.child("TemaEmojis/t2").setValue(new Tematica("t2", "Plantas"));
        // Vacío gets no emoji, so the spinner's third entry leads to an empty grid.
        db.child("TemaEmojis/t3").setValue(new Tematica("t3", "Vacío"));
        emoji("t1", "e1", Color.RED);
        String verde = emoji("t2", "e2", Color.GREEN);
        MostrarEmojis picker = start(MostrarEmojis.class, extras("punto", p, "UID", uid, "opcion", 1));
        // Laying out before and after idling gives the grid a size, so it creates the cell that
        // touch needs.
        PuntoTest.layout(picker);
        idle();
        ((Spinner) picker.findViewById(R.id.spntematica)).setSelection(1, false);
        idle();
        PuntoTest.layout(picker);
        RecyclerView grid = picker.findViewById(R.id.recyclerEmojis);
        // After switching to position 1, only the green emoji of t2 is in the grid.
        assertEquals(1, grid.getAdapter().getItemCount());
        PuntoTest.touch(grid, false);
        assertEquals(verde, ((EmojiModel) shadowOf(picker).getResultIntent().getSerializableExtra("image")).getUrl());
        ((Spinner) picker.findViewById(R.id.spntematica)).setSelection(2, false);
        idle();
        // Switching to a theme with no emojis must keep the spinner usable so another theme can
        // still be chosen.
        assertTrue(picker.findViewById(R.id.spntematica).isEnabled());
    }

    /**
     * In selection mode the list hides the route's own points, and a plain row tap only warns.
     * Ticking C and D attaches them and recentres the route over all four of its points. The
     * screen then finishes with RESULT_OK.
     */
    @Test
    public void tickedPointsJoinTheRouteCentredOnAllItsPoints() {
        String uid = signUp("Ana");
        place("Spain", "Madrid");
        Ruta costa = PuntoTest.ruta("r1", uid);
        Punto a = PuntoTest.enRuta(PuntoTest.punto("a", uid, "A", 10, null), costa);
        Punto b = PuntoTest.enRuta(PuntoTest.punto("b", uid, "B", 20, null), costa);
        PuntoTest.punto("c", uid, "C", 30, null);
        PuntoTest.punto("d", uid, "D", 40, null);
        PuntoTest.punto("e", uid, "E", 50, null);

        MisPuntos mis = seleccion(uid, costa, false, a, b);
        ListView lista = mis.findViewById(R.id.lstPuntos);
        // Five points exist, but a and b are already on the route, which leaves C, D and E.
        assertEquals(3, lista.getAdapter().getCount());
        // A tap on the row instead of its checkbox shows a hint and opens nothing.
        clickRow(lista, 0);
        assertEquals("Seleccionar punto en la casilla de la derecha.", toast());
        assertNull(started(mis));
        marcar(mis, "C", "D");
        assertEquals("r1", read(db.child("Puntos/c/PerteneceA/r1"), PerteneceA.class).getIdruta());
        assertNotNull(read(db.child("Puntos/d/PerteneceA/r1"), PerteneceA.class));
        // E was not ticked, so it gets no membership row.
        assertNull(read(db.child("Puntos/e/PerteneceA/r1"), PerteneceA.class));
        Ruta centro = read(db.child("Rutas/r1"), Ruta.class);
        // Latitudes 10, 20, 30 and 40 average 25, and longitudes 5, 10, 15 and 20 average 12.5, so
        // the points already on the route count too.
        assertEquals(25, centro.getLatitudmedia(), 1e-9);
        assertEquals(12.5, centro.getLongitudmedia(), 1e-9);
        assertEquals("Spain", centro.getPais());
        assertEquals("Madrid", centro.getRegion());
        assertTrue(mis.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mis).getResultCode());

        place("Spain", null);
        // Route r2 has no points yet. Ticking C and D gives (30 + 40) / 2 = 35, and the null
        // region leaves only Madrid stored.
        marcar(seleccion(uid, PuntoTest.ruta("r2", uid), false), "C", "D");
        assertEquals(35, read(db.child("Rutas/r2"), Ruta.class).getLatitudmedia(), 1e-9);
        assertEquals(1, children(db.child("Regiones"), Region.class).size());
    }

    /**
     * A guest ticking a point on someone else's route files one request to the route's owner,
     * carrying the point, the route, both user ids and the guest's name. The point does not join
     * the route, and the route's average stays at 0.
     */
    @Test
    public void guestSelectionFilesRequestsInsteadOfJoiningTheRoute() {
        String duena = signUp("Eva");
        Ruta ruta = PuntoTest.ruta("r1", duena);
        String uid = signUp("Ana");
        PuntoTest.punto("c", uid, "C", 30, null);
        PuntoTest.punto("d", uid, "D", 40, null);

        marcar(seleccion(uid, ruta, true), "C");
        List<Solicitud> solicitudes = children(db.child("Solicitudes"), Solicitud.class);
        assertEquals(1, solicitudes.size());
        Solicitud s = solicitudes.get(0);
        assertEquals("c", s.getIdpunto());
        assertEquals("r1", s.getIdruta());
        assertEquals(uid, s.getUidorigen());
        assertEquals(duena, s.getUiddestino());
        assertEquals("Ana", s.getUserorigen());
        assertNull(read(db.child("Puntos/c/PerteneceA/r1"), PerteneceA.class));
        assertEquals(0, read(db.child("Rutas/r1"), Ruta.class).getLatitudmedia(), 1e-9);
    }

    /**
     * A point whose thumbnail url names an object that was never uploaded still gets its row, so a
     * failed download must not drop it from the list.
     */
    @Test
    public void pointWhosePictureFailsToDownloadIsStillListed() {
        String uid = signUp("Ana");
        PuntoTest.punto("c", uid, "Foto perdida", 30, PuntoTest.perdida());
        ListView lista = start(MisPuntos.class, extras("UID", uid)).findViewById(R.id.lstPuntos);
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals(0, PuntoTest.fila(lista, "Foto perdida"));
    }

    /**
     * A gallery pick is uploaded under Imagenes/Puntos/p1, appended to the point's image list and
     * shown in the strip. The earlier entry, whose download fails, stays in the list but is not
     * shown. A file that cannot be read gives an error toast and leaves the progress dialog
     * closed.
     */
    @Test
    public void galleryPictureIsUploadedAndShownWhileAMissingImageIsLeftOut() throws Exception {
        String uid = signUp("Ana");
        Punto p = PuntoTest.punto("p1", uid, "Faro", 40, null);
        db.child("Puntos/p1/Imagenes").push().setValue(PuntoTest.perdida());
        MiPunto mi = start(MiPunto.class, extras("punto", p, "UID", uid));
        RecyclerView tira = mi.findViewById(R.id.recyclerImagenes);
        // The only stored image cannot be downloaded, so the strip gets no adapter.
        assertNull(tira.getAdapter());

        // Storage read permission is granted first, so the gallery menu item goes straight to the
        // chooser.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        mi.onOptionsItemSelected(shadowOf(mi).getOptionsMenu().findItem(R.id.action_gallery));
        ShadowActivity.IntentForResult galeria = shadowOf(mi).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, galeria.intent.getAction());
        Uri elegida = picture(Color.YELLOW);
        shadowOf(mi).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(elegida));
        idle();

        List<String> urls = children(db.child("Puntos/p1/Imagenes"), String.class);
        assertEquals(2, urls.size());
        // Push keys sort by creation time, so index 1 is the newly uploaded entry, named after the
        // picked file.
        assertTrue(urls.get(1).endsWith("/Imagenes/Puntos/p1/" + elegida.getLastPathSegment()));
        // The strip shows one item, the yellow upload, without the lost picture.
        assertEquals(1, tira.getAdapter().getItemCount());
        PuntoTest.layout(mi);
        assertEquals(Color.YELLOW, PuntoTest.pixel(tira.getChildAt(0).findViewById(R.id.iv)));

        // Answering the same request with a path to a file that is not there makes the upload
        // fail.
        shadowOf(mi).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/nada.png"))));
        idle();
        assertEquals("Error al subir", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
