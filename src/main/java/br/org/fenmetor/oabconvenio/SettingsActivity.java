/*
 * Lets the user pick the maximum distance with a discrete slider and stores it through
 * SessionHelper. onCreate reads the saved value into maxDistance, and onResume puts it on the
 * slider. The slider listener keeps the label and the field in step. Each onPause saves the field
 * and sends a local broadcast, whether or not the value changed.
 */
package br.org.fenmetor.oabconvenio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.elmargomez.typer.Typer;
import com.mikepenz.iconics.context.IconicsContextWrapper;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(IconicsContextWrapper.wrap(newBase));
    }

    /**
     * AndroidAnnotations injects these views after setContentView runs in the generated subclass,
     * which is why onCreate can use them right after that call.
     */
    @ViewById(R.id.lblMaxDistance)
    TextView lblMaxDistance;

    @ViewById(R.id.lblMaxDistanceValue)
    TextView lblMaxDistanceValue;

    @ViewById(R.id.sliderDistance)
    DiscreteSeekBar sliderDistance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lblMaxDistance.setTypeface(Typer.set(this).getFont("Roboto-Regular.ttf"));
        lblMaxDistanceValue.setTypeface(Typer.set(this).getFont("Roboto-Regular.ttf"));

        maxDistance = SessionHelper.getMaxDistance(this);

        sliderDistance.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // %s formats the int as text, so a value of 25 shows as "25km".
                lblMaxDistanceValue.setText(String.format("%skm", value));
                maxDistance = value;
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the slider on every resume from the field, which keeps the last value across
        // pauses.
        sliderDistance.setProgress(maxDistance);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving in onPause also covers leaving by back, by up, or by switching apps. The
        // broadcast then lets local receivers reload the distance, even when it did not change.
        SessionHelper.setMaxDistance(this, maxDistance);

        Intent intentNotf = new Intent(Constants.NOTIFICATION_MAX_DISTANCE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentNotf);

    }

    /**
     * Holds the current distance between the slider and the preferences; setProgress and
     * setMaxDistance unbox it.
     */
    Integer maxDistance;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
