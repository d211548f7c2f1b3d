/*
 * Checks where the splash screen routes by reading the next started intent. With no session it
 * starts LoginActivity_, and after logIn, inherited from AppTestCase, it starts MainActivity_.
 */
package br.org.fenmetor.oabconvenio;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class SplashScreenActivityTest extends AppTestCase {

    @Test
    public void opensLoginWhenNobodyIsLogged() {
        Robolectric.buildActivity(SplashScreenActivity_.class).setup();

        assertEquals(LoginActivity_.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void opensMainScreenWhenLogged() {
        logIn();
        Robolectric.buildActivity(SplashScreenActivity_.class).setup();

        assertEquals(MainActivity_.class.getName(), nextStarted().getComponent().getClassName());
    }
}
