package oblator.app.Actualizaciones;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import oblator.app.R;

/**
 * Opened by a notification click: tells the user that a new version of the app is available to
 * install.
 */
public class ActualizarAPP extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actualizar_app);
    }
}
