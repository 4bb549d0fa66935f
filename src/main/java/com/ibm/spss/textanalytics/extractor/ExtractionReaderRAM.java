/*
 * Copies the lead terms of another ExtractionReader into hash maps, so that lookups are answered
 * from memory without reopening the source. init must run once before any lookup; until it does,
 * the maps are empty and lookups return null, 0 or empty results. init opens the source, pulls
 * every lead term's TermInfo and follow-term list, records its type, and closes the source again.
 * A second index, from tokenized components to lead terms, is built lazily on the first wildcard
 * lookup without a leading or trailing star. Members the cached data cannot answer throw
 * UnsupportedOperationException.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.tla.TLAReader;
import com.ibm.spss.textanalytics.utils.MorphoUtils;
import com.ibm.spss.textanalytics.utils.WildCardUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Read-only in-memory copy of the lead terms of another {@link ExtractionReader}
 */
public class ExtractionReaderRAM implements ExtractionReader {

	/**
	 * Source reader, touched only by init; the other methods read only the maps filled from it.
	 */
	ExtractionReader reader;
	// lead term form to TermInfo
	Map<String, TermInfo> leadTerm2TermInfo = new HashMap<String, TermInfo>();
	
	// component to set of leadTerm
	Map<String, Set<String>> component2leadTerms = new HashMap<String, Set<String>>();
	
	// lead term to follow terms lists
	Map<String /*leadterm*/, List<String>> lead2follows = new HashMap<String, List<String>>();

	/**
	 * Sum of the follow-list sizes of all cached lead terms, added up in init and returned by
	 * getNbFollowTerms.
	 */
	int nbFollows = 0;
	/**
	 * Set by buildComponentIndex, so the component index is built at most once.
	 */
	boolean component2leadTermsBuilt = false;
	
	/**
	 * Distinct type names seen in init; it backs isType, getTypes and getNbTypes.
	 */
	Set<String> types = new HashSet<String>();
		
	
	/**
	 * @param reader
	 * A reader which can be fully-loaded into the RAM, and used as read-only
	 * Not suitable for updates, otherwise the cache would have to be rebuilt
	 */
	public ExtractionReaderRAM(ExtractionReader reader) {
		this.reader = reader;
		component2leadTermsBuilt = false;
	}
	
	/**
	 * Minimum term frequency requested from the source in init; lead terms below it never reach
	 * the cache.
	 */
	public static int MIN_NB_OCC = 1;
	public void init(){
		try {
			reader.open();
			try {
			// The document minimum is -1, the value this class's own getLeadTermInfos treats as no
			// document filter.
			Iterator<TermInfo> it = reader.getLeadTermInfos (MIN_NB_OCC, -1);
			while (it.hasNext()){
				TermInfo termInfo = it.next();
				leadTerm2TermInfo.put(termInfo.getForm(), termInfo);
				types.add(termInfo.getType());
				
				// register follow terms for the lead term
				List<String> follows = termInfo.getFollowTerms();
				// The list stored here is the same one getFollowTerms later hands out.
				lead2follows.put(termInfo.getForm(), follows);
				nbFollows += follows.size();
			}
			} finally {
				// The source is closed even if iteration throws; the exception is then printed,
				// and the cache keeps whatever was loaded before the failure.
				reader.close();
			}
		} catch (StorageException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds up an inverted index from components to lead terms,
	 * where components are the terms resulting from tokenizing a lead term
	 */
	void buildComponentIndex(){
		for (String leadTerm: leadTerm2TermInfo.keySet()){
			for (String comp: MorphoUtils.tokenize(leadTerm)){
				Set<String> leadTerms = component2leadTerms.get(comp);
				if (leadTerms==null){ 
					leadTerms = new HashSet<String>(); 
					component2leadTerms.put(comp, leadTerms);
				}
				leadTerms.add(leadTerm);
			}
		}
		component2leadTermsBuilt=true;
	}
	
	@Override
	public void open() throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isOpen() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void close() throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public TLAReader getTLAReader() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getLeadTermType(String leadTerm) throws StorageException {
		// Returns null both for unknown terms and for terms that MIN_NB_OCC kept out of the cache.
		TermInfo info = leadTerm2TermInfo.get(leadTerm);
		if (info != null){
			return info.getType();
		}
		return null;
	}

	@Override
	public List<String> getLeadTermType(List<String> leadTerms)
			throws StorageException {
		// The result has the same size and order as the input; a null takes the place of each
		// unknown term, so positions stay aligned.
		List<String> types = new ArrayList<String>(leadTerms.size());
		for (String leadTerm: leadTerms){
			TermInfo info = leadTerm2TermInfo.get(leadTerm);
			if (info != null){
				types.add(info.getType());
			} else {
				types.add(null);
			}
		}		
		return types;
	}

	@Override
	public Iterator<TermInfo> getLeadTermInfos() throws StorageException {
		// Iterates the live map values in HashMap order, which is unspecified.
		return leadTerm2TermInfo.values().iterator();
	}

	@Override
	public Iterator<TermInfo> getLeadTermInfos(int minNbOcc, int minNbDoc)
			throws StorageException {
		List<TermInfo> termInfos = new ArrayList<TermInfo>();
		for (TermInfo termInfo: leadTerm2TermInfo.values()){
			// Skips a term whose frequency is below minNbOcc and, only when minNbDoc is above -1,
			// a term whose document frequency is below minNbDoc. With minNbOcc 2 and minNbDoc -1,
			// a term of frequency 1 is dropped whatever its document count.
			if (termInfo.getTermFreq() < minNbOcc || (minNbDoc > -1 && termInfo.getDocFreq() < minNbDoc) )
				continue;
			else
			termInfos.add(termInfo);
		}
		return termInfos.iterator();
	}

	@Override
	public Iterator<TermInfo> getLeadTermInfosByDocInOriginalOrder(int idoc)
			throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<TermInfo> getFollowTermInfos() throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public TermInfo getLeadTermInfo(String leadTermForm) {
		return leadTerm2TermInfo.get(leadTermForm);
	}

	@Override
	public TermInfo getFollowTermInfo(String followTermForm)
			throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getTermType(String term) throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isLeadTerm(String leadTermForm) throws StorageException {
		return leadTerm2TermInfo.containsKey(leadTermForm);
	}

	@Override
	public boolean isType(String typeName) throws StorageException {
		return types.contains(typeName);
	}

	@Override
	public String getLeadTerm(String followTermForm) throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getLeadTermNbDoc(String leadTermForm) throws StorageException {
		TermInfo info = leadTerm2TermInfo.get(leadTermForm);
		if (info!=null)
			return info.getDocFreq();
		return 0;
	}

	@Override
	public long getLeadTermNbOcc(String termForm) throws StorageException {
		TermInfo info = leadTerm2TermInfo.get(termForm);
		if (info!=null)
			return info.getTermFreq();
		
		return 0;
	}

	@Override
	public int getLeadTermOwnNbOcc(String leadTerm) throws StorageException {

		TermInfo termInfo = leadTerm2TermInfo.get(leadTerm);

		if (termInfo != null){

			long leadTermOwnNbocc = termInfo.getTermFreq_LeadTerm();
			// The long count is narrowed to int by the cast.
			return (int)leadTermOwnNbocc;
		}

		// -1 sets an unknown lead term apart from one with zero occurrences of its own.
		return -1;
	}

	@Override
	public int getLeadTermGroupNbOcc(String leadTerm)
			throws StorageException {
		return -1;
	}

	@Override
	public List<String> getFollowTerms(String leadTerm)
			throws StorageException {
		List<String> follows = lead2follows.get(leadTerm);
		// An unknown lead term gives an immutable empty list rather than null.
		return follows==null?Collections.<String>emptyList():follows;
	}

	@Override
	public int getFollowTermNbDoc(String followTermForm)
			throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getLeadtermNbDocs(String leadTermForm) throws StorageException {
		TermInfo info = leadTerm2TermInfo.get(leadTermForm);
		if (info!=null)
			return info.getDocFreq();
		return 0;
	}

	@Override
	public long getTermNbOcc(String termForm) throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getTypeNbDoc(String typeName) throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getTypeNbOcc(String typeName) throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<String> getTypes() throws StorageException {
		// Returns a copy, so callers cannot change the type set; its order is unspecified.
		return new ArrayList<String>(types);
	}

	@Override
	public Iterator<String> getLeadTermsByType(String typeName,
			int minLeadTermNbOcc) throws StorageException {

		Set<String> terms = new HashSet<String>();
		for (TermInfo termInfo: leadTerm2TermInfo.values()){
			// The type must match exactly and the term frequency must reach minLeadTermNbOcc.
			if (termInfo.getType().equals(typeName) && termInfo.getTermFreq()>=minLeadTermNbOcc)
				terms.add(termInfo.getForm());
		}
		return terms.iterator();
	}

	@Override
	public int getTermCumulNbDoc(String leadTerm) throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getTermNbDoc() {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getNbTerms() throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getNbTypes() throws StorageException {
		return types.size();
	}

	@Override
	public long getNbLeadTerms() throws StorageException {
		return leadTerm2TermInfo.size();
	}

	@Override
	public long getNbFollowTerms() throws StorageException {
		return nbFollows;
	}

	@Override
	public int getLeadTermNbDoc() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getNbLeadFollowGroups() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setStoragePath(String storagePath) throws StorageException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Get the smallest set of lead terms containing one of the given components
	 * @param components components of a wildcard-free form
	 * @return the smallest candidate lead term set, empty if none
	 */
	private Set<String> getMinNbTermComponent(List<String> components) {

		// Picks the component whose lead-term set is smallest; because of <=, a tie goes to the
		// later component. With "credit" mapped to 5 terms and "card" to 3, card's set of 3 is
		// returned. That set is the one stored in the index itself.
		int min = Integer.MAX_VALUE;
		Set<String> minTermSet = null;
		for (String comp: components){
			
			Set<String> leadTerms = component2leadTerms.get(comp);
		
			int nbTerms = 0;
			if (leadTerms ==null || leadTerms.isEmpty()){
				minTermSet = Collections.emptySet();
				continue;
			}
			else{
				nbTerms = leadTerms.size();
				if (nbTerms <= min){
					min = nbTerms; 
					minTermSet = leadTerms;
				}
			}
		}
		return minTermSet==null?Collections.<String>emptySet():minTermSet;
	}

	private Set<String> getExtendingTerms(List<String> components) {
		
		Map<String, Integer> term2count = new HashMap<String, Integer>();
		Set<String> result = null;
		
		for (String comp: components){
			
			Set<String> termSet = component2leadTerms.get(comp);
			
			if (termSet != null){
				for (String term: termSet){
					Integer count = term2count.get(term);
					if (count == null)
						term2count.put(term, 1);
					else
						term2count.put(term, count+1);
				}
			}
		}
		
		// extending terms are necessarily covering all components
		// -> only keep terms which have the right component count
		if (term2count != null){
			for (Map.Entry<String, Integer> entry: term2count.entrySet()){
				if (entry.getValue() == components.size()){
					if (result == null)
						result = new HashSet<String>();
					result.add(entry.getKey());
				}
			}
		}
		return result==null?Collections.<String>emptySet():result ;
	}

	@Override
	public List<LeadTermMappingReaderLucene.TermTypePair> getLeadTermsMatching(DescriptorExpr wildcardDescriptor,
			String typeName) throws StorageException {

		// The wildcard-free form narrows the candidates through components, while the regex built
		// from the full value decides the final match.
		String wcFreeForm = wildcardDescriptor.getWildCardFreeForm();
		
		String regexString = WildCardUtils.wildCard2Regex(wildcardDescriptor.getValue());
		Pattern regex = null;
		
		try {
			regex = Pattern.compile(regexString);
		} catch (PatternSyntaxException e){
			// Only this error is retried: every "\p" is turned into "p" and the pattern is
			// compiled again, which may still throw; any other syntax error is rethrown.
			if ( e.getDescription().contains("Unknown character property name")) {
				String regexString2 = regexString.replaceAll("\\\\p", "p");
				regex = Pattern.compile(regexString2);
			} else {
				throw e;
			}
		}
		List<LeadTermMappingReaderLucene.TermTypePair> matchingTerms = new ArrayList<LeadTermMappingReaderLucene.TermTypePair>();
		

		boolean fullScanNeeded = wildcardDescriptor.isAStarSTART() || wildcardDescriptor.isAStarEND();
		// a leading or trailing star requires scanning all the lead terms
		if (fullScanNeeded){
			for (String term: leadTerm2TermInfo.keySet()){
				Matcher m = regex.matcher(term);
				if (m.matches()){
					String termType = getLeadTermType(term);
					// 				filter by type
					if (typeName == null || termType.equals(typeName)){
						if (matchingTerms == null)
							matchingTerms = new ArrayList<LeadTermMappingReaderLucene.TermTypePair>();
						
						matchingTerms.add(new LeadTermMappingReaderLucene.TermTypePair(term, termType));
					}
				}
			}
		}
		else {
			
			// Built on first use; later calls reuse it, and the cache is never updated, so it
			// stays valid.
			if (!component2leadTermsBuilt)
				buildComponentIndex();
				
			// get all the components of the lead term concerned
			List<String> termComponents = MorphoUtils.tokenize(wcFreeForm);
	
			Set<String> candidateExtendingTerms = getMinNbTermComponent(termComponents);
			// Results are appended to matchingTerms, which was created non-null above.
			filterExtendingTerms(typeName, regex, candidateExtendingTerms, matchingTerms);
						
		}
		return matchingTerms==null?Collections.<LeadTermMappingReaderLucene.TermTypePair>emptyList():matchingTerms;
	}

	/**
	 * Keeps the candidates the regex matches in full and, unless typeName is null, whose type
	 * equals typeName, and appends a term/type pair for each one to matchingTerms.
	 */
	private void filterExtendingTerms(
			String typeName, Pattern regex,
			Set<String> extendingTerms, List<LeadTermMappingReaderLucene.TermTypePair> matchingTerms)
					throws StorageException {

		// filter by regex
		if (!extendingTerms.isEmpty()){
			for (String term: extendingTerms){
				Matcher m = regex.matcher(term);				
				if (m.matches()){
					String termType = getLeadTermType(term);
					// 				filter by type
					if (typeName == null || termType.equals(typeName)){
						if (matchingTerms == null)
							matchingTerms = new ArrayList<LeadTermMappingReaderLucene.TermTypePair>();
						
						matchingTerms.add(new LeadTermMappingReaderLucene.TermTypePair(term, termType));
					}
				}
			}
		}
	}

	@Override
	public Iterator<TermInfo> getLeadTermInfosByDocInOriginalOrder(long taDocId)
			throws StorageException {
		return null;
	}

	@Override
	public List<LeadTermMappingReaderLucene.SynoRuleMap> getSynoTerms() throws StorageException {
		return null;
	}

}
