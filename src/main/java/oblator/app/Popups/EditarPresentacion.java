/*
 * Lets a user edit their profile presentation text. It receives a User through the intent,
 * pre-fills the text box with the current descripcion, and on confirm writes the new text to that
 * user's descripcion node in the Realtime Database before closing. Cancel closes without writing
 * anything.
 */
package oblator.app.Popups;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import oblator.app.Clases.Objetos.User;
import oblator.app.R;

public class EditarPresentacion extends Activity {

    private Button btnCancelar;
    private Button btnEditar;

    private User user;

    private EditText edtPresentacion;

    private DatabaseReference myRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_editar_presentacion);
        Bundle datos = this.getIntent().getExtras();
        myRef = FirebaseDatabase.getInstance().getReference();

        // Must be present in the extras, because cargarLayout reads its description right away.
        user= (User) datos.getSerializable("user");

        cargarLayout();
    }

    private void cargarLayout()
    {
        btnCancelar=(Button) findViewById(R.id.btnCancelarPresentacion);
        btnEditar = (Button) findViewById(R.id.btnEditar);
        edtPresentacion=(EditText) findViewById(R.id.edtPresentacion);

        String descrip= user.getDescripcion();

        // With no stored description the box stays empty and shows a hint instead.
        if(descrip!=null)
        {
            edtPresentacion.setText(descrip);
        }else
        {
            edtPresentacion.setHint("Presentacion...");
        }

        btnEditar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(user!=null)
                {
                    if(edtPresentacion.getText().toString()!=null)
                    {
                        // Updates the local User as well; the caller receives no result, so it
                        // does not see the change through this activity.
                        user.setDescripcion(edtPresentacion.getText().toString());
                        // Writes just the descripcion child under Usuarios/<uid>, leaving the rest
                        // of the stored user untouched; an empty box stores an empty string.
                        myRef.child("Usuarios").child(user.getUid()).child("descripcion").setValue(user.getDescripcion());
                        finish();
                        Toast.makeText(EditarPresentacion.this, "Presentación editada", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

    btnCancelar.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(EditarPresentacion.this, "Cancelado", Toast.LENGTH_LONG).show();
            finish();
        }
    });

    }
}
