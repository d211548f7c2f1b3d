// Stand-in for the central service: a small working replacement for local runs and tests.
package standin;

import static standin.StandInServers.*;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.util.*;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

public class CentralService implements HttpHandler {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private static final List<String> SCOPES = Arrays.asList("convenio", "cna", "gcm");
    private static final Gson OUT = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    // What the data file holds.
    static class Data { Client client; List<Uf> ufs; List<City> cities; List<Cat> categories; List<Parc> partners; List<User> users; List<Offer> offers; }
    static class Client { String id, secret; int expiresIn; }
    static class Uf { String sigl, nome; }
    static class City { int id; String nome, uf; double lat, lon; }
    static class Cat { int id; String nome; }
    static class Parc { int id; String nome; }
    static class User { Integer IdenUsur; String TipoUsur, EmalUsur, TelfUsur, DataUltiAces; List<Integer> Favorites; Integer IdenMembro, IdtAdvo; }
    static class Offer { int id, parc, cate, img, cover; Integer dest; String date, desc, info, obse; boolean feat; List<Prod> prods; }
    static class Prod { int id; String info, link; boolean file; List<Unit> units; }
    static class Unit { int id, city; String tel, desc, logr, bair; double lat, lon; }

    private final Data data;
    private final Map<Integer, City> cities = new HashMap<>();
    private final Map<Integer, Cat> cats = new HashMap<>();
    private final Map<Integer, Parc> parcs = new HashMap<>();
    private final Map<Integer, Offer> offers = new HashMap<>();
    private final List<Offer> newest;
    private final Set<Integer> imageIds = new HashSet<>();

    // State, from the start of each server.
    private final Map<String, String> tokenScope = new HashMap<>();
    private final Map<String, Long> tokenEnd = new HashMap<>();
    private final Map<String, Integer> grants = new HashMap<>();
    private final Map<Integer, Integer> accesses = new HashMap<>();
    private final List<Map<String, String>> devices = new ArrayList<>();
    private final Set<Integer> withoutPhoto = new HashSet<>();

    public CentralService() {
        data = new Gson().fromJson(readData(), Data.class);
        for (City c : data.cities) cities.put(c.id, c);
        for (Cat c : data.categories) cats.put(c.id, c);
        for (Parc p : data.partners) parcs.put(p.id, p);
        for (Offer o : data.offers) {
            offers.put(o.id, o);
            imageIds.add(o.img);
            imageIds.add(o.cover);
            if (o.dest != null) imageIds.add(o.dest);
        }
        newest = new ArrayList<>(data.offers);
        newest.sort((a, b) -> a.date.equals(b.date) ? b.id - a.id : b.date.compareTo(a.date));
    }

    public synchronized int grantCount(String scope) {
        return grants.getOrDefault(scope, 0);
    }

    public synchronized void revokeAllTokens() {
        tokenScope.clear();
        tokenEnd.clear();
    }

    public synchronized int accessCount(int idenOfer) {
        return accesses.getOrDefault(idenOfer, 0);
    }

    public synchronized List<Map<String, String>> devices() {
        return new ArrayList<>(devices);
    }

    /** The lawyer's photo is taken away; the photo route then answers a null body. */
    public synchronized void removePhoto(int idtAdvo) {
        withoutPhoto.add(idtAdvo);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring("/centralservice/".length());
            String method = ex.getRequestMethod();
            Map<String, String> p = params(ex);
            if (path.equals("connect/token") || path.equals("connect/token/")) {
                if (!method.equals("POST")) throw fail(404, "not found");
                sendJson(ex, 200, token(p));
                return;
            }
            if (method.equals("GET") && path.equals("api/convenio/img")) {
                int id = num(p, "idenOferImag");
                if (!imageIds.contains(id)) throw fail(404, "unknown image");
                send(ex, 200, "image/png", png(id, 120, 80));
                return;
            }
            String[] parts = path.split("/", -1);
            if (parts.length != 3 || !parts[0].equals("api") || !SCOPES.contains(parts[1]))
                throw fail(404, "not found");
            checkToken(bearer(ex), parts[1]);
            String json = route(method + " " + parts[1] + "/" + parts[2], p);
            if (json == null) send(ex, 200, null, null);
            else sendJson(ex, 200, json);
        } catch (HttpError e) {
            sendJson(ex, e.code, errorJson(e.getMessage()));
        }
    }

    private synchronized String token(Map<String, String> p) {
        if (!data.client.id.equals(p.get("client_id")) || !data.client.secret.equals(p.get("client_secret")))
            throw fail(401, "invalid_client");
        if (!"client_credentials".equals(p.get("grant_type")))
            throw fail(400, "unsupported_grant_type");
        String scope = p.get("scope");
        if (!SCOPES.contains(scope))
            throw fail(400, "invalid_scope");
        String t = randomToken();
        tokenScope.put(t, scope);
        tokenEnd.put(t, System.currentTimeMillis() + data.client.expiresIn * 1000L);
        grants.put(scope, grantCount(scope) + 1);
        return OUT.toJson(map("access_token", t, "expires_in", data.client.expiresIn, "token_type", "Bearer"));
    }

    private synchronized void checkToken(String token, String scope) {
        Long end = token == null ? null : tokenEnd.get(token);
        if (end == null || end <= System.currentTimeMillis() || !scope.equals(tokenScope.get(token)))
            throw fail(401, "invalid_token");
    }

    /** Answers one authorised route; null means 200 with an empty body. */
    private synchronized String route(String key, Map<String, String> p) throws IOException {
        Object r;
        switch (key) {
            case "GET convenio/new-offers":
                r = cards(page(newest, p));
                break;
            case "GET convenio/new-offers-uf":
                r = cards(page(inUf(newest, str(p, "siglUf")), p));
                break;
            case "GET convenio/featured-offers":
                r = cards(page(filter(newest, o -> o.feat), p));
                break;
            case "GET convenio/featured-offers-uf":
                r = cards(page(inUf(filter(newest, o -> o.feat), str(p, "siglUf")), p));
                break;
            case "GET convenio/search-offer": {
                String text = fold(p.getOrDefault("text", "").trim());
                r = cards(page(filter(newest, o -> fold(o.desc + "\n" + parcs.get(o.parc).nome + "\n" + cats.get(o.cate).nome
                        + "\n" + o.info.replaceAll("<[^>]*>", " ")).contains(text)), p));
                break;
            }
            case "GET convenio/offers-category": {
                Set<Integer> ids = new HashSet<>();
                for (String s : str(p, "categories").split(","))
                    if (!s.trim().isEmpty()) ids.add(toInt(s, "categories"));
                r = cards(page(filter(newest, o -> ids.contains(o.cate)), p));
                break;
            }
            case "GET convenio/mobi-offers-distance":
                r = cards(nearby(p));
                break;
            case "GET convenio/categories-used": {
                Map<String, Object> m = new TreeMap<>();
                for (Offer o : newest) m.put(fold(cats.get(o.cate).nome), map("IdenCate", o.cate, "NomeCate", cats.get(o.cate).nome));
                r = new ArrayList<>(m.values());
                break;
            }
            case "GET convenio/ufs-with-offer": {
                Map<String, Object> m = new TreeMap<>();
                for (Uf u : data.ufs) if (!inUf(newest, u.sigl).isEmpty()) m.put(fold(u.nome), map("SiglUF", u.sigl, "NomeUF", u.nome));
                r = new ArrayList<>(m.values());
                break;
            }
            case "GET convenio/user-adv":
                r = user(num(p, "idtAdvo"), true);
                break;
            case "POST convenio/update-personal-data-adv": {
                int idt = num(p, "IdtAdvo");
                String email = str(p, "Email"), phone = str(p, "Telefone");
                User u = user(idt, true);
                u.EmalUsur = email;
                u.TelfUsur = phone;
                r = null;
                break;
            }
            case "GET convenio/mobi-offer":
                r = detail(offer(num(p, "idenOfer")));
                break;
            case "GET convenio/offer-by-user": {
                List<Offer> l = new ArrayList<>();
                for (Integer id : user(num(p, "idenUsur"), false).Favorites) if (offers.containsKey(id)) l.add(offers.get(id));
                r = cards(l);
                break;
            }
            case "GET convenio/offer-ids-by-user":
                r = user(num(p, "idenUsur"), false).Favorites;
                break;
            case "POST convenio/add-user-offer":
            case "POST convenio/del-user-offer": {
                int ofer = num(p, "IdenOfer"), usur = num(p, "IdenUsur");
                User u = user(usur, false);
                offer(ofer);
                u.Favorites.remove(Integer.valueOf(ofer));
                if (key.endsWith("add-user-offer")) u.Favorites.add(ofer);
                r = null;
                break;
            }
            case "POST convenio/add-access-offer": {
                int ofer = num(p, "IdenOfer");
                offer(ofer);
                accesses.put(ofer, accessCount(ofer) + 1);
                r = null;
                break;
            }
            case "GET cna/photo": {
                int id = num(p, "id");
                user(id, true);
                if (withoutPhoto.contains(id)) return "null";
                r = map("idtAdvo", id, "base64String", Base64.getEncoder().encodeToString(png(id, 96, 96)));
                break;
            }
            case "POST gcm/add-device": {
                Map<String, String> d = new LinkedHashMap<>();
                for (String k : Arrays.asList("BundApli", "SiOpBund", "ToknDisp", "PropDisp", "CanaDisp")) d.put(k, p.get(k));
                devices.add(d);
                r = null;
                break;
            }
            default:
                throw fail(404, "not found");
        }
        return r == null ? null : OUT.toJson(r);
    }

    private Offer offer(int id) {
        Offer o = offers.get(id);
        if (o == null) throw fail(404, "unknown offer");
        return o;
    }

    private User user(int idenUsur, boolean byIdtAdvo) {
        for (User u : data.users) if ((byIdtAdvo ? u.IdtAdvo : u.IdenUsur) == idenUsur) return u;
        throw fail(404, "unknown user");
    }

    private static List<Unit> units(Offer o) {
        List<Unit> l = new ArrayList<>();
        for (Prod p : o.prods) l.addAll(p.units);
        return l;
    }

    private static List<Offer> filter(List<Offer> in, Predicate<Offer> keep) {
        List<Offer> l = new ArrayList<>();
        for (Offer o : in) if (keep.test(o)) l.add(o);
        return l;
    }

    private List<Offer> inUf(List<Offer> in, String uf) {
        return filter(in, o -> units(o).stream().anyMatch(u -> cities.get(u.city).uf.equalsIgnoreCase(uf)));
    }

    private static List<Offer> page(List<Offer> l, Map<String, String> p) {
        return slice(l, num(p, "skip"), num(p, "take"));
    }

    private static List<Offer> slice(List<Offer> l, int skip, int take) {
        if (skip < 0 || take < 0) throw fail(400, "invalid paging");
        int from = Math.min(skip, l.size());
        return l.subList(from, Math.min(l.size(), from + take));
    }

    private List<Offer> nearby(Map<String, String> p) {
        int take = num(p, "take"), page = num(p, "page"), max = num(p, "distanceInMeters");
        double lat = dbl(p, "latitude"), lon = dbl(p, "longitude");
        if (page < 1) throw fail(400, "invalid page");
        Map<Offer, Double> dist = new HashMap<>();
        for (Offer o : newest) {
            double best = Double.MAX_VALUE;
            for (Unit u : units(o)) best = Math.min(best, meters(lat, lon, u.lat, u.lon));
            if (best <= max) dist.put(o, best);
        }
        List<Offer> l = new ArrayList<>(dist.keySet());
        l.sort((a, b) -> dist.get(a).equals(dist.get(b)) ? a.id - b.id : Double.compare(dist.get(a), dist.get(b)));
        return slice(l, (page - 1) * take, take);
    }

    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private List<Object> cards(List<Offer> l) {
        List<Object> out = new ArrayList<>();
        for (Offer o : l) {
            List<Object> places = new ArrayList<>();
            for (Unit u : units(o)) places.add(map("Latitude", String.valueOf(u.lat), "Longitude", String.valueOf(u.lon)));
            out.add(map("IdenOfer", o.id, "IdenOferImag", o.img, "DescBrev", o.desc, "DescBrevFriendly", slug(o.desc),
                    "NomeParc", parcs.get(o.parc).nome, "IdenCate", o.cate, "NomeCate", cats.get(o.cate).nome, "Places", places));
        }
        return out;
    }

    private Map<String, Object> detail(Offer o) {
        List<Object> imgs = new ArrayList<>();
        Object[][] all = {{o.img, "thho"}, {o.cover, "inte"}, {o.dest, "dest"}};
        for (Object[] i : all)
            if (i[0] != null)
                imgs.add(map("IdenOferImag", i[0], "TipoImag", i[1], "ImagOfer", null));
        List<Object> prods = new ArrayList<>();
        for (Prod pr : o.prods) {
            List<Object> locs = new ArrayList<>();
            for (Unit u : pr.units)
                locs.add(map("IdenLoca", u.id, "CodiCidd", u.city, "NumrTele", u.tel, "NomeCidd", cities.get(u.city).nome,
                        "DescLoca", u.desc, "LogrLoca", u.logr, "BairLoca", u.bair, "Latitude", u.lat, "Longitude", u.lon));
            prods.add(map("IdenProd", pr.id, "InfoBene", pr.info, "HasFile", pr.file, "LinkBene", pr.link, "Localizacoes", locs));
        }
        return map("IdenOfer", o.id, "IdenOferImagInternalCover", o.cover, "DescBrev", o.desc, "DescBrevFriendly", slug(o.desc),
                "Parceiro", map("IdenParc", o.parc, "NomeParc", parcs.get(o.parc).nome),
                "InfoGerl", o.info, "Obse", o.obse, "Imagens", imgs, "Produtos", prods);
    }

    /** A solid-colour PNG whose colour is computed from the given number. */
    static byte[] png(int n, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color((int) ((n * 2654435761L) & 0xFFFFFF)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    static String slug(String s) {
        return fold(s).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String str(Map<String, String> p, String k) {
        String v = p.get(k);
        if (v == null) throw fail(400, "missing " + k);
        return v;
    }

    private static int num(Map<String, String> p, String k) {
        return toInt(str(p, k), k);
    }

    private static int toInt(String v, String k) {
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { throw fail(400, "invalid " + k); }
    }

    private static double dbl(Map<String, String> p, String k) {
        try { return Double.parseDouble(str(p, k).trim()); } catch (NumberFormatException e) { throw fail(400, "invalid " + k); }
    }
}
