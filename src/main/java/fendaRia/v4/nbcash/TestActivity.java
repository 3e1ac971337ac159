/*
 * Shows the text passed under the "TestText" extra in the layout's status text view.
 */
package fendaRia.v4.nbcash;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class TestActivity extends androidx.appcompat.app.AppCompatActivity {

    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sbs_test);
        messageView = (TextView) findViewById(R.id.status);
        Intent intent = getIntent();
        // The launching intent must carry an extras bundle.
        Bundle extra = intent.getExtras();
        String testText = extra.getString("TestText");
        messageView.setText(testText);
    }

}
