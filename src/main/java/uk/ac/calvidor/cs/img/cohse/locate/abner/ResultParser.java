package uk.ac.calvidor.cs.img.cohse.locate.abner;

import java.util.HashMap;
import java.util.Map;

import uk.ac.calvidor.cs.img.cohse.locate.LocatorBlock;
import uk.ac.calvidor.cs.img.cohse.locate.ReferenceLocationException;
import uk.ac.calvidor.cs.img.cohse.ontology.DynamicOntology;

/**
 * Parses output of the ABNER tool, creating references while
 * parsing. Parsing takes place through the method {@link parse},
 * which receives the output string of the tool.
 *
 * @see LocatorBlock
 */
class ResultParser {

    //String used to separate words in results
    private static final String EXTERNAL_DIVIDER = "  ";

    //String used to separate a word from its word-type in a
    //result; this is a regular expression string - on its own
    //(without escaping backslash) as is required for Java's
    //`String.split` method, it indicates "or" for this expression
    private static final String INTERNAL_DIVIDER = "\\|";

    //String used to separated word type from concept-type id
    private static final String WORDTYPE_DIVIDER = "-";

    //A string used in place of INTERNAL_DIVIDER, whenever
    //INTERNAL_DIVIDER is not permitted in the input text
    private static final String INTERNAL_DIVIDER_SUBSTITUE = ":";

    //Strings used to identify word types (beginning or
    //continuation of reference name, or neither)
    private static final String BEGIN_REFERENCE = "B";
    /**
     * A word result looks like "p53|B-PROTEIN", "gene|I-PROTEIN" or "is|O". Results are separated
     * by EXTERNAL_DIVIDER.
     */
    private static final String CONTINUE_REFERENCE = "I";
    private static final String NOT_REFERENCE = "O";

    /*Concept type ids are of one of the following forms:
    (1) PROTEIN
    (2) DNA
    (3) RNA
    (4) CELL_LINE
    (5) CELL_TYPE
    The 5 id forms translate to concept types as follows,
    with the given function:
    (A) PROTEIN -> Protein
    (B) DNA -> DNA
    (C) RNA -> RNA
    (D) CELL_LINE -> Cell-line
    (E) CELL_TYPE -> Cell-type
    The "conceptTypeIdsToNames" map represents function
    Z: C ->D, where C is the set of strings of the five
    forms of concept type ids listed above, and D is the
    set of strings of the five forms of concept types
    listed at the right of A-E.
    */
    private static final Map<String, String> conceptTypeIdsToNames
            = new HashMap<String, String>();

    private DynamicOntology ontology;

    private LocatorBlock block;

    private String inputText;

    /**
     * Index in inputText just past the last word consumed.
     */
    private int currentPosition = 0;
    /**
     * Start index of the reference currently open, or -1 when none is open.
     */
    private int currentStart = -1;
    /**
     * Concept type name of the open reference.
     */
    private String currentConceptType = null;

    //Private class for handling a result for a word; see the
    //constants definitions in this class for the format of
    //word results
    private class WordResult {

        private String word;
        private String wordType;
        private String conceptType = null;

        WordResult(String wordResult) throws ReferenceLocationException {
            parseResult(wordResult);
            if (!wordType.equals(NOT_REFERENCE)) {
                parseWordType();
            }
        }

        void process() throws ReferenceLocationException {
            processWord(word, wordType, conceptType);
        }

        private void parseResult(String wordResult)
                throws ReferenceLocationException {
            // A word containing "|" would split into three parts and fail. This is why
            // createInputText replaces "|" before the tool sees the text.
            String[] parsed = splitOnce(wordResult, INTERNAL_DIVIDER);
            word = parsed[0];
            wordType = parsed[1];
        }

        private void parseWordType() throws ReferenceLocationException {
            // Concept ids use underscores, never hyphens, so "B-CELL_LINE" splits into exactly two
            // parts.
            String[] parsed = splitOnce(wordType, WORDTYPE_DIVIDER);
            wordType = parsed[0];
            // An unrecognised concept id yields null here rather than an exception.
            conceptType = conceptTypeIdsToNames.get(parsed[1]);
        }

    }


    //Initialise the concept types map
    static {
        conceptTypeIdsToNames.put("PROTEIN", "Protein");
        conceptTypeIdsToNames.put("DNA", "DNA");
        conceptTypeIdsToNames.put("RNA", "RNA");
        conceptTypeIdsToNames.put("CELL_LINE", "Cell-line");
        conceptTypeIdsToNames.put("CELL_TYPE", "Cell-type");
    }

    ResultParser(DynamicOntology ontology, LocatorBlock block) {
        this.ontology = ontology;
        this.block = block;
        this.inputText = createInputText();
    }


    String getInputText() {
        return inputText;
    }

    //Parses result and creates references for location
    //block, a reference-name and a reference's end and
    //beginnings indices denoting the location of that
    //reference in the text of the location block.
    void parse(String result) throws ReferenceLocationException {
        // Results are separated by exactly two spaces, given as a regular expression.
        String[] wordResults = result.split(EXTERNAL_DIVIDER);
        for (int i = 0; i < wordResults.length; i++) {
            WordResult wordResult = new WordResult(wordResults[i]);
            wordResult.process();
        }
        // Closes a reference still open when the output ends.
        checkConceptReference();
    }

    //Creates input txt for tool by replacing all internal
    //dividers in block text with internal substitute
    private String createInputText() {
        // Each "|" becomes ":", which keeps the length unchanged. Offsets in inputText therefore
        // equal offsets in the block text.
        return block.getText().replaceAll(
                INTERNAL_DIVIDER,
                INTERNAL_DIVIDER_SUBSTITUE
        );
    }

    //Splits a string into two strings about a given divider,
    //throwing a parsing exception if it does not yield exactly two
    private String[] splitOnce(String text, String divider)
            throws ReferenceLocationException {
        // Split drops trailing empty parts, so "word|" gives one part and is rejected.
        String[] parsed = text.split(divider);
        if (parsed.length != 2) {
            throw createParseException(text);
        }
        return parsed;
    }

    //Process a word result
    private void processWord(String word, String wordType, String conceptType)
            throws ReferenceLocationException {
        if (wordType.equals(CONTINUE_REFERENCE)) {
            skipWord(word);
        }
        else {
            checkConceptReference();
            int start = skipWord(word);
            //Start a concept reference if word begins one
            if (wordType.equals(BEGIN_REFERENCE)) {
                currentStart = start;
                currentConceptType = conceptType;
            }
        }
    }

    //Moves position pointer past a given word, checking that the
    //input text matches it, returning start position of word
    private int skipWord(String word) throws ReferenceLocationException {
        skipSpace();
        int start = currentPosition;
        currentPosition += word.length();
        // A word running past the end of the input throws StringIndexOutOfBoundsException here,
        // not a parse exception.
        String matchWord = inputText.substring(start, currentPosition);
        if (!matchWord.equals(word)) {
            throw createParseException(word);
        }
        return start;
    }

    //Moves position pointer past any space characters
    private void skipSpace() {
        // Only ' ' is skipped. A tab or newline between words in the input causes a mismatch, and
        // reaching the end of the input throws from charAt.
        while (inputText.charAt(currentPosition) == ' ') {
            currentPosition++;
        }
    }

    private String getConceptTypeName(String id)
            throws ReferenceLocationException {
        String name = conceptTypeIdsToNames.get(id);
        if (name == null) {
            throw createParseException("Unrecognised concept type identifier: "
                    + id
            );
        }
        return name;
    }

    //Checks for concept name to add, and adds to ontology
    //and references to block
    private void checkConceptReference() {
        if (currentStart != -1) {
            int start = currentStart;
            int end = currentPosition;
            String term = inputText.substring(start, end);
            ontology.ensureSubConcept(currentConceptType, term);
            // The block takes an inclusive end index, so "p53 gene" at 0 to 8 is stored as 0 to 7.
            block.addReference(term, start, end - 1);
            // Resetting ensures the reference is added only once.
            currentStart = -1;
        }
    }

    private ReferenceLocationException createParseException(String message) {
        return new ReferenceLocationException(
                "ABNER output not of expected format: " + message
        );
    }

}
