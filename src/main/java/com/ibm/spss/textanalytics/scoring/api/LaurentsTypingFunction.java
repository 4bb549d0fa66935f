package com.ibm.spss.textanalytics.scoring.api;

import com.ibm.avatar.algebra.datamodel.AbstractTupleSchema;
import com.ibm.avatar.algebra.datamodel.Span;
import com.ibm.avatar.algebra.datamodel.TLIter;
import com.ibm.avatar.algebra.datamodel.Text;
import com.ibm.avatar.algebra.datamodel.Tuple;
import com.ibm.avatar.algebra.datamodel.TupleList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Types concepts from rows of (priority, type name, regexps). The lookup maps are static, so they
 * are filled once and shared by all instances.
 */
public class LaurentsTypingFunction {
    // Functions used to generate the type of the concepts
    final int CACHE_SIZE = 100000;
    // LRU cache of already typed concepts
    private LinkedHashMap<String, String> mapCacheWords = new LinkedHashMap<String, String>(CACHE_SIZE, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        // The map is built in access order, so this evicts the least recently read entry once the
        // size passes CACHE_SIZE.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > CACHE_SIZE;
        }
    };
    /**
     * Keys are cleansed concepts. When several rows give the same key, the first row wins.
     */
    public static Map<String, String> mapExactMatchToTypeName = new HashMap<String, String>();
    public static Pattern regexpNotExactPattern;
    /**
     * Iterated in ascending key order, so the lowest priority number is tried first. A repeated
     * priority replaces the earlier row.
     */
    static TreeMap<Integer, TypeNameAndRegexp> mapPriorityToTypeNameAndRegExp = new TreeMap<Integer, TypeNameAndRegexp>();

    class TypeNameAndRegexp {
        public String typeName;
        public String regexp = "";
        private Pattern pattern;

        public TypeNameAndRegexp(String typeName, String regexp) {
            super();
            this.typeName = typeName;
            this.regexp = regexp;
            this.pattern = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
        }
    }

    public String typeConceptv2(TupleList typeTable, String concept) {

        // Init runs only while the priority map is empty. An empty typeTable therefore re-runs
        // init on every call.
        if (mapPriorityToTypeNameAndRegExp.isEmpty()) {
            initTypeConceptv2(typeTable);
        }
        // toPoor also turns '-' into a space, so "e-mail" is treated as the multiword "e mail".
        String cleansedConcept = stripDiacritics(concept.toLowerCase());
        // Single words are resolved only through the exact-match map; the regexps are never tried
        // for them.
        if (!cleansedConcept.contains(" ")) {
            String typeName = null;
            if ((typeName = mapExactMatchToTypeName.get(cleansedConcept)) != null) {
                return typeName;
            } else {
                return "Unknown";
            }
        } else {
            Matcher regexpNotExactMatcher = regexpNotExactPattern.matcher(cleansedConcept); // if true need to check all patterns as before

            // Multiword concepts reach the regexp loop only if they are an exact key or match the
            // wildcard union. The cache is consulted only here.
            if (mapExactMatchToTypeName.containsKey(cleansedConcept) || regexpNotExactMatcher.matches()) { // need to check all regexps
                String typeNameFromCache = null;
                if ((typeNameFromCache = mapCacheWords.get(cleansedConcept)) != null) { // already typed
                    return typeNameFromCache;
                }
            } else {
                return "Unknown";
            }
        }
        // checks rawMatch for type match on TypeConceptsOnPattern
        for (Integer entry : mapPriorityToTypeNameAndRegExp.keySet()) {
            TypeNameAndRegexp typeNameAndRegexp = mapPriorityToTypeNameAndRegExp.get(entry);
            // Rows with empty regexp text are skipped.
            if (!typeNameAndRegexp.regexp.isEmpty()) {
                Matcher matcher = typeNameAndRegexp.pattern.matcher(cleansedConcept);
                if (matcher.matches()) {
                    // Only successful matches are cached, so concepts typed "Unknown" repeat the
                    // full loop each time.
                    mapCacheWords.put(cleansedConcept, typeNameAndRegexp.typeName);
                    return typeNameAndRegexp.typeName;
                }

            }
        }

        return "Unknown";
    }

    private void initTypeConceptv2(TupleList tups) {
        Set<String> lregexpNotExact = new HashSet<String>();

        AbstractTupleSchema schema = tups.getSchema();

        for (TLIter itr = tups.iterator(); itr.hasNext();) {
            Tuple tup = itr.next();

            // Columns 0, 1 and 2 must be Integer, Text and Text, or the casts throw.
            Integer PriorityLevel = (Integer) schema.getCol(tup, 0);
            Text typeName = (Text) schema.getCol(tup, 1);
            Text regexps = (Text) schema.getCol(tup, 2);

            // exact match from regexp : ^(matc)h$ or ^(US)$
            // if ^ or $ pattern also replaced as list of string
            // test=>"^(gravamen|unsecured debt)$ ^$ ^gravamen$ ^gravamens? or similar$ ^(prevailing party|current holder|payees|security|rate of interest|no mechanics|gravamen|bargain of the parties|contractual|future value of the security|\\|short term impact|short term effect|current deb|pre-emption|future advances|current obligation|no mechanic's|openended|the amount indebted)$"
            String lregexps[] = regexps.getText().replace("\\|", "<OR>").split("\\|"); //In case regexprs matches several regular expression patterns

            // Escaped pipes were turned into "<OR>" before the split and are restored here. For
            // example, "^a$|^x\|y$" splits into "^a$" and "^x<OR>y$".
            for (String regexp : lregexps) {
                // Entries containing '*' lose their ^ and $ anchors and go into the non-exact
                // union instead of the exact map.
                if (regexp.contains("*")) {
                    // wordnet style
                    // no exact match
                    if (regexp.startsWith("^")) regexp = regexp.substring(1);
                    if (regexp.endsWith("$")) regexp = regexp.substring(0, regexp.length() - 1);
                    regexp = regexp.trim().replace("<OR>", "\\|");
                    lregexpNotExact.add(regexp);

                } else {
                    // Backslashes and group parentheses are dropped and the ^ and $ anchors are cut
                    // off, e.g. "^gravamen$" gives the key "gravamen". The group parentheses are the
                    // unescaped ones: "\(" stands for a real parenthesis. Entries that leave an empty
                    // key, such as "^$", are only reported.
                    String key = regexp.replaceAll("(?<!\\\\)[()]", "");
                    regexp = regexp.replace("\\", "");
                    regexp = regexp.replace("<OR>", "\\|");
                    key = key.replace("\\", "").replace("<OR>", "\\|");
                    if (key.startsWith("^")) key = key.substring(1);
                    if (key.endsWith("$")) key = key.substring(0, key.length() - 1);
                    // Keys are cleansed as the concepts they are looked up with.
                    key = stripDiacritics(key.toLowerCase());
                    if (!key.isEmpty()) {
                        if (!mapExactMatchToTypeName.containsKey(key)) // to take the first not the smallest generic pattern
                        {
                            mapExactMatchToTypeName.put(key, typeName.getText());
                        }
                    } else {
                        System.out.println("warning strange exact match=" + regexp);
                    }
                }
            }

            // The whole unsplit row text is compiled as one pattern for the priority loop.
            TypeNameAndRegexp typeNameAndRegexp = new TypeNameAndRegexp(typeName.getText(), regexps.getText());
            mapPriorityToTypeNameAndRegExp.put(PriorityLevel, typeNameAndRegexp);
        }
        String allregexpNotExact = "";
        for (String expr : lregexpNotExact) {
            if (!allregexpNotExact.isEmpty()) allregexpNotExact = allregexpNotExact + "|";
            allregexpNotExact = allregexpNotExact + expr;
        }
        // Expressions are joined with "|" in HashSet order. With none present, the pattern is
        // empty and matches only "".
        regexpNotExactPattern = Pattern.compile(allregexpNotExact, Pattern.CASE_INSENSITIVE);
    }

    //check consistency of left and right context of concept(or candidate)
    //check pure punctuation and no : "-", no .
    public Boolean isValidContext(Span span1, Span span2, Span span3) {
        String leftContext = span1.getText();
        String rightConcept = span3.getText();

        // Only a two-character right context is checked. After ':', '-' or '/' a space is
        // required, so ":x" fails; after '.' or ',' a digit fails, so ".5" fails.
        if (rightConcept.length() == 2) {
            char car1 = rightConcept.charAt(0);
            char car2 = rightConcept.charAt(1);
            if (car1 == ':' || car1 == '-' || car1 == '/') {
                if (!Character.isWhitespace(car2)) return false;
            } else if (car1 == '.' || car1 == ',') {
                if (Character.isDigit(car2)) return false;
            }
        }
        // The same rule mirrored on the left: the last character is checked against the one before
        // it, so "a:" and "3." fail.
        if (leftContext.length() == 2) {
            char car1 = leftContext.charAt(leftContext.length() - 1);
            char car2 = leftContext.charAt(leftContext.length() - 2);
            if (car1 == ':' || car1 == '-' || car1 == '/') {
                if (!Character.isWhitespace(car2)) return false;
            } else if (car1 == '.' || car1 == ',') {
                if (Character.isDigit(car2)) return false;
            }
        }

        return true;
    }

    //checks that the concept starts with an uppercase letter
    public Boolean isStartingWithUpperCase(Span span1) {
        String text = span1.getText();
        // Only ASCII A–Z counts. An empty span throws.
        if (text.charAt(0) >= 'A' && text.charAt(0) <= 'Z') return true;
        return false;
    }

    // to remove hyphen
    public String removeHyphens(String concept) {
        return concept.replaceAll("-", " ");
    }

    //////////////////////////
    // Strip diacritics from accented characters.

    public String stripDiacritics(String s) {
        StringBuilder sb = new StringBuilder(s.length());

        for (int i = 0; i < s.length(); i++) {
            char c0 = s.charAt(i);
            switch (c0) {
                // 'ß' becomes "ss", so the output can be longer than the input.
                case 'ß':
                    sb.append("ss");
                    break;
                default:
                    char c = toPoor(c0);
                    sb.append(c);

                    // 'ü', 'ä' and 'ö' gain an 'e' except as the last character: "müller" gives
                    // "mueller", but "ä" alone gives "a".
                    if (i < s.length() - 1) {
                        switch (c0) {
                            case 'ü':
                            case 'ä':
                            case 'ö':
                                sb.append('e');
                                break;
                        }
                    }
            }
        }

        return sb.toString();
    }

    // Return the poor (non-accented) ASCII version of a character.
    public static char toPoor(char c) {
        // Only these lowercase letters and 'Ý' are mapped; other uppercase accented letters pass
        // through unchanged.
        switch (c) {
            case '-':
                return ' ';
            case 'à':
            case 'á':
            case 'â':
            case 'ã':
            case 'ä':
            case 'å':
                return 'a';
            case 'è':
            case 'é':
            case 'ê':
            case 'ë':
                return 'e';
            case 'ì':
            case 'í':
            case 'î':
            case 'ï':
                return 'i';
            case 'ò':
            case 'ó':
            case 'ô':
            case 'õ':
            case 'ö':
                return 'o';
            case 'ç':
                return 'c';
            case 'ù':
            case 'ú':
            case 'û':
            case 'ü':
                return 'u';
            case 'Ý':
                return 'Y';
            case 'ñ':
                return 'n';
            case 'ý':
            case 'ÿ':
                return 'y';
            default:
                return c;
        }
    }

}
