/*
 * Saves a user, a photo, a token and a category list, then drops the in-memory copies and reads
 * each value back, so the checks prove each value was persisted. SessionHelper.clear must then
 * leave every value empty.
 */
package br.org.fenmetor.oabconvenio;

import br.org.fenmetor.oabconvenio.to.TOCategoria;
import br.org.fenmetor.oabconvenio.to.TOFoto;
import br.org.fenmetor.oabconvenio.to.TokenResult;
import br.org.fenmetor.oabconvenio.to.UserInfoResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class StorageTest extends AppTestCase {

    /**
     * The list holds one category with id 7. IdenCate holds it as a Short, which is why the check
     * below compares with (short) 7.
     */
    static List<TOCategoria> categories() {
        TOCategoria c = new TOCategoria();
        c.IdenCate = 7;
        c.NomeCate = "Gastronomia";
        return new ArrayList<>(Arrays.asList(c));
    }

    @Test
    public void savedValuesOutliveStaticCopiesAndClearLeavesNone() throws Exception {
        // The name, CPF and ids 123456 and 77 asserted later come from the user logIn stores, not
        // from this test.
        UserInfoResult user = logIn();
        user.Favorites.add(103);
        user.lastLatitude = -23.5505;
        user.lastLongitude = -46.6333;
        user.Uf = "SP";
        user.save(app);
        TOFoto photo = new TOFoto();
        photo.IdtAdvo = 123456;
        photo.Base64String = "iVBORw0KGgo=";
        photo.save(app);
        TokenResult token = new TokenResult();
        token.AccessToken = "abc";
        token.ExpiresIn = 3600;
        token.TokenType = "Bearer";
        // The time is rounded down to whole seconds before one hour is added: 1700000000123 ms
        // becomes 1700000000000 and then 1700003600000. The later equality check would therefore
        // fail if storage lost sub-second precision and the milliseconds were not already zero.
        token.ExpireDate = new Date(System.currentTimeMillis() / 1000 * 1000 + 3600000);
        token.saveToken(app, "convenio");
        CacheHelper.saveCategoriesList(app, categories());

        // Discards in-memory copies, so the reads below must come from what was stored.
        dropStaticCopies();
        UserInfoResult u = UserInfoResult.get(app);
        assertEquals("Ana Souza", u.Nome);
        assertEquals("12345678909", u.CPF);
        assertEquals(Integer.valueOf(123456), u.IdtAdvo);
        assertEquals(Integer.valueOf(77), u.IdenUsur);
        assertEquals(Arrays.asList(103), u.Favorites);
        assertEquals("SP", u.Uf);
        // Delta 0: the stored longitude must come back exactly.
        assertEquals(-46.6333, UserInfoResult.getLocation(app).getLongitude(), 0);
        assertEquals(Integer.valueOf(123456), TOFoto.get(app).IdtAdvo);
        assertEquals("iVBORw0KGgo=", TOFoto.get(app).Base64String);
        TokenResult t = TokenResult.getStoredToken(app, "convenio");
        assertEquals("abc", t.AccessToken);
        assertEquals(token.ExpireDate, t.ExpireDate);
        assertFalse(t.isExpired());
        // Tokens are kept per name, so the token saved as convenio does not appear under cna.
        assertNull(TokenResult.getStoredToken(app, "cna"));
        assertEquals("Gastronomia", CacheHelper.getCategoriesList(app).get(0).NomeCate);
        assertEquals(Short.valueOf((short) 7), CacheHelper.getCategoriesList(app).get(0).IdenCate);
        assertTrue(SessionHelper.isLogged(app));

        SessionHelper.clear(app);
        // The first pass reads right after clear, and the second after static copies are dropped
        // again, so neither memory nor storage may keep data.
        for (int pass = 0; pass < 2; pass++) {
            assertNull(UserInfoResult.get(app).Nome);
            assertNull(UserInfoResult.get(app).IdenUsur);
            // get still returns an object after clear, with null fields and an empty, non-null
            // Favorites list.
            assertTrue(UserInfoResult.get(app).Favorites.isEmpty());
            assertNull(TOFoto.get(app).Base64String);
            assertFalse(SessionHelper.isLogged(app));
            assertNull(CacheHelper.getCategoriesList(app));
            assertNull(CacheHelper.getFromCache(app, "userInfo", UserInfoResult.class));
            assertNull(CacheHelper.getFromCache(app, "photo", TOFoto.class));
            dropStaticCopies();
        }
    }
}
