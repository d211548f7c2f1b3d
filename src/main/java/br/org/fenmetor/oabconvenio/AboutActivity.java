/*
 * Shows a static about screen. Fonts are loaded through Typer for the title and the body, the body
 * text is a string resource rendered as HTML, and the up arrow in the action bar closes the
 * screen.
 */
package br.org.fenmetor.oabconvenio;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import com.elmargomez.typer.Typer;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class AboutActivity  extends AppCompatActivity {

    @ViewById
    TextView lblTitle;

    @ViewById
    TextView lblTextAbout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The @ViewById fields are bound by the generated subclass when setContentView runs, so
        // these calls must come after it.
        lblTitle.setTypeface(Typer.set(this).getFont("Roboto-Bold.ttf"));
        lblTextAbout.setTypeface(Typer.set(this).getFont("Roboto-Regular.ttf"));
        // Html.fromHtml turns the markup in about_text into styled text, so its tags are not shown
        // as literal text.
        lblTextAbout.setText(Html.fromHtml(getResources().getString(R.string.about_text)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // app icon in action bar clicked; goto parent activity.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
