package com.ibm.spss.textanalytics.scoring.api;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All four maps must be assigned before typeTerm is called; entire2types is read unconditionally.
 */
public class TypingIn2Steps {
    
    // dictionaries to be initialized at startup
    Map<String, Set<String>> entire2types = null;
	Map<String, Set<String>> start2types = null;
	Map<String, Set<String>> end2types = null;
	Map<String, Set<String>> any2types = null;
    
    Pattern anyRegex = Pattern.compile(
    	"corp|credit|hard|inc|profitably|incorrectly");
    
    private enum MatchType {
    	START,END,MIDDLE;
    }
    
    /**
     * Types a term in two steps.
     * First step considers the term as a whole.
     * It attempts to match it on the middle and one extremity.
     * @param term
     * @return type
     */
    public String typeTerm(String term)
    {
    	Set<String> types = new HashSet<String>(); 
    	
    	Set<String> entireTypes = this.entire2types.get(term);
    	if (entireTypes != null) {
    		types.addAll(entireTypes);
    	}

    	// find() looks for a listed word inside the term; group(0) is that word.
    	Matcher m = anyRegex.matcher(term);
    	if (m.find()) {
    		String matchedSubstring = m.group(0);
    		if (matchedSubstring.length() < term.length()) {
	    		Set<String> anyTypes = this.any2types.get(matchedSubstring);
	    		if(anyTypes != null) {
	    			types.addAll(anyTypes);
	    		}
	    		MatchType match = null;
	    		if (term.startsWith(matchedSubstring)) { match = MatchType.START; }
	    		else if (term.endsWith(matchedSubstring)) { match = MatchType.END; }
	    		else { match = MatchType.MIDDLE; } // likely middle, not considered for now
	    		switch(match) {
	    		case START: 
	    			Set<String> startTypes = this.start2types.get(matchedSubstring); 
	    			if (startTypes != null) { types.addAll(startTypes); }
	    			break;
	    		case END: 
	    			Set<String> endTypes = this.end2types.get(matchedSubstring); 
	    			if (endTypes != null) { types.addAll(endTypes); }
	    			break;
	    		case MIDDLE:
	    		default:
    			}
    		}
    	}
    	// default to unknown type when types remain empty
    	if (types.isEmpty()) { types.add("Unknown"); }
    	
    	String priorityType = selectPriorityType(types);
    	
    	return priorityType;
	    
    }
    
    public String selectPriorityType(Set<String> types) {
    	// TODO select the highest priority type from the set of types
    	return types.iterator().next(); // the first
    }

    public static void main(String[] args) {

    }

}
