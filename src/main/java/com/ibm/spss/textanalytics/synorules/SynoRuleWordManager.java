/*
 * Indexes syno rules by each of their words, so the rules that may apply to a concept can be found
 * without scanning them all. addSynoRule files each kept word in a word-to-SynoRuleWord map. Words
 * with wildcards also go into lists for a trailing '*', a leading '*', or both.
 * getPotentialSynoRules splits a concept into words and gathers rules by exact word, by lemma and
 * by wildcard match. setDictionary and setIgnoreHttp only take effect for rules added after they
 * are called.
 */
package com.ibm.spss.textanalytics.synorules;

import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class SynoRuleWordManager {

    private final static Logger                     log               = Logger.getLogger(SynoRuleWordManager.class);

    Dictionary dictionary = null;

    private Map<String, SynoRuleWord>    mapSynoRuleWord   = new HashMap<String, SynoRuleWord>();
    private List<String>                                lPrefix                 = new ArrayList<String>();                                  // <-- ends with *
    private List<String>                                lSuffix               = new ArrayList<String>();                                  // <-- starts with *
    private List<String>                                lPrefixAndSuffix = new ArrayList<String>();                     // <-- ends and starts with *

    private boolean ignoreHttp = false;
    
    public boolean isIgnoreHttp() {
        return ignoreHttp;
    }

    public void setIgnoreHttp(boolean ignoreHttp) {
        this.ignoreHttp = ignoreHttp;
    }

    public void setDictionary(Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    public void initFromSynoRules(List<SynoRule> lSynoRules){
        for (SynoRule synoRule : lSynoRules){
            addSynoRule(synoRule);      
        }
    }
    
    public void addSynoRule(SynoRule synoRule){
        String[] words = synoRule.getWords();
        for (String word : words){
            // A word is skipped only when the indexing flag is on, a dictionary is set, and that
            // dictionary calls the word ignorable.
            if (!SynoRulesManager.IGNORE_INORABLES_WHEN_INDEXING_SYNO_RULES || dictionary==null || !dictionary.isIgnorableComponent(word)) {
                // With ignoreHttp on, every word that begins with "http" is left out of the index,
                // including words like "httpd".
                if (!isIgnoreHttp() || !word.startsWith("http")) {
                    if (mapSynoRuleWord.containsKey(word)){     // this word has already been declared with another syno rule
                        SynoRuleWord synoRuleWord = mapSynoRuleWord.get(word);
                        synoRuleWord.addSynoRule(synoRule);
                    } else {                                                                // this word has never been declared with another syno rule
                        SynoRuleWord nSynoRuleFirstWord = new SynoRuleWord(word,synoRule);
                        mapSynoRuleWord.put(word, nSynoRuleFirstWord);
                    }

                    // A lone "*" goes into both lPrefix and lSuffix, but the length test keeps it
                    // out of lPrefixAndSuffix; "**" goes into all three. A word shared by two
                    // rules is added to these lists once per rule. The repeat does no harm,
                    // because matches are collected in a Set.
                    if (word.endsWith("*")) lPrefix.add(word);
                    if (word.startsWith("*")) lSuffix.add(word);
                    if (word.length() > 1 && word.startsWith("*") && word.endsWith("*")) lPrefixAndSuffix.add(word);
                }
            }
        }   
    }
    
    public List<SynoRule> getPotentialSynoRules(String concept, TermNormalizer termNormalizer){
                
        // The concept is split on single spaces, so two spaces in a row yield an empty word.
        String[] words = concept.split(" ");
                
        LinkedHashSet<SynoRule>         result = new LinkedHashSet<SynoRule>();         // LinkedHashSet --> plus de doublon, ordre d'insertion conservé
        for (String word : words){

            String lemma = null;
            if (termNormalizer!=null) lemma = termNormalizer.lemmatiseFromDictionary(word);

            Set<SynoRule>                                               lSynoRules        = new HashSet<SynoRule>();
            if (mapSynoRuleWord.containsKey(word))      {       
                List<SynoRule> x = mapSynoRuleWord.get(word).getlSynoRulesWithFirstWord(false);
                for (SynoRule s : x){
                    // Exact-word hits are dropped when the rule has more words than the concept.
                    // For example, a 3-word rule is skipped for the 2-word concept "red car".
                    // Wildcard hits below skip this length check.
                    if (s.getWords().length<=words.length){lSynoRules.add(s) ;}
                }                       // skip rules with more words than the concept
            }
            if (lemma!=null && mapSynoRuleWord.containsKey(lemma)){
                List<SynoRule> x = mapSynoRuleWord.get(lemma).getlSynoRulesWithFirstWord(true);
                for (SynoRule s : x){
                    if (s.getWords().length<=words.length){lSynoRules.add(s) ;}
                }
            }                                
            for (String prefix : lPrefix){
                // Drops the trailing '*', so "auto*" matches "automobile". A lone "*" becomes ""
                // and matches every word.
                String s = prefix.substring(0,prefix.length()-1);
                if (word.startsWith(s)) {
                    lSynoRules.addAll(mapSynoRuleWord.get(prefix).getlSynoRulesWithFirstWord(false));
                    // The lemma-side rules are added whenever a lemma exists, even though only the
                    // surface word was tested against the prefix.
                    if (lemma!=null) lSynoRules.addAll(mapSynoRuleWord.get(prefix).getlSynoRulesWithFirstWord(true)); 
                }
            }
            for (String suffix : lSuffix) {
                // Drops the leading '*', so "*ing" matches "running".
                String s  = suffix.substring(1);
                if (word.endsWith(s)) {
                    lSynoRules.addAll(mapSynoRuleWord.get(suffix).getlSynoRulesWithFirstWord(false));
                    if (lemma!=null) lSynoRules.addAll(mapSynoRuleWord.get(suffix).getlSynoRulesWithFirstWord(true)); 
                }
            }
            for (String prefixAndSuffix : lPrefixAndSuffix) {
                // Drops both asterisks, so "*car*" matches any word that contains "car", such as
                // "scary".
                String s  = prefixAndSuffix.substring(1,prefixAndSuffix.length()-1);
                if (word.contains(s)) { 
                    lSynoRules.addAll(mapSynoRuleWord.get(prefixAndSuffix).getlSynoRulesWithFirstWord(false));
                    if (lemma!=null) lSynoRules.addAll(mapSynoRuleWord.get(prefixAndSuffix).getlSynoRulesWithFirstWord(true));
                }
            }                                
            if (!lSynoRules.isEmpty()){
                List<SynoRule> list = new ArrayList<SynoRule>(lSynoRules);
                // Each word's matches are sorted by SynoRule's natural order and then appended. A
                // rule already added for an earlier word keeps its first position in the
                // LinkedHashSet.
                Collections.sort(list);
                result.addAll(list);  
            }
        }
        if (result.isEmpty()){
            // An empty result is returned as null rather than as an empty list, so callers must
            // check for null.
            return null;
        } else {
            return new ArrayList<SynoRule>(result);
        }
    }

    @Override
    public String toString() {
        return "SynoRuleWordManager [dictionary=" + dictionary + ", mapSynoRuleWord("+ mapSynoRuleWord.size() + ")=" + mapSynoRuleWord
                + ", lPrefix=" + lPrefix + ", lSuffix=" + lSuffix + ", lPrefixAndSuffix=" + lPrefixAndSuffix + "]";
    }
 
    
 
}
