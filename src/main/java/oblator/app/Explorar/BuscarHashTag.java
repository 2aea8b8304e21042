/*
 * Reads a hashtag from a text field and, when the button is pressed, finishes with RESULT_OK and
 * the text under the extra key "hashtag"; an empty field shows a toast instead and leaves the
 * screen open.
 */
package oblator.app.Explorar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import oblator.app.R;

public class BuscarHashTag extends Activity {
    private Button btnOk;
    private EditText edtHash;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscar_hash_tag);
        btnOk = (Button)findViewById(R.id.btnBuscarHs);
        edtHash = (EditText)findViewById(R.id.edtHs);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String hs = edtHash.getText().toString();
                // Any non-empty text passes, so a hashtag made only of spaces is returned as
                // typed.
                if(!hs.equals("")){
                    Intent inten = new Intent(BuscarHashTag.this, MapsActivity.class);
                    // setResult keeps a reference to this Intent, so the extras added below still
                    // reach the caller when finish() runs.
                    setResult(RESULT_OK, inten);
                    Bundle b = new Bundle();
                    b.putSerializable("hashtag", hs);
                    inten.putExtras(b);
                    finish();
                }else{
                    Toast.makeText(BuscarHashTag.this,"Introduce algún hashtag..",Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
