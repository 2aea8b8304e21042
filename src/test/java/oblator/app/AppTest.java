/*
 * Base class for Robolectric screen tests. A @Before hook resets the database, the sign-in and the
 * geocoder answers, and helpers start activities, drive views and read back what those activities
 * started, toasted or stored. Subclasses seed data through db, then call place and device before
 * starting a screen. Most helpers end in idle(), so a test's next line sees the settled result.
 */
package oblator.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import oblator.app.Clases.Objetos.User;

/**
 * Shared ground for the screen tests: an empty database and no signed-in user before each test,
 * the main looper run after each action (the stand-ins answer on it), and the host's answers for
 * the geocoder and the device position.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.HostGeocoder.class)
public abstract class AppTest {
    /**
     * db is the database root, so every path in the tests is written from the top, as in
     * child("Rutas").
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final DatabaseReference db = FirebaseDatabase.getInstance().getReference();

    @Before
    public void emptyDatabase() {
        // Clearing the root and signing out before each test keeps data and the current user from
        // carrying over between tests, and the idle lets the removal finish before the test seeds
        // new data.
        db.removeValue();
        FirebaseAuth.getInstance().signOut();
        // The geocoder answers are static, so they must be reset here as well, before each test.
        HostGeocoder.country = null;
        HostGeocoder.region = null;
        idle();
    }

    /** The geocoder of this host: every Geocoder answers the country and region set here, or nothing. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * These are static, so every Geocoder a screen builds shares the answer that place() set.
         */
        static String country, region;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // With no country set, the lookup returns an empty list; otherwise it returns exactly
            // one address, whatever maxResults asks for.
            if (country == null) {
                return Collections.emptyList();
            }
            Address address = new Address(Locale.ENGLISH);
            address.setCountryName(country);
            // The region is stored as the sub-admin area, so place("Spain", null) gives an address
            // with a country and a null region.
            address.setSubAdminArea(region);
            return Collections.singletonList(address);
        }
    }

    protected static void place(String country, String region) {
        HostGeocoder.country = country;
        HostGeocoder.region = region;
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Reads the arguments as key, value pairs, so an odd count throws
     * ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
     */
    protected static Bundle extras(Object... keysAndValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            String k = (String) keysAndValues[i];
            // Strings, Integers and Booleans get their typed puts. Anything else, null included,
            // goes through putSerializable, so a null value reads back as null from getString,
            // which the filter tests rely on.
            if (v instanceof String) b.putString(k, (String) v);
            else if (v instanceof Integer) b.putInt(k, (Integer) v);
            else if (v instanceof Boolean) b.putBoolean(k, (Boolean) v);
            else b.putSerializable(k, (java.io.Serializable) v);
        }
        return b;
    }

    protected <T extends Activity> T start(Class<T> cls, Bundle extras) {
        // setup() takes the activity through create, start and resume, then idle delivers the
        // answers the screen asked for while it was starting.
        T activity = Robolectric.buildActivity(cls, new Intent(app, cls).putExtras(extras)).setup().get();
        idle();
        return activity;
    }

    /** Starts an activity with the intent another screen built for it. */
    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // The intent is used as given, so the extras are exactly what the calling screen put in.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** The next activity the given one started, or null. */
    protected static Intent started(Activity activity) {
        // Each call takes one intent off the activity's queue, so a second call returns the next
        // intent, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String startedClass(Activity activity) {
        Intent i = started(activity);
        // Returns null when nothing was started, instead of throwing on a missing component.
        return i == null ? null : i.getComponent().getClassName();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void click(View view) {
        // performClick runs the view's click listener directly, with no touch events, and idle
        // then lets its effects settle.
        view.performClick();
        idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** A finger put down and lifted on the view. */
    protected static void touch(View view) {
        // Both events share downTime t, sit 50 ms apart and land at (1, 1). That is well under the
        // platform's long-press timeout, so a gesture detector reads them as a single tap.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** The spinner's entries as it shows them. */
    protected static List<String> items(Spinner s) {
        List<String> out = new ArrayList<>();
        // Each adapter item is cast to String, so a spinner backed by any other item type throws
        // ClassCastException.
        for (int i = 0; i < s.getAdapter().getCount(); i++) out.add((String) s.getAdapter().getItem(i));
        return out;
    }

    protected static void clickRow(ListView list, int position) {
        // A fresh row view is built for the click, and the position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Signs up through the auth stand-in and stores the user as Registrar does; returns the uid. */
    protected String signUp(String nombre) {
        // nanoTime makes each email unique, so signing up the same name twice in one test gives
        // two separate accounts.
        String email = nombre + System.nanoTime() + "@example.com";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secreto");
        // getCurrentUser is read right after the call, without waiting on its Task. This needs
        // sign-up to finish synchronously; otherwise getUid is called on null.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        db.child("Usuarios").child(uid).setValue(new User(uid, nombre, email, 0, 0));
        return uid;
    }

    /** Reads one node through the database's own single-value answer. */
    protected static <T> T read(DatabaseReference ref, Class<T> cls) {
        // A one-slot array lets the listener hand its value out of the anonymous class.
        Object[] out = new Object[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { out[0] = s.getValue(cls); }
            public void onCancelled(DatabaseError e) { }
        });
        // After idle, the slot holds the node's value, or null if the node is absent, the read was
        // cancelled or no answer arrived.
        idle();
        return cls.cast(out[0]);
    }

    protected static <T> List<T> children(DatabaseReference ref, Class<T> cls) {
        List<T> out = new ArrayList<>();
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            // Children are added in the order the snapshot iterates them, and an absent node gives
            // an empty list.
            public void onDataChange(DataSnapshot s) { for (DataSnapshot c : s.getChildren()) out.add(c.getValue(cls)); }
            public void onCancelled(DatabaseError e) { }
        });
        idle();
        return out;
    }

    /** The map that the map fragment with this id hands to its callbacks. */
    protected static GoogleMap map(FragmentActivity activity, int id) {
        // The cast assumes the fragment with this id is a SupportMapFragment; if no such fragment
        // exists, mapOf fails on null.
        return mapOf((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(id));
    }

    protected static GoogleMap map(Fragment fragment, int id) {
        return mapOf((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(id));
    }

    private static GoogleMap mapOf(SupportMapFragment fragment) {
        GoogleMap[] out = new GoogleMap[1];
        // The callback fills the slot once idle runs; if the callback never runs, the method
        // returns null.
        fragment.getMapAsync(m -> out[0] = m);
        idle();
        return out[0];
    }

    protected void grantLocation() {
        // Grants fine and coarse location together, so a test that later denies one of them leaves
        // the other granted.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static Location gps(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
    }

    /** Sets the device's last known GPS position, as the fused provider stand-in reads it. */
    protected Location device(double latitude, double longitude) {
        Location location = gps(latitude, longitude);
        // Stores the fix as the GPS provider's last known position without notifying any listener;
        // fix() is the method that delivers updates.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        return location;
    }

    /** A GPS fix reaching the listeners registered on the device's LocationManager. */
    protected void fix(double latitude, double longitude) {
        shadowOf(locationManager()).simulateLocation(gps(latitude, longitude));
        idle();
    }

    /** A small picture written to a file, as a gallery would hand it over. */
    protected Uri picture(int color) throws Exception {
        File file = File.createTempFile("foto", ".png");
        // Builds an 8 x 8 ARGB bitmap filled with one color. PNG is lossless, so the quality
        // argument of 100 changes nothing.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Uploads a picture through the storage stand-in and returns its gs:// url. */
    protected String stored(String path, int color) throws Exception {
        StorageReference ref = FirebaseStorage.getInstance().getReference().child(path);
        // putFile starts an upload task, and idle lets it finish before the reference's string
        // form is returned.
        ref.putFile(picture(color));
        idle();
        return ref.toString();
    }
}
