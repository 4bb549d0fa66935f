/*
 * Turns one pattern, held as a whitespace-normalized value plus numbered outputs, into AQL view
 * definitions written to a BufferedWriter. initTlaGroups splits the value into top-level groups
 * and records the AQL capture-group number each group gets, with a second table for patterns long
 * enough to be wrapped in extra block parentheses. generateAql then writes an extract view over
 * the pattern and one view per output. When a group starts with "!", it first builds helper
 * patterns and minus/union views. Outputs must be added before initTlaGroups, and initTlaGroups
 * must run before generateAql; static helpers rewrite pattern values through cleanValueForAql.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class TlaPattern {

    private static final Logger log = Logger.getLogger(TlaPattern.class);


    private int patternSetId;
    private String patternSetName;
    private String name;
    private String value;
    private boolean valid = true; 
	
	/**
	 * Counters used only while initTlaGroups builds the group-number tables: tlaGrpId is the next
	 * pattern group number and aqlGrpId the capture number it will receive. aqlGrpIdGrouping
	 * starts at 2 because in long-pattern mode the first group sits inside one extra block
	 * parenthesis.
	 */
	int tlaGrpId = 1;
	int aqlGrpId = 1;
	int aqlGrpIdGrouping = 2;
	
	/**
	 * Only patterns with more than longPatternThreshold groups can be split into blocks, and
	 * blocks hold at least longPatternGroupSizeMin groups; planGrouping sets longPatternGroupSize
	 * and isLongPattern for each instance.
	 */
	private static int longPatternThreshold = 10;
	private static int longPatternGroupSizeMin = 5;
	private int longPatternGroupSize;
	private boolean isLongPattern;

 	/**
 	 * Outputs keep insertion order; each output's num text goes verbatim into column and view
 	 * names such as concept<num>_<pos> and _output<num>.
 	 */
 	private ArrayList<TlaOutput> outputs = new ArrayList<TlaOutput>();
	/**
	 * Next number handed out by addOutput(String); outputs added with an explicit number do not
	 * advance it.
	 */
	int iOutput = 1;

  	/**
  	 * Groups in pattern order; a group's num is its 1-based position in this list, assigned by
  	 * addTlaGroup.
  	 */
  	private ArrayList<TlaGroup> lTlaGroups = new ArrayList<TlaGroup>();
	
	private Map<String, String> lTlaToAqlGroupIds = new HashMap<String, String>();  // content updated with lTlaToAqlGroupIdsGrouping or lTlaToAqlGroupIdsNoGrouping depending on isLongPattern
	private Map<String, String> lTlaToAqlGroupIdsGrouping = new HashMap<String, String>();  // content updated in planGrouping
	private Map<String, String> lTlaToAqlGroupIdsNoGrouping;  // content updated at end of initTlaGroups
	
	/**
	 * References to these views keep their plain name: the typeReassign variant chosen when
	 * isTypeReassignment is false is skipped for them in both pattern writers.
	 */
	public static Set<String> protectedViews = new HashSet<String>(Arrays.asList("SEP", "COLON", "PARENTHESES", "BRACES", "BRACKETS", "SLASH", "BACKSLASH",
			                                                                     "PIPE", "PLUS", "DASH", "POSS"));
	
	public int getPatternSetid() {
		return patternSetId;
	}
	public void setPatternSetid(int setid) {
		this.patternSetId = setid;
	}
	public String getPatternSetName() {
		return patternSetName;
	}
	public void setPatternSetName(String name) {
		this.patternSetName = name;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getValue() {
		return value;
	}
	/**
	 * Trims and collapses every whitespace run to one space, so getGroupList can split on single
	 * spaces; a null argument throws NullPointerException from trim.
	 */
	public void setValue(String svalue) {
		this.value = svalue.trim().replaceAll("\\s+"," ");
	}
    public void setValid(boolean valid) {
		this.valid = valid;
	}
	public boolean isValid() {
		return this.valid;
	}
	
	
	ArrayList<TlaGroup> getTlaGroups() {
		return lTlaGroups;
	}

	
	/**
	 * The number is kept as text and used as is in names, so a number such as "_gap" produces the
	 * column concept_gap_1.
	 */
	public void addOutput(String soutput, String snum) {
		TlaOutput output = new TlaOutput();
		output.setValue(soutput);
		output.setNum(snum);
		outputs.add(output);
	}
	
	/**
	 * Numbers outputs 1, 2, 3 and so on in call order, stored as strings.
	 */
	public void addOutput(String soutput) {	
		addOutput(soutput, Integer.toString(iOutput));
		iOutput++;
	}
	
    /**
     * Rebuilds the group list from the current value and fills both group-number tables. Because
     * managelTlaToAqlGroupIds calls isUsedInOutput, outputs must already be set, or the capture
     * numbering can come out differently. planGrouping runs last and may mark the pattern as long.
     */
    public void initTlaGroups(Set<String> availableTypes) {
	  	this.lTlaGroups = new ArrayList<TlaGroup>();
		// grouping planning info
		longPatternGroupSize = longPatternGroupSizeMin;
		
		// non grouping planning info
		this.tlaGrpId = 1;
		this.aqlGrpId = 1;
		// Group 1 always starts at capture 1 in the plain layout; the grouped layout below starts
		// it at capture 2, behind the first block parenthesis.
		this.lTlaToAqlGroupIds.put(Integer.toString(tlaGrpId), Integer.toString(aqlGrpId));
		
		// grouping planning info
		this.aqlGrpIdGrouping = 2;
		// Only key 1 is written here; planGrouping writes the grouped number for every group,
		// including this one, when the pattern turns out to be long.
		this.lTlaToAqlGroupIdsGrouping.put(Integer.toString(tlaGrpId), Integer.toString(aqlGrpIdGrouping));
		
		    
		ArrayList<String> lgroups = getGroupList(getValue(), availableTypes);
		for (String group : lgroups) {
			managelTlaToAqlGroupIds(group, availableTypes);
		}
		
		// Both fields now reference the same HashMap; generateAql swaps lTlaToAqlGroupIds between
		// this and the grouping table, and its finally block points it back here.
		this.lTlaToAqlGroupIdsNoGrouping = this.lTlaToAqlGroupIds;		

		// planGrouping reads lTlaToAqlGroupIds, so it must run after the loop has filled in the
		// plain numbers.
		planGrouping();
	}
	
	/**
	 * Splits a value at spaces that sit outside any parentheses, so a parenthesized sequence stays
	 * one group. For example, "$A ($B $C)? $D" gives "$A", "($B $C)?" and "$D". A chunk is added
	 * only when it is non-empty, so consecutive spaces produce no empty entries.
	 */
	private static ArrayList<String> getGroupList(String svalue, Set<String> availableTypes) {
		ArrayList <String> result = new ArrayList<String>();	
		int nbParenthesis = 0;
		StringBuffer sexpr = new StringBuffer();
		for (int i = 0; i < svalue.length(); i++) {
			char ch = svalue.charAt(i);
			switch (ch) {
			case ' ':
				if (nbParenthesis == 0) {
					if (sexpr.length() > 0) {
						result.add(sexpr.toString());
					}
					sexpr.delete(0, sexpr.length());
				}
				else {
					sexpr.append(ch);
				}
				break;
			case '$':
				sexpr.append(ch);
				break;
			case '(':
				sexpr.append(ch);
				nbParenthesis++;
				break;
			// Depth drops before the character is appended, and only depth-0 spaces split, so the
			// closing parenthesis and any quantifier after it stay in the current chunk.
			case ')':
				nbParenthesis--;
				sexpr.append(ch);
				break;
			default:
				sexpr.append(ch);
				break;
			}
		}
		// Flushes the last chunk, which has no trailing space to end it.
		if (sexpr.length() > 0) { 
			result.add(sexpr.toString());
		}	
		return result;
	}
	
    /**
     * Computes the capture number of the next group from this one. Each group takes one capture
     * for itself plus its parenthesized sub-expressions; the exception is an OR group used in an
     * output, whose sub-expressions come from a merge view. The result is stored under the next
     * group number, so after the loop the table also holds one key past the last group.
     */
    private void managelTlaToAqlGroupIds(String sexpr, Set<String> availableTypes)  {
    	TlaGroup group = addTlaGroup(sexpr.toString(), availableTypes);
		this.tlaGrpId++;
		this.aqlGrpId++;
		
		// update aqlGrpId if there is parenthesis
		if (!group.isOrExpr() || !isUsedInOutput(group.getNum())) {
			if (group.getNbParenthizedSubExpr() > 0) {
				// Example: if group 1 reports two parenthesized sub-expressions and is not an OR
				// group used in an output, group 2 maps to 1 + 1 + 2 = 4.
				this.aqlGrpId = this.aqlGrpId + group.getNbParenthizedSubExpr();
			}
		}
		// A group that opens with "(" but ends with a quantifier such as ")?" or "){1,3}" takes
		// one more capture, unless it is mandatory, repetitive and used in an output.
		if ((sexpr.charAt(0) == '(') && (sexpr.charAt(sexpr.length() - 1) != ')')  && 
			(group.isOptional() || !group.isRepetitive() || !isUsedInOutput(group.getNum()))) {
			this.aqlGrpId++;
		}
		this.lTlaToAqlGroupIds.put(Integer.toString(tlaGrpId), Integer.toString(aqlGrpId));
	}
	
	/**
	 * Decides whether the pattern is long and, if so, picks its block size. Block sizes from the
	 * minimum up to one below the group count are tried in turn. The first size for which every
	 * block, including a trailing partial one, holds at least one mandatory group is kept, and
	 * grouped capture numbers are then derived from the plain ones.
	 */
	private void planGrouping() {
		this.isLongPattern = false;
		
		if (lTlaGroups.size() <= longPatternThreshold)
			return; //==>
		
		// store previous result: indicate if a group is mandatory (1) or optional (0)
		ArrayList<Integer> groupOptional = new ArrayList<Integer>();
		// 1 marks a mandatory group and 0 an optional one, judged by the group's own flag or a
		// trailing "?" in its value; the block test sums these.
		for (TlaGroup group : this.lTlaGroups) {			    		
    		if (group.isOptional() || this.isOptional(group.getValue())) 
    			groupOptional.add(0);
    		else
    			groupOptional.add(1);
		}
		
		this.longPatternGroupSize = longPatternGroupSizeMin;
		while (this.longPatternGroupSize < this.lTlaGroups.size()) {			
			int j = 0;
			int i = 1;
			boolean allBlocksMandatory = true;
			// j counts mandatory groups in the current block and is reset at each block boundary;
			// a complete block with j == 0 rejects this size at once.
			while (i <= this.lTlaGroups.size()) {
				j = j + groupOptional.get(i-1);
				if (i % this.longPatternGroupSize == 0) {
					if (j == 0) { // the explored block only contains optional groups
						allBlocksMandatory = false;
						break;
					}
					j = 0;
				}
				i++;
			}
			
			// After the walk, j holds the count for the trailing partial block. Example with 12
			// groups and size 5: blocks 1-5 and 6-10 are full and 11-12 is partial. If groups 11
			// and 12 are optional, j is 0 and 12 % 5 is 2, so size 5 is rejected and size 6, which
			// splits evenly, is tried next.
			if (allBlocksMandatory && ((j != 0) || (this.lTlaGroups.size() % this.longPatternGroupSize == 0))) {
			    this.isLongPattern = true;
			    break; //==> OK, a long pattern is identified with its long group size
			}
			
			this.longPatternGroupSize++;

		}

        if (!this.isLongPattern) 
        	return;

		
		// Each block adds one enclosing capture before its first group, so group g gains one
		// capture per block up to and including its own. With size 5, groups 1-5 gain 1 and groups
		// 6-10 gain 2; for example, plain number 7 for group 6 becomes 9.
		for (int g = 1; g <= this.lTlaGroups.size(); g++) {
		    int ag = Integer.parseInt(this.lTlaToAqlGroupIds.get(Integer.toString(g)));
			this.lTlaToAqlGroupIdsGrouping.put(Integer.toString(g), Integer.toString(ag + ((g - 1) / this.longPatternGroupSize) + 1));	
		}
	}
	
	/**
	 * Matches a value that ends with "?" (trailing spaces allowed) or whose closing parenthesis is
	 * directly preceded by "?"; isOptional tests group values against it.
	 */
	static String re = "^\\s*\\(.*\\)\\s*\\?\\s*$|^\\s*.*\\s*\\?\\s*$|^\\s*\\(.*\\s*\\?\\s*\\)\\s*$";
	final static boolean SINGLE_TLA_MODULE = true;
	
	/**
	 * An element is optional if it is null, empty or ends with the "?" modifier.
	 * 
	 * @param element
	 * @return true if the element is optional
	 */
	private boolean isOptional( String element ){
		boolean optional = false;	
		if ((element==null)|| element.isEmpty()){
			optional = true;
		}else{		
			if (element.matches(re)){
				optional = true;				
			}
		}
		return optional;		
	}
    
    

    
    /**
     * The group is numbered before it is appended, so num always equals its list index plus one.
     */
    private TlaGroup addTlaGroup(String svalue, Set<String> availableTypes) {
    	TlaGroup group = new TlaGroup();
    	group.setValue(svalue.trim(), availableTypes);
    	group.setNum(lTlaGroups.size() + 1);
    	lTlaGroups.add(group);
    	return group;
    }

    /**
     * Splits an output at tab characters into sub-expressions. A stored backslash-t two-character
     * sequence is first turned into a real tab, so both forms separate fields.
     */
    private void getTlaOutputSubExprs(String output, ArrayList<TlaOutputSubExpr> loutputs) {
    	output = output.replace("\\t","\t"); // output insert with ; a "\\t" that need to be managed as a tab in the code
    	Scanner myScanner = new Scanner(output);
    	myScanner.useDelimiter("\t");
    	while (myScanner.hasNext()) {
        	String svalue = myScanner.next();
        	TlaOutputSubExpr myOutputSubExpr = new TlaOutputSubExpr();        	   
        	myOutputSubExpr.setValue(svalue);
            loutputs.add(myOutputSubExpr);
    	}
    	myScanner.close();    	    	
    }
    
    /**
     * Tokenizes one sub-expression into $n lead references, #n type references and runs of other
     * characters, dropping spaces and any "$" or "#" not followed by digits. For example, "$1 of
     * #2" gives "$1", "of" and "#2". findInLine searches only up to the next line separator.
     */
    private void getTlaOutputSimpleElem(String output, ArrayList<TlaOutputSubExpr> loutputs) {
    	Pattern pattern = Pattern.compile("\\$[0-9]+|#[0-9]+|[^\\$# ]+"); 
    	Scanner myScanner = new Scanner(output);
        String s = myScanner.findInLine(pattern); 
    	while (s != null) {
        	if (!s.equalsIgnoreCase(" ")) {
            	TlaOutputSubExpr myOutputSubExpr = new TlaOutputSubExpr();        	   
            	myOutputSubExpr.setValue(s.trim());
                loutputs.add(myOutputSubExpr);
        	}
            s = myScanner.findInLine(pattern); 
    	}
    	myScanner.close();    	        	
    }
    
    /**
     * Entry point for writing this pattern's AQL. Without a "!" group, it resolves OR groups to
     * merge views and writes the pattern view and its output views in one pass. With one, it
     * writes three things: an all-positive pattern whose gap captures the negated position, a
     * pattern for the negated part, and views removing gap matches equal to the negated part. A
     * final view under this pattern's own name follows, then the output views over it. IOException
     * is wrapped in ConverterException.
     */
    void generateAql(BufferedWriter aql, String lang, Set<String> availableTypes, boolean isTypeReassignment) throws ConverterException {
		try {
			// check if a not operator is present within the pattern
			
			TlaGroup groupNeg = getGroupHavingNotOperator();
			if (groupNeg != null) {
				String name_orig = getName();
				
				// generate pattern with all tokens and gap capture
				TlaPattern patternAllToken = new TlaPattern();
				patternAllToken.setName(name_orig + "_all_positive");				
				patternAllToken.setPatternSetid(getPatternSetid());
				patternAllToken.setPatternSetName(getPatternSetName());
				String val = "";
				
				// A single-group pattern is the negated group itself, so the all-positive variant
				// becomes one arbitrary token.
				if (lTlaGroups.size() == 1) {
					val = val + "@{1,1}";
				}
				else {		
				    for (TlaGroup group : lTlaGroups) {
					    String grpval = group.getValue();
					    if (!val.isEmpty()) {
						    val = val + " ";
					    }
					    // Every group starting with "!" becomes a token gap "@". If the first
					    // negated group is repetitive, the gap takes its quantifier with a zero
					    // minimum raised to one, e.g. "!$B{0,3}" gives "@{1,3}"; otherwise it
					    // spans 1 to 10 tokens. Other groups are copied, so group numbers stay
					    // unchanged.
					    if (grpval.startsWith("!")) {
						    if (groupNeg.isRepetitive())
							    val = val + "@" + groupNeg.getValue().substring(groupNeg.getValue().lastIndexOf('{')).replaceAll("\\{0,([0-9]+)\\}", "{1,$1}");
						    else
							    val = val + "@{1,10}";  // set upper limit to 10 gap tokens
					    }
					    else {
						    val = val + grpval;
					    }
				    }
				}
				patternAllToken.setValue(val);
				// The extra output numbered "_gap" references the gap group; its first concept
				// column is named concept_gap_1, which the join below compares with the negative
				// part's pattern_val.
				TlaOutput output = new TlaOutput();
				output.setValue("$" + groupNeg.getNum());
				output.setNum("_gap");
				// A new list is built, so adding the gap output leaves this pattern's own output
				// list untouched.
				ArrayList<TlaOutput> loutput = new ArrayList<TlaOutput>(this.getOutputs());
				loutput.add(output);				
				patternAllToken.setOutputs(loutput);		
				// The helper is prepared in the same order as a top-level pattern (outputs,
				// groups, merge views, then AQL); its pattern view is written without
				// consolidation and without output views.
				patternAllToken.initTlaGroups(availableTypes);
				patternAllToken.updateWithMergeViews(lang, availableTypes, isTypeReassignment);
				patternAllToken.generateAql(aql, lang, true, false, isTypeReassignment, false);
				
				// generate pattern with negative part only
				TlaPattern patternNegPart = new TlaPattern();
				patternNegPart.setName(name_orig + "_negative_part");
				patternNegPart.setPatternSetid(getPatternSetid());
				patternNegPart.setPatternSetName(getPatternSetName());
				patternNegPart.setValue(groupNeg.getValue().replaceAll("!", "").replaceAll("\\{0,([0-9]+)\\}", "{1,$1}")); // substitute optional by repetitive (min 1) in order to guarantee an output
				// With no outputs set, this helper writes only a bare pattern view over the
				// negated content, whose pattern_val is joined against the gap below.
				patternNegPart.initTlaGroups(availableTypes);
				patternNegPart.generateAql(aql, lang, true, false, isTypeReassignment, false);
				
				// final aql
				// select X.* from pattern_all_token X, pattern_negative_part N where Equals(X.concept_gap_1, N.pattern_val)
				aql.write("create view " + this.getAqlName(lang) + "_with_negative_part_in_gap as");
				aql.newLine();
				aql.write("select X.* from " + patternAllToken.getAqlName(lang) + " X, " + patternNegPart.getAqlName(lang) + " N");
				aql.newLine();
				aql.write("where");
				aql.newLine();		
				aql.write("Equals(X.concept_gap_1, N.pattern_val)");
				aql.newLine();
				aql.write(";");
				aql.newLine();
				aql.newLine();
				aql.write("-- output view " + this.getAqlName(lang) + "_with_negative_part_in_gap" + ";");
				aql.newLine();
				aql.newLine();
						
				// select X.* from pattern_all_token X
				// minus
				// select X.* from ..._with_negative_part_in_gap X
				aql.write("create view " + this.getAqlName(lang) + "_with_no_negative_part as");
				aql.newLine();
				aql.write("(select X.* from " + patternAllToken.getAqlName(lang) + " X)");
				aql.newLine();
				aql.write("minus");
				aql.newLine();	
				aql.write("(select X.* from " + this.getAqlName(lang) + "_with_negative_part_in_gap X)");
				aql.newLine();
				aql.write(";");
				aql.newLine();
				aql.newLine();
				aql.write("-- output view " + this.getAqlName(lang) + "_with_no_negative_part"  + ";");
				aql.newLine();
				aql.newLine();					
				
				// An optional "!" group may also be absent, so a third helper drops it from the
				// value entirely and its outputs are renumbered by recomputeOutputs.
				if (groupNeg.isOptional()) {				
					// generate pattern without the negative part
					val = "";
					for (TlaGroup group : lTlaGroups) {
						String grpval = group.getValue();
						if (!grpval.startsWith("!")) {
							if (!val.isEmpty()) {
								val = val + " ";
							}
							val = val + grpval;
						}
					}
					
					TlaPattern patternNotToken = new TlaPattern();
					patternNotToken.setName(name_orig + "_without_gap");
					patternNotToken.setPatternSetid(getPatternSetid());
					patternNotToken.setPatternSetName(getPatternSetName());
					patternNotToken.setValue(val);
					patternNotToken.setOutputs(recomputeOutputs(this.getOutputs(), groupNeg.getNum()));
					patternNotToken.initTlaGroups(availableTypes);		
					patternNotToken.updateWithMergeViews(lang, availableTypes, isTypeReassignment);
					patternNotToken.generateAql(aql, lang, true, false, isTypeReassignment, false);
					
					// select X.* from pattern_all_token X
					// union all
					// select X.* from without_gap
					aql.write("create view " + this.getAqlName(lang) + "_with_optional_non_negative_part as");
					aql.newLine();
					aql.write("(select");
					aql.newLine();
				    for (TlaOutput tlaoutput : this.outputs) {
				    	generateAqlSelectForConcepts(aql, tlaoutput);
				    }
				    generateAqlSelectForTypes(aql, this.outputs);
				    generateAqlSelectForLeads(aql, this.outputs);		    
				    aql.write("   " + "X.pattern_val as pattern_val,");
				    aql.newLine();
				    aql.write("   '" + this.getAqlName(lang) + "' as patternName,");
				    aql.newLine();
				    aql.write("   '" + getPatternSetName() + "' as patternSetName");
				    aql.newLine();	    
				    aql.write(" from " + patternAllToken.getAqlName(lang) + " X)");
				    aql.newLine();
				    
				    aql.write("union all");
					aql.newLine();
					
					aql.write("(select");
					aql.newLine();
					
					for (TlaOutput tlaoutput : this.outputs) {
				    	generateAqlSelectForConcepts(aql, tlaoutput);
				    }
					
					// In the no-gap helper, type and lead ids above the removed group were lowered
					// by one, so these overloads rename them back. With the negated group at 2,
					// the helper's type2 is selected as type3.
					generateAqlSelectForTypes(aql, patternNotToken.getOutputs(), groupNeg.getNum());
					generateAqlSelectForLeads(aql, patternNotToken.getOutputs(), groupNeg.getNum());				    
					
					aql.write("   " + "X.pattern_val as pattern_val,");
				    aql.newLine();
				    aql.write("   '" + this.getAqlName(lang) + "' as patternName,");
				    aql.newLine();
				    aql.write("   '" + getPatternSetName() + "' as patternSetName");
				    aql.newLine();
				    aql.write(" from " + patternNotToken.getAqlName(lang) + " X)");
					aql.newLine();
					aql.write(";");
					aql.newLine();
					aql.newLine();
					aql.write("-- output view " + this.getAqlName(lang) + "_with_optional_non_negative_part" + ";");
					aql.newLine();
					aql.newLine();					
				}		

				// final result
				// the result view is built by giving a name to the union of all the intermediates view.
				// (if the group having the "!" modifier is optional, this union is the 2nd intermediate view, otherwise it is the former)
				aql.write("create view " + this.getAqlName(lang) + " as");
				aql.newLine();
				aql.write("select");
				aql.newLine();
				for (TlaOutput finalOutput : outputs) {
				    generateAqlSelectForConcepts(aql, finalOutput);
				}
				generateAqlSelectForTypes(aql, outputs);
				generateAqlSelectForLeads(aql, outputs);				    
				
				aql.write("   " + "X.pattern_val as pattern_val,");
				aql.newLine();
				aql.write("   '" + this.getAqlName(lang) + "' as patternName,");
				aql.newLine();
				aql.write("   '" + getPatternSetName() + "' as patternSetName");
				aql.newLine();
				if (groupNeg.isOptional()) {
				    aql.write("from " + this.getAqlName(lang) + "_with_optional_non_negative_part X;");
				}
				else {
                    aql.write("from " + this.getAqlName(lang) + "_with_no_negative_part X;");
				}
				aql.newLine();
				aql.newLine();
				    
				aql.write("-- export view " + this.getAqlName(lang) + ";");
				aql.newLine();
				aql.newLine();
				aql.write("-- output view " + this.getAqlName(lang) + ";");
				aql.newLine();
				aql.newLine();
				
		        // Writes only the output views, reading from the final view above; the pattern
		        // view is not written again.
		        this.generateAql(aql, lang, false, true, isTypeReassignment);
			}
			else {
				// no negative group: generate the pattern view and its outputs directly, OR groups
				// referenced in an output read their merge view, as the group numbering assumes
				updateWithMergeViews(lang, availableTypes, isTypeReassignment);
			    this.generateAql(aql, lang, true, true, isTypeReassignment);
			}
	      
		} catch (IOException e) {
			throw new ConverterException(e);
		}		
	}
    
    /**
     * Rewrites outputs for a pattern from which group numGroupRemoved was dropped. Every $n or #n
     * with n above it is lowered by one; a reference to the removed group itself and all other
     * elements are copied. Example with group 2 removed: "$1 of $3" becomes "$1 of $2". Elements
     * are rejoined with single spaces and sub-expressions with an escaped tab sequence. Output
     * numbers are kept.
     */
    private ArrayList<TlaOutput> recomputeOutputs(ArrayList<TlaOutput> lOrigOutputs, int numGroupRemoved) {
    	ArrayList<TlaOutput> loutput = new ArrayList<TlaOutput>();
    	
    	for (TlaOutput origOutput : lOrigOutputs) {
    		ArrayList<TlaOutputSubExpr> loutputsubexpr = new ArrayList<TlaOutputSubExpr>();
    		getTlaOutputSubExprs(origOutput.getValue(), loutputsubexpr);
    		String recomputedValue = "";
    		for (TlaOutputSubExpr subexpr : loutputsubexpr) {
                if(!recomputedValue.isEmpty()) {
                	recomputedValue = recomputedValue + "\\\\t";
                }
    			
        		ArrayList<TlaOutputSubExpr> lsimpleElems = new ArrayList<TlaOutputSubExpr>();
   	            getTlaOutputSimpleElem(subexpr.getValue(), lsimpleElems);
   	            String recomputedSimpleValue = "";
   	            for (TlaOutputSubExpr simpleElem : lsimpleElems) {
   	                if(!recomputedSimpleValue.isEmpty()) {
   	                	recomputedSimpleValue = recomputedSimpleValue + " ";
   	                }
   	                  
   	                if (simpleElem.isRefToSubExprType() || simpleElem.isRefToSubExprValue()) {
   	                	if (simpleElem.getTlaGroupPosition() > numGroupRemoved) {
   	                		if (simpleElem.isRefToSubExprType()) {
   	   	                	    recomputedSimpleValue = recomputedSimpleValue + "#";			
   	   	                	}
   	   	                	else {
   	   	                	    recomputedSimpleValue = recomputedSimpleValue + "$";			
   	   	                	}
   	   	                	
   	   	                	recomputedSimpleValue = recomputedSimpleValue + (simpleElem.getTlaGroupPosition() - 1);			        		
   	                	}
   	                	else {
   	                		recomputedSimpleValue = recomputedSimpleValue + simpleElem.getValue();
   	                	}
   	                }
   	                else {
   	                    recomputedSimpleValue = recomputedSimpleValue + simpleElem.getValue();
   	                }   
   	            }   		
    		    recomputedValue = recomputedValue + recomputedSimpleValue; 
    		}
    		TlaOutput recomputedTlaOutput = new TlaOutput();
    		recomputedTlaOutput.setValue(recomputedValue);
    		recomputedTlaOutput.setNum(origOutput.getNum());
    		loutput.add(recomputedTlaOutput);
    		
    	}
    	
    	return loutput;
    }
    
    /**
     * Returns the live list, not a copy, so adding to it changes this pattern's outputs.
     */
    public ArrayList<TlaOutput> getOutputs() {
    	return this.outputs;
    }
    
    private void setOutputs(ArrayList<TlaOutput> outputs) {
    	this.outputs = outputs;
    }
    
    /**
     * Returns the first group whose value starts with "!", or null when there is none.
     */
    private TlaGroup getGroupHavingNotOperator() {
    	for (TlaGroup group : lTlaGroups) {
    		if (group.getValue().startsWith("!")) { 
    			return group;
    		}
    	}
    	return null;
    }
    
    /**
     * Writes one extract view for a repeatable pattern, with every group referencing the element
     * taken from the first group. That element is a merge view, the Tok view for "@", a quoted
     * word read from the tokens-and-concepts table, or a named view. A group starting with "(" is
     * opened with "(", and any group containing ")" is followed by the sanitized text from its
     * last ")" on. The whole match is returned as concept and pattern_val.
     */
    public void generateAqlForRepeatableGroup(BufferedWriter aql, String lang, boolean isTypeReassignment) throws IOException  {
		aql.write("--");
		aql.newLine();
		aql.write("-- name  =" + getName());
		aql.newLine();
		aql.write("-- value =" + getValue());
		aql.newLine();
		aql.newLine();
		
		aql.newLine();
		aql.write("create view " + this.getAqlName(lang) + " as");
		aql.newLine();
		aql.write("select");
		aql.newLine();
		aql.write("   " + "X.concept as concept" + ",");
		aql.write("   " + "X.concept as lead" + ",");
	    aql.newLine();
		aql.write("   " + "X.typeName as typeName" + ",");
	    aql.newLine();
	    aql.write("   " + "X.pattern_val as pattern_val");
	    aql.newLine();
	    aql.write("from (");
		aql.newLine();
	    aql.write("   extract");
		aql.newLine();
		
		String viewNameRef = "";
		String viewName = "";
		// The element is read from the second sub-expression of the first group, so that group
		// must have at least two.
		if (lTlaGroups.get(0).getAqlViewName() != null) {
			viewNameRef = lTlaGroups.get(0).getAqlViewName();
			viewName = lTlaGroups.get(0).getAqlViewName();
		}
		else if (lTlaGroups.get(0).getTlaSubExprs().get(1).getValue().equals("@")) {
  			viewNameRef = "Tok";
   			viewName = "Tok";
		} 
		else if (lTlaGroups.get(0).getTlaSubExprs().get(1).isWord()) {
			viewNameRef = "";
   			viewName = "";
		}
		else {
   			// Drops the first character of the reference before sanitizing. References outside
   			// protectedViews read the typeReassign variant when isTypeReassignment is false, while
   			// the alias keeps the plain name.
   			String baseViewName = lTlaGroups.get(0).getTlaSubExprs().get(1).getValue().substring(1);
			viewNameRef = ConverterUtil.sanitizeName(baseViewName) + "_" + lang;
			viewName = ConverterUtil.sanitizeName(baseViewName) + "_" + ((!isTypeReassignment && !protectedViews.contains(baseViewName))?"typeReassign_":"") + lang; 
		}
		
		// the outer select reads typeName in both modes
		if (viewNameRef.equals("Tok") || viewNameRef.equals("")) {
			aql.write("   " + "'Unknown' as typeName" + ",");
		}
		else {
			aql.write("   " + viewNameRef + "1.typeName as typeName" + ",");
		}
		
		aql.newLine();
		aql.newLine();
	    aql.write("   pattern");
		aql.newLine();	
		aql.write("     ");
				
		// Alias counters: the pattern part counts per group view name and the from clause per
		// viewNameRef, each starting at 1 and advancing once per group.
		Map<String,String> mapRefToCounter = new HashMap<String,String>();
	    for (TlaGroup group : lTlaGroups) {
	    	addRef(mapRefToCounter, group.getAqlViewName());	           	
	    	
	    	if (group.getValue().startsWith("(")) {
	    		aql.write("(");
			}
	    	
	    	if (viewName.isEmpty()) {
	    	    aql.write("'" + lTlaGroups.get(0).getTlaSubExprs().get(1).getValue() + "'");
	    	}
	    	else {
			    aql.write("<" + viewNameRef + mapRefToCounter.get(group.getAqlViewName()) + (viewNameRef.equals("Tok")?".match>":".concept>")); 
		    }
				
	    	if (group.getValue().lastIndexOf(')') != -1) {
	    		aql.write(ConverterUtil.sanitizePattern(group.getValue().substring(group.getValue().lastIndexOf(')'))));
	    	}
	    }
	    
	    aql.newLine();
		aql.write("   return");   
		aql.newLine();	
		aql.write("     group 0 as concept and");
		aql.newLine();
		aql.write("     group 0 as pattern_val");
		aql.newLine();
		aql.write("   with inline_match");
		aql.newLine();
		// inline_match sets the span column the extraction runs over: the concept column of the
		// plain table when isTypeReassignment is true, otherwise the lead column of the reassigned
		// table.
		if (isTypeReassignment) {
		    aql.write("   on Final_Concepts_And_Tokens_" + lang + ".concept");			
		}
		else {
			aql.write("   on Final_TypeReassings_Concepts_And_Tokens_" + lang + ".lead");
		}
		aql.newLine();
		aql.write("   from");
		aql.newLine();
	    
		// A quoted word needs no view, so the from clause then names only the tokens-and-concepts
		// table.
		if (!viewName.isEmpty()) {
	  		mapRefToCounter = new HashMap<String,String>();
	  		for (TlaGroup group : lTlaGroups) {
	  			if(!mapRefToCounter.isEmpty()) {
		  		    aql.write(", ");
	  				aql.newLine();
	  			}
	  			addRef(mapRefToCounter, viewNameRef);	
				aql.write("      " + viewName); 
			    aql.write(" " + viewNameRef + mapRefToCounter.get(viewNameRef));
	  		}
		}
		else {
		    aql.write("      Final_Concepts_And_Tokens_" + lang);			
		}
		aql.newLine();
		aql.write(") X");
		aql.newLine();
	    aql.write(";");
		aql.newLine();
		aql.newLine();
		
	    aql.write("-- export view " + this.getAqlName(lang) + ";");
		aql.newLine();
		aql.newLine();
		aql.write("-- output view " + this.getAqlName(lang) + ";"); 
		aql.newLine();
		aql.newLine();
	}

	/**
	 * Overload that consolidates the pattern view on pattern_val.
	 */
	private void generateAql(BufferedWriter aql, String lang, boolean bgeneratepattern, boolean bgenerateoutputs, boolean isTypeReassignment) throws ConverterException {
		generateAql(aql, lang, bgeneratepattern, bgenerateoutputs, isTypeReassignment, true);
	}
    
    /**
     * Writes the pattern view, the output views, or both. For long patterns the group-number table
     * is switched to the grouped variant, so generateAqlGroup emits the shifted capture numbers;
     * finally restores it even on failure. The pattern view selects concept, type and lead columns
     * from an extract whose pattern and from clause walk the groups in the same order.
     */
    private void generateAql(BufferedWriter aql, String lang, boolean bgeneratepattern, boolean bgenerateoutputs, boolean isTypeReassignment, boolean bConsolidate) throws ConverterException {
		try {		
			// if grouping mode, use grouping ids
     		if (this.isLongPattern)
     			lTlaToAqlGroupIds = lTlaToAqlGroupIdsGrouping;
     		else
     			lTlaToAqlGroupIds = lTlaToAqlGroupIdsNoGrouping;
     				
			// Before anything is written, this rejects any output whose $ references point at a
			// group flagged optional.
			for (TlaGroup group : lTlaGroups) {
				if (group.isOptional()) {
				    for (TlaOutput output : outputs) {
         		        ArrayList <String> ltlagrpids = getTlaGroupIdsFromTlaOutput(output.getValue());
		                for (String grpid_in_output : ltlagrpids) {		    
	                		if (new Integer(grpid_in_output).intValue() == group.getNum()) {
	                			throw new ConverterException("Unauthorized reference in output to group with repetitive or optional modifier");
	                		}
		                }
				    }										
				}
			}
					    
			// Counts "@" wildcards; each gets its own alias (Tok1, Tok2, ...) declared in the from
			// clause.
			int nbTokViewRequired = 0;
	        if (bgeneratepattern) {
	     		aql.write("--");
	    		aql.newLine();
	    		aql.write("-- name  =" + getName());
	    		aql.newLine();
	    		aql.write("-- value =" + getValue());
	    		aql.newLine();
	    	    for (TlaOutput output : this.outputs) {
	        		aql.write("-- output(" + output.getNum() + ")=" + output.getValue());
	        		aql.newLine();
	    	    }
	    		aql.write("--");
	    		aql.newLine();	    		    	
	    		
	    		aql.write("create view " + this.getAqlName(lang) + " as");
	    		aql.newLine();
	    		aql.write("select");
	    		aql.newLine();

	            for (TlaOutput output : this.outputs) {
	        	    generateAqlSelectForConcepts(aql, output);
	            }
	            generateAqlSelectForTypes(aql, this.outputs);
	            generateAqlSelectForLeads(aql, this.outputs);
	    	    aql.write("   " + "X.pattern_val as pattern_val,");
	        	aql.newLine();
	        	aql.write("   '" + this.getAqlName(lang) + "' as patternName,");
	    	    aql.newLine();
	        	aql.write("   '" + this.getPatternSetName() + "' as patternSetName");	            
	    	    aql.newLine();
	    	    aql.write("from (");
	    	    aql.newLine();
			    aql.write("   extract");
	    	    aql.newLine();
			
			    generateAqlTypeNameRef(aql, this.outputs);
			    generateAqlLeadRef(aql, this.outputs);				    
			
	    	    aql.newLine();
			    aql.write("   pattern");
	    	    aql.newLine();
	    	    aql.write("     ");
				
	    	    Map<String,String> mapRefToCounter = new HashMap<String,String>();
	    	    int groupNum = -1;
	    	    boolean isGroupParentheisOpen = false;
	    	    int cpt = 0;
    		    for (TlaGroup group : lTlaGroups) {
	    	    	boolean bAddPossesive = true;
    		    	
	    	    	groupNum++;
	    	    	
	    	    	// In long-pattern mode, every block of longPatternGroupSize groups is enclosed
	    	    	// in its own parentheses, closing the previous block first; planGrouping's
	    	    	// capture numbers count these. With size 5, "(" comes before group 1 and ")("
	    	    	// sits between groups 5 and 6.
	    	    	if (this.isLongPattern && groupNum % this.longPatternGroupSize == 0) {
	    				if (isGroupParentheisOpen) {
	    					aql.write(")");
	    					isGroupParentheisOpen = false;
	    				}
	    				aql.write("(");
	    				isGroupParentheisOpen = true;
	    	    	}
	    	    	
	    			boolean isNeedParenthesis = false;
	    	    	// Each group becomes one capture: it is wrapped unless it is already a
	    	    	// parenthesized unit with no merge view.
	    	    	if (group.getAqlViewName() != null || !group.getValue().startsWith("(") || !group.getValue().endsWith(")")) {
	    	    		aql.write("(");
	    	    		isNeedParenthesis = true;
	    	    	}
	    	    	
	    		    if (group.getAqlViewName() != null) {
					    addRef(mapRefToCounter, group.getAqlViewName());
	    	    		// A merge-view group that is not a repeatable element used in an output
	    	    		// keeps its quantifier. When the value ends in something like "){1,2}",
	    	    		// the reference is wrapped and followed by the sanitized text after that
	    	    		// ")"; a value ending in ")" needs no extra wrapping.
	    	    		if (group.isRepeatableElementUsedInOutput()) {
                            aql.write("<" + group.getAqlViewName() + mapRefToCounter.get(group.getAqlViewName()) + ".concept>");
	    	    		}
	    	    		else {
	    	    			if (!group.getValue().endsWith(")")) {
	    	    				aql.write("(");
	    	    			}
                            aql.write("<" + group.getAqlViewName() + mapRefToCounter.get(group.getAqlViewName()) + ".concept>");
	    	    			if (!group.getValue().endsWith(")")) {
	    	    				aql.write(ConverterUtil.sanitizePattern(group.getValue().substring(group.getValue().lastIndexOf(')')).substring(1)));
	    	    				aql.write(")");
	    	    			}
	    	    		}
            	    }
					else {
	    	    	    for (TlaSubExpr subexpr : group.getTlaSubExprs()) {
	    	    	    	// Plain references use the sanitized name without its first character
	    	    	    	// plus a per-name alias counter; "@" takes a fresh Tok alias; anything
	    	    	    	// else is rendered by the sub-expression's own toAql.
	    	    	    	if (subexpr.isRef()) {
	    	    			    String viewName = ConverterUtil.sanitizeName(subexpr.getValue().substring(1));
                                addRef(mapRefToCounter, viewName);
                                aql.write("<" + viewName + mapRefToCounter.get(viewName) + ".concept>");
	    	    			}
	    		    		else if (subexpr.getValue().equalsIgnoreCase("@")) {
	    		    			bAddPossesive = false;
	    		    			nbTokViewRequired++;
	    		    		    aql.write("<Tok" + Integer.toString(nbTokViewRequired) + ".match>");
	    		    		}
	    	    			else {
		    	    			aql.write(subexpr.toAql());
		    	    		}
	    	    	    }	    				
		    		}
	    		    
	    		    if (isNeedParenthesis) {
	    		    	aql.write(")");
	    		    }
	    		    
	    		    if (bAddPossesive && cpt < lTlaGroups.size() - 1) {
	    		    }
	    		    
	    		    aql.write(" ");
	    		    cpt++;
	    	    }
	    	    
    			if (isGroupParentheisOpen) {
					aql.write(")");
					isGroupParentheisOpen = false;
				}

	    	    aql.newLine();
	    	    aql.write("   return");
	    	    aql.newLine();

	            for (TlaOutput output : this.outputs) {
	    	        generateAqlGroup(aql, output);
	            }

			    aql.write("     group 0 as pattern_val");
	    	    aql.newLine();
	    	    aql.write("   with inline_match");
	    	    aql.newLine();
	    	    if (isTypeReassignment) {
	    		    aql.write("   on Final_Concepts_And_Tokens_" + lang + ".concept");			
	    	    }
	    	    else {
	    		    aql.write("   on Final_TypeReassings_Concepts_And_Tokens_" + lang + ".lead");
	    	    }
	    	    aql.newLine();
	    	    aql.write("   from");
	    	    aql.newLine();
	    	    
	    	    // Aliases are counted again from scratch, in the same group order and with the
	    	    // same keys as the pattern part, so each <NameN.concept> matches a declared "Name
	    	    // NameN".
	    	    mapRefToCounter = new HashMap<String,String>();
	    	    boolean refAdded = false;
	    	    for (TlaGroup group : lTlaGroups) {
	    	    	if (group.getAqlViewName() != null) {
			    		if(!mapRefToCounter.isEmpty()) {
				    		aql.write(", ");
					    	aql.newLine();
				    	}
					
			    		addRef(mapRefToCounter, group.getAqlViewName());	
					    aql.write("      " + group.getAqlViewName()); 
				        aql.write(" " + group.getAqlViewName() + mapRefToCounter.get(group.getAqlViewName()));
				        refAdded = true;
	    	    	}
	    	    	else {
	    	    	    for (TlaSubExpr subexpr : group.getTlaSubExprs()) {
	    	    	    	if (subexpr.isRef()) {
		    	    	    	if(!mapRefToCounter.isEmpty()) {
		    			    		aql.write(", ");
		    				    	aql.newLine();
				    	    	}

	    			    	    String viewNameRef = ConverterUtil.sanitizeName(subexpr.getValue().substring(1));
	    			    	    String viewName = viewNameRef;
	    			    	    // Plain references read the _typeReassign variant of the view
	    			    	    // unless isTypeReassignment is set or the view is protected. For
	    			    	    // example, a reference sanitized to Person with lang en gives
	    			    	    // "Person_typeReassign_en Person1".
	    			    	    if (!isTypeReassignment && !protectedViews.contains(viewName)) {
	    			    		    viewName = viewName + "_typeReassign";
    			    		    }
			    			    addRef(mapRefToCounter, viewNameRef);	
					            aql.write("      " + viewName + "_" + lang); 
				                aql.write(" " + viewNameRef + mapRefToCounter.get(viewNameRef));
				                refAdded = true;
	    	    	    	}	    	    		
	    		    	}
	    	    	}
	    	    }

	            for (int iTokViewRequired = 0; iTokViewRequired < nbTokViewRequired; iTokViewRequired++) {
	    	    	if(!mapRefToCounter.isEmpty()) {
			    		aql.write(", ");
				    	aql.newLine();
			    	}
				    aql.write("      Tok");
				    aql.write(" Tok" + Integer.toString(iTokViewRequired + 1)); 	    		    	
	                refAdded = true;
	            }	        

	    	    // With no view or token reference the from clause would be empty, so a single Tok
	    	    // source is named.
	    	    if (!refAdded) { // no token, no view reference
	        	    aql.write("      Tok"); 	    	
	            }			

	    	    aql.newLine();
	    	    aql.newLine();
	    	    aql.write(") X");
	    	    aql.newLine();
	    	    
	    	    // Helper patterns for "!" handling skip consolidation; calls through the
	    	    // five-argument overload consolidate on pattern_val.
	    	    if (bConsolidate) {
	    	        aql.write("consolidate on X.pattern_val;");
	    	    }
	    	    else {
	    	        aql.write(";");
	    	    }
	    	    aql.newLine();
	    	    aql.newLine();
	    	    aql.write("-- export view " + this.getAqlName(lang) + ";");
	    		aql.newLine();
	    		aql.newLine();
	    		aql.write("-- output view " + this.getAqlName(lang) + ";"); 
                aql.newLine();	
	    		aql.newLine();
	        }
			
			if (bgenerateoutputs) {
	            for (TlaOutput output : this.outputs) {
	                generateOutputView(aql, lang, output);
	            }
	            
    			// With several outputs, each view is named _output<num> and this union supplies
    			// _output_all; with one output, generateOutputView gives its single view the
    			// _output_all name directly.
    			if(outputs.size() > 1) {
    			    aql.write("create view " + this.getAqlName(lang) + "_output_all as");
    			    aql.newLine();
    			    boolean first = true;
    			    for (TlaOutput output : this.outputs) {
    			    	if (!first) {
    			    	    aql.write("union all");
    			            aql.newLine();	    			    		
    			    	}
	                    aql.write("(select X.* from " + this.getAqlName(lang) + "_output" + output.getNum() + " X)");
		    		    aql.newLine();	 
		    		    first=false;
    			    }
			        aql.write(";");
	        		aql.newLine();
	        		aql.newLine();
		        }
    			
	            if (this.outputs.size() > 0) {
	    		    aql.write("-- export view " + this.getAqlName(lang) + "_output_all" + ";");
	    		    aql.newLine();
	    		    aql.newLine();
	            }
			}
			
		} catch (IOException e) {
			throw new ConverterException(e);
		}
		finally {
            // back to non grouping ids
    		lTlaToAqlGroupIds = lTlaToAqlGroupIdsNoGrouping;
		}
	}
	
	
	/**
	 * Increments the counter of the given reference (starting at 1).
	 * @param mapRefToCounter
	 * @param sref
	 */
	private void addRef(Map<String,String> mapRefToCounter, String sref) {
		// Three references to the same view produce 1, 2 and 3 in that order, which is why the
		// pattern part and the from clause must call this in the same sequence.
		String id = "1";
		if (mapRefToCounter.containsKey(sref)) {
			id = mapRefToCounter.get(sref);
			id = Integer.toString(Integer.parseInt(id) + 1);
		}
		mapRefToCounter.put(sref, id);
	}

	/**
	 * One concept column per $ reference, numbered by position, so duplicates get separate
	 * columns: output 2 with value "$1 $3 $1" yields concept2_1, concept2_2 and concept2_3.
	 */
	private static void generateAqlSelectForConcepts(BufferedWriter aql, TlaOutput output) throws IOException {
	    ArrayList <String> ltlagrpids = getTlaGroupIdsFromTlaOutput(output.getValue());
	    int pos = 1;
	    for (int i = 0; i < ltlagrpids.size(); i++) {
    	    String sconcept = "concept" + output.getNum() + "_" + pos;
    	    aql.write("   " + "X." + sconcept + " as " + sconcept + ",");
		    aql.newLine();		    	
		    pos++;
	    }				
	}
	
	/**
	 * Each distinct #n across all outputs gives one type column; ids are strings in a TreeSet, so
	 * the order is lexicographic, with "10" before "2".
	 */
	private static void generateAqlSelectForTypes(BufferedWriter aql, ArrayList<TlaOutput> outputs) throws IOException {
	    Set <String> setTypeIds = getTlaTypeIdsFromTlaOutputs(outputs);
	    for (String tlatypeid : setTypeIds) {
		    String stype = "type" + tlatypeid;
		    aql.write("   " + "X." + stype + " as " + stype);
		    aql.write(",");
		    aql.newLine();
		}				
	}
	
	/**
	 * Same as the type columns, but for distinct $n ids across outputs, giving lead columns.
	 */
	private static void generateAqlSelectForLeads(BufferedWriter aql, ArrayList<TlaOutput> outputs) throws IOException {
	    Set <String> setLeadIds = getTlaLeadIdsFromTlaOutputs(outputs);
	    for (String tlaleadid : setLeadIds) {
		    String slead = "lead" + tlaleadid;
		    aql.write("   " + "X." + slead + " as " + slead);
		    aql.write(",");
		    aql.newLine();
		}				
	}
	
	/**
	 * Overload for the no-gap branch: it reads the helper's type column and renames it to the
	 * original group number, adding one for ids at or above negativeGroupRank.
	 */
	private static void generateAqlSelectForTypes(BufferedWriter aql, ArrayList<TlaOutput> outputs, int negativeGroupRank) throws IOException {
	    Set <String> setTypeIds = getTlaTypeIdsFromTlaOutputs(outputs);
	    for (String tlatypeid : setTypeIds) {
		    String stype = "type" + tlatypeid;
		    aql.write("   " + "X." + stype + " as type");
		    if (negativeGroupRank > Integer.parseInt(tlatypeid)) {
		        aql.write(Integer.toString(Integer.parseInt(tlatypeid)));
		    }
		    else {
		    	aql.write(Integer.toString(Integer.parseInt(tlatypeid) + 1));
		    }
		    aql.write(",");
		    aql.newLine();
		}				
	}
	
	private static void generateAqlSelectForLeads(BufferedWriter aql, ArrayList<TlaOutput> outputs, int negativeGroupRank) throws IOException {
	    Set <String> setLeadIds = getTlaLeadIdsFromTlaOutputs(outputs);
	    for (String tlaleadid : setLeadIds) {
		    String slead = "lead" + tlaleadid;
		    aql.write("   " + "X." + slead + " as lead");
		    if (negativeGroupRank > Integer.parseInt(tlaleadid)) {
		        aql.write(Integer.toString(Integer.parseInt(tlaleadid)));
		    }
		    else {
		    	aql.write(Integer.toString(Integer.parseInt(tlaleadid) + 1));
		    }
		    aql.write(",");
		    aql.newLine();
		}				
	}
	
	/**
	 * Collects distinct #n ids from every output with the leading "#" dropped; ids keep their
	 * text, so "02" and "2" stay distinct entries.
	 */
	private static Set <String> getTlaTypeIdsFromTlaOutputs(ArrayList<TlaOutput> outputs) {
		Set <String> setTypeIds = new TreeSet<String>();
		for (TlaOutput output : outputs) {
	    	Pattern pattern = Pattern.compile("#[0-9]+"); 
	    	Scanner myScanner = new Scanner(output.getValue());
	    	String s = myScanner.findInLine(pattern); 
	    	while (s!= null) {
    		    setTypeIds.add(s.substring(1));
    		    s = myScanner.findInLine(pattern); 
	        }
	    	myScanner.close();
		}
		return setTypeIds;
	}
	
	private static Set <String> getTlaLeadIdsFromTlaOutputs(ArrayList<TlaOutput> outputs) {
		Set <String> setLeadIds = new TreeSet<String>();
		for (TlaOutput output : outputs) {
	    	Pattern pattern = Pattern.compile("\\$[0-9]+"); 
	    	Scanner myScanner = new Scanner(output.getValue());
	    	String s = myScanner.findInLine(pattern); 
	    	while (s!= null) {
    		    setLeadIds.add(s.substring(1));
    		    s = myScanner.findInLine(pattern); 
	        }
	    	myScanner.close();
		}
		return setLeadIds;
	}
	
	/**
	 * Returns the group ids referenced with "$" in the output, in order of appearance.
	 * @param soutput
	 * @return
	 */
	private static ArrayList <String> getTlaGroupIdsFromTlaOutput(String soutput) {
		// Unlike the set-based collectors, this keeps duplicates, so positions match the concept
		// columns built from the same output.
		ArrayList <String> result = new ArrayList<String>();
    	Pattern pattern = Pattern.compile("\\$[0-9]+"); 
    	Scanner myScanner = new Scanner(soutput);
        String s = myScanner.findInLine(pattern); 
    	while (s!= null) {
    		result.add(s.substring(1));
            s = myScanner.findInLine(pattern); 
    	}
    	myScanner.close();
    	
    	
		return result;
	}

	
	/**
	 * substitutes or expression by views
	 * @param lang
	 * @param availableTypes
	 * @param isTypeReassignment
	 * @throws IOException
	 * @throws ConverterException 
	 */
	 private void updateWithMergeViews(String lang, Set<String> availableTypes, boolean isTypeReassignment) throws IOException, ConverterException {
		 
		// generate views for SequenceOfX
		Set<String> lSeqExprs = new HashSet<String>();
		// Only OR groups referenced in an output are served by merge views; other OR groups stay
		// inline and are expanded sub-expression by sub-expression. Sequence members of such
		// groups are collected first because their view names are passed to the merge view lookup.
		for (TlaGroup group : getTlaGroups()) {			
			if (group.isOrExpr()) {
				// managed with a view only if the OR expression is used within an output
				if (isUsedInOutput(group.getNum())) {
					
			    	// get value for sequence of X
					Set<TlaSubExpr> lexpr = TlaPatternManager.getSortedOrExpr(group.getValue());					
					for (TlaSubExpr sexpr : lexpr) {
						if (sexpr.isSequence()) {
							lSeqExprs.add(sexpr.getValue());
						}						
					}			        
				}				
			}
		}
		
		Map<String, String> lSeqTypeUnknownExprs = new HashMap<String, String>();
		for (String seqExpr : lSeqExprs) {
			// A throwaway pattern is built only to derive its AQL name. Its set id stays 0 because
			// it is never set, and "Seq_" in that name is replaced by "SeqTypeUnknown_". The map
			// key is the whitespace-normalized sequence value.
			TlaPattern pattern = new TlaPattern();
			pattern.setValue(seqExpr);
			pattern.setName(ConverterUtil.sanitizeName("Seq_" + seqExpr));
			pattern.initTlaGroups(availableTypes);
		    String viewName = pattern.getAqlName(lang).replace("Seq_","SeqTypeUnknown_");
		    lSeqTypeUnknownExprs.put(pattern.getValue(), viewName);
		}
		
    	// get value for  X or Y or Z
		Set<String> lOrExprs = new HashSet<String>();
		for (TlaGroup group : getTlaGroups()) {
			if (group.isOrExpr()) {
				if (isUsedInOutput(group.getNum())) {				
		            lOrExprs.add(TlaPatternManager.cleanOrExpr(group.getValue()));
				    // Setting the view name makes generateAql reference the merge view instead of
				    // expanding the group's sub-expressions.
				    group.setAqlViewName(TlaPatternManager.getAqlViewNameFromOrExpr(group.getValue(), lang, 
				    		                                                        lSeqTypeUnknownExprs, isTypeReassignment));
				}
			}
		}
	 }
    
	 /**
	  * Names starting with "Repeatable" omit the set id; otherwise set 3, name Foo and lang en
	  * give sanitizeName("Ptn_set3_Foo_en").
	  */
	 public String getAqlName(String lang) {
	    	if (getName().startsWith("Repeatable")) {
				return ConverterUtil.sanitizeName("Ptn_" + this.getName() + "_" + lang);  
	    	}
	    	else {
				return ConverterUtil.sanitizeName("Ptn_set" + this.getPatternSetid() + "_" + this.getName() + "_" + lang);
	    	}
	 }
	 
	 public String getMainModuleName(String lang ) {
		 return "tla" + "_" + lang;
	 }
	 
	 public String getModuleName(String lang ) {
		 return "tla_pattern" + "_" + lang + "_set" + this.getPatternSetid() + "_" + ConverterUtil.sanitizeName(this.getName());
	 }
	 
	/**
	 * Maps each group position to the alias generateAql gives its view, by replaying the same
	 * addRef sequence. A group with several references keeps the last one, and a group with none
	 * (only words or "@") has no entry.
	 */
	private Map<String, String> getTlaGroupIdToViewName() {
		Map<String, String> mapTlaGroupIdToViewName = new HashMap<String, String>();
	
		Map<String,String> mapRefToCounter = new HashMap<String,String>();
	    int pos = 1;
	    for (TlaGroup group : lTlaGroups) {
		    if (group.getAqlViewName() != null) {
			    addRef(mapRefToCounter, group.getAqlViewName());	
   			    mapTlaGroupIdToViewName.put(Integer.toString(pos), group.getAqlViewName() + mapRefToCounter.get(group.getAqlViewName()));
		    }
		    else {
	    	    for (TlaSubExpr subexpr : group.getTlaSubExprs()) {
	    	    	if (subexpr.isRef()) {
    			        String viewName = ConverterUtil.sanitizeName(subexpr.getValue().substring(1));
                        addRef(mapRefToCounter, viewName);
   			            mapTlaGroupIdToViewName.put(Integer.toString(pos), viewName + mapRefToCounter.get(viewName));
	    	    	}	
	    	    }
		    }
		    pos++;
	    }	
	    
	    return mapTlaGroupIdToViewName;
	}
	
	/**
	 * Writes one lead column per distinct $ id, normalized through parseInt so "01" looks up group
	 * 1. An id outside 1 to the group count, or one pointing at an optional group, throws
	 * ConverterException. An id whose group has no alias falls back to the group's value as a
	 * quoted literal.
	 */
	private void generateAqlLeadRef(BufferedWriter aql, ArrayList<TlaOutput> outputs) throws IOException, ConverterException {
		Set <String> ltlaleadids = getTlaLeadIdsFromTlaOutputs(outputs);
		Map<String, String> mapTlaGroupIdToViewName = getTlaGroupIdToViewName();
			    
		for (String tlaleadid : ltlaleadids) {
			String leadid = Integer.toString(Integer.parseInt(tlaleadid));
		    String slead = "lead" + leadid;
		    boolean bwarn = false;
		    
		    if (mapTlaGroupIdToViewName.get(leadid) == null)	{
	  	        log.debug("generateAqlLeadRef(1) Reference to unknown group in output for pattern " + getName());
 	            bwarn = true;		    	
		    }
		    
		    int rank = new Integer(leadid).intValue() - 1;
		    if (rank < 0 || rank >= lTlaGroups.size()) {
    	        log.warn("generateAqlLeadRef(2) Reference to unknown group in output for pattern " + getName());
 	            bwarn = true;
 	            throw new ConverterException("Reference to unknown group in output for pattern " + getName());
		    }
		    else {
			    if (lTlaGroups.get(rank).isOptional()) {
	    	        log.warn("generateAqlLeadRef(3): Reference to unknown group in output for pattern " + getName());
	                bwarn = true;
	                throw new ConverterException("Unauthorized reference to group with optional modifier");
			    }
		    }
		    
		    if (bwarn) {
			    aql.write("   '" + lTlaGroups.get(rank).getValue() + "' as " + slead + ",");
			    aql.newLine();		    
		    }
		    else {
	            aql.write("   " + mapTlaGroupIdToViewName.get(leadid) + ".lead as " + slead + ",");
			    aql.newLine();		    
		    }
		}				
	}
	
	/**
	 * Type counterpart of generateAqlLeadRef: a group with no alias yields the literal 'Unknown'
	 * instead of a typeName column.
	 */
	private void generateAqlTypeNameRef(BufferedWriter aql, ArrayList<TlaOutput> outputs) throws IOException, ConverterException {
		Set <String> ltlatypesids = getTlaTypeIdsFromTlaOutputs(outputs);
		Map<String, String> mapTlaGroupIdToViewName = getTlaGroupIdToViewName();
		    	
		for (String tlatypeid : ltlatypesids) {
			String typeid = Integer.toString(Integer.parseInt(tlatypeid));
   			String stype = "type" + typeid;
		    boolean bwarn = false;
		    
		    if (mapTlaGroupIdToViewName.get(typeid) == null) {
 	            log.warn("generateAqlTypeNameRef(1): Reference to unknown group in output for pattern " + getName());
	            bwarn = true;	    	
		    }
		    
		    int rank = new Integer(typeid).intValue() - 1;
		    if (rank < 0 || rank >= lTlaGroups.size()) {
 	            log.warn("generateAqlTypeNameRef(2): Reference to unknown group in output for pattern " + getName());
	            bwarn = true;
	            throw new ConverterException("Reference to unknown group in output for pattern " + getName());
		    }
		    else {
			    if (lTlaGroups.get(rank).isOptional()) {
	 	            log.warn("generateAqlTypeNameRef(3): Reference to unknown group in output for pattern " + getName());
	                bwarn = true;
	                throw new ConverterException("Unauthorized reference to group with optional modifier");
			    }
		    }
		    
		    if (bwarn) {
			    aql.write("   'Unknown' as " + stype + ",");
			    aql.newLine();
		    }
		    else {
		        aql.write("   " + mapTlaGroupIdToViewName.get(typeid) + ".typeName as " + stype + ",");
			    aql.newLine();
		    }
		}
	}	
	
	/**
	 * Emits one return clause per $ reference, looked up in the table selected by generateAql, so
	 * long patterns get the shifted capture numbers; the raw id text is the lookup key.
	 */
	private void generateAqlGroup(BufferedWriter aql, TlaOutput output) throws IOException {
	    ArrayList <String> ltlagrpids = getTlaGroupIdsFromTlaOutput(output.getValue());
	    int pos = 1;
	    for (String tlagrpid : ltlagrpids) {
    	    aql.write("     group " + this.lTlaToAqlGroupIds.get(tlagrpid) +
    			       " as concept" + output.getNum() + "_" + pos + " and");
    	    aql.newLine();
    	    pos++;
	    }					    
	}
		
	/**
	 * Builds one output view over the pattern view. Tab-separated sub-expressions alternate
	 * concept and type, filling concept<k>, span_concept<k> and type<k> for k = 1 to 6, with
	 * missing slots set to 'Null'. Example: "$1", "Person", "$3" gives concept1 from lead1, type1
	 * 'Person', concept2 from lead3, a 'Null' type2, and 'Null' columns for 3 to 6.
	 */
	private void generateOutputView(BufferedWriter aql, String lang, TlaOutput output) throws IOException {
		Map<String, String> lTlaGroupIdToConcepts = getConceptAndGroupMapping(output);
		
		// extract tla value sub expression separate by tab
		ArrayList<TlaOutputSubExpr> loutputsubexpr = new ArrayList<TlaOutputSubExpr>();
		getTlaOutputSubExprs(output.getValue(), loutputsubexpr);
			
	    if (outputs.size() == 1) {
		    aql.write("create view " + this.getAqlName(lang) + "_output_all as");
		}
		else {
		    aql.write("create view " + this.getAqlName(lang) + "_output" + output.getNum() + " as");
		}
	    aql.newLine();
	    aql.write("select");
	    aql.newLine();    
	    
	    // sub expressions alternate between concept (odd) and type (even)
	    int pos = 1;
	    boolean impair = true;
	    for (TlaOutputSubExpr outputSubexpr : loutputsubexpr) {
	    	// A multi-element concept takes its span from the first referenced group's concept
	    	// column, or 'Null' if there is none; in type position the same combined expression
	    	// becomes the type.
	    	if (outputSubexpr.isSeveralSpansExprValue()) {
	    		aql.write("   ");	    		
    		    String spanConceptName = generateOutputViewMultipleSubExp(aql, lang, lTlaGroupIdToConcepts, outputSubexpr, false);
    		    aql.newLine();	    		
	    	    if (impair) {
	    	        aql.write("   " + "as concept" + pos + ",");
	    	        aql.newLine();
	    	        aql.write("   ");
	    	        if (spanConceptName != null) {	    	            
	    		        aql.write("X." + spanConceptName);
	    	        }
	    	        else {
	    		        aql.write("'Null'");
	    	        }
	    	        aql.write(" as span_concept" + pos);
	    		}
	    		else {
	    			aql.write("   " + "as type" + pos);
	    		}	    		
	    	}
	    	else if (outputSubexpr.isRefToSubExprValue()) {
	    	    aql.write("   ");
	    	    // The concept text is the group's lead passed through getLead with the language's
	    	    // mapping table; its span comes from the concept column mapped to that group.
	    	    aql.write("udf.getLead(core_" + lang + ".followlead_mapping_table_" + lang + ", GetText(X.lead" + outputSubexpr.getValue().substring(1) + "))");	    		    		
   	    	    aql.write("   " + "as concept" + pos + ",");
   	    	    aql.newLine();
   	    	    aql.write("   ");
   	            aql.write("X." + lTlaGroupIdToConcepts.get(outputSubexpr.getValue().substring(1)));	    		    		
   	            aql.write(" as span_concept" + pos);	    		    		
	    	}
	    	else if (outputSubexpr.isRefToSubExprType()) {
	    	    
	    		aql.write("   " + "case when NotNull(X.type" + outputSubexpr.getValue().substring(1) + ") then " + 
	                                  "X.type" + outputSubexpr.getValue().substring(1) + 
	    				          " else " + "'Null'" + " as type" + pos);
	    	}
	    	else if (impair) {	    		
		    	// Literal concepts are lowercased, except the keyword Null; their span is built
		    	// with RightContext on pattern_val because no group backs them.
		    	if (outputSubexpr.getValue().equals("Null")) {
    	    	    aql.write("   " + "'" + outputSubexpr.getValue() + "'" + " as concept" + pos);
		    	}
		    	else {
    	    	    aql.write("   " + "'" + outputSubexpr.getValue().toLowerCase() + "'" + " as concept" + pos);
		    	}
    	    	aql.write(",");
    	    	aql.newLine();
    	    	aql.write("   " + "RightContext(X.pattern_val, 1)" + " as span_concept" + pos);
	        }
	    	else {
	    	    aql.write("   " + "'" + outputSubexpr.getValue() + "'" + " as type" + pos);
	    	}
	    	
	    	// The position advances only after a type, so a concept and the type following it
	    	// share one index.
	    	if (!impair) {
	    		pos++;	    		
	    	}
	    	impair = !impair;
	    	aql.write(",");
	    	aql.newLine();
	    }
	    
	    // A trailing concept with no type gets a 'Null' type so every index up to pos is complete.
	    if (!impair) {
    	    aql.write("   " + "'Null' as type" + pos);
	    	aql.write(",");
	    	aql.newLine();
	    	pos++;
	    }
	    
	    for (int i = pos; i < 7; i++) // pad the remaining columns up to index 6 with 'Null'
	    {
    	    aql.write("   " + "'Null' as concept" + i + ", 'Null' as span_concept" + i + ", 'Null' as type" + i + ",");
    	    aql.newLine();
	    }
	    
		//pattern_val => same pattern val to match with other possible generated pattern val with same value
	    //           and to be able to consolidate at the end
	    //outputRank => same number of output for a pattern
	    //patternName => initial pattern name
	    aql.write("   " + "X.pattern_val as pattern_val,");
    	aql.newLine();
	    aql.write("   '" + output.getNum() + "' as outputRank,");
	    aql.newLine();
    	aql.write("   '" + this.getAqlName(lang) + "' as patternName,");
	    aql.newLine();	    
    	aql.write("   '" + getPatternSetName() + "' as patternSetName");	    	
	    aql.newLine();
	    aql.write("from " + this.getAqlName(lang) + " X");
	    aql.newLine();
	    // Output views consolidate on pattern_val whatever bConsolidate was for the pattern view.
	    aql.write("consolidate on X.pattern_val;");
	    aql.newLine();
		aql.newLine();
	}
	
	/**
	 * Combines several output elements, right-nested with addWordToStringLeft. For "$1", "of",
	 * "$2" it writes getLeadBySyno(table, addWordToStringLeft(getLead(..1..),
	 * addWordToStringLeft('of', getLead(..2..)))). It returns the concept column of the first $
	 * element, or null if there is none. With bwithTag, references are marked with '<*>' and the
	 * getLeadBySyno wrapper is skipped.
	 */
	private String generateOutputViewMultipleSubExp(BufferedWriter aql, String lang, Map<String, String> lTlaGroupIdToConcepts, TlaOutputSubExpr outputSubexpr, boolean bwithTag) throws IOException {
    	String spanConceptName = null;
		ArrayList<TlaOutputSubExpr> loutputElems = new ArrayList<TlaOutputSubExpr>();
		getTlaOutputSimpleElem(outputSubexpr.getValue(), loutputElems);
		
		int i = 0;
		if (!bwithTag) {
	        aql.write("udf.getLeadBySyno(core_" + lang + ".followlead_mapping_table_" + lang + ", ");
		}
		for (TlaOutputSubExpr loutputElem : loutputElems) {		
			if (i > 0) {
	            aql.write(", ");
			}
			
	        if (i+1 < loutputElems.size()) {
                aql.write("udf.addWordToStringLeft(");
			}

	        if (loutputElem.isRefToSubExprValue()) {
				if (bwithTag) {
	                aql.write("udf.addWordToStringLeft(udf.addWordToStringLeft('<*>',");
					aql.write("GetText(X." + lTlaGroupIdToConcepts.get(loutputElem.getValue().substring(1)) + ")");
	                aql.write("), '<*>')");
				}
				else {
    	    	    aql.write("udf.getLead(core_" + lang + ".followlead_mapping_table_" + lang + ", GetText(X." + lTlaGroupIdToConcepts.get(loutputElem.getValue().substring(1)) + "))");	    		    		
	                if (spanConceptName == null) {
		                spanConceptName = lTlaGroupIdToConcepts.get(loutputElem.getValue().substring(1));
	                }
				}
			}
			else {
    	    	aql.write("'" + loutputElem.getValue() + "'");	    			
	    	}
	        
	        i++;
	    }
		
		// Closes the k - 1 nested calls opened for k elements.
		for (int nbSpan = 0; nbSpan < loutputElems.size() - 1; nbSpan++) {
            aql.write(")");			
		}
		if (!bwithTag) {    	
	        aql.write(")");
		}
		
		return spanConceptName;
	}

	/**
	 * Maps each referenced group id, normalized through parseInt, to its concept column for this
	 * output; if a group is referenced twice, the later position wins.
	 */
	private Map<String, String> getConceptAndGroupMapping(TlaOutput output) throws IOException {
		Map<String, String> lTlaGroupIdToConcepts = new HashMap<String, String>(); // HashMap<groupId, AQLconceptName>
	    ArrayList <String> ltlagrpids = getTlaGroupIdsFromTlaOutput(output.getValue());
	    int pos = 1;
	    for (String tlagrpid : ltlagrpids) {
	    	String tlagroupid = Integer.toString(Integer.parseInt(tlagrpid));
    	    String sconcept = "concept" + output.getNum() + "_" + pos;
    	    lTlaGroupIdToConcepts.put(tlagroupid, sconcept);
		    pos++;
	    }
	    return lTlaGroupIdToConcepts;
    }

	
	/**Check if a group is referenced with $ or # in an output
	 * @param num the group number
	 * @return
	 */
	public boolean isUsedInOutput(int num) {
    	// Both $ lead and # type references count, and the scanner is closed on the early return
    	// as well.
    	Pattern pattern = Pattern.compile("\\$[0-9]+|#[0-9]+"); 
	    for (TlaOutput output: outputs) {
  	    	Scanner myScanner = new Scanner(output.getValue());
    	    String s = myScanner.findInLine(pattern); 
	    	while (s != null) {
	    		int id = Integer.parseInt(s.substring(1));
	    	    if (id == num) {
	    	    	myScanner.close();
	    	    	return true;
	    	    }
	    	    s = myScanner.findInLine(pattern);	    	    
	    	}
	    	myScanner.close();
	    }
	    return false;
	}
	
	/**
	 * Names mirror generateOutputView: a single output is _output_all, otherwise there is one
	 * _output<num> per output.
	 */
	public ArrayList<String> getOutputViews(String lang) {
		ArrayList<String> result = new ArrayList<String>();
		for (TlaOutput output : this.outputs) {
			result.add(this.getAqlName(lang) + (this.outputs.size() == 1 ? "_output_all" : "_output" + output.getNum()));
		}
		return result;
	}
	
	
    // removes redundant optional modifiers and forces the precedence of sequences over OR
	public static String cleanValueForAql(String val, Set<String> availableTypes) {
		val = removeOptionalRedundant(val);
		
		val = refineWithPrecedenceOnOr(val, availableTypes);
		
	    return val;	
    }
	
	private static String removeOptionalRedundant(String svalue) {
        String s = svalue;
		s = s.replaceAll("\\{0,([0-9]+)\\}\\?", "{0,$1}");    //{0,2}? => {0,2}
		s = s.replaceAll("\\{1,([0-9]+)\\}\\?", "{0,$1}");       //{1,2}? => {0,2}
		s = s.replaceAll("\\{0\\}", "?");                       //{0} => ?
		
		return s;
	}
	
	
	/**
	 * - Remove unnecessary parentheses
	 * - Force the precedence of AND (space) alternatively to OR (|).
	 * 
	 * @param pattern
	 * @param availableTypes
	 * @return
	 */
	private static String refineWithPrecedenceOnOr(String pattern, Set<String> availableTypes) {
		// Rewrites each top-level group on its own. Parentheses are simplified, an enclosing
		// quantifier is set aside, precedence parentheses are forced and simplified again, and the
		// quantifier is put back. A changed group gets two further clean-ups, an unchanged group
		// is copied verbatim, and groups are rejoined with single spaces.
		String result = "";
		ArrayList<String> lgroups = getGroupList(pattern, availableTypes);
		for (String sgroup : lgroups) {
	 		TlaGroup tlaGroupOrig = new TlaGroup();
	 		tlaGroupOrig.setValue(sgroup);
	 		tlaGroupOrig.initTlaSubExprs(availableTypes, true);
	  		ArrayList<TlaSubExpr> tlaGroupOrigCleansed = removeUnnecessaryParentheses(tlaGroupOrig.getTlaSubExprs());
	 		// The simplified sub-expressions are joined and parsed again so the following steps
	 		// work on freshly split tokens.
	 		tlaGroupOrig = new TlaGroup();
	 		tlaGroupOrig.setValue(asString(tlaGroupOrigCleansed));
	 		tlaGroupOrig.initTlaSubExprs(availableTypes, true);
	 		
	 		
			TlaSubExpr lastSubExpQuantifier = null;
	 		// An enclosing quantifier, such as the "{1,3}" in "($A $B){1,3}", is removed before
	 		// forcing precedence and appended afterwards, so it still applies to the whole group.
	 		if (isEncapsulatedWithQuantifier(tlaGroupOrig)) {
	 			//Remove last quantifier before replacing the AND by OR expression
	 			lastSubExpQuantifier = tlaGroupOrig.getTlaSubExprs().get(tlaGroupOrig.getTlaSubExprs().size()-1);
		 		tlaGroupOrig.getTlaSubExprs().remove(tlaGroupOrig.getTlaSubExprs().size()-1);  
	 		}
	 		
	  		String forcedPrecedenceOnOr = forcePrecedenceOnOr(tlaGroupOrig.getTlaSubExprs());
	  		TlaGroup tlaGroupForced = new TlaGroup();
	  		tlaGroupForced.setValue(forcedPrecedenceOnOr);
	  		tlaGroupForced.initTlaSubExprs(availableTypes, true);
	  		ArrayList<TlaSubExpr> modifiedTlaSubExprs = removeUnnecessaryParentheses(tlaGroupForced.getTlaSubExprs());

	  		
	  		if (lastSubExpQuantifier != null) {
	  			modifiedTlaSubExprs.add(lastSubExpQuantifier);
	  		}
	 		
	 		
	 		// The comparison is against the original group text, so a group rewritten back to
	 		// itself takes the verbatim branch.
	 		if (!asString(modifiedTlaSubExprs).equals(sgroup)) {
	 			log.info("TLA Sub Expr modified : " + sgroup + " => " + asString(modifiedTlaSubExprs));
	 			
	 			ArrayList<TlaSubExpr> cleansed1 = removeOptionalModifierIfInOrSequence(modifiedTlaSubExprs);	 			
		  		ArrayList<TlaSubExpr> cleansed2 = removeUnnecessaryParenthesesInBlankSequence(cleansed1);
		  		
		  		if (result.length() > 0) {
	                result = result + " ";					
				}
		  		result = result + asString(cleansed2);
	 		}
	 		else {
	 			if (result.length() > 0) {
	                result = result + " ";					
				}
		  		result = result + sgroup;
	 		}
		}
		
	    return result;	
	}
	
	private static String asString(ArrayList<TlaSubExpr> lTlaSubExprs) {
		String s = "";
		for (TlaSubExpr exp : lTlaSubExprs) {
            s = s + exp.getValue();					
		}
		return s;
	}
	
	/**
	 * Wraps the sequence in three parentheses and turns each "(" into "(((", each ")" into ")))"
	 * and each "|" into ")|(". Each standalone space becomes ")) ((", unless it is the second
	 * element or follows "|" or "(". Example: $A, |, $B, space, $C gives "((($A)|($B)) (($C)))".
	 * The surplus parentheses are left for removeUnnecessaryParentheses.
	 */
	private static String forcePrecedenceOnOr(ArrayList<TlaSubExpr> lTlaSubExprs) {
		String result = "";
		//insert tla expr "(((" at the beginning
		result = result + '(' + '(' + '(';
		
		for (int i = 0; i < lTlaSubExprs.size(); i++) {
			String exp = lTlaSubExprs.get(i).getValue();
		    if ("(".equals(exp)) {
			    result = result + "(((";
			}
			else if (")".equals(exp)) {
		        result = result + ")))";
			}
			else if ("|".equals(exp)) {
			    result = result + ")|(";
			}
			else if (" ".equals(exp) && (i != 1) && // and sub expr at the beginning is not already in a parenthesis  
					 !lTlaSubExprs.get(i-1).getValue().equals("|") && !lTlaSubExprs.get(i-1).getValue().equals("(")){
			    result = result + ")) ((";
			}
			else {
	            result = result + exp;			    
			}
		}
	    
		//close the new inserted ")))"	
		result = result + ')' + ')' + ')';
		
		return result;
	}
	
	/**
	 * Removes the parentheses enclosing a single element without blank.
	 * @param lTlaSubExprs
	 * @return
	 */
	private static ArrayList<TlaSubExpr> removeUnnecessaryParentheses(ArrayList<TlaSubExpr> lTlaSubExprs) {
		
        // Tracks one parenthesis pair: its two indexes, how many elements it directly holds (a
        // nested pair counts once), and whether an element containing a space makes it necessary.
        class BracketPair {
        	public int start = -1;
        	public int end = -1;
        	public int nbElems = 0;
        	public boolean isNecessary = false;
        	public BracketPair(int startIndex) {
        		start = startIndex;
        	}
        	public void incrementNbElem() {
        		this.nbElems++;
        	}
        }
       	List<BracketPair> unneccessaryBrackets = new LinkedList<BracketPair>();
        Deque<BracketPair> bracketStack = new LinkedBlockingDeque<BracketPair>();
		// Pairs holding a single element with no space are dropped, so "(", "$A", ")", "?" becomes
		// "$A", "?". Modifiers ("?", "{...}" and elements starting with "!") do not count as
		// elements, while "|" does, so an OR in parentheses is kept. Parentheses must balance: an
		// unmatched ")" makes removeLast throw NoSuchElementException.
		for (int i = 0; i < lTlaSubExprs.size(); i++) {
			String exp = lTlaSubExprs.get(i).getValue();
		    if ("(".equals(exp)) {
		    	BracketPair pair = new BracketPair(i);
	    		bracketStack.addLast(pair);
			}
			else if (")".equals(exp)) {
				BracketPair lastBracketPair = bracketStack.removeLast();
				lastBracketPair.end = i;
				if ((lastBracketPair.nbElems == 1) && !lastBracketPair.isNecessary) {					
					unneccessaryBrackets.add(lastBracketPair);	
				}
				if (!bracketStack.isEmpty()) {
  				    bracketStack.getLast().incrementNbElem();
				}
			}
			else if (!bracketStack.isEmpty()){
				if (!exp.equals("?") && !exp.startsWith("{") && !exp.startsWith("!")) {
				    bracketStack.getLast().incrementNbElem();
				}
				if (exp.contains(" ")) {
					bracketStack.getLast().isNecessary = true;
				}
			}
		}

		
		Set<Integer> sUnneccessary = new HashSet<Integer>();
		for (BracketPair unneccessaryBracket : unneccessaryBrackets) {
			sUnneccessary.add(unneccessaryBracket.start);
			sUnneccessary.add(unneccessaryBracket.end);
 		}
	    
		ArrayList<TlaSubExpr> result = new ArrayList<TlaSubExpr>();
		for (int j = 0; j < lTlaSubExprs.size(); j++) {
			if (!sUnneccessary.contains(j)) {
		 	    result.add(lTlaSubExprs.get(j));				
			}
	    }
		return result;
	}
	
	/**
	 * Removes the trailing "?" of elements that are part of an OR expression.
	 * @param lTlaSubExprs
	 * @return
	 */
	private static ArrayList<TlaSubExpr> removeOptionalModifierIfInOrSequence(ArrayList<TlaSubExpr> lTlaSubExprs) {		
		// Marks elements ending in "?" that stand just before a "|" at index 2 or later, or that
		// follow a "|" inside the same parentheses, then drops their last character. Example: "(",
		// "$A?", "|", "$B?", ")" becomes "(", "$A", "|", "$B", ")". A marked element that is only
		// "?" is removed entirely.
		List<Integer> l = new ArrayList<Integer>();
		class BracketPair {
			public boolean isOr = false;
        }
		Deque<BracketPair> bracketStack = new LinkedBlockingDeque<BracketPair>();
		for (int i = 0; i < lTlaSubExprs.size(); i++) {
			String exp = lTlaSubExprs.get(i).getValue();
		    if ("(".equals(exp)) {
		    	BracketPair pair = new BracketPair();
	    		bracketStack.addLast(pair);
			}
			else if (")".equals(exp)) {
				bracketStack.removeLast();
			}
			else if ("|".equals(exp)) {
				if (!bracketStack.isEmpty()) {
				    bracketStack.getLast().isOr = true;
				}
				
				if (i>1 && lTlaSubExprs.get(i-1).getValue().endsWith("?")) {
                    l.add(i-1);					
				}		
			}
			else if (!bracketStack.isEmpty()){
				if (bracketStack.getLast().isOr) {
					if (exp.endsWith("?")) {
					    l.add(i);
					}
				}
			}
		}

	    
		ArrayList<TlaSubExpr> result = new ArrayList<TlaSubExpr>();
		for (int j = 0; j < lTlaSubExprs.size(); j++) {
			if (!l.contains(j)) {
		 	    result.add(lTlaSubExprs.get(j));	
		    }
	        else {
	           if (lTlaSubExprs.get(j).getValue().length()>1) {	
	        	   String s = lTlaSubExprs.get(j).getValue().substring(0, lTlaSubExprs.get(j).getValue().length()-1);
  	               TlaSubExpr subexp = new TlaSubExpr();
	               subexp.setValue(s);
	               result.add(subexp);
	           }	        	
	        }
	    }
		return result;
	}
	
	/**
	 * Removes the parentheses of a blank sequence nested in another blank sequence.
	 * @param lTlaSubExprs
	 * @return
	 */
	private static ArrayList<TlaSubExpr> removeUnnecessaryParenthesesInBlankSequence(ArrayList<TlaSubExpr> lTlaSubExprs) {		
        // A pair counts as a blank sequence once it holds an element containing a space, and a "|"
        // clears the flag until another such element appears. When a blank-sequence pair closes
        // while its enclosing pair is also flagged, both of its parentheses are dropped.
        class BracketPair {
        	public int start = -1;
        	public int end = -1;
        	public boolean isBlankSequence = false;
        	public BracketPair(int startIndex) {
        		start = startIndex;
        	}
        }
       	List<BracketPair> unneccessaryBrackets = new LinkedList<BracketPair>();
        Deque<BracketPair> bracketStack = new LinkedBlockingDeque<BracketPair>();
		for (int i = 0; i < lTlaSubExprs.size(); i++) {
			String exp = lTlaSubExprs.get(i).getValue();
		    if ("(".equals(exp)) {
		    	BracketPair pair = new BracketPair(i);
	    		bracketStack.addLast(pair);
			}
			else if (")".equals(exp)) {
				BracketPair lastBracketPair = bracketStack.removeLast();
				lastBracketPair.end = i;
				if (lastBracketPair.isBlankSequence && 
				    !bracketStack.isEmpty() && bracketStack.getLast().isBlankSequence) 
				{					
					unneccessaryBrackets.add(lastBracketPair);	
				}
			}
			else if ("|".equals(exp)) {
				if (!bracketStack.isEmpty()) {
				    bracketStack.getLast().isBlankSequence = false;
				}
			}
			else if (!bracketStack.isEmpty()){
				if (exp.contains(" ")) {
					bracketStack.getLast().isBlankSequence = true;
				}
			}
		}

		
		Set<Integer> sUnneccessary = new HashSet<Integer>();
		for (BracketPair unneccessaryBracket : unneccessaryBrackets) {
			sUnneccessary.add(unneccessaryBracket.start);
			sUnneccessary.add(unneccessaryBracket.end);
 		}
	    
		ArrayList<TlaSubExpr> result = new ArrayList<TlaSubExpr>();
		for (int j = 0; j < lTlaSubExprs.size(); j++) {
			if (!sUnneccessary.contains(j)) {
		 	    result.add(lTlaSubExprs.get(j));				
			}
		}
		return result;		
	}
	
 	private static boolean isEncapsulatedWithQuantifier(TlaGroup tlaGroupOrig) {
		// True when the sub-expressions start with "(", the second-to-last is ")", and the value
		// ends with "}" or "?", as in "($A $B){1,3}" split into "(", ..., ")", "{1,3}".
		if (tlaGroupOrig.getTlaSubExprs().size() > 2 && 
 		    tlaGroupOrig.getTlaSubExprs().get(0).getValue().equals("(") &&
 		    tlaGroupOrig.getTlaSubExprs().get(tlaGroupOrig.getTlaSubExprs().size()-2).getValue().equals(")"))
 		{
			if (tlaGroupOrig.getValue().endsWith("}") ||
			    tlaGroupOrig.getValue().endsWith("?")) 
			{
		 		return true;		
			}
		}
		return false;
	}
 	
}
