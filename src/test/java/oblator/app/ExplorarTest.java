/*
 * Drives the explore flow against seeded data. MapsActivity places one marker per matching route,
 * and the hashtag, filter and password screens are opened from the intents the map starts. Their
 * answers are then fed back to the map through receiveResult. seedWorld lays down four routes over
 * two sections and two countries, and place() decides which country and region the map starts
 * filtered by. Every check compares sorted marker titles, so the order in which markers are added
 * never matters.
 */
package oblator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oblator.app.Clases.Objetos.Pais;
import oblator.app.Clases.Objetos.Region;
import oblator.app.Clases.Objetos.Ruta;
import oblator.app.Clases.Objetos.Seccion;
import oblator.app.Clases.Objetos.Subseccion;
import oblator.app.Explorar.BuscarHashTag;
import oblator.app.Explorar.Filtros;
import oblator.app.Explorar.MapsActivity;
import oblator.app.MiRuta.MiRuta2;
import oblator.app.Popups.PedirPassword;

/** Explore map, hashtag search, filters and route password. */
public class ExplorarTest extends AppTest {

    /** Stores a route as the app leaves it once its points are placed: centre, country and region. */
    private Ruta ruta(String id, String seccion, String subseccion, String pais, String region, double lat) {
        // Each route gets the name "Ruta <id>", an empty description, visibility 0, the hashtag
        // "#<id>", the author "autor" and the password "clave". The name becomes the marker's
        // title and latitudmedia becomes the marker's latitude.
        Ruta r = new Ruta(id, "Ruta " + id, "", seccion, "Sec " + seccion, subseccion, "Sub " + subseccion,
                0, "#" + id, "autor", "clave");
        r.setPais(pais);
        r.setRegion(region);
        r.setLatitudmedia(lat);
        // Every route shares this longitude, so routes differ on the map only by latitude.
        r.setLongitudmedia(-3.7);
        // The route is written before any screen starts, so a caller that changes the returned
        // Ruta must store it again, as several tests do.
        db.child("Rutas").child(id).setValue(r);
        return r;
    }

    /** Sections s1 Arte (Museos, Pintura), s2 Montana (Picos); Spain (Madrid, Toledo), France (Paris); four routes. */
    private void seedWorld() {
        db.child("Secciones").child("s1").setValue(new Seccion("s1", "Arte"));
        db.child("Secciones").child("s2").setValue(new Seccion("s2", "Montana"));
        db.child("Subsecciones").child("ss1").setValue(new Subseccion("ss1", "s1", "Museos"));
        db.child("Subsecciones").child("ss2").setValue(new Subseccion("ss2", "s1", "Pintura"));
        db.child("Subsecciones").child("ss3").setValue(new Subseccion("ss3", "s2", "Picos"));
        db.child("Paises").child("p1").setValue(new Pais("p1", "Spain"));
        db.child("Paises").child("p2").setValue(new Pais("p2", "France"));
        db.child("Regiones").child("r1").setValue(new Region("r1", "p1", "Madrid"));
        db.child("Regiones").child("r2").setValue(new Region("r2", "p1", "Toledo"));
        db.child("Regiones").child("r3").setValue(new Region("r3", "p2", "Paris"));
        ruta("a", "s1", "ss1", "Spain", "Madrid", 40.1);
        ruta("b", "s1", "ss2", "Spain", "Madrid", 40.2);
        ruta("c", "s2", "ss3", "Spain", "Toledo", 39.8);
        ruta("d", "s1", "ss1", "France", "Paris", 48.8);
    }

    private MapsActivity maps(String uid) {
        grantLocation();
        device(40.4, -3.7);
        MapsActivity maps = start(MapsActivity.class, extras("UID", uid));
        shadowOf(maps).clearNextStartedActivities(); // the permission request
        return maps;
    }

    private static List<String> titles(GoogleMap map) {
        List<String> out = new ArrayList<>();
        for (Marker m : map.getMarkers()) out.add(m.getTitle());
        // Sorting lets names(...), called with ids in ascending order, be compared directly
        // against this list.
        Collections.sort(out);
        return out;
    }

    private static List<String> names(String... ids) {
        List<String> out = new ArrayList<>();
        for (String id : ids) out.add("Ruta " + id);
        return out;
    }

    private static Intent filtros(String pais, String region, String seccion, String subseccion,
                                  String nombreseccion, String nombresubseccion) {
        // The keys mirror the Filtros result. A null name passes through extras as null, so
        // getString on it returns null, just as Filtros leaves names null for unticked filters.
        return new Intent().putExtras(extras("pais", pais, "region", region, "seccion", seccion,
                "subseccion", subseccion, "nombreseccion", nombreseccion, "nombresubseccion", nombresubseccion));
    }

    private static Intent askFiltros(MapsActivity maps) {
        // Touching the filter row makes the map start an activity, and its request intent is
        // returned so that a result can later be fed back against it.
        touch(maps.findViewById(R.id.lytFiltros));
        return started(maps);
    }

    /** Touches lytHash, answers BuscarHashTag with the tag and returns what the map then started. */
    private Intent searchHashtag(MapsActivity maps, String tag) {
        touch(maps.findViewById(R.id.lytHash));
        Intent ask = started(maps);
        // The answer is handed straight to the map without running BuscarHashTag.
        shadowOf(maps).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("hashtag", tag));
        idle();
        // Returns null when the map started nothing for the tag.
        return started(maps);
    }

    private static String label(Activity a, int text, int row) {
        // A hidden row reads as null, so a test can tell a hidden label from one that is shown but
        // empty.
        return a.findViewById(row).getVisibility() == View.VISIBLE
                ? ((TextView) a.findViewById(text)).getText().toString() : null;
    }

    @Test
    public void exploreShowsTheCountrysRoutesAndOpensOneFromItsInfoWindow() throws Exception {
        String uid = signUp("Ana");
        seedWorld();
        // Route e is stored again with a stored picture as its imagenperfil, so the map also draws
        // a marker for a route that has an image.
        Ruta conFoto = ruta("e", "s2", "ss3", "Spain", "Toledo", 39.9);
        conFoto.setImagenperfil(stored("emojis/e.png", 0xFFFF0000));
        db.child("Rutas").child("e").setValue(conFoto);
        place("Spain", "Madrid");
        MapsActivity maps = maps(uid);

        GoogleMap map = map(maps, R.id.map);
        // Country Spain alone decides what shows: the Toledo routes c and e appear beside Madrid's
        // a and b, while France's d does not.
        assertEquals(names("a", "b", "c", "e"), titles(map));
        assertEquals("#Spain", label(maps, R.id.txtpais, R.id.lytPais));
        for (Marker m : map.getMarkers()) {
            // Each click is followed by started(), which takes that click's intent off the queue,
            // so the next marker starts from an empty queue.
            map.getOnInfoWindowClickListener().onInfoWindowClick(m);
            Intent toRoute = started(maps);
            assertEquals(MiRuta2.class.getName(), toRoute.getComponent().getClassName());
            Ruta shown = (Ruta) toRoute.getSerializableExtra("ruta");
            assertEquals(m.getTitle(), shown.getNombre());
            assertEquals(shown.getLatitudmedia(), m.getPosition().latitude, 1e-9);
            assertEquals(uid, toRoute.getStringExtra("UID"));
        }
    }

    @Test
    public void exploreSaysNoResultsForAnEmptyCountryAndNoPermissionWithoutGrant() {
        seedWorld();
        // No route lies in Italy, so the first start only toasts and draws nothing.
        place("Italy", "Roma");
        MapsActivity maps = maps("invitado");
        assertEquals("Sin resultados!", toast());
        assertTrue(map(maps, R.id.map).getMarkers().isEmpty());

        // Only fine location is denied and coarse stays granted from maps(), yet the screen still
        // reports missing permission.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        maps = start(MapsActivity.class, extras("UID", "invitado"));
        assertEquals("Sin permisos", toast());
        // Clears whatever the second start launched, so that askFiltros returns the filter
        // request.
        shadowOf(maps).clearNextStartedActivities();
        // Empty strings for region and sections and nulls for the names mean only the country
        // filter applies.
        shadowOf(maps).receiveResult(askFiltros(maps), Activity.RESULT_OK, filtros("Spain", "", "", "", null, null));
        idle();
        assertEquals(names("a", "b", "c"), titles(map(maps, R.id.map)));
        // Without the permission, the map's own location layer stays off.
        assertFalse(map(maps, R.id.map).isMyLocationEnabled());
    }

    @Test
    public void hashtagSearchAsksForTextAndOpensTheFoundRoute() {
        String uid = signUp("Ana");
        ruta("a", "s1", "ss1", "Spain", "Madrid", 40.1);
        ruta("b", "s1", "ss2", "Spain", "Madrid", 40.2);
        place("Spain", "Madrid");
        MapsActivity maps = maps(uid);

        // lytHash is touched directly here, rather than through searchHashtag, so that
        // BuscarHashTag itself can be run.
        touch(maps.findViewById(R.id.lytHash));
        Intent ask = started(maps);
        assertEquals(BuscarHashTag.class.getName(), ask.getComponent().getClassName());
        BuscarHashTag buscar = open(BuscarHashTag.class, ask);
        // An empty field keeps BuscarHashTag open and shows a toast instead of returning a result.
        click(buscar.findViewById(R.id.btnBuscarHs));
        assertEquals("Introduce algún hashtag..", toast());
        assertFalse(buscar.isFinishing());

        ((EditText) buscar.findViewById(R.id.edtHs)).setText("#b");
        click(buscar.findViewById(R.id.btnBuscarHs));
        assertTrue(buscar.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(buscar).getResultCode());
        shadowOf(maps).receiveResult(ask, Activity.RESULT_OK, shadowOf(buscar).getResultIntent());
        idle();
        // Route b has visibility 0 and another author, and it opens MiRuta2 straight away.
        Intent toRoute = started(maps);
        assertEquals(MiRuta2.class.getName(), toRoute.getComponent().getClassName());
        assertEquals("b", ((Ruta) toRoute.getSerializableExtra("ruta")).getId());
    }

    @Test
    public void hashtagSearchHandlesUnknownTagsAndPrivateRoutesByOwner() {
        String uid = signUp("Ana");
        Ruta ajena = ruta("a", "s1", "ss1", "Spain", "Madrid", 40.1);
        ajena.setVisibilidad(2);
        db.child("Rutas").child("a").setValue(ajena);
        Ruta propia = new Ruta("b", "Mia", "", "s1", "Arte", "ss1", "Museos", 2, "#b", uid, "x");
        db.child("Rutas").child("b").setValue(propia);
        Ruta publica = ruta("c", "s1", "ss1", "Spain", "Madrid", 40.3);
        publica.setVisibilidad(1);
        db.child("Rutas").child("c").setValue(publica);
        // There is no place() call here, so the geocoder finds nothing, yet the hashtag search
        // still finds routes.
        MapsActivity maps = maps(uid);

        assertNull(searchHashtag(maps, "#nada"));
        assertEquals("No encontrado ", toast());
        // A route with visibility 2 and another author asks for a password and passes the route
        // and UID on. Visibility 2 by the signed-in user (b) and visibility 1 (c) both open
        // directly.
        Intent ask = searchHashtag(maps, "#a");
        assertEquals(PedirPassword.class.getName(), ask.getComponent().getClassName());
        assertEquals("a", ((Ruta) ask.getSerializableExtra("ruta")).getId());
        assertEquals(uid, ask.getStringExtra("UID"));
        assertEquals(MiRuta2.class.getName(), searchHashtag(maps, "#b").getComponent().getClassName());
        assertEquals(MiRuta2.class.getName(), searchHashtag(maps, "#c").getComponent().getClassName());
    }

    @Test
    public void filtersChosenInFiltrosNarrowTheMapAndItsLabels() {
        String uid = signUp("Ana");
        seedWorld();
        place("Spain", "Madrid");
        MapsActivity maps = maps(uid);
        assertEquals(names("a", "b", "c"), titles(map(maps, R.id.map)));

        // The filter request carries the current country and an empty region, because the map
        // started in Madrid but filters by country only.
        Intent ask = askFiltros(maps);
        assertEquals("Spain", ask.getStringExtra("nombrepais"));
        assertEquals("", ask.getStringExtra("nombreregion"));
        Filtros filtros = open(Filtros.class, ask);
        Spinner secciones = filtros.findViewById(R.id.spnSeccionFiltros);
        // Two sections and two countries come from seedWorld, and Spain arrives preselected with
        // its box ticked.
        assertEquals(2, secciones.getCount());
        assertEquals(2, ((Spinner) filtros.findViewById(R.id.spnPais)).getCount());
        assertEquals("Spain", ((Spinner) filtros.findViewById(R.id.spnPais)).getSelectedItem());
        assertTrue(((CheckBox) filtros.findViewById(R.id.rdPais)).isChecked());

        // Ticking the section box and picking index 1, Montana, reloads the subsections down to
        // Montana's single one, Picos.
        click(filtros.findViewById(R.id.rdSeccion));
        secciones.setSelection(1);
        idle();
        assertEquals(1, ((Spinner) filtros.findViewById(R.id.spnSubseccionFiltros)).getCount());
        click(filtros.findViewById(R.id.btnAplicarFiltros));
        assertEquals(Activity.RESULT_OK, shadowOf(filtros).getResultCode());
        Bundle out = shadowOf(filtros).getResultIntent().getExtras();
        assertEquals("Spain", out.getString("pais"));
        assertEquals("s2", out.getString("seccion"));
        assertEquals("Montana", out.getString("nombreseccion"));
        assertEquals("", out.getString("region"));

        shadowOf(maps).receiveResult(ask, Activity.RESULT_OK, shadowOf(filtros).getResultIntent());
        idle();
        // Spain plus section s2 leaves only route c.
        assertEquals(names("c"), titles(map(maps, R.id.map)));
        assertEquals("#Spain", label(maps, R.id.txtpais, R.id.lytPais));
        assertEquals("#Montana", label(maps, R.id.txtseccion, R.id.lytseccion));
        // The region and subsection rows stay hidden because their boxes were never ticked.
        assertNull(label(maps, R.id.txtregion, R.id.lytRegion));
        assertNull(label(maps, R.id.txtsubseccion, R.id.lytsubseccion));
    }

    @Test
    public void wrongPasswordReturnsToTheMapAndRightOneOpensTheRoute() {
        String uid = signUp("Ana");
        ruta("a", "s1", "ss1", "Spain", "Madrid", 40.1);
        Ruta privada = ruta("b", "s1", "ss1", "Spain", "Madrid", 40.2);
        privada.setVisibilidad(2);
        db.child("Rutas").child("b").setValue(privada);
        place("Spain", "Madrid");
        MapsActivity maps = maps(uid);
        // Route b has visibility 2 and another author, so the hashtag answer is a password
        // request.
        Intent ask = searchHashtag(maps, "#b");

        PedirPassword wrong = open(PedirPassword.class, ask);
        ((EditText) wrong.findViewById(R.id.edtPasswordRuta)).setText("otra");
        click(wrong.findViewById(R.id.btnOkPassword));
        assertTrue(wrong.isFinishing());
        assertNull(started(wrong));
        // The wrong attempt's result is handed back unchanged, and the map must stay open with
        // both markers, the private b included.
        shadowOf(maps).receiveResult(ask, shadowOf(wrong).getResultCode(), shadowOf(wrong).getResultIntent());
        idle();
        assertFalse(maps.isFinishing());
        assertEquals(names("a", "b"), titles(map(maps, R.id.map)));

        // The same request intent opens a second dialog; with the right password, that dialog
        // starts MiRuta2 itself rather than replying to the map.
        PedirPassword right = open(PedirPassword.class, ask);
        ((EditText) right.findViewById(R.id.edtPasswordRuta)).setText("clave");
        click(right.findViewById(R.id.btnOkPassword));
        Intent toRoute = started(right);
        assertEquals(MiRuta2.class.getName(), toRoute.getComponent().getClassName());
        assertEquals("b", ((Ruta) toRoute.getSerializableExtra("ruta")).getId());
        assertEquals(uid, toRoute.getStringExtra("UID"));
    }

    @Test
    public void withNeitherCountryNorRegionAllRoutesAreReadThenSectionFiltered() {
        seedWorld();
        // Without place(), the map has neither a country nor a region and reads every route,
        // France's d included.
        MapsActivity maps = maps("invitado");
        assertEquals(names("a", "b", "c", "d"), titles(map(maps, R.id.map)));
        assertNull(label(maps, R.id.txtpais, R.id.lytPais));

        // With country and region empty and section s1, routes a, b and d match, since they share
        // s1 across both countries.
        shadowOf(maps).receiveResult(askFiltros(maps), Activity.RESULT_OK, filtros("", "", "s1", "", "Arte", null));
        idle();
        assertEquals(names("a", "b", "d"), titles(map(maps, R.id.map)));
        assertEquals("#Arte", label(maps, R.id.txtseccion, R.id.lytseccion));
        assertNull(label(maps, R.id.txtpais, R.id.lytPais));
        assertNull(label(maps, R.id.txtregion, R.id.lytRegion));
        assertNull(label(maps, R.id.txtsubseccion, R.id.lytsubseccion));
    }

    @Test
    public void regionOutranksCountryAndSubsectionIgnoresSection() {
        seedWorld();
        place("Spain", "Madrid");
        MapsActivity maps = maps("invitado");
        Intent toFiltros = askFiltros(maps);

        // Region Paris wins over country Spain, so only France's d shows, although both labels
        // appear.
        shadowOf(maps).receiveResult(toFiltros, Activity.RESULT_OK, filtros("Spain", "Paris", "", "", null, null));
        idle();
        assertEquals(names("d"), titles(map(maps, R.id.map)));
        assertEquals("#Paris", label(maps, R.id.txtregion, R.id.lytRegion));
        assertEquals("#Spain", label(maps, R.id.txtpais, R.id.lytPais));

        // The same request intent is answered a second time, and the new result replaces the
        // earlier filters entirely. Subsection ss1 matches a and d even though section s2 holds
        // neither of them.
        shadowOf(maps).receiveResult(toFiltros, Activity.RESULT_OK, filtros("", "", "s2", "ss1", "Montana", "Museos"));
        idle();
        assertEquals(names("a", "d"), titles(map(maps, R.id.map)));
        assertEquals("#Museos", label(maps, R.id.txtsubseccion, R.id.lytsubseccion));
        assertNull(label(maps, R.id.txtregion, R.id.lytRegion));
    }

    @Test
    public void filtrosKeepsTickedFiltersAndClearsUntickedOnes() {
        Bundle nada = extras("UID", "invitado", "nombrepais", "", "nombreregion", "", "idseccion", "", "idsubseccion", "");
        Filtros filtros = start(Filtros.class, nada); // nothing stored yet: the boxes tick with nothing to take
        // With nothing preset, these clicks tick all four boxes.
        for (int id : new int[] {R.id.rdPais, R.id.rdRegion, R.id.rdSeccion, R.id.rdSubseccion}) click(filtros.findViewById(id));
        click(filtros.findViewById(R.id.btnAplicarFiltros));
        Bundle out = shadowOf(filtros).getResultIntent().getExtras();
        // Concatenating a null would add the text "null", so an empty result proves all four
        // values are empty strings.
        assertEquals("", out.getString("pais") + out.getString("region") + out.getString("seccion") + out.getString("subseccion"));

        seedWorld();
        Bundle current = extras("UID", "invitado", "nombrepais", "Spain", "nombreregion", "Madrid",
                "idseccion", "s1", "idsubseccion", "ss1");
        filtros = start(Filtros.class, current);
        // With every preset given, the boxes start ticked, so these two clicks untick region and
        // subsection.
        click(filtros.findViewById(R.id.rdRegion));
        click(filtros.findViewById(R.id.rdSubseccion));
        click(filtros.findViewById(R.id.btnAplicarFiltros));
        out = shadowOf(filtros).getResultIntent().getExtras();
        assertEquals("Spain", out.getString("pais"));
        assertEquals("", out.getString("region"));
        assertEquals("s1", out.getString("seccion"));
        assertEquals("Arte", out.getString("nombreseccion"));
        // An unticked filter comes back as an empty id with no name.
        assertEquals("", out.getString("subseccion"));
        assertNull(out.getString("nombresubseccion"));

        filtros = start(Filtros.class, current);
        // Unticking country and section keeps region Madrid and subsection ss1 without their
        // parents.
        click(filtros.findViewById(R.id.rdPais));
        click(filtros.findViewById(R.id.rdSeccion));
        click(filtros.findViewById(R.id.btnAplicarFiltros));
        out = shadowOf(filtros).getResultIntent().getExtras();
        assertEquals("", out.getString("pais"));
        assertEquals("Madrid", out.getString("region"));
        assertEquals("", out.getString("seccion"));
        assertNull(out.getString("nombreseccion"));
        assertEquals("ss1", out.getString("subseccion"));
        assertEquals("Museos", out.getString("nombresubseccion"));

        // A region and a subsection second in their lists, under a country and a section not first in theirs.
        db.child("Subsecciones").child("ss4").setValue(new Subseccion("ss4", "s2", "Rocas"));
        filtros = start(Filtros.class, extras("UID", "invitado", "nombrepais", "Spain", "nombreregion", "Toledo",
                "idseccion", "s2", "idsubseccion", "ss4"));
        // With no clicks, every preset is kept, so each spinner must land on its preset rather
        // than on its first entry.
        click(filtros.findViewById(R.id.btnAplicarFiltros));
        out = shadowOf(filtros).getResultIntent().getExtras();
        assertEquals("Spain Toledo s2 Montana ss4 Rocas", String.join(" ", out.getString("pais"), out.getString("region"),
                out.getString("seccion"), out.getString("nombreseccion"), out.getString("subseccion"), out.getString("nombresubseccion")));

        // A country without regions and a section without subsections, first in their lists.
        db.child("Paises").child("p3").setValue(new Pais("p3", "Andorra"));
        db.child("Secciones").child("s3").setValue(new Seccion("s3", "Agua"));
        filtros = start(Filtros.class, nada);
        for (int id : new int[] {R.id.rdPais, R.id.rdRegion, R.id.rdSeccion, R.id.rdSubseccion}) click(filtros.findViewById(id));
        click(filtros.findViewById(R.id.btnAplicarFiltros));
        out = shadowOf(filtros).getResultIntent().getExtras();
        // Ticking with nothing preset takes each list's first entry. Andorra has no regions and
        // Agua has no subsections, so joining Andorra, "", s3, Agua and "" with spaces gives the
        // double space and the trailing space.
        assertEquals("Andorra  s3 Agua ", String.join(" ", out.getString("pais"), out.getString("region"),
                out.getString("seccion"), out.getString("nombreseccion"), out.getString("subseccion")));
    }
}
