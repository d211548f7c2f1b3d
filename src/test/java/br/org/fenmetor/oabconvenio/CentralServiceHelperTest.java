/*
 * Checks CentralServiceHelper's token handling by counting the grants the central test server
 * hands out per scope. One token serves successive calls until the server revokes it or it
 * expires, and each scope keeps its own token. An error answer to the token request makes the call
 * throw IOException. Offers and card lists coming back from the service must be serializable.
 */
package br.org.fenmetor.oabconvenio;

import br.org.fenmetor.oabconvenio.services.CNAService;
import br.org.fenmetor.oabconvenio.services.CentralServiceHelper;
import br.org.fenmetor.oabconvenio.services.ConvenioService;
import br.org.fenmetor.oabconvenio.to.TokenResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CentralServiceHelperTest extends AppTestCase {

    @Test
    public void reusesTheTokenUntilItIsRefusedThenFetchesAnother() throws Exception {
        ConvenioService service = CentralServiceHelper.createService(app, ConvenioService.class);
        // The count is taken before the calls, so only the grants these calls cause are compared.
        int grants = servers.central.grantCount("convenio");

        assertTrue(service.listUfsWithOffer().execute().isSuccessful());
        assertTrue(service.listCategoriesUsed().execute().isSuccessful());
        // Two calls in the same scope cost one grant.
        assertEquals(grants + 1, servers.central.grantCount("convenio"));

        servers.central.revokeAllTokens();
        // The call still succeeds after revocation: the refused request is retried with a newly
        // granted token, giving the second grant.
        assertTrue(service.listUfsWithOffer().execute().isSuccessful());
        assertEquals(grants + 2, servers.central.grantCount("convenio"));
    }

    @Test
    public void keepsATokenPerScopeAndReplacesAnExpiredOne() throws Exception {
        int grants = servers.central.grantCount("cna");
        assertTrue(CentralServiceHelper.createService(app, CNAService.class).getPhoto(123456).execute().isSuccessful());
        assertTrue(CentralServiceHelper.createService(app, ConvenioService.class).listUfsWithOffer().execute().isSuccessful());
        // The "convenio" call in between adds no "cna" grant, so the scopes hold separate tokens.
        assertEquals(grants + 1, servers.central.grantCount("cna"));

        TokenResult token = TokenResult.getStoredToken(app, "cna");
        // Backdating the stored token by one second makes it count as expired, so the next call
        // fetches a new one without first being refused.
        token.ExpireDate = new Date(System.currentTimeMillis() - 1000);
        token.saveToken(app, "cna");
        assertTrue(CentralServiceHelper.createService(app, CNAService.class).getPhoto(123456).execute().isSuccessful());
        assertEquals(grants + 2, servers.central.grantCount("cna"));
    }

    @Test
    public void aTokenRequestAnsweredWithAnErrorFailsTheCall() throws Exception {
        // Token requests now go to a path that answers with an error.
        tokenRequestsTo(servers.portalUrl() + "/nowhere/");
        try {
            CentralServiceHelper.createService(app, ConvenioService.class).listUfsWithOffer().execute();
            fail();
        } catch (IOException e) {
        }
    }

    @Test
    public void offersAndCardsFromTheServiceSerialize() throws Exception {
        ConvenioService service = CentralServiceHelper.createService(app, ConvenioService.class);
        // Writing to a throwaway stream is enough, because any field that is not serializable
        // throws and fails the test.
        ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream());
        out.writeObject(service.getOffer(102, "").execute().body());
        // The body's list is copied into an ArrayList so that only the cards themselves are
        // tested.
        out.writeObject(new ArrayList<>(service.listNewOffers(6, 0).execute().body()));
    }
}
