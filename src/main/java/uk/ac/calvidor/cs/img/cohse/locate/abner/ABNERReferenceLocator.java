package uk.ac.calvidor.cs.img.cohse.locate.abner;

import abner.Tagger;

import uk.ac.calvidor.cs.img.cohse.locate.LocatorBlock;
import uk.ac.calvidor.cs.img.cohse.locate.LocatorDocument;
import uk.ac.calvidor.cs.img.cohse.locate.ReferenceLocationException;
import uk.ac.calvidor.cs.img.cohse.locate.ReferenceLocator;
import uk.ac.calvidor.cs.img.cohse.ontology.CohseOntology;
import uk.ac.calvidor.cs.img.cohse.ontology.DynamicOntology;

/**
 * Reference-locator based on the ABNER tagger for identifying cell
 * types and cell lines, DNA, RNA and proteins. Information recognised
 * by the tagger is added to a dynamic ontology which is returned by
 * {@link getOntology}.
 *
 * @see DynamicOntology
 */
public class ABNERReferenceLocator extends ReferenceLocator {

    //The name of the ontology associated with this tool
    private static final String ONTOLOGY_ID = "ABNER";

    //Ontology to which references are added
    private DynamicOntology ontology;


    {
        // Each locator instance owns one ontology, so concepts accumulate across repeated
        // locateAll calls on the same instance.
        ontology = new DynamicOntology(ONTOLOGY_ID);
    }


    @Override
    protected void locateAll(LocatorDocument document)
            throws ReferenceLocationException {
        LocatorBlock block = new LocatorBlock(document);
        ResultParser parser = new ResultParser(ontology, block);
        // The tool is given the parser's input text, not the raw block text, because the parser
        // matches the tool's words against that same string.
        parser.parse(invokeTool(parser.getInputText()));
    }

    @Override
    protected CohseOntology getOntology() {
        return ontology;
    }

    //Runs the ABNER tagger on the input text
    private String invokeTool(String input) {
        System.out.println("ABNER: Invoking process");
        // A new Tagger is constructed on every call.
        String output = new Tagger().tagABNER(input);
        System.out.println("ABNER: Process terminated");
        return normaliseToolOutput(output);
    }

    //Removes all newline characters from tool output
    private String normaliseToolOutput(String output) {
        // Each CR and LF is removed on its own, so CRLF pairs go too. The output can then be split
        // on the word divider alone.
        return output.replaceAll("\\n|\\r", "");
    }

}
