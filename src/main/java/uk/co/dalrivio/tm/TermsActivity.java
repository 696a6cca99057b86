/*
 * Shows the terms in a single TextView created in code and set as the whole content view.
 */
package uk.co.dalrivio.tm;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import uk.co.dalrivio.tm.free.R;

/**
 * Shows the terms of service.
 */
public class TermsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText(R.string.terms_text);
        setContentView(textView);
    }
}
