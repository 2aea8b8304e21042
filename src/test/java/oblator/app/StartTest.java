/*
 * Launches the app's entry activity under Robolectric and checks its first screen. The launch
 * intent's component names the class, which is loaded by reflection and driven through setup.
 * collect then walks the window's view tree and gathers the text of each Button. The asserts check
 * the class name, an exact count of three buttons and one label.
 */
package oblator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as a launcher does: the package's launch intent (MAIN/LAUNCHER) from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsLoginWithItsThreeButtons() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Null when the manifest declares no MAIN/LAUNCHER activity, and the next line then throws
        // NullPointerException.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
        List<String> buttons = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), buttons);
        System.out.println("Started " + cls.getName() + ", buttons: " + buttons);
        assertEquals("oblator.app.Principal.Login", cls.getName());
        assertEquals(3, buttons.size());
        assertTrue(buttons.contains("Entrar como invitado"));
    }

    private static void collect(View view, List<String> texts) {
        // Tested before ViewGroup; subclasses such as CheckBox count too, and visibility is
        // ignored, so hidden buttons add to the count of three.
        if (view instanceof Button) {
            texts.add(((Button) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
