package uk.ac.calvidor.cs.img.cohse.locate.oscar;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;

import uk.ac.cam.ch.wwmm.oscar3.Oscar3;
import uk.ac.calvidor.cs.img.cohse.locate.LocatorBlock;
import uk.ac.calvidor.cs.img.cohse.locate.LocatorDocument;
import uk.ac.calvidor.cs.img.cohse.locate.ReferenceLocationException;
import uk.ac.calvidor.cs.img.cohse.locate.ReferenceLocator;
import uk.ac.calvidor.cs.img.cohse.ontology.CohseOntology;
import uk.ac.calvidor.cs.img.cohse.ontology.DynamicOntology;

/**
 * Reference-locator based on the OSCAR chemistry information
 * extraction tool. Chemical terminology recognised by the tool is
 * added to a dynamic ontology.
 *
 * @see DynamicOntology
 */
public class OSCARReferenceLocator extends ReferenceLocator {

    //The name of the ontology associated with this tool
    private static final String ONTOLOGY_ID = "OSCAR";

    //Prefix of file used to hold input text for tool
    private static final String HTML_FILE_PREFIX = ONTOLOGY_ID;

    //Filename extension of file used to hold input text for tool
    private static final String HTML_FILE_SUFFIX = ".html";

    //The XML elements at the head and tail of an HTML text
    private static final String HTML_TEXT_HEAD = "<p>";
    /**
     * The block text is wrapped in a single paragraph. The SAF offset prefix below assumes the
     * tool's resulting path for that text.
     */
    private static final String HTML_TEXT_TAIL = "</p>";

    //The XML element of a reference in tool's SAF output
    private static final String REFERENCE = "annot";

    //The XML element of a reference slot in tool's SAF output
    private static final String REFERENCE_SLOT = "slot";

    //Attributes of XML elements in tool's SAF output
    private static final String REFERENCE_SLOT_NAME = "name";
    private static final String REFERENCE_START = "from";
    private static final String REFERENCE_END = "to";
    /**
     * Any slot with this name, whatever its value, marks the annotation as blocked.
     */
    private static final String BLOCKED_REFERENCE = "blocked"; //indicates
                                                               //an ignored
                                                               //reference

    //Length of prefix of XML attribute values that precedes the
    //numerical values in tool's SAF output; this assumes that the
    //numerical values are preceded by the path `/1/1/1/3/1` and
    //the `.` character
    private static final int REFERENCE_LIMIT_PREFIX_LENGTH
            = "/1/1/1/3/1.".length();

    //Ontology to which references are added
    private DynamicOntology ontology;


    {
        // Each locator instance owns one ontology, so concepts accumulate across repeated
        // locateAll calls.
        ontology = new DynamicOntology(ONTOLOGY_ID);
    }


    @Override
    protected void locateAll(LocatorDocument document)
            throws ReferenceLocationException {

        LocatorBlock block = new LocatorBlock(document);
        // Starts as null, so the finally block deletes the file only if it was created.
        File htmlFile = null;

        try {
            htmlFile = createHTMLFile();
            writeToHTMLFile(htmlFile, block);
            // The file is fully written and closed before the tool reads it by path.
            parseSAF(block, invokeTool(htmlFile));
        }
        catch (IOException e) {
            // Only the message of the I/O failure is kept.
            throw new ReferenceLocationException(e.getMessage());
        }
        finally {
            if (htmlFile != null) {
                // The temporary file is deleted on success and on failure. The result of delete is
                // ignored.
                htmlFile.delete();
            }
        }
    }

    @Override
    protected CohseOntology getOntology() {
        return ontology;
    }

    private void writeToHTMLFile(File htmlFile, LocatorBlock block)
            throws IOException {
        FileWriter writer = null;
        try {
            writer = new FileWriter(htmlFile);
            // FileWriter encodes with the platform default charset.
            writer.append(getHTMLText(block));
            writer.flush();
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    private File createHTMLFile() throws IOException {
        // Creates a uniquely named file in the default temporary directory. The prefix must be at
        // least three characters, and "OSCAR" meets that.
        return File.createTempFile(HTML_FILE_PREFIX,HTML_FILE_SUFFIX);
    }

    private String getHTMLText(LocatorBlock block) {
        // The tool reads the text as markup, so its markup characters are written as entities;
        // the tool's offsets then count the characters of the text itself.
        return (HTML_TEXT_HEAD + block.getText().replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;") + HTML_TEXT_TAIL);
    }

    private Document invokeTool(File htmlFile)
            throws ReferenceLocationException {
        Document result = null;
        System.out.println("OSCAR: Invoking process");
        try {
            // Any failure of the tool is rethrown as ReferenceLocationException, keeping only its
            // message.
            result = Oscar3.processFileToSAF(htmlFile.getPath());
        }
        catch (Exception e) {
            throw new ReferenceLocationException(e.getMessage());
        }
        finally {
            // Printed whether or not the tool succeeded.
            System.out.println("OSCAR: Process terminated");
        }
        return result;
    }

    private void parseSAF(LocatorBlock block, Document saf)
            throws ReferenceLocationException {
        // Only direct children of the root named "annot" are read.
        Elements references
                = saf.getRootElement().getChildElements(REFERENCE);
        for (int i = 0; i < references.size(); i++) {
            Element reference = references.get(i);
            if (!isBlockedReference(reference)) {
                addReference(block, reference);
            }
        }
    }

    private void addReference(LocatorBlock block, Element reference)
            throws ReferenceLocationException {
        int start = parseReferenceLimit(reference, REFERENCE_START);
        int end = parseReferenceLimit(reference, REFERENCE_END);
        // "from" is inclusive and "to" is exclusive. For example, from 4 to 9 gives a
        // five-character term, stored as 4 to 8. An end beyond the block text throws
        // StringIndexOutOfBoundsException.
        String term = block.getText().substring(start, end);
        ontology.ensureConcept(term);
        block.addReference(term, start, end - 1);
    }

    private boolean isBlockedReference(Element reference)
            throws ReferenceLocationException {
        return (findReferenceSlotValue(reference, BLOCKED_REFERENCE) != null);
    }

    private String findReferenceSlotValue(Element reference, String name)
            throws ReferenceLocationException {
        Elements slots = reference.getChildElements(REFERENCE_SLOT);
        for (int i = 0; i < slots.size(); i++) {
            Element slot = slots.get(i);
            String slotName = getReferenceSlotName(slot);
            // The first slot with a matching name wins. A slot lacking a name attribute throws
            // from getAttribute.
            if (slotName != null && slotName.equals(name)) {
                return slot.getValue();
            }
        }
        return null;
    }

    private String getReferenceSlotName(Element slot)
            throws ReferenceLocationException {
        Attribute attribute = getAttribute(slot, REFERENCE_SLOT_NAME);
        return (attribute != null ? attribute.getValue() : null);
    }

    private int parseReferenceLimit(Element reference, String limitName)
            throws ReferenceLocationException {
        // For example, "/1/1/1/3/1.12" minus its 11-character prefix gives 12. A non-numeric
        // remainder throws NumberFormatException, which is not wrapped.
        String limit = getAttribute(reference, limitName).getValue();
        return Integer.parseInt(
                limit.substring(REFERENCE_LIMIT_PREFIX_LENGTH)
        );
    }

    private Attribute getAttribute(Element element, String name)
            throws ReferenceLocationException {
        // XOM matches this name against attributes in no namespace only.
        Attribute attribute = element.getAttribute(name);
        if (attribute == null) {
            throw new ReferenceLocationException("Attribute not found: "
                    + "\"" + name + "\""
            );
        }
        return attribute;
    }

}
