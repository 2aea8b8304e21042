/*
 * Drives each point-related screen through its main path under Robolectric and checks the views,
 * toasts, started intents and database rows it leaves. The static helpers at the top write points,
 * routes and route memberships straight under the default database root, and make urls of objects
 * that were never uploaded to force failed downloads. They are static so PuntoReglasTest can call
 * them without an instance. The view helpers lay out a 480 by 800 window, send touches to a grid's
 * first cell, find list rows by their shown name and read back bitmaps. Tests that chain screens
 * open the intent one screen started, then feed the result back with receiveResult.
 */
package oblator.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import oblator.app.Clases.Objetos.Comentario;
import oblator.app.Clases.Objetos.Emoji;
import oblator.app.Clases.Objetos.EmojiModel;
import oblator.app.Clases.Objetos.Pais;
import oblator.app.Clases.Objetos.PerteneceA;
import oblator.app.Clases.Objetos.Punto;
import oblator.app.Clases.Objetos.Region;
import oblator.app.Clases.Objetos.Ruta;
import oblator.app.Clases.Objetos.Tematica;
import oblator.app.GPS.GPSLocation;
import oblator.app.MiPunto.DetallarPunto;
import oblator.app.MiPunto.MiPunto;
import oblator.app.MiPunto.MisPuntos;
import oblator.app.Perfil.MostrarFotos;
import oblator.app.Popups.DejarComentario;
import oblator.app.Popups.MostrarEmojis;

/** Locate, point details, emoji picker, my points, point screen, comment and photos. */
public class PuntoTest extends AppTest {

    /**
     * Gives the helpers below the root of the default database without needing a test instance.
     */
    static DatabaseReference raiz() {
        return FirebaseDatabase.getInstance().getReference();
    }

    /** A point at latitude lat and longitude lat / 2, stored as the app stores it. */
    static Punto punto(String id, String uid, String nombre, double lat, String imagen) {
        // The description is "sobre " plus the name, which the point screen test reads back as
        // "sobre Faro". For example, lat 40 gives longitude 20, and imagen may be null for a point
        // without a picture.
        Punto p = new Punto(id, lat / 2, lat, nombre, "sobre " + nombre, uid);
        p.setImagenperfil(imagen);
        raiz().child("Puntos").child(id).setValue(p);
        return p;
    }

    /**
     * Writes a route named "Ruta " plus its id under Rutas/id with the given owner. No point
     * belongs to it until enRuta or a screen attaches one, and until then its stored average reads
     * 0, as the guest test checks.
     */
    static Ruta ruta(String id, String owner) {
        Ruta ruta = new Ruta(id, "Ruta " + id);
        ruta.setUID(owner);
        raiz().child("Rutas").child(id).setValue(ruta);
        return ruta;
    }

    static Punto enRuta(Punto p, Ruta ruta) {
        // Membership is stored under the point as Puntos/id/PerteneceA/routeId, and the route
        // itself is not touched. Its average is only recomputed when a screen attaches a point,
        // and these points then count too, as in the 25 of the tick test.
        raiz().child("Puntos").child(p.getId()).child("PerteneceA").child(ruta.getId())
                .setValue(new PerteneceA(ruta.getId(), ruta.getNombre()));
        return p;
    }

    /** The gs:// url of an object that was never uploaded. */
    static String perdida() {
        // Each call names a fresh object under nada/ that nothing uploads, so any screen that
        // loads it gets a failed download.
        return FirebaseStorage.getInstance().getReference().child("nada/" + System.nanoTime() + ".png").toString();
    }

    /**
     * Stores a picture in the given color under a unique path and returns its url, for use as a
     * point image, an avatar or a photo.
     */
    String foto(int color) throws Exception {
        return stored("Imagenes/Puntos/" + System.nanoTime() + ".png", color);
    }

    /**
     * tema picks the node the emoji is stored under, and idtematica the theme the emoji names. A
     * test can therefore put an emoji under one theme that claims another.
     */
    String emoji(String tema, String id, String idtematica, int color) throws Exception {
        String url = stored("Imagenes/Emojis/" + tema + "/" + System.nanoTime() + ".png", color);
        db.child("TemaEmojis").child(tema).child("Emojis").child(id).setValue(new Emoji(id, url, idtematica));
        return url;
    }

    /** A finger on the first cell of the grid: lifted at once, or held for a long press. */
    static void touch(RecyclerView recycler, boolean longPress) {
        View cell = recycler.getChildAt(0);
        // Aims at the cell's centre so the grid's hit test lands on that cell.
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        // DOWN and UP share one down time, because they form a single gesture.
        long t = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Holding for two seconds without an UP runs past the long-press timeout, so the
            // long-press handler fires instead of a tap.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        } else {
            // An UP 50 ms after DOWN at the same spot is read as a tap.
            recycler.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        // Runs any work the handlers posted, such as finishing the activity or showing a toast.
        idle();
    }

    /**
     * Views have no size until they are measured, and RecyclerView creates its child views only at
     * layout. getChildAt(0) in touch and in the tests therefore needs this call first.
     */
    static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    static int pixel(ImageView view) {
        // Reads only the top-left pixel, which the tests compare with the color passed to foto or
        // emoji. The cast fails if the view does not hold a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    static boolean shows(ImageView view, int drawable) {
        // Compares the shown bitmap with the resource's bitmap pixel by pixel through
        // Bitmap.sameAs; a null shown bitmap gives false.
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        Bitmap expected = ((BitmapDrawable) RuntimeEnvironment.getApplication().getDrawable(drawable)).getBitmap();
        return shown != null && shown.sameAs(expected);
    }

    static int fila(ListView lista, String nombre) {
        // Each row is built fresh with no recycled view, so the match reads the name the adapter
        // binds for that position, not what happens to be on screen.
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            View v = lista.getAdapter().getView(i, null, lista);
            if (nombre.equals(((TextView) v.findViewById(R.id.txtNombreP)).getText().toString())) return i;
        }
        // Throwing here keeps a missing row from turning into a bad position in the caller.
        throw new AssertionError("no row " + nombre);
    }

    static ImageView icono(ListView lista, String nombre) {
        // Builds the named row again and returns its thumbnail view.
        return lista.getAdapter().getView(fila(lista, nombre), null, lista).findViewById(R.id.imagePunto);
    }

    /**
     * Without location permission the screen shows "Sin permisos". With permission, opcion 0
     * returns the first fix as latitud and longitud and stores nothing, while opcion 1 saves a
     * point for the user at the fix and opens DetallarPunto with it. The two screens started
     * without permission are granted it afterwards and must then act on the next fix.
     */
    @Test
    public void firstGpsFixReturnsPositionOrSavesPointAndOpensDetails() {
        String uid = signUp("Ana");
        GPSLocation sinPermiso = start(GPSLocation.class, extras("UID", uid, "opcion", 1));
        assertEquals("Sin permisos", toast());
        // This screen is also started without permission and is granted it later.
        GPSLocation sinPermisoInicial = start(GPSLocation.class, extras("UID", uid, "opcion", 0));

        grantLocation();
        GPSLocation inicial = start(GPSLocation.class, extras("UID", uid, "opcion", 0));
        fix(40.4, -3.7);
        assertTrue(inicial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(inicial).getResultCode());
        assertEquals(40.4, shadowOf(inicial).getResultIntent().getDoubleExtra("latitud", 0), 1e-9);
        assertEquals(-3.7, shadowOf(inicial).getResultIntent().getDoubleExtra("longitud", 0), 1e-9);
        assertTrue(children(db.child("Puntos"), Punto.class).isEmpty());

        GPSLocation guardar = start(GPSLocation.class, extras("UID", uid, "opcion", 1));
        fix(41.5, 2.1);
        List<Punto> puntos = children(db.child("Puntos"), Punto.class);
        assertEquals(1, puntos.size());
        Punto p = puntos.get(0);
        assertEquals(uid, p.getUID());
        assertEquals(41.5, p.getLatitud(), 1e-9);
        assertEquals(2.1, p.getLongitud(), 1e-9);
        assertNotNull(read(db.child("Puntos").child(p.getId()), Punto.class));
        Intent detalle = started(guardar);
        assertEquals(DetallarPunto.class.getName(), detalle.getComponent().getClassName());
        assertEquals(p.getId(), ((Punto) detalle.getSerializableExtra("punto")).getId());

        // This screen is set up and destroyed before the next fix; the count of 2 below shows that
        // fix added just one point.
        Robolectric.buildActivity(GPSLocation.class,
                new Intent(app, GPSLocation.class).putExtras(extras("UID", uid, "opcion", 1))).setup().destroy();
        for (GPSLocation g : new GPSLocation[] {sinPermiso, sinPermisoInicial}) {
            // Replays the permission answer as granted, with the request code and permissions each
            // screen asked with.
            g.onRequestPermissionsResult(shadowOf(g).getLastRequestedPermission().requestCode,
                    shadowOf(g).getLastRequestedPermission().requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        }
        fix(42.5, 1.5);
        assertEquals(42.5, shadowOf(sinPermisoInicial).getResultIntent().getDoubleExtra("latitud", 0), 1e-9);
        assertEquals(DetallarPunto.class.getName(), startedClass(sinPermiso));
        // One point from guardar plus one from sinPermiso.
        assertEquals(2, children(db.child("Puntos"), Punto.class).size());
    }

    /**
     * An empty name is saved as "Punto guardado", the typed description is kept, and the point
     * joins the route passed in. The route's average covers a and n only, and the route takes the
     * place names. Country and region rows are created and linked before the screen opens MiPunto
     * and finishes.
     */
    @Test
    public void detailsSaveEmptyNameAsDefaultJoinTheRouteAndOpenThePoint() {
        String uid = signUp("Ana");
        place("Spain", "Madrid");
        Ruta ruta = ruta("r1", uid);
        enRuta(punto("a", uid, "A", 10, null), ruta);
        // B at latitude 90 belongs to r2, so it must not move r1's average.
        enRuta(punto("b", uid, "B", 90, null), ruta("r2", uid));
        Punto nuevo = punto("n", uid, "", 30, null);

        DetallarPunto d = start(DetallarPunto.class, extras("punto", nuevo, "UID", uid, "ruta", ruta, "opcion", 1));
        type(d, R.id.edtDescripcionPunto, "Fuente");
        click(d.findViewById(R.id.btnGuardarDetallePunto));

        Punto guardado = read(db.child("Puntos/n"), Punto.class);
        assertEquals("Punto guardado", guardado.getNombre());
        assertEquals("Fuente", guardado.getDescripcion());
        assertEquals("r1", read(db.child("Puntos/n/PerteneceA/r1"), PerteneceA.class).getIdruta());
        Ruta centro = read(db.child("Rutas/r1"), Ruta.class);
        // a at (10, 5) and n at (30, 15) average to (20, 10).
        assertEquals(20, centro.getLatitudmedia(), 1e-9);
        assertEquals(10, centro.getLongitudmedia(), 1e-9);
        assertEquals("Spain", centro.getPais());
        assertEquals("Madrid", centro.getRegion());
        List<Pais> paises = children(db.child("Paises"), Pais.class);
        assertEquals("Spain", paises.get(0).getNombre());
        Region region = children(db.child("Regiones"), Region.class).get(0);
        assertEquals("Madrid", region.getNombre());
        // The region is filed under the id of the new country row.
        assertEquals(paises.get(0).getId(), region.getIdpais());

        Intent aPunto = started(d);
        assertEquals(MiPunto.class.getName(), aPunto.getComponent().getClassName());
        assertEquals("Punto guardado", ((Punto) aPunto.getSerializableExtra("punto")).getNombre());
        assertTrue(d.isFinishing());
    }

    /**
     * Editing from the point screen opens DetallarPunto with request code 2 and the current name
     * filled in. Saving writes the new description. Once the result is fed back, MiPunto shows the
     * new text and then finishes with RESULT_OK.
     */
    @Test
    public void editFromPointScreenReturnsTheEditedPoint() {
        String uid = signUp("Ana");
        Punto p = punto("p1", uid, "Faro", 40, null);
        MiPunto mi = start(MiPunto.class, extras("punto", p, "UID", uid));
        mi.onOptionsItemSelected(shadowOf(mi).getOptionsMenu().findItem(R.id.action_edit));
        ShadowActivity.IntentForResult editar = shadowOf(mi).getNextStartedActivityForResult();
        assertEquals(2, editar.requestCode);
        DetallarPunto d = open(DetallarPunto.class, editar.intent);
        assertEquals("Faro", ((EditText) d.findViewById(R.id.edtNombrePunto)).getText().toString());
        type(d, R.id.edtDescripcionPunto, "Blanco y alto");
        click(d.findViewById(R.id.btnGuardarDetallePunto));
        assertEquals("Blanco y alto", read(db.child("Puntos/p1"), Punto.class).getDescripcion());
        assertEquals("Punto guardado", toast());

        // The details screen's own result code and intent are handed back to MiPunto.
        shadowOf(mi).receiveResult(editar.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        idle();
        assertEquals("Blanco y alto", ((TextView) mi.findViewById(R.id.txtDescripcionMiPunto)).getText().toString());
        assertTrue(mi.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mi).getResultCode());
    }

    /**
     * The picker opened from the marker image lists both themes and shows only e1 and e2 for t1.
     * e3 is stored under t1 but names t2, and e5's image was never uploaded. A long press only
     * shows a toast, while a tap returns the red emoji, which the details screen then shows and
     * saves as the point's image.
     */
    @Test
    public void emojiPickerShowsTheThemeImagesAndReturnsTheTappedOne() throws Exception {
        String uid = signUp("Ana");
        Punto p = punto("p1", uid, "Faro", 40, null);
        db.child("TemaEmojis/t1").setValue(new Tematica("t1", "Caras"));
        db.child("TemaEmojis/t2").setValue(new Tematica("t2", "Plantas"));
        String roja = emoji("t1", "e1", "t1", Color.RED);
        emoji("t1", "e2", "t1", Color.GREEN);
        emoji("t1", "e3", "t2", Color.BLUE);
        emoji("t2", "e4", "t2", Color.BLUE);
        db.child("TemaEmojis/t1/Emojis/e5").setValue(new Emoji("e5", perdida(), "t1"));

        DetallarPunto d = start(DetallarPunto.class, extras("punto", p, "UID", uid));
        click(d.findViewById(R.id.imgSelecMarcador));
        ShadowActivity.IntentForResult pedido = shadowOf(d).getNextStartedActivityForResult();
        MostrarEmojis picker = open(MostrarEmojis.class, pedido.intent);
        // Two themes are stored, so the spinner has two entries.
        assertEquals(2, ((Spinner) picker.findViewById(R.id.spntematica)).getAdapter().getCount());
        layout(picker);
        idle();
        // Laying out again after idling gives the grid cells for the loaded emojis.
        layout(picker);
        RecyclerView grid = picker.findViewById(R.id.recyclerEmojis);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertTrue(picker.findViewById(R.id.spntematica).isEnabled());

        touch(grid, true);
        // The long press shows this toast and leaves the picker open.
        assertEquals("0LONG", toast());
        assertFalse(picker.isFinishing());
        touch(grid, false);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        EmojiModel elegido = (EmojiModel) shadowOf(picker).getResultIntent().getSerializableExtra("image");
        assertEquals(roja, elegido.getUrl());

        shadowOf(d).receiveResult(pedido.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
        // The marker view now shows the red picture returned by the picker.
        assertEquals(Color.RED, pixel(d.findViewById(R.id.imgSelecMarcador)));
        click(d.findViewById(R.id.btnGuardarDetallePunto));
        assertEquals(roja, read(db.child("Puntos/p1"), Punto.class).getImagenperfil());
    }

    /**
     * Outside selection mode, MisPuntos lists only the signed-in user's points and hides the add
     * button. Each row shows the point's picture or the default location icon. A row tap opens
     * MiPunto, and a long press confirmed in a dialog deletes the point.
     */
    @Test
    public void myPointsListsOnlyOwnPointsWithThumbnailsOpensAndDeletes() throws Exception {
        String otro = signUp("Luis");
        // Luis's point must not appear once Ana signs in.
        punto("x", otro, "Ajeno", 5, null);
        String uid = signUp("Ana");
        punto("a", uid, "Sin foto", 10, null);
        punto("b", uid, "Con foto", 20, foto(Color.RED));

        ActivityController<MisPuntos> control = Robolectric.buildActivity(MisPuntos.class,
                new Intent(app, MisPuntos.class).putExtras(extras("UID", uid))).setup();
        idle();
        MisPuntos mis = control.get();
        ListView lista = mis.findViewById(R.id.lstPuntos);
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals(View.GONE, mis.findViewById(R.id.btnAddPuntosLista).getVisibility());
        assertEquals(Color.RED, pixel(icono(lista, "Con foto")));
        assertTrue(shows(icono(lista, "Sin foto"), R.drawable.location));

        clickRow(lista, fila(lista, "Con foto"));
        Intent aPunto = started(mis);
        assertEquals(MiPunto.class.getName(), aPunto.getComponent().getClassName());
        assertEquals("b", ((Punto) aPunto.getSerializableExtra("punto")).getId());

        int pos = fila(lista, "Sin foto");
        // The long-click listener is called directly, with the row position also passed as the id.
        lista.getOnItemLongClickListener().onItemLongClick(lista, lista.getAdapter().getView(pos, null, lista), pos, pos);
        idle();
        // The activity is recreated between the long press and the confirmation; the dialog
        // confirmed afterwards must still delete the pressed point.
        control.recreate();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Punto borrado", toast());
        assertNull(read(db.child("Puntos/a"), Punto.class));
        // Only a is deleted; b stays.
        assertNotNull(read(db.child("Puntos/b"), Punto.class));
    }

    /**
     * The point screen takes the point's name as its title and puts one marker at the point with
     * the point's picture as the icon. It also lists the point's images and comments. A point
     * whose picture fails gets the default location icon, and a comment whose avatar fails is
     * still listed. The owner can add comments and is told the camera is off; a guest gets no edit
     * item and cannot comment.
     */
    @Test
    public void pointScreenShowsMarkerDescriptionImagesCommentsAndOwnerMenu() throws Exception {
        String uid = signUp("Ana");
        Punto p = punto("p1", uid, "Faro", 40, foto(Color.RED));
        // These two go under Imagenes. The point's own picture from foto(RED) is not among them,
        // so the strip shows two.
        db.child("Puntos/p1/Imagenes").push().setValue(foto(Color.GREEN));
        db.child("Puntos/p1/Imagenes").push().setValue(foto(Color.BLUE));
        db.child("Puntos/p1/Comentarios/c1").setValue(new Comentario("Bonito", "otro", "Luis", "0000-00-00", "c1", null));
        db.child("Puntos/p1/Comentarios/c2").setValue(new Comentario("Alto", uid, "Ana", "0000-00-00", "c2", foto(Color.BLACK)));

        MiPunto mi = start(MiPunto.class, extras("punto", p, "UID", uid));
        assertEquals("Faro", mi.getSupportActionBar().getTitle().toString());
        List<Marker> marcas = map(mi, R.id.mapMiPunto).getMarkers();
        assertEquals(1, marcas.size());
        assertEquals("Faro", marcas.get(0).getTitle());
        assertEquals(40, marcas.get(0).getPosition().latitude, 1e-9);
        assertEquals(Color.RED, marcas.get(0).getIcon().getBitmap().getPixel(0, 0));
        Punto pozo = punto("p2", uid, "Pozo", 30, perdida());
        db.child("Puntos/p2/Comentarios/c3").setValue(new Comentario("Hondo", "otro", "Luis", "0000-00-00", "c3", perdida()));
        MiPunto sinFoto = start(MiPunto.class, extras("punto", pozo, "UID", uid));
        // Pozo's picture was never uploaded, so its marker falls back to the location drawable.
        assertEquals(R.drawable.location, map(sinFoto, R.id.mapMiPunto).getMarkers().get(0).getIcon().getResourceId());
        assertEquals(1, ((ListView) sinFoto.findViewById(R.id.lstComentariosPunto)).getAdapter().getCount());
        assertEquals("sobre Faro", ((TextView) mi.findViewById(R.id.txtDescripcionMiPunto)).getText().toString());
        assertEquals(2, ((RecyclerView) mi.findViewById(R.id.recyclerImagenes)).getAdapter().getItemCount());
        assertEquals(2, ((ListView) mi.findViewById(R.id.lstComentariosPunto)).getAdapter().getCount());

        click(mi.findViewById(R.id.btnAddComentarioPunto));
        assertEquals(DejarComentario.class.getName(), startedClass(mi));
        mi.onOptionsItemSelected(shadowOf(mi).getOptionsMenu().findItem(R.id.action_camera));
        assertEquals("Camara deshabilitada temporalmente. Utiliza la galería, por favor.", toast());

        // With UID "invitado", the edit item is absent and the comment button only warns.
        MiPunto invitado = start(MiPunto.class, extras("punto", p, "UID", "invitado"));
        assertNull(shadowOf(invitado).getOptionsMenu().findItem(R.id.action_edit));
        click(invitado.findViewById(R.id.btnAddComentarioPunto));
        assertEquals("Debes estar registrado para dejar comentarios.", toast());
        assertNull(started(invitado));
    }

    /**
     * Sending a comment stores it under the point with the text, the author's id, the name Ana and
     * the avatar read from Usuarios/uid/imagenperfil. The screen then finishes with RESULT_OK, and
     * after the result the point screen lists the comment. Started with a route instead, it stores
     * under Rutas/r1/Comentarios and leaves the point's comments unchanged.
     */
    @Test
    public void commentIsStoredWithItsAuthorsNameAndAvatarOnAPointOrARoute() throws Exception {
        String uid = signUp("Ana");
        String avatar = foto(Color.BLACK);
        db.child("Usuarios").child(uid).child("imagenperfil").setValue(avatar);
        Punto p = punto("p1", uid, "Faro", 40, null);
        MiPunto mi = start(MiPunto.class, extras("punto", p, "UID", uid));
        click(mi.findViewById(R.id.btnAddComentarioPunto));
        ShadowActivity.IntentForResult pedido = shadowOf(mi).getNextStartedActivityForResult();
        DejarComentario dc = open(DejarComentario.class, pedido.intent);
        type(dc, R.id.edtComentario, "Muy bonito");
        click(dc.findViewById(R.id.btnAddComentario));

        List<Comentario> comentarios = children(db.child("Puntos/p1/Comentarios"), Comentario.class);
        assertEquals(1, comentarios.size());
        Comentario c = comentarios.get(0);
        assertEquals("Muy bonito", c.getComentario());
        assertEquals("Ana", c.getUsername());
        assertEquals(uid, c.getUID());
        assertEquals(avatar, c.getImagenperfil());
        // The comment's id is also its key, so it can be read back by that id.
        assertNotNull(read(db.child("Puntos/p1/Comentarios").child(c.getId()), Comentario.class));
        assertTrue(dc.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dc).getResultCode());
        shadowOf(mi).receiveResult(pedido.intent, Activity.RESULT_OK, shadowOf(dc).getResultIntent());
        idle();
        assertEquals(1, ((ListView) mi.findViewById(R.id.lstComentariosPunto)).getAdapter().getCount());

        DejarComentario enRuta = start(DejarComentario.class, extras("UID", uid, "ruta", ruta("r1", uid)));
        type(enRuta, R.id.edtComentario, "Buena ruta");
        click(enRuta.findViewById(R.id.btnAddComentario));
        List<Comentario> deRuta = children(db.child("Rutas/r1/Comentarios"), Comentario.class);
        assertEquals("Buena ruta", deRuta.get(0).getComentario());
        assertEquals("Ana", deRuta.get(0).getUsername());
        assertEquals(1, children(db.child("Puntos/p1/Comentarios"), Comentario.class).size());
    }

    /**
     * MostrarFotos shows a user's Fotos without the empty and never-uploaded entries, and keeps
     * that count through recreation with the loading dialog closed. Opened from a point image, it
     * shows that point's images. Given a list of points, it shows all their images together.
     */
    @Test
    public void photosShowTheUsersPhotosOrThePointsImages() throws Exception {
        String uid = signUp("Ana");
        db.child("Usuarios").child(uid).child("Fotos").push().setValue("");
        db.child("Usuarios").child(uid).child("Fotos").push().setValue(foto(Color.RED));
        db.child("Usuarios").child(uid).child("Fotos").push().setValue(perdida());
        db.child("Usuarios").child(uid).child("Fotos").push().setValue(foto(Color.GREEN));
        MostrarFotos deUsuario = start(MostrarFotos.class, extras("UID", uid));
        // Four entries are stored and two are shown: red and green.
        assertEquals(2, ((RecyclerView) deUsuario.findViewById(R.id.recyclerFotos)).getAdapter().getItemCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Create, start, resume, then recreate, as on rotation, to check that the list is rebuilt
        // with the same two photos.
        ActivityController<MostrarFotos> girada = Robolectric.buildActivity(MostrarFotos.class,
                new Intent(app, MostrarFotos.class).putExtras(extras("UID", uid))).create().start().resume().recreate();
        idle();
        assertEquals(2, ((RecyclerView) girada.get().findViewById(R.id.recyclerFotos)).getAdapter().getItemCount());

        Punto p = punto("p1", uid, "Faro", 40, null);
        for (int color : new int[] {Color.BLUE, Color.GREEN, Color.RED}) {
            db.child("Puntos/p1/Imagenes").push().setValue(foto(color));
        }
        MiPunto mi = start(MiPunto.class, extras("punto", p, "UID", uid));
        layout(mi);
        ((RecyclerView) mi.findViewById(R.id.recyclerImagenes)).getChildAt(0).findViewById(R.id.layout).performClick();
        MostrarFotos dePunto = open(MostrarFotos.class, started(mi));
        RecyclerView grid = dePunto.findViewById(R.id.recyclerFotos);
        assertEquals(3, grid.getAdapter().getItemCount());
        layout(dePunto);
        // The pushed order is kept, so blue comes first.
        assertEquals(Color.BLUE, pixel(grid.getChildAt(0).findViewById(R.id.iv)));
        Punto p2 = punto("p2", uid, "Cala", 30, null);
        db.child("Puntos/p2/Imagenes").push().setValue(foto(Color.RED));
        MostrarFotos deRuta = start(MostrarFotos.class, extras("puntos", new ArrayList<>(List.of(p, p2))));
        // Three images from Faro and one from Cala.
        assertEquals(4, ((RecyclerView) deRuta.findViewById(R.id.recyclerFotos)).getAdapter().getItemCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
