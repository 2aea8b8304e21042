/*
 * Signs a user in with email and password through FirebaseAuth and then opens MainActivity3 with
 * request code 0. If a session already exists at startup, it goes straight to MainActivity3. The
 * guest button opens MainActivity3 with request code 1 and does not sign in. A notification launch
 * carrying a "click_action" extra is handed to ClickActionHelper, both on create and on a new
 * intent. The PREFS_KEY preferences file keeps the signed-in email under "user", and
 * onActivityResult wipes that file when MainActivity3 returns RESULT_OK for request code 0.
 */
package oblator.app.Principal;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import oblator.app.Clases.ClickActionHelper;
import oblator.app.R;
import oblator.app.Registrar;

public class Login extends AppCompatActivity {

    /**
     * Filled from the two input fields each time the login button is pressed.
     */
    private String email;
    private String password;
    private Button btnLogin;
    private Button btnRegistro;
    private EditText edteMail;
    private EditText edtPassword;
    private EditText edtUserName;
    private Button btnInvitado;

    private FirebaseAuth firebaseAuth;
    private DatabaseReference myRef;
    private ProgressDialog progressDialog;

    /**
     * Preferences file name used by every read and write in this class; MainActivity3 declares the
     * same name.
     */
    private String PREFS_KEY= "mispreferencias";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        firebaseAuth = FirebaseAuth.getInstance();  //Instancia de firebase para poder usarlo xd
        myRef = FirebaseDatabase.getInstance().getReference(); //Referencia a nuestra base de datos (Root)
        progressDialog = new ProgressDialog(this); //Instancia de progress dialog...

        Intent recibido = getIntent();
        checkIntent(recibido);
        cargarLayout();
        // Runs after cargarLayout, so the form is already bound when control comes back here from
        // MainActivity3.
        recordarUsuario();
    }

    /**
     * Deletes any stored "password" entry. If FirebaseAuth still holds a session, it skips the
     * form and opens MainActivity3 with request code 0, so a later sign-out there still reaches
     * the clearing branch of onActivityResult.
     */
    public void recordarUsuario(){
        SharedPreferences micasita = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if(micasita.contains("password")){
            micasita.edit().remove("password").commit();
        }
        if(firebaseAuth.getCurrentUser() != null){
            Intent i = new Intent(Login.this, MainActivity3.class);
            startActivityForResult(i,0);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkIntent(intent);
    }

    public void checkIntent(Intent intent) {
        if (intent.hasExtra("click_action")) {
            ClickActionHelper.startActivity(intent.getStringExtra("click_action"), intent.getExtras(), this);
        }
    }

    /**
     * The call is asynchronous and its outcome only arrives in the listener. On success it opens
     * MainActivity3 with request code 0, dismisses the dialog and stores the email under "user"
     * (the password is never stored). On failure it shows a toast and dismisses the dialog.
     */
    private void login(final String emailin, final String passwordin){

        firebaseAuth.signInWithEmailAndPassword(emailin, passwordin).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {

                if(task.isSuccessful()){
                    Intent i = new Intent(Login.this, MainActivity3.class);
                    startActivityForResult(i,0);
                    progressDialog.dismiss();
                    guardarValor("user",emailin);
                }else{
                    Toast.makeText(Login.this, "Datos incorrectos!", Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                }
            }
        });

    }

    private void cargarLayout() {
        this.edteMail = (EditText) findViewById(R.id.edteMail);
        this.edtPassword = (EditText) findViewById(R.id.edtPassword);
        this.btnLogin = (Button) findViewById(R.id.btnLogin);
        this.btnRegistro = (Button) findViewById(R.id.btnRegistro);
        this.btnInvitado = (Button) findViewById(R.id.btnInvitado);

        this.btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                email = edteMail.getText().toString();
                password = edtPassword.getText().toString();
                progressDialog.setMessage("Identificandote...");
                // The dialog is shown before the check, so the empty branch must dismiss it
                // itself; for the other branch, login's callback dismisses it.
                progressDialog.show();
                // There is no trimming, so a field holding only spaces counts as filled and is
                // sent to FirebaseAuth.
                if (!email.isEmpty() && !password.isEmpty()){
                    login(email,password);
                }else{
                    Toast.makeText(Login.this, "Algún campo vacío!", Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                }
            }
        });

        this.btnRegistro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent a = new Intent(Login.this, Registrar.class);
                startActivity(a);
            }
        });

        this.btnInvitado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Login.this, MainActivity3.class);
                // Request code 1 has no case in onActivityResult, so returning from a guest
                // session leaves the preferences unchanged.
                startActivityForResult(i,1);
            }
        });


    }

    /**
     * commit writes synchronously before returning.
     */
    private void guardarValor(String pkey, String pvalor){
        SharedPreferences micasita = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = micasita.edit();
        edt.putString(pkey,pvalor);
        edt.commit();
    }
    private String leerValor(String pkey){
        SharedPreferences micasita = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        return micasita.getString(pkey,"");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Only request code 0 is handled. RESULT_OK, which MainActivity3 sends on sign-out,
        // removes every entry in the file, including "user".
        switch (requestCode) {

            case 0:
                if (resultCode == RESULT_OK) {
                    SharedPreferences micasita = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
                    SharedPreferences.Editor edt = micasita.edit();
                    edt.clear().apply();
                    edt.commit();
                }

                break;

        }
    }

}
