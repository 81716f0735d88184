package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.vocabulary.OWL;
import org.apache.jena.vocabulary.RDF;
import org.apache.jena.vocabulary.RDFS;
import org.apache.jena.vocabulary.SKOS;

/**
 * REPLACEMENT for the outside knowledge service. It holds knowledge resources (OWL and SKOS in
 * RDF/XML, SKOS in N-Triples), each under its URL as context, and answers the queries of
 * KnowledgeService and KnowledgeServiceOntology: <code>?service=...&amp;context=...&amp;arg=...</code>
 * with XML. Concepts are OWL classes and SKOS concepts; labels are matched without regard to case.
 * A sample resource shipped with it is loaded at start.
 */
public class KnowledgeServiceServlet extends HttpServlet {

    private static final List<Property> LABELS = Arrays.asList(SKOS.prefLabel, RDFS.label, SKOS.altLabel);
    private static final List<Property> DOCUMENTATION = Arrays.asList(SKOS.definition, RDFS.comment, SKOS.scopeNote);
    private static final List<Property> NOT_LINKS = Arrays.asList(RDF.type, RDFS.subClassOf, OWL.equivalentClass, OWL.disjointWith);

    private Map<String, Model> resources = new LinkedHashMap<String, Model>();

    @Override
    public void init() throws ServletException {
        String context = getInitParameter("sample-context");
        InputStream in = getServletContext().getResourceAsStream(getInitParameter("sample-file"));
        if (context == null || in == null)
            throw new ServletException("sample knowledge resource not found");
        Model model = ModelFactory.createDefaultModel();
        RDFDataMgr.read(model, in, context, Lang.RDFXML);
        resources.put(context, model);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String service = String.valueOf(req.getParameter("service"));
        String context = req.getParameter("context");
        String arg = req.getParameter("arg");

        if (service.equals("contexts")) {
            Replies reply = new Replies("contexts");
            for (String uri : contexts())
                reply.add("context", "uri", uri);
            reply.send(res);
        } else if (service.equals("load")) {
            try {
                load(context, arg);
                new Replies("load").add("loaded", "uri", context).send(res);
            } catch (Exception e) {
                res.sendError(HttpServletResponse.SC_BAD_REQUEST, "cannot load " + context + ": " + e.getMessage());
            }
        } else {
            Model model = model(context);
            if (model == null)
                res.sendError(HttpServletResponse.SC_NOT_FOUND, "unknown knowledge resource: " + context);
            else if (!answer(service, model, arg, res))
                res.sendError(HttpServletResponse.SC_BAD_REQUEST, "unknown service: " + service);
        }
    }

    private synchronized List<String> contexts() {
        return new ArrayList<String>(resources.keySet());
    }

    private synchronized Model model(String context) {
        return resources.get(context);
    }

    /** Type "skos.ntriples" is read as N-Triples, "owl" and "skos" as RDF/XML. */
    private void load(String url, String type) {
        Model model = ModelFactory.createDefaultModel();
        RDFDataMgr.read(model, url, "skos.ntriples".equals(type) ? Lang.NTRIPLES : Lang.RDFXML);
        synchronized (this) {
            resources.put(url, model);
        }
    }

    private boolean answer(String service, Model m, String arg, HttpServletResponse res) throws IOException {
        Replies reply = new Replies(service);
        if (service.equals("keywords")) {
            List<String> keys = new ArrayList<String>();
            for (Resource c : concepts(m))
                if (superConcepts(m, c).isEmpty())
                    keys.add(label(c));
            reply.add("keywords", "keys", String.join(",", keys));
        } else if (service.equals("rootProperties")) {
            Set<Resource> properties = properties(m);
            for (Resource p : properties)
                if (!m.listObjectsOfProperty(p, RDFS.subPropertyOf).toSet().stream().anyMatch(properties::contains))
                    reply.add("property", "property", p.getURI());
        } else if (service.equals("subProperties")) {
            for (Resource p : m.listSubjectsWithProperty(RDFS.subPropertyOf, m.createResource(arg)).toList())
                if (p.isURIResource())
                    reply.add("property", "property", p.getURI());
        } else if (service.equals("preferredPropertyLabel") || service.equals("preferredConceptLabel")) {
            reply.add("term", "term", label(m.createResource(arg)));
        } else if (service.equals("allTerms")) {
            Set<String> terms = new LinkedHashSet<String>();
            for (Resource c : concepts(m))
                terms.addAll(labels(c));
            for (String term : terms)
                reply.add("term", "term", term);
        } else if (service.equals("labelledConcepts")) {
            for (Resource c : concepts(m))
                if (labels(c).stream().anyMatch(l -> l.equalsIgnoreCase(arg)))
                    reply.add("concept", "concept", c.getURI());
        } else if (service.equals("conceptDocumentation")) {
            String doc = firstLiteral(m.createResource(arg), DOCUMENTATION);
            if (doc != null)
                reply.add("documentation", "content", doc);
        } else if (service.equals("superConcepts")) {
            for (Resource c : superConcepts(m, m.createResource(arg)))
                reply.add("concept", "concept", c.getURI());
        } else if (service.equals("linkedConcepts")) {
            String[] parts = arg.split(",", 2);
            for (Resource c : linkedConcepts(m, m.createResource(parts[0]), m.createProperty(parts[1])))
                reply.add("concept", "concept", c.getURI());
        } else {
            return false;
        }
        reply.send(res);
        return true;
    }

    private Set<Resource> concepts(Model m) {
        Set<Resource> concepts = new LinkedHashSet<Resource>();
        concepts.addAll(m.listSubjectsWithProperty(RDF.type, OWL.Class).toList());
        concepts.addAll(m.listSubjectsWithProperty(RDF.type, SKOS.Concept).toList());
        concepts.removeIf(c -> !c.isURIResource());
        return concepts;
    }

    /** Object properties, and any other property that links one concept to another. */
    private Set<Resource> properties(Model m) {
        Set<Resource> properties = new LinkedHashSet<Resource>(m.listSubjectsWithProperty(RDF.type, OWL.ObjectProperty).toList());
        Set<Resource> concepts = concepts(m);
        for (Statement s : m.listStatements().toList())
            if (concepts.contains(s.getSubject()) && concepts.contains(s.getObject()) && !NOT_LINKS.contains(s.getPredicate()))
                properties.add(s.getPredicate());
        properties.removeIf(p -> !p.isURIResource());
        return properties;
    }

    private List<Resource> superConcepts(Model m, Resource c) {
        List<Resource> supers = new ArrayList<Resource>();
        for (Property p : Arrays.asList(RDFS.subClassOf, SKOS.broader))
            for (RDFNode o : m.listObjectsOfProperty(c, p).toList())
                if (o.isURIResource())
                    supers.add(o.asResource());
        return supers;
    }

    /** Direct links, and OWL restrictions on the property among the concept's super-classes. */
    private Set<Resource> linkedConcepts(Model m, Resource c, Property p) {
        Set<Resource> linked = new LinkedHashSet<Resource>();
        for (RDFNode o : m.listObjectsOfProperty(c, p).toList())
            if (o.isURIResource())
                linked.add(o.asResource());
        for (RDFNode r : m.listObjectsOfProperty(c, RDFS.subClassOf).toList())
            if (r.isAnon() && m.contains(r.asResource(), OWL.onProperty, p))
                for (Property values : Arrays.asList(OWL.someValuesFrom, OWL.allValuesFrom))
                    for (RDFNode o : m.listObjectsOfProperty(r.asResource(), values).toList())
                        if (o.isURIResource())
                            linked.add(o.asResource());
        return linked;
    }

    private List<String> labels(Resource r) {
        List<String> labels = new ArrayList<String>();
        for (Property p : LABELS)
            for (RDFNode o : r.getModel().listObjectsOfProperty(r, p).toList())
                if (o.isLiteral())
                    labels.add(o.asLiteral().getLexicalForm());
        return labels;
    }

    /** The first label, or the local name of a resource with none. */
    private String label(Resource r) {
        String label = firstLiteral(r, LABELS);
        return label != null ? label : r.getLocalName();
    }

    private String firstLiteral(Resource r, List<Property> properties) {
        for (Property p : properties)
            for (RDFNode o : r.getModel().listObjectsOfProperty(r, p).toList())
                if (o.isLiteral())
                    return o.asLiteral().getLexicalForm();
        return null;
    }
}
