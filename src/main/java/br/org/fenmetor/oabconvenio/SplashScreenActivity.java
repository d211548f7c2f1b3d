/*
 * Shows a fullscreen splash, then opens MainActivity_ for a stored session or LoginActivity_
 * otherwise. A session counts only when the logged flag is set and cached user info exists. A
 * timer thread waits 700 ms for a session or 3000 ms without one. onPause finishes the splash, so
 * it stays off the back stack and its pending navigation is dropped.
 */
package br.org.fenmetor.oabconvenio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import br.org.fenmetor.oabconvenio.to.UserInfoResult;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_splash_screen)
public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        Helper.setPackageName(getPackageName());
        // Requires both the saved flag and non-null cached user info, so a flag left without user
        // data goes to login.
        logged = SessionHelper.isLogged(this) && UserInfoResult.get(this) != null;

        Thread timerThread = new Thread(){
            public void run(){
                try{
                    sleep(logged ? 700 : 3000);
                }catch(InterruptedException e){
                    e.printStackTrace();
                }
                finally{
                    // Runs from finally, so the next screen still opens if the sleep is
                    // interrupted, unless the user has left the splash (onPause finishes it).
                    Class c;
                    if(!logged)
                        c = LoginActivity_.class;
                    else
                        c = MainActivity_.class;

                    Intent intent = new Intent(SplashScreenActivity.this, c);
                    if (!isFinishing())
                        startActivity(intent);
                }
            }
        };
        timerThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

    /**
     * Written before timerThread.start(), so the thread is guaranteed to see this value.
     */
    boolean logged= false;
}
