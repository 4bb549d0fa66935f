/*
 * Implements the scoring interface over Lucene-backed extraction and TLA stores, where only
 * scoreCategories does work. It opens both readers on the repository argument and makes one pass
 * over the lead-term document records, testing each against a fixed Boolean rule and each TLA term
 * pattern against a fixed pattern rule. It then reopens the TLA reader for a second pass that
 * counts patterns matched by a TLRuleMatcher. Counts and timings go to standard output. Every
 * method here returns null, or zero for getNbDocuments.
 */
package com.ibm.spss.textanalytics.scoring.api;

import com.ibm.spss.textanalytics.DocumentRecord;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.RuleMatcher;
import com.ibm.spss.textanalytics.category.TLRuleMatcher;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.scoring.CategoryWebTableRow;
import com.ibm.spss.textanalytics.tla.TLAIndexReaderLucene;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InteractiveScoringAPI_PureLucene implements InteractiveScoringAPI {
	
	private String repository;

	public InteractiveScoringAPI_PureLucene(String repository) {
		this.repository = repository;
		}

	@Override
	public ScoreCategoriesResult scoreCategories(String repository, ScoreConfig scoreConfig,
			String linguisticResourcesSPSSML) throws InteractiveScoringAPIException {
		
		// Both readers are pointed at the same repository path and opened before the first pass
		// reads from either.
		ExtractionReaderLucene crReader = new ExtractionReaderLucene();
		TLAReaderLucene tlReader = new TLAReaderLucene();
		try {
			crReader.setStoragePath(repository);
			crReader.open();
			
			tlReader.setStoragePath(repository);
			tlReader.open();
				
			TLAIndexReaderLucene tlaIndexReader = null;
			if(tlReader != null)
				tlaIndexReader = tlReader.getTermPatternIndexReader();
			
			System.out.println("Starting ...");
			long startTime = System.currentTimeMillis();
			
			RuleMatcher ruleMatcher = new RuleMatcher();
			
			String rule = "pizza & (salad | sauce)";
			DescriptorExpr ruleExpr = ruleMatcher.parser.parse(rule);
			
			String tlaRule = "[pizza + !(more|better)]";
			DescriptorExpr tlaRuleExpr = ruleMatcher.parser.parse(tlaRule);
			
			
			// Lead-term records are paired with TLA records by position: nbRecords, counted from
			// zero, is the index passed to getDocumentRecord for the matching TLA record.
			Iterator<DocumentRecord> docRecordIt = crReader.getLeadTermReader().getDocumentRecords();
			int nbRecords = 0;
			int imatch = 0;
			while(docRecordIt.hasNext()) {
				DocumentRecord docRecord = docRecordIt.next();
				
				if(ruleMatcher.isSatisfiedBy(ruleExpr, docRecord.getTerms(), docRecord.getTypes())) {
					imatch++;
					System.out.println(docRecord.getDocText());
					}
				
				if(tlaIndexReader != null) {
					DocumentRecord tlDocRecord = tlaIndexReader.getDocumentRecord(nbRecords);
					// A fresh, empty term-to-type map is built for each record and passed to
					// TLisSatisfiedBy.
					Map<String, String> termToType = new HashMap<String, String>();
					for(String termPattern: tlDocRecord.getTerms()) {
						
						// term patterns are stored joined by "_+_"
						String[] arr = termPattern.split("_\\+_");
						List<String> termPatternList = Arrays.asList(arr);
						
						if(ruleMatcher.TLisSatisfiedBy(tlaRuleExpr, termPatternList, termToType))
							System.out.println(termPattern);
						}
					}
				
				// The counter is incremented only after both lookups, so the first record uses TLA
				// index 0.
				nbRecords++;
				}
			
			
			System.out.println("Read " + nbRecords + " records");
			System.out.println(imatch + " pizzas");
			System.out.println(System.currentTimeMillis()-startTime + " millisecs");
			
			crReader.close();
			
			// The second pass uses a separate matcher holding one rule, and both counters are
			// reset before it starts.
			TLRuleMatcher tlRuleMatcher = new TLRuleMatcher();
			String tlRule = "[pizza]";
			tlRuleMatcher.addRule(tlRule);
			
			startTime = System.currentTimeMillis();
			// The TLA reader is closed and a new one is opened on the same path, so the second
			// pass takes its iterator from a newly opened reader.
			tlReader.close();
			tlReader = new TLAReaderLucene();
			tlReader.setStoragePath(repository);
			tlReader.open();
			docRecordIt = tlReader.getTermPatternIndexReader().getDocumentRecords();
			nbRecords = 0;
			imatch = 0;
			while(docRecordIt.hasNext()) {
				DocumentRecord docRecord = docRecordIt.next();
				
				for(String termPattern: docRecord.getTerms()) {
					// Each stored pattern is converted to normal form before it is compared with
					// the rule.
					String tlaStr = DescriptorExpr.luceneTermPatternToNormalForm(termPattern);
					
					if(tlRuleMatcher.match(tlaStr)) {
						// imatch is reset before this pass, so the total printed after it counts
						// only this pass's matches.
						imatch++;
						}
					}
				
				nbRecords++;
				}	
			
			tlReader.close();
			
			System.out.println("Read " + nbRecords + " records  (tls)");
			System.out.println(imatch + " " + tlRule);
			System.out.println(System.currentTimeMillis()-startTime + " millisecs");
			
			}
		catch(StorageException e) {
			e.printStackTrace();
			}
		catch(IOException e) {
			e.printStackTrace();
			}
		catch(DescriptorParseException e) {
			e.printStackTrace();
			}
		
		return null;
		}

	@Override
	public int getNbDocuments() {
		return 0;
	}

	@Override
	public List<InteractiveScoringAPI.CatScoreInfoTree> getCategoryScoresFromIds(String repository, Collection<String> catIds)
			throws InteractiveScoringAPIException {
		
		return null;
		}

	@Override
	public List<InteractiveScoringAPI.CatScoreInfoTree> getCategoryScoresFromTrees(String repository, List<CategoryInfo> categoryTrees)
			throws InteractiveScoringAPIException {
		
		return null;
		}

	@Override
	public PagedResult<CategoryWebTableRow> getCategoryWebInfoForCategories(String repository,
			InteractiveScoringAPI.CategoryWebTableSortConfig sortConfig, List<String> userSelectedCatUIDs, int _pageNum,
			int _perPage) throws InteractiveScoringAPIException {
			
		return null;
		}

	@Override
	public PagedResult<CategoryWebTableRow> getCategoryWebInfoForDescriptors(String repository,
			InteractiveScoringAPI.CategoryWebTableSortConfig sortConfig, String userSelectedCatUID,
			List<String> userSelectedDescriptors, int _pageNum, int _perPage)
					throws InteractiveScoringAPIException {
		
		return null;
		}

	}
