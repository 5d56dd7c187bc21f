package man.appworld;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * One page of a site, fetched over HTTP with the app's headers and the host's cookie. In the app the
 * "Web" forms let a browser engine run the page's scripts; that engine is a renderer that isn't rebuilt
 * here, so they fetch the page the same way.
 */
public class HtmlSource {

    private final String url;
    private final String referer;
    int timeout = 60000;

    public HtmlSource(String url) {
        this(url, "");
    }

    public HtmlSource(String url, String referer) {
        this.url = url;
        this.referer = referer;
    }

    /** A page that can't be fetched throws UncheckedIOException. */
    private Connection.Response execute() {
        String host = AppCommon.getHost(url, "");
        Connection connection = Jsoup.connect(url).ignoreContentType(true).maxBodySize(0).timeout(timeout)
                .userAgent(AppCommon.USER_AGENTS.getOrDefault(host, AppCommon.USER_AGENT))
                .header("Accept", AppCommon.HTTP_ACCEPT)
                .header("Accept-Language", AppCommon.HTTP_ACCEPT_LANGUAGE)
                .cookies(AppCommon.parseCookie(AppCommon.cookieShare.get(host)));
        if (!AppCommon.isEmpty(AppCommon.HOST_X_REQUEST)) connection.header("X-Requested-With", AppCommon.HOST_X_REQUEST);
        if (!AppCommon.isEmpty(referer)) connection.referrer(referer);
        Connection.Response response;
        try {
            response = connection.execute();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (!response.cookies().isEmpty()) {
            Map<String, String> cookies = AppCommon.parseCookie(AppCommon.cookieShare.get(host));
            cookies.putAll(response.cookies());
            AppCommon.cookieShare.put(host, AppCommon.joinCookie(cookies));
        }
        return response;
    }

    private Document parse() {
        try {
            return execute().parse();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Document getDocumentViaServer() {
        return parse();
    }

    public Document getWebDocument() {
        return parse();
    }

    /** The attributes name the lazy-load values that the browser engine waits for. */
    public Document getWebDocument(String attributes) {
        return parse();
    }

    /** The body as text, such as a JSON answer. */
    public String getHtmlContent() {
        return execute().body();
    }

    /** The src of the page's images joined by ";". */
    public String getWebTemplateString() {
        List<String> sources = new ArrayList<>();
        for (Element image : getWebDocument().getElementsByTag("img")) {
            if (!image.attr("src").isEmpty()) sources.add(image.attr("src"));
        }
        return String.join(";", sources);
    }
}
