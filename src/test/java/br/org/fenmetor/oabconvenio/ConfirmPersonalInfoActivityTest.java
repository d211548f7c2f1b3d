/*
 * Robolectric tests for the screen where a signed-in user confirms e-mail and phone before
 * reaching the main screen. Each test prepares a saved user through start(), builds the activity,
 * edits its two fields and clicks confirm. The assertions then read the session flag, the cached
 * user and the user record on the central service to see where the values went. When validation
 * stops the flow, they read the field errors instead.
 */
package br.org.fenmetor.oabconvenio;

import br.org.fenmetor.oabconvenio.services.CentralServiceHelper;
import br.org.fenmetor.oabconvenio.services.ConvenioService;
import br.org.fenmetor.oabconvenio.to.TOUsuario;
import br.org.fenmetor.oabconvenio.to.UserInfoResult;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConfirmPersonalInfoActivityTest extends AppTestCase {

    /**
     * Logs in through the shared test base, then clears the logged flag so each test can watch
     * confirmation set it again. It saves the contact values before the activity is built so the
     * form is prefilled from them.
     */
    ConfirmPersonalInfoActivity_ start() {
        UserInfoResult user = logIn();
        SessionHelper.setLogged(app, false);
        user.Email = "ana.souza@example.org";
        user.Telefone = "5511987654321";
        user.save(app);
        return Robolectric.buildActivity(ConfirmPersonalInfoActivity_.class).setup().get();
    }

    @Test
    public void storesAValidPairAndOpensTheMainScreen() throws Exception {
        ConfirmPersonalInfoActivity_ activity = start();
        assertEquals("ana.souza@example.org", activity.txtEmail.getText().toString());
        // The stored 5511987654321 is shown without its leading 55, with the next two digits in
        // parentheses: (11)9876-54321.
        assertEquals("(11)9876-54321", activity.txtPhone.getText().toString());

        activity.txtEmail.setText("ana@example.com");
        activity.txtPhone.setText("21999998888");
        activity.findViewById(R.id.btnConfirm).performClick();

        assertEquals(MainActivity_.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(SessionHelper.isLogged(app));
        // The entered 21999998888 comes back as 5521999998888, both in the local user and on the
        // service, so the 55 prefix is added on save.
        assertEquals("5521999998888", UserInfoResult.get(app).Telefone);
        TOUsuario stored = CentralServiceHelper.createService(app, ConvenioService.class).getUser(123456).execute().body();
        assertEquals("ana@example.com", stored.EmalUsur);
        assertEquals("5521999998888", stored.TelfUsur);
    }

    @Test
    public void opensTheMainScreenNotLoggedWhenTheServiceRefuses() {
        ConfirmPersonalInfoActivity_ activity = start();
        // Changing IdtAdvo on the cached user makes the service refuse the update; the screen
        // still moves on but leaves the session not logged.
        UserInfoResult.get(app).IdtAdvo = 1;
        activity.findViewById(R.id.btnConfirm).performClick();

        assertEquals(MainActivity_.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(SessionHelper.isLogged(app));
    }

    @Test
    public void showsErrorsAndPostsNothing() {
        ConfirmPersonalInfoActivity_ activity = start();
        activity.txtEmail.setText("ana@");
        activity.txtPhone.setText("");
        activity.findViewById(R.id.btnConfirm).performClick();
        assertEquals("E-mail inválido", activity.txtEmail.getError().toString());
        assertEquals("Campo Telefone é requerido", activity.txtPhone.getError().toString());

        activity.txtEmail.setText("");
        activity.txtPhone.setText("12");
        activity.findViewById(R.id.btnConfirm).performClick();
        assertEquals("Campo E-mail é requerido", activity.txtEmail.getError().toString());
        assertEquals("Telefone inválido", activity.txtPhone.getError().toString());

        // Neither invalid attempt shows the progress dialog or starts another screen, so
        // validation stops the click before any request is made.
        assertFalse(activity.progress.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
