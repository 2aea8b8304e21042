/*
 * Signs a new user up with email and password through Firebase Authentication. Once that succeeds,
 * it saves a profile for them under Usuarios and opens MainActivity3. Input is checked on the
 * button click. The account call completes asynchronously, and the progress dialog shown meanwhile
 * is dismissed on both outcomes.
 */
package oblator.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import oblator.app.Clases.Objetos.User;
import oblator.app.Principal.MainActivity3;

public class Registrar extends AppCompatActivity {
    private EditText edteMail, edtPassword, edtUserName;
    private DatabaseReference myRef;
    private Button btnRegistrar;
    /**
     * The click handler declares locals with these names, so it never assigns these fields.
     */
    private String email, password;

    private FirebaseAuth firebaseAuth;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrar);

        cargarLayout();

        // Assigned after the click listener is installed; they are read only once a click occurs.
        firebaseAuth = FirebaseAuth.getInstance();
        myRef = FirebaseDatabase.getInstance().getReference();
        progressDialog = new ProgressDialog(this);
    }

    private void cargarLayout() {
        edteMail = (EditText) findViewById(R.id.edteMailR);
        edtPassword = (EditText) findViewById(R.id.edtPasswordR);
        edtUserName = (EditText) findViewById(R.id.edtusername);
        btnRegistrar = (Button) findViewById(R.id.btnRegistrar);
        btnRegistrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both are trimmed for the empty checks. The email is sent and stored trimmed, the
                // password as typed.
                String email = edteMail.getText().toString().trim();
                String password = edtPassword.getText().toString().trim();

                if (TextUtils.isEmpty(email)){
                    Toast.makeText(Registrar.this,
                            "Se debe ingresar un email",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(Registrar.this,
                            "Falta ingresar la contrase\u00f1a",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                progressDialog.setMessage("Realizando registro en linea...");
                progressDialog.show();

                String clave = edtPassword.getText().toString();

                firebaseAuth.createUserWithEmailAndPassword(email, clave)
                        .addOnCompleteListener(Registrar.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(Task<AuthResult> task) {
                                if (task.isSuccessful()){
                                    // Keyed by the new account's uid. The entered user name is
                                    // stored as typed, with no empty check, next to the trimmed
                                    // email, and the two numeric fields start at 0.
                                    User usuario = new User(firebaseAuth.getCurrentUser().getUid(),
                                            edtUserName.getText().toString(),email,0,0);
                                    myRef.child("Usuarios").child(usuario.getUid()).setValue(usuario);
                                    Intent intent = new Intent(Registrar.this, MainActivity3.class);
                                    startActivity(intent);
                                    Toast.makeText(Registrar.this, "Se ha registrado el usuario "+
                                            edtUserName.getText().toString(), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(Registrar.this,
                                            "No se pudo registrar el usuario ",
                                            Toast.LENGTH_LONG).show();
                                }
                                // Reached after both success and failure, so the dialog never
                                // stays open once the call has finished.
                                progressDialog.dismiss();
                            }
                        });
            }
        });
    }
}
