/*
 * A WebView that every constructor sets up the same way, with JavaScript on, a single-column
 * layout and no scroll container, and that shows HTML fragments inside a fixed page template.
 */
package br.org.fenmetor.oabconvenio.customViews;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class AutoHeightWebView extends WebView {
    public AutoHeightWebView(Context context) {
        super(context);
        init();
    }

    public AutoHeightWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoHeightWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AutoHeightWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Shared by all four constructors; JavaScript has to be on for the template's measureHeight
     * script to run.
     */
    private void init()
    {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        setScrollContainer(false);
    }

    /**
     * Wraps the fragment in a page that forces one font and size on every element and a grey
     * colour on all but links, then appends a measureHeight function that passes the body's height
     * to a JavaScript object named OABConvenio.
     */
    String getHtmlPageForHtml(String html)
    {
        return String.format(
                "<html lang=\"pt-br\"><head>" +
                        "<meta charset=\"utf-8\"/>" +
                        "<style>*{ font-family: -apple-system, HelveticaNeue !important; font-size: 11pt !important; } " +
                        "*:not(a){ color: #606060 !important; }" +
                        "</style>" +
                        "</head>" +
                        "<body>%s " +
                        "<script>function measureHeight(){ OABConvenio.receiveValue(document.body.getBoundingClientRect().height); }</script>" +
                        "</body></html>", html);
    }

    public void loadHtmlString(String html)
    {
        String webViewHtml = getHtmlPageForHtml(html);

        // Empty base and history URLs; the page is handed over as UTF-8 text/html.
        loadDataWithBaseURL("", webViewHtml, "text/html", "UTF-8", "");
    }
}
