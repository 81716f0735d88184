package abner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the ABNER biomedical entity tagger, which no package registry serves. It is not
 * the trained tagger: it tags by a plain rule of its own. A token of letters and digits such as
 * "p53", "IL-2" or "BRCA1" (not a formula such as "CO2") is a protein (a DNA when "gene" follows it, which continues the name;
 * "protein" after it continues a protein name), and a word ending in "cytes" is a cell type.
 * The output has ABNER's format: "word|B-TYPE", "word|I-TYPE" or "word|O" for each word of the
 * input, in order and spelt exactly as in the input, separated by two spaces.
 */
public class Tagger {

    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9][A-Za-z0-9-]*[A-Za-z0-9]|[A-Za-z0-9]|[^A-Za-z0-9\\s]");
    private static final Pattern GENE_PRODUCT = Pattern.compile("[a-z][A-Za-z]{0,5}[0-9]{1,4}|[A-Z]{2,6}-[0-9]{1,4}|[A-Z]{3,6}[0-9]{1,4}");
    private static final Pattern CELL_TYPE = Pattern.compile("[A-Za-z]+cytes");

    public String tagABNER(String text) {
        List<String> words = new ArrayList<String>();
        Matcher m = TOKEN.matcher(text);
        while (m.find())
            words.add(m.group());

        StringBuilder out = new StringBuilder();
        for (int i = 0; i < words.size(); i++) {
            String word = words.get(i);
            String next = i + 1 < words.size() ? words.get(i + 1) : "";
            String tag = "O";
            if (GENE_PRODUCT.matcher(word).matches()) {
                String type = next.equalsIgnoreCase("gene") ? "DNA" : "PROTEIN";
                tag = "B-" + type;
                if (next.equalsIgnoreCase("gene") || next.equalsIgnoreCase("protein")) {
                    append(out, word, tag);
                    append(out, next, "I-" + type);
                    i++;
                    continue;
                }
            } else if (CELL_TYPE.matcher(word).matches()) {
                tag = "B-CELL_TYPE";
            }
            append(out, word, tag);
        }
        return out.toString();
    }

    private void append(StringBuilder out, String word, String tag) {
        if (out.length() > 0)
            out.append("  ");
        out.append(word).append('|').append(tag);
    }
}
