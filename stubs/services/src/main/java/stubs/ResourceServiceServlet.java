package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * REPLACEMENT for the outside resource service. Its components (some not READY) and the
 * annotations they hold come from a tab-separated data file. It answers
 * <code>?service=components</code>, and <code>?service=annotations</code> with the resources that
 * the named components annotate with a concept: an annotation names its concept by URI, or by
 * label for concepts that have no fixed URI. A resource URL starting with "/" is on this server.
 */
public class ResourceServiceServlet extends HttpServlet {

    // component rows: name, status; annotation rows: component, concept, url, description, source, type
    private List<String[]> components = new ArrayList<String[]>();
    private List<String[]> annotations = new ArrayList<String[]>();

    @Override
    public void init() throws ServletException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                getServletContext().getResourceAsStream(getInitParameter("data")), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null;) {
                String[] row = line.split("\t");
                if (row[0].equals("component"))
                    components.add(Arrays.copyOfRange(row, 1, 3));
                else if (row[0].equals("annotation"))
                    annotations.add(Arrays.copyOfRange(row, 1, 7));
            }
        } catch (Exception e) {
            throw new ServletException("cannot read resource data", e);
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String service = String.valueOf(req.getParameter("service"));
        if (service.equals("components")) {
            Replies reply = new Replies("components");
            for (String[] c : components)
                reply.add("component", "name", c[0], "status", c[1]);
            reply.send(res);
        } else if (service.equals("annotations")) {
            List<String> wanted = Arrays.asList(String.valueOf(req.getParameter("components")).split(","));
            String concept = String.valueOf(req.getParameter("concept"));
            String label = String.valueOf(req.getParameter("label"));
            String server = req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort();
            Replies reply = new Replies("annotations");
            for (String[] a : annotations)
                if (wanted.contains(a[0]) && (a[1].equals(concept) || a[1].equalsIgnoreCase(label)))
                    reply.add("annotation", "url", a[2].startsWith("/") ? server + a[2] : a[2], "description", a[3],
                            "source", a[4], "type", a[5], "concept", concept,
                            "ontology", String.valueOf(req.getParameter("ontology")));
            reply.send(res);
        } else {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "unknown service: " + service);
        }
    }
}
