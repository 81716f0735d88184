package stubs;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * XML replies of the replacement services: elements with "cohse:"-prefixed names and attributes.
 */
class Replies {

    private StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    private String root;

    Replies(String root) {
        this.root = root;
        xml.append("<cohse:").append(root).append(" xmlns:cohse=\"urn:cohse\">\n");
    }

    /** Adds an empty element with the given attribute name/value pairs. */
    Replies add(String element, String... attributes) {
        xml.append("  <cohse:").append(element);
        for (int i = 0; i + 1 < attributes.length; i += 2)
            xml.append(" cohse:").append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
        xml.append("/>\n");
        return this;
    }

    void send(HttpServletResponse res) throws IOException {
        res.setContentType("text/xml; charset=UTF-8");
        res.getWriter().print(xml + "</cohse:" + root + ">\n");
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
