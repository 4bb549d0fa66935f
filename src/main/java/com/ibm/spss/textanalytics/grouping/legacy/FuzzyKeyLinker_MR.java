package com.ibm.spss.textanalytics.grouping.legacy;

import com.ibm.spss.textanalytics.AbstractMRSimulator;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.utils.CSVParser;
import com.ibm.spss.textanalytics.utils.MorphoUtils;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Links words that can be collapsed using fuzzy matching, for instance
 * functionalism->functionalisms, functions->function, compared->compares... 
 * Words sharing the same fuzzy key are grouped together. Within a group, words
 * unknown to the dictionary are mapped to a known form if there is one; otherwise
 * poorer words, ie words that do not carry a full set of diacritics, may be mapped
 * to words with a more complete set of diacritics (as in héros->heros), and the
 * remaining unknown words are collapsed onto the most salient one.
 * 
 * <p> Global flag <code>MAP_USE_LEVENSTEIN</code> enables two different 
 * mapping strategies: 1. map to closest correct form (using Levenstein 
 * distance metric) or 2. map to best (most salient) known word, which is most of
 * the times the correct form (minimal edit distance algorithm is not used). 
 */
public class FuzzyKeyLinker_MR extends AbstractMRSimulator {
  
  // Tunable thresholds
  static int MIN_WORD_LENGTH_FOR_FUZZY = 4;
  static int MAX_WORD_LENGTH_FOR_FUZZY = 20;
  /**
   * Largest allowed drop in length from a word to its fuzzy key.
   */
  static int MAX_LENGTH_REDUCTION_FOR_FUZZY = 6;
  
  // Tunable flags
  static boolean MAP_USE_LEVENSTEIN = true;
  /**
   * Only consulted when a key group contains no dictionary word.
   */
  static boolean MAP_USE_STRICT_DIACRITICS = false;
  
  // Static string
  static String FS = "\t";
  static String PATH_SEP = "->";
  
  private Dictionary dictionary;
  private Set<String> fuzzyExcludes = new HashSet<String>();
  
  // File IO
  private BufferedWriter ow;
  CSVParser csvParser = new CSVParser();
  
  
  private static class InputRecordMR {
    
    static Comparator<InputRecordMR> BY_DESCENDING_NB_OCC = new Comparator<InputRecordMR>() {
      public int compare(InputRecordMR object1, InputRecordMR object2) {
        // Order is descending occurrences, then terms before non-terms, then descending word text,
        // so the first element after sorting is the most salient record.
        int val = object2.getNbOcc() - object1.getNbOcc();
        if (val == 0) {
          val = (object2.getIsTerm() ? 1 : 0) - (object1.getIsTerm() ? 1 : 0);
          if (val == 0) {
            val = object2.getSourceWord().compareTo(object1.getSourceWord());
          }
        }
        return val;
      }
    };  
    
    /**
     * Field order is key, source word, occurrence count, term flag, joined with tabs.
     */
    static final int NB_FIELDS = 4;
    
    protected String[] fields = new String[NB_FIELDS];
    
    String getKey() {
      return fields[0];
    }
    void setKey(String key) {
      fields[0] = key;
    }
    
    String getSourceWord() {
      return fields[1];
    }
    String setSourceWord(String word) {
      fields[1] = word;
      return word;
    }

    int getNbOcc() {
      // An empty count field reads as zero occurrences.
      return (fields[2].isEmpty()) ? 0: Integer.parseInt(fields[2]);
    }
    String setNbOcc(String data) {
      fields[2] = data;
      return data;
    }
    
    void setIsTerm(boolean isTerm) {
      // Encoded as "T" or empty; any non-empty parsed value reads as true.
      fields[3] = isTerm ? "T" : "";
    }
    boolean getIsTerm() {
      return !fields[3].isEmpty();
    }

    InputRecordMR() {
      for (int i = 0; i < NB_FIELDS; ++i) {
        fields[i] = "";
      }
    }
    InputRecordMR(String word, int nbOcc, boolean isTerm) {
      this();
      setSourceWord(word);
      setNbOcc(Integer.toString(nbOcc));
      setIsTerm(isTerm);
    }
    InputRecordMR(String record) {
      // A positive limit keeps trailing empty fields, so a record with an empty term flag still
      // yields four fields; the last field takes any extra tabs.
      fields = record.split(FS, NB_FIELDS);
    }
    InputRecordMR(InputRecordMR original) {
      int i = 0;
      for(String field: original.fields) {
        fields[i++] = field;
      }
    }
    public String toRecordString() {
      return StringUtil.join(fields, FS);
    }
    public String toString() {
      return "RecordMR [key=" + getKey() + ", word=" + getSourceWord() + ", nbOcc=" + getNbOcc() + ", nbTerms="
          + getIsTerm() + "]";
    }
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Equality and hash cover key, word, count and flag together, so the sets in reduce merge
      // only records identical in all four.
      result = prime * result + Arrays.hashCode(fields);
      return result;
    }
    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      InputRecordMR other = (InputRecordMR) obj;
      if (!Arrays.equals(fields, other.fields))
        return false;
      return true;
    }
  }

  
  public FuzzyKeyLinker_MR(Dictionary dictionary, String inputFile, String outputFile) {
    this(dictionary);
    
    try {
      // An encoder passed directly reports unencodable characters as errors instead of replacing
      // them.
      OutputStreamWriter charOutput = new OutputStreamWriter(new FileOutputStream(outputFile), Charset.forName("UTF-8").newEncoder());
      ow = new BufferedWriter(charOutput);
      csvParser = new CSVParser();
      csvParser.open(inputFile);
      
    }
    catch(IOException e) {
      // On failure construction continues with ow possibly null; testWriteToFile checks for that.
      e.printStackTrace();
    }
    
  }
  
  public FuzzyKeyLinker_MR(Dictionary dictionary) {
    this.dictionary = dictionary;
  }
  
  public void addFuzzyExcludeTermPair(String word1, String word2) {
    // Only membership is recorded; which word was paired with which is not kept.
    fuzzyExcludes.add(word1); fuzzyExcludes.add(word2);
  }
  
  
  // Parse a global word list to generate records
  public List<String> buildInputRecords(int maxLines) {
    List<String> records = loadGlobalWordList(maxLines);
    return records;
  }
  
  @Override
  public List<String> buildInputRecords() {
    List<String> records = new ArrayList<String>();
    
    // Create input record for test
    String[] words = new String[]{ "functioning", "functoning", "functionalizing", "functionalitis", 
            "functionalities", "functionalists", "functionalist", "functionalizing", "functionalize", 
            "functionalizd", "functionalization", "functionalizations",  "function", "functn", 
            "functions", "functionl", "functionalism", "functionalisms", "functionality"};
    for (String word : words) {
      String data = "";
      int nbOcc = 1;
      boolean isTerm = false;
      InputRecordMR wordRec = new InputRecordMR(word, nbOcc, isTerm);
      records.add(wordRec.toRecordString());
    }

    return records;
  }

  // Define Map function: map <word, #occurrences, isTerm> to <fuzzyKey, word, #occurrences, isTerm>
  @Override
  public List<String> map(List<String> inputRecords) {
    List<String> outputRecords = new ArrayList<String>();
    
    // For every input record... 
    for (String record : inputRecords) {
      InputRecordMR r = new InputRecordMR(record); 
      
      // Compute fuzzy key
      String fuzzyKey = makeFuzzyKey(r.getSourceWord());
      
      // Link the word to the key (as well as number of occurrences and term flag).
      if (fuzzyKey == null) continue; // words without a usable key are dropped
      // Overwrites the empty key slot left by the record builders.
      r.setKey(fuzzyKey);
      outputRecords.add(r.toRecordString());
    }
    
    return outputRecords;
  }
  
  /**
   *  Return the fuzzy key of a word. If the word is shorter than MIN_WORD_LENGTH_FOR_FUZZY, the key
   *  is the word stripped of its diacritics. Returns null if the word is longer than
   *  MAX_WORD_LENGTH_FOR_FUZZY or if the key is more than MAX_LENGTH_REDUCTION_FOR_FUZZY chars
   *  shorter than the word.
   */
  private String makeFuzzyKey(String form) {
    String fuzzyKey = "";
    
    // Short words skip the morphological key and are grouped only by their diacritic-stripped
    // form.
    if (form.length() < MIN_WORD_LENGTH_FOR_FUZZY) {
      fuzzyKey = dictionary.stripDiacritics(form);
    }
    else {
      if (form.length() > MAX_WORD_LENGTH_FOR_FUZZY) {
        return null; // word is too long, do not map.
      }
      fuzzyKey = MorphoUtils.makeFuzzyKey(form);
    }
   
    // Link fuzzyKey only if its distance to the source word is not more than MAX_LENGTH_REDUCTION_FOR_FUZZY
    // (this is different from Levenstein distance because we do not substitute chars).
    int diff = (form.length() - fuzzyKey.length());
    if (diff > MAX_LENGTH_REDUCTION_FOR_FUZZY) { 
      return null;
    }
    
    return fuzzyKey;
  }

  
  // Define Reduce function: map <fuzzyKey, word, #occurrences, isTerm> records to <sourceWord, targetWord> pairs
  @Override
  public List<String> reduce(List<String> records) {
    // Process a list of words sharing a fuzzy key: retrieve words that can be collapsed using fuzzy matching
    // (e.g. functionalism->functionalisms, functions->function, compared->compare) and output them as
    // pairs misspelled word -> target word.
    boolean reduced = false;
    List<String> outputRecords = new ArrayList<String>();
    
    // A key shared by fewer than two words has nothing to link.
    if (records.size() <= 1) return outputRecords; // no mapping if less than two words with same fuzzy key
        
    // Build sets of key group:
    // - list of dictionary words (knowns)
    // - list of non-dictionary words (unknowns)
    // - list of fuzzy-excluded words (excludes)
    // - list of all words
    List<InputRecordMR> knowns = new ArrayList<InputRecordMR>();
    List<InputRecordMR> unknowns = new ArrayList<InputRecordMR>();
    List<InputRecordMR> excludes = new ArrayList<InputRecordMR>();
    Set<InputRecordMR> allRecords = new HashSet<InputRecordMR>();
    for (String record : records) {
      InputRecordMR r = new InputRecordMR(record);
      String word = r.getSourceWord();
      if (isFuzzyExclude(word)) excludes.add(r);
      if (isDictionaryWord(word)) knowns.add(r);
      else unknowns.add(r);
      allRecords.add(r);
    }
    
    // Groups the key's records by diacritic-stripped form; only the strict-diacritics branch reads
    // it.
    Map<String, Set<InputRecordMR>> poor2rich = new HashMap<String, Set<InputRecordMR>>();
    for (InputRecordMR r:allRecords) {
      String word = r.getSourceWord();
      String poorWord = MorphoUtils.stripDiacritics(word);
      
      Set<InputRecordMR> richWords = poor2rich.get(poorWord);
      if (richWords == null) {
        richWords = new HashSet<InputRecordMR>();
        poor2rich.put(poorWord, richWords);
      }
      richWords.add(r);
    }

    
    //
    // 1. Map to closest dictionary form if there is some
    //
    if (knowns.size() > 0) {
      if (MAP_USE_LEVENSTEIN) {
        
        // For each unknown word look for the closest known word.
        for(InputRecordMR misspelling: unknowns) {
          // Get closest form; on equal distance the last known form wins
          float minDist = 1;
          InputRecordMR closestKnownForm = null;
          for(InputRecordMR knownForm: knowns) {
            float dist = MorphoUtils.getLevensteinDistance(knownForm.getSourceWord(), misspelling.getSourceWord());
            if (dist <= minDist) {
              minDist = dist;
              closestKnownForm = knownForm;
            }
          }
          
          
          if (!misspelling.getSourceWord().equals(closestKnownForm.getSourceWord())) {
            writeOutputRecord(misspelling, closestKnownForm, outputRecords);
          }
          
        }
        
      }
      else {
        // Alternate solution: map to most salient known form
        sortByDescendingInterest(knowns);
        InputRecordMR bestKnown = knowns.get(0);
        link(unknowns, bestKnown, outputRecords);
      }
      
    }
    
    //
    // 2. OTHERWISE: map poorer diacritics to full set of diacritics
    //
    else {
      
      // For each poor form link it to richest form.
      Set<InputRecordMR> linked = new HashSet<InputRecordMR>();
      
      if (MAP_USE_STRICT_DIACRITICS) {
        int nbPoorRich = 0;
        for(String poor : poor2rich.keySet()) {
          
          Set<InputRecordMR> richWords = poor2rich.get(poor);
          if (richWords.size() == 1) continue;
          
          // Every word of a multi-member group, the richest included, is marked so that the
          // collapse below leaves it alone.
          linked.addAll(richWords);
          
          // Select richest word
          List<InputRecordMR> richWordList = new ArrayList<InputRecordMR>(richWords);
          // Ties in diacritic count keep the HashSet iteration order, so which of two equally rich
          // words becomes the target is not fixed.
          Collections.sort(richWordList, new Comparator<InputRecordMR>() {
            public int compare(InputRecordMR r1, InputRecordMR r2) {
              return MorphoUtils.getNbDiacritics(r2.getSourceWord()) - MorphoUtils.getNbDiacritics(r1.getSourceWord());
            }
          });
          InputRecordMR richestWord = richWordList.get(0);
          
          // Write out output record
          for(int i=1; i < richWordList.size(); ++i) {
            InputRecordMR poorerWord = richWordList.get(i);
            writeOutputRecord(poorerWord, richestWord, outputRecords);
            nbPoorRich++;
          }
        }
      }
      
      // Collapse all remaining group of unknown words onto most salient one.
      unknowns.removeAll(linked);
      sortByDescendingInterest(unknowns);
      // With no unknowns left, bestUnknown is null, but link then iterates an empty list and never
      // dereferences it.
      InputRecordMR bestUnknown = (unknowns.isEmpty()) ? null : unknowns.get(0);
      link(unknowns, bestUnknown, outputRecords);
    }
    
    return outputRecords;
  }
    
    
  private boolean isFuzzyExclude(String word) {
    return fuzzyExcludes.contains(word);
  }
  
  private boolean isDictionaryWord(String word) {
    return dictionary.isGoWordStrict(word);
  }


  // Link all words to the given correct form.
  private void link(List<InputRecordMR> misspellings, InputRecordMR correctForm, List<String> outputRecords) {
    for(InputRecordMR misspelling: misspellings) {
      // Prevents mapping a word onto itself, including the chosen best record itself.
      if (!misspelling.getSourceWord().equals(correctForm.getSourceWord())) {
        writeOutputRecord(misspelling, correctForm, outputRecords);
      }
    }
  }

  
  // Define saliency metric
  private void sortByDescendingInterest(List<InputRecordMR> comps) {
    
    Collections.sort(comps, InputRecordMR.BY_DESCENDING_NB_OCC);
  }
  
  private void writeOutputRecord(InputRecordMR sourceWordRecord, InputRecordMR targetWordRecord, List<String> outputRecords) {
    String sourceWord = sourceWordRecord.getSourceWord();
    String targetWord = targetWordRecord.getSourceWord();
    // Excluded words are kept as one flat set, not as pairs, so any two excluded words suppress
    // the link, even if they were added through different pairs.
    if (!isFuzzyExclude(sourceWord) || !isFuzzyExclude(targetWord)) { // skip only when both words are fuzzy-excluded
      OutputRecordMR outputRecord = new OutputRecordMR(sourceWord, targetWord);
      outputRecords.add(outputRecord.toRecordString());
      // Every accepted pair is also printed to standard output.
      System.out.println(sourceWord + "\t-MISSPELLS->\t" + targetWord); // For testing only.
      testWriteToFile(sourceWord, targetWord);// For testing only.
    }
  }
  
  static class OutputRecordMR {
    
    static final int NB_FIELDS = 2;
    
    protected String[] fields = new String[NB_FIELDS];
    
    String getSourceWord() {
      return fields[0];
    }
    String setSourceWord(String word) {
      fields[0] = word;
      return word;
    }
    
    String getTargetWord() {
      return fields[1];
    }
    void setTargetWord(String word) {
      fields[1] = word;
    }
    
    OutputRecordMR(String sourceWord, String targetWord) {
      setSourceWord(sourceWord);
      setTargetWord(targetWord);
    }
    OutputRecordMR(String record) {
      fields = record.split(FS, NB_FIELDS);
    }
    public String toRecordString() {
      return StringUtil.join(fields, FS);
    }
    
  }
    
  private void testWriteToFile(String sourceWord, String targetWord) {
    if (ow == null) return; // no output file when built without one
    try {
      ow.write(sourceWord + "\t" + FuzzyKeyLinker_MR.PATH_SEP + "\t" + targetWord);
      ow.newLine();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  
  private List<String> loadGlobalWordList(int maxLines) {
    // Load global word list (number of occurrences is used as saliency metrics)
    int nbLines = 0;
    List<String> records = new ArrayList<String>();
    try {
      List<String> line = null;
      while((line = csvParser.next()) != null) {
        if (nbLines >= maxLines) break;
        
        String word = line.get(0).trim();
        int nbOccs = 1;
        boolean isTerm = false;
        
        // Columns are word, optional count, optional term flag where only "1" means true. A
        // non-numeric count is read as the default of one occurrence.
        if (line.size() > 1) {
          try { nbOccs = Integer.parseInt(line.get(1).trim()); }
          catch (NumberFormatException x) { nbOccs = 1; }
        }
        if (line.size() > 2) isTerm = (line.get(2).trim().equals("1"));
        
        InputRecordMR wordRec = new InputRecordMR(word, nbOccs, isTerm);
        records.add(wordRec.toRecordString());
        
        // nbLines counts the records added; the check at the top stops the loop at maxLines.
        if (++nbLines % 100_000 == 0) {
        }
      }
      return records;
    }
    catch (IOException x) {
      // Records read before the error are still returned.
      System.err.format("IOException: %s%n", x);
    }
    finally {
      try { csvParser.close(); }
      catch (Exception x) { System.err.format("IOException: %s%n", x); }
    }
    
    return records;
  }
  
  
  // Bulk test function
  public static void main(String[] args) throws IOException, GrouperException {
    
    // Morphological dictionary path
    String morphoDict = "../LinguisticResources/morpho_en.xml";
    
    // Plain go words list path
    String goWordList = "../LinguisticResources/go_words_big_en.txt";
    
    
    Dictionary dictionary = new Dictionary(Language.en);
    dictionary.loadGoWords();
    
    // Set up mappers and reducers
    String inputCSVFile = "./testData/gwordlist_wikipedia_starting_with_fun.txt";
    String outputFile = "./testData/fuzzyOut.txt";
    
    FuzzyKeyLinker_MR ca = new FuzzyKeyLinker_MR(dictionary, inputCSVFile, outputFile);
    
    int maxLines = 100_000;
    // Generate word list
    List<String> inputRecords = ca.buildInputRecords(maxLines);
    
    // Map and reduce
    List<String> mapOutputRecords = ca.map(inputRecords);
    ca.shuffleAndReduce(mapOutputRecords);

    // Closing flushes the buffered pairs; without it the tail of the output file can be lost.
    ca.ow.close();

  }
  
  
}
