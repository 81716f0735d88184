package uk.ac.cam.ch.wwmm.oscar3;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.ParsingException;

/**
 * STAND-IN for the OSCAR3 chemistry text-mining tool, which no package registry serves. It is
 * not OSCAR: it reads an HTML file of one paragraph as markup (so "&amp;" is one character "&"
 * and a bare "&" or "<" is an error) and finds chemical names in its text by a plain rule of
 * its own (words with the endings of chemical names, such as "benzene" or "sodium chloride"
 * parts, and formulae such as "H2O" or "CO2"), and answers in OSCAR's SAF form: a root of
 * "annot" elements whose "from" and "to" give offsets into the paragraph's text behind the path
 * "/1/1/1/3/1.".
 */
public class Oscar3 {

    private static final String PATH = "/1/1/1/3/1.";

    private static final Pattern CHEMICAL = Pattern.compile(
            "\\b(?:[A-Za-z][a-z]+(?:ene|ane|anol|oxide|chloride|sulfate|sulphate|nitrate|phosphate|amine)"
            + "|(?:(?:Cl|Na|Ca|Fe|Mg|H|C|N|O|S|P|K)[0-9]*)*(?:Cl|Na|Ca|Fe|Mg|H|C|N|O|S|P|K)[0-9]+"
            + "(?:(?:Cl|Na|Ca|Fe|Mg|H|C|N|O|S|P|K)[0-9]*)*)\\b");

    public static Document processFileToSAF(String path) throws IOException, ParsingException {
        String html = new String(Files.readAllBytes(Paths.get(path)));
        String text = new Builder().build(new StringReader(html)).getRootElement().getValue();

        Element saf = new Element("saf");
        Matcher m = CHEMICAL.matcher(text);
        while (m.find()) {
            Element annot = new Element("annot");
            annot.addAttribute(new Attribute("type", "inline"));
            annot.addAttribute(new Attribute("from", PATH + m.start()));
            annot.addAttribute(new Attribute("to", PATH + m.end()));
            Element slot = new Element("slot");
            slot.addAttribute(new Attribute("name", "type"));
            slot.appendChild("CM");
            annot.appendChild(slot);
            saf.appendChild(annot);
        }
        return new Document(saf);
    }
}
