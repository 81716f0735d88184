package uk.ac.calvidor.cs.img.cohse.locate.quick;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import uk.ac.calvidor.cs.img.cohse.locate.GenericReferenceLocator;
import uk.ac.calvidor.cs.img.cohse.locate.LocatorBlock;
import uk.ac.calvidor.cs.img.cohse.locate.LocatorDocument;
import uk.ac.calvidor.cs.img.cohse.ontology.CohseOntology;

/**
 * Reference-locator that finds the terms of the externally-specified ontology in the text of a
 * document: whole words, without regard to case. Longer terms are located first, so a longer term
 * wins over a shorter one inside it.
 */
public class QuickReferenceLocator extends GenericReferenceLocator {

    private List<String> terms;

    @Override
    protected void initialise(CohseOntology externalOntology) {
        terms = new ArrayList<String>(externalOntology.getTerms());
        terms.sort(Comparator.comparingInt(String::length).reversed());
    }

    @Override
    protected void locateAll(LocatorDocument document) {
        LocatorBlock block = new LocatorBlock(document);
        String text = block.getText().toLowerCase();
        for (String term : terms) {
            String key = term.toLowerCase();
            if (key.length() == 0)
                continue;
            for (int i = text.indexOf(key); i >= 0; i = text.indexOf(key, i + 1)) {
                int after = i + key.length();
                if (!isWordChar(text, i - 1) && !isWordChar(text, after))
                    block.addReference(term, i, after - 1);
            }
        }
    }

    private boolean isWordChar(String text, int index) {
        return index >= 0 && index < text.length() && Character.isLetterOrDigit(text.charAt(index));
    }
}
