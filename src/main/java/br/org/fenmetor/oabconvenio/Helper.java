package br.org.fenmetor.oabconvenio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;

/**
 * Small shared tasks: the preferences file name, connection check, images and text formats.
 */
public class Helper {

    /**
     * Set by the splash screen, sent to the service as the app's bundle.
     */
    static String packageName;

    static final Map<String, String> UFS = new HashMap<>();

    static {
        String[] ufs = {"AC", "Acre", "AL", "Alagoas", "AP", "Amapa", "AM", "Amazonas", "BA", "Bahia",
                "CE", "Ceara", "DF", "Distrito Federal", "ES", "Espirito Santo", "GO", "Goias",
                "MA", "Maranhao", "MT", "Mato Grosso", "MS", "Mato Grosso do Sul", "MG", "Minas Gerais",
                "PA", "Para", "PB", "Paraiba", "PR", "Parana", "PE", "Pernambuco", "PI", "Piaui",
                "RJ", "Rio de Janeiro", "RN", "Rio Grande do Norte", "RS", "Rio Grande do Sul",
                "RO", "Rondonia", "RR", "Roraima", "SC", "Santa Catarina", "SP", "Sao Paulo",
                "SE", "Sergipe", "TO", "Tocantins"};
        for (int i = 0; i < ufs.length; i += 2) {
            UFS.put(ufs[i + 1].toLowerCase(), ufs[i]);
        }
    }

    /**
     * The app's name, which is also the name of its preferences file.
     */
    public static String getAppName(Context ctx) {
        return ctx.getString(R.string.app_name);
    }

    public static void setPackageName(String name) {
        packageName = name;
    }

    public static String getPackageName() {
        return packageName;
    }

    /**
     * With showMessage a toast tells the user when there is no connection.
     */
    public static boolean hasInternetConnection(Context ctx, boolean showMessage) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();

        if (!connected && showMessage)
            Toast.makeText(ctx, "Sem conexão com a internet!", Toast.LENGTH_SHORT).show();

        return connected;
    }

    /**
     * Null when there is no photo.
     */
    public static Bitmap getPhoto(String base64) {
        if (base64 == null || base64.length() == 0)
            return null;

        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Downloads on the calling thread. Null when the image can't be had.
     */
    public static Bitmap getBitmapFromURL(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream input = conn.getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Gives a list inside a scrolling view the height of all its rows, so it does not scroll
     * itself.
     */
    public static void setListViewHeightBasedOnItems(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null)
            return;

        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += item.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Numbers come with the country code, e.g. 5511987654321 shows as (11) 98765-4321. A number too
     * short for a area code is returned as it came.
     */
    public static String FormatStringAsPhoneNumber(String number) {
        String digits = number.replaceAll("\\D+", "");
        if (digits.startsWith("55") && digits.length() > 11)
            digits = digits.substring(2);

        if (digits.length() < 10)
            return number;

        return String.format("(%s) %s-%s", digits.substring(0, 2),
                digits.substring(2, digits.length() - 4), digits.substring(digits.length() - 4));
    }

    /**
     * The state's abbreviation from its name as the geocoder gives it ("São Paulo", "State of São
     * Paulo"), or "" for an unknown name.
     */
    public static String getSiglaUf(String stateName) {
        if (stateName == null)
            return "";

        String name = Normalizer.normalize(stateName.trim(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase()
                .replaceFirst("^(state of|estado d[eoa]) ", "");

        if (name.length() == 2 && UFS.containsValue(name.toUpperCase()))
            return name.toUpperCase();

        String sigla = UFS.get(name);
        return sigla != null ? sigla : "";
    }
}
