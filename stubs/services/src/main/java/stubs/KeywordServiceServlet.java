package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * REPLACEMENT for the outside keyword service that OntokService calls. It answers
 * <code>?svc=UrlInfo&amp;key=..&amp;url=..</code> with
 * <code>&lt;URLInfo&gt;&lt;Keywords&gt;&lt;Keyword kw=".."/&gt;..</code>: the words that stand out in
 * the page at that URL, the most frequent first, leaving out common words.
 */
public class KeywordServiceServlet extends HttpServlet {

    private static final int KEYWORDS = 5;
    private static final Pattern WORD = Pattern.compile("[a-z]{4,}");
    private static final Set<String> COMMON = new HashSet<String>(Arrays.asList(
            "this", "that", "with", "from", "have", "which", "their", "there", "these", "those", "they", "them",
            "were", "been", "into", "also", "than", "then", "when", "what", "where", "more", "most", "some",
            "such", "only", "other", "about", "over", "each", "many", "much", "very", "will", "would", "could",
            "should", "through", "your", "here", "page", "html", "http", "body", "head", "title"));

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String url = req.getParameter("url");
        String key = req.getParameter("key");
        if (!"UrlInfo".equals(req.getParameter("svc")) || key == null || key.isEmpty() || url == null) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "svc=UrlInfo, key and url are required");
            return;
        }
        String text;
        try {
            URLConnection con = new URL(url).openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            try (InputStream in = con.getInputStream()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, "cannot read " + url);
            return;
        }
        text = text.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ").toLowerCase();

        Map<String, Integer> counts = new TreeMap<String, Integer>();
        Matcher m = WORD.matcher(text);
        while (m.find())
            if (!COMMON.contains(m.group()))
                counts.merge(m.group(), 1, Integer::sum);

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<URLInfo url=\"")
                .append(Replies.escape(url)).append("\">\n  <Keywords>\n");
        counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(KEYWORDS)
                .forEach(e -> xml.append("    <Keyword kw=\"").append(e.getKey()).append("\"/>\n"));
        xml.append("  </Keywords>\n</URLInfo>\n");
        res.setContentType("text/xml; charset=UTF-8");
        res.getWriter().print(xml);
    }
}
