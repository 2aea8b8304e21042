package oblator.app.Clases;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import oblator.app.Actualizaciones.ActualizarAPP;

public class ClickActionHelper {
    // Always opens the update screen; the click action and extras are not used.
    public static void startActivity(String click_action, Bundle extras, Context context) {
        Intent intent = new Intent(context, ActualizarAPP.class);
        // Needed because the context may not be an Activity; starting an activity from a
        // non-Activity context without this flag throws.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);


    }
}
