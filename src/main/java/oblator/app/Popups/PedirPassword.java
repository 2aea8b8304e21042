/*
 * Guards access to a protected route with a password: the typed text is compared with the route's
 * stored password, and on a match MiRuta2 opens with the route and UID. A wrong password returns
 * RESULT_CANCELED to the caller and closes the popup.
 */
package oblator.app.Popups;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import oblator.app.Clases.Objetos.Ruta;
import oblator.app.MiRuta.MiRuta2;
import oblator.app.R;

public class PedirPassword extends Activity {

    private EditText edtPass;
    private Button btnOk;

    private String UID;

    private Ruta ruta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pedir_password);

        edtPass= (EditText) findViewById(R.id.edtPasswordRuta);
        btnOk=(Button) findViewById(R.id.btnOkPassword);

        Bundle datos = this.getIntent().getExtras();
        ruta = (Ruta) datos.getSerializable("ruta");
        UID= datos.getString("UID");

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Exact, case-sensitive string comparison of the stored password against the typed
                // text.
                if(ruta.getPassword().equals(edtPass.getText().toString())) {

                    Intent i = new Intent(PedirPassword.this, MiRuta2.class);
                    Bundle b = new Bundle();

                    b.putSerializable("ruta", ruta);
                    b.putSerializable("UID", UID);
                    i.putExtras(b);
                    // Launched for a result with request code 0 so onActivityResult can close this
                    // popup when MiRuta2 finishes with RESULT_OK.
                    startActivityForResult(i, 0);

                }else{

                    Intent i = new Intent(PedirPassword.this, MiRuta2.class);
                    setResult(Activity.RESULT_CANCELED,i);
                    finish();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Any other result keeps the popup open for another attempt.
        if(requestCode==0 && resultCode==Activity.RESULT_OK)
        {
            finish();

        }
    }
}
