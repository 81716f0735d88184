/*
 * Builds the sample ontology through a KnowledgeService aimed at the root context's ks servlet and
 * cardiovascular.owl. DynamicOntology and CompoundOntology are built directly, so only the
 * knowledge-service calls need the shared server. The assertions check lookup by label without
 * regard to case, one object per concept, property trees from the roots down, type links for found
 * terms, and the order of answers in a compound.
 */
package uk.ac.calvidor.cs.img.cohse.ontology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import uk.ac.calvidor.cs.img.cohse.TestServer;
import uk.ac.calvidor.cs.img.cohse.services.KnowledgeService;

/**
 * Ontologies as the proxy's session builds them: from the knowledge service (answered by its
 * replacement), from the tools' finds, and compounds of these.
 */
public class OntologyTest {

    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.get();
    }

    /**
     * Each call builds a new service and fetches the ontology again, so tests never share ontology
     * objects.
     */
    private CohseOntology sample() {
        return new KnowledgeService(server.url("/ks/KnowledgeService"), true).getOntology(server.url("/ks/data/cardiovascular.owl"));
    }

    /**
     * Properties print as their label and anything else through toString, each followed by ';'.
     * For example, a "part of" property and "heart" give "part of;heart;".
     */
    private static String labels(List<? extends Object> items) {
        StringBuilder s = new StringBuilder();
        for (Object item : items)
            s.append(item instanceof OntologyProperty ? ((OntologyProperty) item).getLabel() : item.toString()).append(';');
        return s.toString();
    }

    @Test
    public void conceptsAreFoundByAnyLabelWithoutRegardToCase() {
        CohseOntology ontology = sample();
        OntologyConcept attack = ontology.getLabelledConcepts("heart attack").get(0);
        assertEquals("Heart attack", attack.getLabel());
        assertEquals("Death of heart muscle from a blocked blood supply.", attack.getDescription());
        // Another label in another case returns the very same object.
        assertSame(attack, ontology.getLabelledConcepts("MYOCARDIAL INFARCTION").get(0));
        assertTrue(ontology.getLabelledConcepts("no such term").isEmpty());
        // A concept with no description gives null, not an empty string.
        assertNull(ontology.getLabelledConcepts("organ").get(0).getDescription());
        assertTrue(ontology.getTerms().containsAll(List.of("Heart", "heart muscle", "Blood vessel")));
    }

    @Test
    public void oneObjectPerUriAndPropertiesFromTheRootsDown() {
        CohseOntology ontology = sample();
        List<OntologyProperty> roots = ontology.getRootProperties();
        assertEquals(3, roots.size());
        // get() fails the test if no root has this label.
        OntologyProperty partOf = roots.stream().filter(p -> p.getLabel().equals("part of")).findFirst().get();
        assertTrue(ontology.getRootProperties().contains(partOf));
        OntologyProperty chamberOf = partOf.getSubProperties().get(0);
        assertEquals("chamber of", chamberOf.getLabel());
        assertTrue(chamberOf.getSubProperties().isEmpty());

        OntologyConcept heart = ontology.getLabelledConcepts("heart").get(0);
        // Links are followed from myocardium to Heart and return the object that label lookup
        // gives. The link runs one way only: Heart has none through "part of".
        assertSame(heart, ontology.getLabelledConcepts("myocardium").get(0).getLinkedConcepts(partOf).get(0));
        assertSame(heart, ontology.getLabelledConcepts("ventricle").get(0).getLinkedConcepts(chamberOf).get(0));
        assertTrue(heart.getLinkedConcepts(partOf).isEmpty());
    }

    @Test
    public void foundTermsAreLinkedToTheirType() {
        DynamicOntology found = new DynamicOntology("ABNER");
        // The first argument is the type. The concept is linked to its type through the root
        // property "type", and a repeat in another case returns the same concept.
        OntologyConcept p53 = found.ensureSubConcept("Protein", "p53");
        assertSame(p53, found.ensureSubConcept("Protein", "P53"));
        assertSame(p53, found.getLabelledConcepts("P53").get(0));
        OntologyProperty type = found.getRootProperties().get(0);
        assertEquals("Protein;", labels(p53.getLinkedConcepts(type)));
        // With a null type the concept gets no type link.
        assertTrue(found.ensureSubConcept(null, "IL-2").getLinkedConcepts(type).isEmpty());
        // Terms come in creation order, and the type concept Protein, made with p53, comes before
        // IL-2.
        assertEquals("p53;Protein;IL-2;", labels(found.getTerms()));
        assertNotEquals(p53.getURI(), found.getLabelledConcepts("protein").get(0).getURI());
    }

    @Test
    public void compoundAnswersWithItsComponentsInOrder() {
        CohseOntology sample = sample();
        DynamicOntology found = new DynamicOntology("OSCAR");
        found.ensureConcept("heart");
        CompoundOntology compound = new CompoundOntology();
        compound.includeComponent(found);
        compound.includeComponent(sample);
        // Each component is asked in the order it was included, so found's "heart" comes before
        // the sample's.
        List<OntologyConcept> hearts = compound.getLabelledConcepts("Heart");
        assertSame(found.getLabelledConcepts("heart").get(0), hearts.get(0));
        assertSame(sample.getLabelledConcepts("Heart").get(0), hearts.get(1));
        // Root properties are joined in component order: found's "type", then the sample's.
        assertEquals("type;" + labels(sample.getRootProperties()), labels(compound.getRootProperties()));
        assertEquals("heart", compound.getTerms().get(0));
        // The compound's URI is stable between calls and differs from any component's URI.
        assertEquals(compound.getURI(), compound.getURI());
        assertNotEquals(found.getURI(), compound.getURI());
    }

    @Test
    public void anUnusableOntologyUrlGivesTheNullOntology() {
        KnowledgeService service = new KnowledgeService(server.url("/ks/KnowledgeService"), true);
        // An address that cannot be used gives the shared NullOntology, which answers every lookup
        // with an empty list.
        assertSame(NullOntology.singleton, service.getOntology("not a url"));
        assertTrue(NullOntology.singleton.getLabelledConcepts("heart").isEmpty());
    }
}
