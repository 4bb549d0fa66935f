package com.ibm.spss.textanalytics.catbuilder.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryAPIException;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildContext;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderRAM;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene;
import com.ibm.spss.textanalytics.utils.MorphoUtils;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/** 
 * <p/> Pre-builds  CategoryTermModels - in memory internal data structures used during category model building and scoring, which contain sets of terms per *used* types. 
 * Used during building and scoring of TA models.
 * <p/> Supports maximal and minimal model construction. 
 * <p/> Invoked with the extractionReader index which contains the extracted lead terms.
 * <p/> Used in scoring as well as during build. 
 * <p/> The property MAX_LEAD_TERMS_IN_MEMORY determines whether the minimal model is built from an in-memory copy of the index.
 *
 */
public class CategoryTermModelBuilder {

	static final Logger logger = Logger.getLogger(CategoryTermModelBuilder.class);

	/*
	 * Determines whether minimal model build is performed via reading a disk-based ExtractionReader index, or we use an in-memory copy of the index.
	 */
	public static long MAX_LEAD_TERMS_IN_MEMORY = 750000;
	
	/*
	 * Minimal number of occurrences required to add leadTerms to model
	 */
	public static int minNbOccForTerms =  1;
	

	CategoryBuildContext context = null;
	ExtractionReader reader = null; 

	public static class CategoryTermModel {
		private Map<String, Set<String>> type2Terms = new HashMap<String, Set<String>>();
		public Set<String> getTypes() {
			return type2Terms.keySet();
		}
		
		/**
		 * Never returns null: an unknown type gets a new empty set stored in the model, so callers
		 * add straight into it and the type then shows in getTypes even if nothing is added.
		 */
		public Set<String> getTerms(String type) {
			Set<String> terms = type2Terms.get(type);
			if ( terms == null ) {
				terms = new HashSet<String> ();
				type2Terms.put(type, terms);
			}
			return terms;
		}
		
		/**
		 * A term stored under two types is counted once per type.
		 */
		public int getNbTerms () {
			int nbTerms = 0; 
			for ( String type : getTypes()) {
				Set<String> terms = type2Terms.get(type);
				if (terms != null )
					nbTerms += terms.size();

			}
			return nbTerms;
		}

	}


	
	/**
	 * Only the term keys of typeTerms are used; the inflection lists are ignored here.
	 */
	public CategoryTermModelBuilder(CategoryBuildContext context, DescriptorExpr.TermAndTypeReferences categoryTermModelContext, Map<String, Map<String, List<String>>> typeTerms) {
		this.context = context;
		this.termAndTyperReferences = categoryTermModelContext;
		this.typeTerms = typeTerms;
	}
	
	public DescriptorExpr.TermAndTypeReferences getCategoryTermModelContext () {
		return termAndTyperReferences ;
	}
	
	private DescriptorExpr.TermAndTypeReferences termAndTyperReferences ;
	
	private Map<String, Map<String, List<String>>> typeTerms; /**< 2 level map , term  strings with associated inflections for a given type */
	
	/**
	 * Read only by buildMinimalModel.
	 */
	public static boolean INCLUDE_UNEXTRACTED_TERMS = false; // if true, terms without a type are added under the type "NotFound"
	                            

	/**
	 * 
	 * @return the reader used by the last model build.
	 */
	public ExtractionReader getExtractionReader() {
		return reader;
	}
	
	/**
	 * Each call replaces the reader returned by getExtractionReader. StorageException is rethrown
	 * as CategoryAPIException.
	 */
	public CategoryTermModel buildMaximalModel() throws CategoryAPIException {
 		CategoryTermModel model = new CategoryTermModel();

 		try {
 		
 			reader = context.getExtractionReader();  //StorageException
    	 

 			if ( ! reader.isOpen())
 				reader.open(); // throws StorageException

 			Set<String> implicitTypeReferences = new HashSet<String> (termAndTyperReferences.getTypeDescriptors());  // terms from TL lookups
 			Set  <String> typesFromExtractorWithTerms = new HashSet<String> (reader.getTypes());  // initial type set from current extraction result 
 			
 			// for all  extracted types add lead terms (occ >= minNbOccForTerms) 
 	    	 for (String typeName : reader.getTypes() ) {  // typeName are *not* Idified 
 	    		 ((DescriptorExpr.TermAndTypeReferencesWithIds)  termAndTyperReferences).getOrCreateTypeId(typeName);
 	    		 Set<String> terms = model.getTerms(typeName);
 	    		 Iterator<String> leadTermIter =  reader.getLeadTermsByType(  typeName, minNbOccForTerms);
 	    		 while (leadTermIter.hasNext()) {
 	    			 terms.add (leadTermIter.next());
 	    		 }
 	    	 }
 			 
	    	 
			 //  for all implicitly referenced types add terms from the linguistic resources (NOT in term index necessarily. ex SplitMerge)
	    	 for (String typeName : implicitTypeReferences) { 
	    		 
    		    // Every referenced type gets an entry, even when typeTerms has nothing for it.
    		    Set<String> terms = model.getTerms(typeName);

    		 //  BECAUSE TYPE&TERM ASSOCIATION for split merged terms and Synonym terms may not be in reader.getLeadTerms(), we will also associate linguistic resources with term
 		         Map<String, List<String>> termsFromLinguisticResources = typeTerms.get(typeName);
 	    		 if ( termsFromLinguisticResources != null)
 	    		    terms.addAll(termsFromLinguisticResources.keySet());
 	    	 }
  			
 		}catch ( StorageException e ) {
 			throw new CategoryAPIException (e);
 		} 
	     return model;
	}
	

	/**
	 * Minimal model builder.
	 *   1) add lead terms matching term & wildcards  DescriptorExpr's 
	 *   2) for all term & wildcards descriptors add prefix extensions containing term
	 * @return the minimal model (only lead terms referenced by the category set and their extensions)
	 * @throws CategoryAPIException
	 */
	public CategoryTermModel buildMinimalModel() throws CategoryAPIException {

		CategoryTermModel model = new CategoryTermModel();
 		Map<DescriptorExpr, Set<String>>   wildcard2Types  =  new HashMap<DescriptorExpr, Set<String>>();
 		try {
 			long nbLeadTerms =   context.getNbLeadTerms();
 			// Boundary is inclusive: 750000 lead terms are copied to RAM, 750001 use the disk
 			// index. In both cases the builder's reader field is replaced.
 			if ( MAX_LEAD_TERMS_IN_MEMORY >= nbLeadTerms) {
 				reader = new ExtractionReaderRAM (context.getExtractionReader());
 				((ExtractionReaderRAM)reader).init();
 			} else {
 				reader = context.getExtractionReader();;
 				if ( ! reader.isOpen())
 					reader.open(); // throws StorageException
	    	  
 				logger.warn("Using disk-based index to construct minimal model because " + nbLeadTerms + "  > " + MAX_LEAD_TERMS_IN_MEMORY );
 			}
 		
 		
 			int nbTerms = termAndTyperReferences.getTerms().size();
 
 	  
 			Set<String> leadTerms = termAndTyperReferences.getTerms() ;   
 			for (String leadTerm : leadTerms) {
 				// Terms known to neither lookup are skipped with a warning.
 				TermInfo leadTermInfo = reader.getLeadTermInfo(leadTerm); // may be null //StorageException

 				String typeName ;
 				if ( leadTermInfo == null) {
 					typeName = reader.getLeadTermType(leadTerm);
 					if ( typeName == null) {
 						logger.warn ("TermInfo  for term: " + leadTerm + "  not found");
 						continue;
 					}

 				} else {
	    
 					typeName  = leadTermInfo.getType();
 				}
	    
 				// Only a TermInfo without a type reaches here with null, because a term found in
 				// neither lookup was skipped above.
 				if ( typeName == null) {
 					if ( INCLUDE_UNEXTRACTED_TERMS) {
 						typeName = "NotFound"; 
 						logger.warn ("Type for term: " + leadTerm + "  not found");
 					}else 
 						continue;

 				}
     
 				// now add to model   for category types used  
 				Set<String> terms = model.getTerms(typeName);
 				terms.add(leadTerm);

	    		addExtendingTerms (leadTerm,  model);
	    		
	    		// the leadTerm can also extend other terms (the search for extension by wildcard only looks for "* leadterm *"),
				// so for all followTerms  add prefix extensions containing term
	    		if ( leadTermInfo != null) {
	    			List<String> followTerms = leadTermInfo.getFollowTerms(); // may be empty
	    			for ( String followTerm: followTerms) {
 	
	    				addExtendingTerms(followTerm ,  model); 
	    			}
	    		}
	      		
 			}

 		    // A copy, so the types added from negated TL terms below do not change the set held by
 		    // termAndTyperReferences.
 		    Set<String> implicitTypeReferences = new HashSet<String> (termAndTyperReferences.getTypeDescriptors());  // from TL references 
	       	
 			// ADD TERMS FOR WILDCARD DESCRIPTORS. Also collect the the used types  

 			for  (DescriptorExpr wildCardDescriptor : termAndTyperReferences.getWildCards() ) { //expressionWildcards
 			   
	    		  // Records, per wildcard, the types of its matches. It must run before the
	    		  // negated-term loop, which reads it.
	    		  Set<String> wildcardTypes =  wildcard2Types.get(wildCardDescriptor);
	    		  if (wildcardTypes == null) {
	    			  wildcardTypes = new HashSet<String>();
	    			  wildcard2Types.put(wildCardDescriptor, wildcardTypes);
	    		  }
	    		  
	    		  
	    		  List<LeadTermMappingReaderLucene.TermTypePair> wildCardMatchedTerms = reader.getLeadTermsMatching(wildCardDescriptor, null);
	
	    		  for (LeadTermMappingReaderLucene.TermTypePair pair : wildCardMatchedTerms  ) {
	              
	    			  String typeName = pair.getType();
	    			  
	    			  Set<String> terms = model.getTerms( typeName);
	    			  terms.add(pair.getTerm());
	    			  wildcardTypes.add(typeName); 								 
	    			}
							    
 			}
 		
 			// based on NegativeTLDescriptors collect all types for TL's 
 			for (  DescriptorExpr termOrwc : termAndTyperReferences.getNegatedTermsInTLs()) {
				
				// A negated plain term (not a wildcard) takes only the first model type whose set holds its string form,
				// found in HashMap key order. It relies on the lead-term and wildcard passes above
				// having filled the model.
				if ( ! termOrwc.isWildCard()) {
					String termForm = termOrwc.toString();
					
					// find term's type in lead terms map (should be found ...) 
					for (String typeName : model.getTypes()) {
						// typeName comes from getTypes, so getTerms only returns an existing set
						// and the key set is not changed during the iteration.
						Set<String> terms = model.getTerms( typeName) ;
						if (terms.contains(termForm) ) {
							implicitTypeReferences.add(typeName);
							break;
						}
					}
					
				} else {
					// A negated wildcard adds every type its matches fell under. It must also be
					// one of getWildcards, since wildcard2Types only has entries for those.
					for  (String typeName :   wildcard2Types.get(termOrwc)) {
						implicitTypeReferences.add(typeName);
					}
				}
 				
			}
    		 
	    	 // for all implicitly referenced types  add  Lead Terms & prefix extensions  ...
	    	 for (String typeName : implicitTypeReferences) { 
	    		 
    		    Set<String> terms = model.getTerms(typeName);

    		 //  BECAUSE TYPE & TERM ASSOCIATION for split merged terms and Synonym terms may not be in reader.getLeadTerms(), we will also associate linguistic resources with term
 		         Map<String, List<String>> termsFromLinguisticResources = typeTerms.get(typeName);
 	    		 if ( termsFromLinguisticResources != null)
 	    		    terms.addAll(termsFromLinguisticResources.keySet());

 	    		
 	    		 Iterator<String> leadTermIter =  reader.getLeadTermsByType(  typeName, minNbOccForTerms);
 	    		 while (leadTermIter.hasNext()) {
 	    			 
 	    			 String term = leadTermIter.next();
 	    			 terms.add (term);
 	    			 
 	    			 //add prefixes to  this typeName /term
 	    			 addExtendingTerms(term, model);
 	    			 
 	    			// the leadTerm can also extend other terms (the search for extension by wildcard only looks for "* leadterm *"),
 		    		// so also add the extensions of its follow terms
 	    			List <String> extensions = reader.getFollowTerms(term);  // StorageException
 	    			for (String followTerm : extensions) {
 	    				
 	 					addExtendingTerms (followTerm,  model);
 	    			}	
 	    		 }
 	    	 }
 			
 		}catch ( StorageException e ) {
 			throw new CategoryAPIException (e);
 		}
 		 return model;

		}

	/**
	 * Add to term other terms that 'contains' term.
	 * 
	 * @param leadTerm
	 * @param model
	 * @throws StorageException 
	 */
	private void addExtendingTerms (String leadTerm, CategoryTermModel model) throws StorageException {

			//HashSet dedupe on combinations
			Set<LeadTermMappingReaderLucene.TermTypePair>  extensions = new HashSet<LeadTermMappingReaderLucene.TermTypePair>();
			// Spaces on both sides mean only longer terms with words around the lead term match,
			// not the lead term itself.
			String  wildcard  = "* " +leadTerm + " *" ;
	
	    		List<LeadTermMappingReaderLucene.TermTypePair> pairs = getWildcardMatches(wildcard);
	    		
	    		for (LeadTermMappingReaderLucene.TermTypePair pair : pairs) {
	    			extensions.add(pair);
	    			// DO ANOTHER wildcard: ADD terms ending with the left part of the extending term that precedes the lead term
	    			String extendingTerm = pair.getTerm();

	    			String leftSubTerm = MorphoUtils.getLeftExtension(extendingTerm,leadTerm) ;  
	    			// getLeftExtension must not return null. An empty left part means no second
	    			// search.
	    			if ( ! leftSubTerm.isEmpty()){
	    				String leftWildcard =   "* " + leftSubTerm  ;
	    				// Reassigning pairs here does not change the loop, which keeps walking the
	    				// list it started with; the left-part matches only go into extensions.
	    				pairs = getWildcardMatches(leftWildcard);
	    				extensions.addAll(pairs);
	    			}
	    		}
	    	
	    			for (LeadTermMappingReaderLucene.TermTypePair pair : extensions) {
		    			 String typeName = pair.getType();
		    			 Set<String> terms = model.getTerms( typeName);
		    			 String extendingTerm = pair.getTerm();  
		    			 terms.add(extendingTerm);
		    		 }
	    		 
	}
	
	/**
	 * A pattern that fails to parse is only logged and yields an empty list, so that term
	 * contributes no extensions and the build goes on.
	 */
	private List<LeadTermMappingReaderLucene.TermTypePair>   getWildcardMatches(String wildcard) throws StorageException{
	    // Collections.emptyList is immutable, so callers must not add to the returned list.
	    List<LeadTermMappingReaderLucene.TermTypePair> matches = Collections.emptyList();
	    String escapedWildcard = DescriptorExpr.backslashOperatorChars(wildcard);
	    
	    if (escapedWildcard.contains("+")) {
	    	int i = 1; // BREAKPOINT
	    }

		try {
			DescriptorExpr wildCardExpr =  context.getDescriptorParser().parse(escapedWildcard );
		
			matches   = reader.getLeadTermsMatching(wildCardExpr, null);
		
		} catch (DescriptorParseException e) {
 
			logger.error ("Error whilst parsing wildcard expression " + wildcard + " :" + e);
		}
		
	    return matches;

	}
	
	/**
	 * Uses the context's reader rather than the reader field and escapes only &, | and !. Parse
	 * errors are printed, not thrown.
	 */
	private void addWildcardMatches(String wildcard, CategoryTermModel model ) throws StorageException{
		String escapedWildcard = StringUtil.escape(wildcard, "&|!");
		
	    try {
			DescriptorExpr wildCardExpr =  context.getDescriptorParser().parse(escapedWildcard );
		
			List<LeadTermMappingReaderLucene.TermTypePair> wildCardMatchedTerms = context.getExtractionReader().getLeadTermsMatching(wildCardExpr, null);
		
	    	for (LeadTermMappingReaderLucene.TermTypePair pair : wildCardMatchedTerms  ) {
	              
		    			  String typeName = pair.getType();
		    			  
		    			  Set<String> terms = model.getTerms( typeName);
		    			  terms.add(pair.getTerm());
		    							  								 
		    }
		} catch (DescriptorParseException e) {
 
			e.printStackTrace();
		}
	    
	  
	}
	
	
}
