/*
 * Drives the admin panel through its spinners, text fields and image chooser, then checks what the
 * panel wrote under db. The panel helper seeds two sections and two themes and selects the second
 * of each. The chooser helper presses the add-emoji button and returns the intent the panel
 * started. Each test answers that intent with receiveResult and then calls idle, so the upload and
 * the database write finish before anything is read. The first test starts from an empty database;
 * the second feeds a camera bitmap through a MediaStore shadow that writes it to a temporary file.
 */
package oblator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import oblator.app.Clases.Objetos.Emoji;
import oblator.app.Clases.Objetos.Seccion;
import oblator.app.Clases.Objetos.Subseccion;
import oblator.app.Clases.Objetos.Tematica;
import oblator.app.Gestion.PanelControl;

/** The admin panel adds sections, subsections, themes and emoji images. */
public class PanelControlTest extends AppTest {

    /** MediaStore of this host: insertImage writes the bitmap to a file and answers its file:// uri. */
    @Implements(MediaStore.Images.Media.class)
    public static class FileMediaStore {
        @Implementation
        protected static String insertImage(ContentResolver cr, Bitmap source, String title, String description) throws Exception {
            File file = File.createTempFile("camara", ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                source.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return Uri.fromFile(file).toString();
        }
    }

    /**
     * Records are written before the activity starts so its spinners can list them. Spinner
     * entries are sorted by name: for the themes, Animales comes before Comida, so index 1 selects
     * Comida, which is t2, the theme the camera test expects.
     */
    private PanelControl panel() {
        db.child("Secciones").child("s1").setValue(new Seccion("s1", "Agua"));
        db.child("Secciones").child("s2").setValue(new Seccion("s2", "Monte"));
        db.child("TemaEmojis").child("t1").setValue(new Tematica("t1", "Animales"));
        db.child("TemaEmojis").child("t2").setValue(new Tematica("t2", "Comida"));
        PanelControl panel = start(PanelControl.class, new Bundle());
        ((Spinner) panel.findViewById(R.id.spnSeccionselect)).setSelection(1);
        ((Spinner) panel.findViewById(R.id.spnTematicaEmoji)).setSelection(1);
        return panel;
    }

    /**
     * Each call clicks the button again and takes the next intent-for-result the shadow recorded,
     * so it consumes exactly one started intent.
     */
    private static ShadowActivity.IntentForResult chooser(PanelControl panel) {
        click(panel.findViewById(R.id.btnAddEmoji));
        return shadowOf(panel).getNextStartedActivityForResult();
    }

    @Test
    public void panelOnAnEmptyDatabaseShowsWhatItAddsAndAddsUnderIt() throws Exception {
        // With no sections and no themes, adding a subsection or an emoji only raises a toast and
        // writes nothing.
        PanelControl panel = start(PanelControl.class, new Bundle());
        Spinner secciones = panel.findViewById(R.id.spnSeccionselect);
        Spinner temas = panel.findViewById(R.id.spnTematicaEmoji);
        click(panel.findViewById(R.id.btnAddSubseccion));
        assertEquals("Sin sección!", toast());
        // An image result that arrives while no theme exists must produce the missing-theme toast
        // instead of an upload.
        shadowOf(panel).receiveResult(chooser(panel).intent, Activity.RESULT_OK, new Intent().setData(picture(Color.RED)));
        idle();
        assertEquals("Sin temática!", toast());
        type(panel, R.id.edtAddSeccion, "Monte");
        click(panel.findViewById(R.id.btnaddseccion));
        type(panel, R.id.edtAddSeccion, "Agua");
        click(panel.findViewById(R.id.btnaddseccion));
        // The sort is alphabetical, not insertion order: Monte was added first but lists second,
        // so index 1 selects Monte.
        assertEquals(Arrays.asList("Agua", "Monte"), items(secciones));
        secciones.setSelection(1);

        type(panel, R.id.edtaddsubseccion, "Cumbres");
        click(panel.findViewById(R.id.btnAddSubseccion));
        // Subsections are stored under generated keys, so the section is looked up by name and its
        // generated id must equal the subsection's idseccion.
        List<Subseccion> subs = children(db.child("Subsecciones"), Subseccion.class);
        assertEquals(1, subs.size());
        Seccion monte = children(db.child("Secciones"), Seccion.class).stream().filter(s -> "Monte".equals(s.getNombre())).findFirst().get();
        assertEquals(monte.getId(), subs.get(0).getIdseccion());
        assertEquals("Cumbres", read(db.child("Subsecciones").child(subs.get(0).getId()), Subseccion.class).getNombre());

        type(panel, R.id.edtAddTematica, "Deportes");
        click(panel.findViewById(R.id.btnaddtematica));
        type(panel, R.id.edtAddTematica, "Aves");
        click(panel.findViewById(R.id.btnaddtematica));
        assertEquals(Arrays.asList("Aves", "Deportes"), items(temas));
        temas.setSelection(1);
        String tema = children(db.child("TemaEmojis"), Tematica.class).stream().filter(t -> "Deportes".equals(t.getNombre())).findFirst().get().getId();

        // The pick uses request code 0 and is wrapped in a chooser intent.
        ShadowActivity.IntentForResult pick = chooser(panel);
        assertEquals(0, pick.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // A cancelled result with null data must leave the theme without emojis.
        shadowOf(panel).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(0, children(db.child("TemaEmojis").child(tema).child("Emojis"), Emoji.class).size());

        Uri foto = picture(Color.GREEN);
        shadowOf(panel).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(foto));
        idle();
        List<Emoji> emojis = children(db.child("TemaEmojis").child(tema).child("Emojis"), Emoji.class);
        assertEquals(1, emojis.size());
        assertEquals(tema, emojis.get(0).getIdtematica());
        assertTrue(emojis.get(0).getUrl().startsWith("gs://"));
        assertTrue(emojis.get(0).getUrl().endsWith("/Imagenes/Emojis/" + tema + "/" + foto.getLastPathSegment()));
        assertEquals(emojis.get(0).getUrl(),
                read(db.child("TemaEmojis").child(tema).child("Emojis").child(emojis.get(0).getId()), Emoji.class).getUrl());

        // A second pick adds a second emoji rather than replacing the first, and the theme
        // selection is not reset.
        shadowOf(panel).receiveResult(chooser(panel).intent, Activity.RESULT_OK, new Intent().setData(picture(Color.BLUE)));
        idle();
        assertEquals(2, children(db.child("TemaEmojis").child(tema).child("Emojis"), Emoji.class).size());
        assertEquals("Deportes", temas.getSelectedItem());
        // A uri pointing to a file that does not exist makes the upload fail; the panel must show
        // the error toast and dismiss its progress dialog.
        shadowOf(panel).receiveResult(chooser(panel).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/nada/foto.png"))));
        idle();
        assertEquals("Error al subir", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(shadows = FileMediaStore.class)
    public void cameraPictureGoesThroughMediaStoreIntoTheTheme() {
        PanelControl panel = panel();
        Bitmap captura = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        captura.eraseColor(Color.YELLOW);
        // The camera answer carries the bitmap in the "data" extra and has no uri. The panel has
        // to pass it through MediaStore.insertImage to get a file, and the stored url must end in
        // image<digits>.png under t2, the selected theme.
        shadowOf(panel).receiveResult(chooser(panel).intent, Activity.RESULT_OK, new Intent().putExtra("data", captura));
        idle();
        List<Emoji> emojis = children(db.child("TemaEmojis").child("t2").child("Emojis"), Emoji.class);
        assertEquals(1, emojis.size());
        assertEquals("t2", emojis.get(0).getIdtematica());
        assertTrue(emojis.get(0).getUrl().matches("gs://.*/Imagenes/Emojis/t2/image\\d+\\.png"));
    }
}
