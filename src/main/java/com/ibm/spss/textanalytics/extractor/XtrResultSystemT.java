/*
 * Turns the tuple lists of extraction views, kept per view name with one list per paragraph, into
 * iterators of concept, TLA, non-linguistic, token and sentence records, plus a detagged text and
 * a sentence-length summary. The constructor sums the paragraph text lengths of
 * concepts.Final_Docs into start offsets. The concept, TLA and non-linguistic iterators take the
 * next start each time they open a tuple list and add it to span offsets, making them offsets into
 * getDetaggedText. Concept and TLA matches pass through the structured text applier, and concept
 * records are merged with its typed elements by start offset.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.avatar.algebra.datamodel.AbstractTupleSchema;
import com.ibm.avatar.algebra.datamodel.FieldGetter;
import com.ibm.avatar.algebra.datamodel.FieldType;
import com.ibm.avatar.algebra.datamodel.Span;
import com.ibm.avatar.algebra.datamodel.TLIter;
import com.ibm.avatar.algebra.datamodel.Text;
import com.ibm.avatar.algebra.datamodel.Tuple;
import com.ibm.avatar.algebra.datamodel.TupleList;
import com.ibm.spss.textanalytics.XtrResult;
import com.ibm.spss.textanalytics.extractor.StructuredText.StructuredTextApplier;
import com.ibm.spss.textanalytics.extractor.StructuredText.StructuredTypeElem;
import com.ibm.spss.textanalytics.synorules.SynoRulesManager;
import com.ibm.spss.textanalytics.tla.TLARecord;
import com.ibm.spss.textanalytics.tla.TLARecordMultiSlots;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class XtrResultSystemT implements XtrResult {
	
	private static final Logger log = Logger.getLogger( XtrResultSystemT.class);
	/**
	 * Matches each run of control or whitespace characters; texts are normalized by replacing
	 * every run with one space, so "new\r\n  york" becomes "new york".
	 */
	private final Pattern patternStripBlanks = Pattern.compile("[\\p{Cntrl}\\p{Space}]+");
	/**
	 * View name, such as "concepts.Final_Docs", mapped to the tuple lists of that view; the offset
	 * logic pairs the k-th list of a view with the k-th paragraph of concepts.Final_Docs. It is
	 * null after the no-argument constructor or when null is passed in, and every getter then
	 * returns an empty result.
	 */
	Map<String,List<TupleList>> results = null;
	/**
	 * Decides through isValidMatch which concept and TLA offsets are kept, and supplies the typed
	 * structured elements that XtrRecordIterator merges in.
	 */
	StructuredTextApplier structuredTextApplier;
	
	String docLang = null;
	List<Integer> lparagraphOffsets = null;	// stores the begining offsets of the paragraphs as appear in systemT views
	
	private boolean bXtrRecordsWithPseudoTerm = false;				// set when concepts come from the pseudo-term view
	
	public XtrResultSystemT(String docLang, Map<String,List<TupleList>> lresults, StructuredTextApplier structuredTextApplier)
	{
		this.docLang = docLang;
		this.results = lresults;
		this.structuredTextApplier = structuredTextApplier;
		lparagraphOffsets = getDetaggedParagraphOffsets();		// we need in this wrapper only the OffsetStart to calculate nested adresses
	}
	
	/**
	 * Reads the "text" field of the first tuple of each concepts.Final_Docs list and returns the
	 * running total of their lengths, starting at 0; paragraphs of 10 and 25 characters give [0,
	 * 10, 35]. The list thus has one more entry than there are paragraphs, its last entry equals
	 * the length of getDetaggedText, and without that view it is just [0].
	 */
	private List<Integer> getDetaggedParagraphOffsets()
	{
		if( results == null ) return new ArrayList<Integer>() ;
		List<Integer> result = new ArrayList<Integer>(); 
		int currentOffset = 0;
		result.add(currentOffset); 
		List<TupleList> ltups = null;
		Iterator<TupleList> ltupsIterator = null;
		TupleList tups = null;
		TLIter itr = null;
		AbstractTupleSchema schema = null;
		ltups = results.get("concepts.Final_Docs");
		if (ltups != null)
		{
			ltupsIterator = ltups.iterator();
			while (ltupsIterator.hasNext())
			{
				tups = ltupsIterator.next();
				schema = tups.getSchema();
				itr = tups.iterator();
				// Only the first tuple of each list is read, the same as in getDetaggedText, so
				// both agree on each paragraph's length.
				Tuple tup = itr.next();
				FieldGetter<Text> textAccessor = schema.textAcc( "text");
				String text = textAccessor.getVal(tup).getText();
				currentOffset = currentOffset + text.length();
				
				result.add(currentOffset);			
			}
		}
		return result;		
	}

	/**
	 * Leaves results and lparagraphOffsets null; every public getter tests results first and
	 * returns an empty iterator, a fresh summary or an empty string, so the offset list is never
	 * needed.
	 */
	public XtrResultSystemT()
	{	
	}

	public Iterator<XtrRecordApi> getXtrRecords() {
		
		if( results == null) return new ArrayList<XtrRecordApi>().iterator();

		return new XtrRecordIterator();
	}

	public Iterator<TLARecord> getTLARecords() {

		if( results == null) return new ArrayList<TLARecord>().iterator();

		return new TLARecordIterator();
	}
	
	public Iterator<XtrRecordApi> getTLAConcepts() {

		if( results == null) return new ArrayList<XtrRecordApi>().iterator();

		return new TLAConceptsIterator();
	}
	
	public Iterator<NonLingRecord> getNonLingRecords() {

		if( results == null) return new ArrayList<NonLingRecord>().iterator();
		
		return new NonLingRecordIterator();
	}	

	public Iterator<String> getTokenRecords() {

		if( results == null) return new ArrayList<String>().iterator();
		
		return new TokenRecordIterator();
	}
	
	public Iterator<String> getSentenceRecords() {

		if( results == null) return new ArrayList<String>().iterator();
		
		return new SentenceIterator();
	}	

	/**
	 * Retrieves DocSummary Info
	 */
	public DocSummary getDocSummary()
	{
		// Counts the strings of the sentence view, flags those under 5 characters as very small
		// and those over 5000 as very big, tracks the shortest and longest, and sums all lengths
		// into avgLen before dividing. Lengths 3, 10 and 20 give 3 sentences, one very small, a
		// maximum of 20 and a sum of 33 divided by 3.
		DocSummary result = new DocSummary();
		
		if( results == null) return result;
		
		Iterator<String> sentenceIt = getSentenceRecords();
		
		while( sentenceIt.hasNext() )
		{
			// calculate sentence infos
			String sentence = sentenceIt.next();
			int len = sentence.length();
			
			result.nbSentences++;
			
			// A length of exactly 5 counts as neither very small nor very big.
			if(len < 5)
				result.nbVerySmallSentences++;
			if(len > 5000)
				result.nbVeryBigSentences++;
			result.maxLen = (len > result.maxLen ? len : result.maxLen);				
			result.minLen = (len < result.minLen ? len : result.minLen);
			
			result.avgLen += len;
		}
		// Skipping the division when no sentence was read avoids a division by zero.
		if(result.nbSentences > 0)
			result.avgLen /= result.nbSentences;
		return result;
	}

	/**
	 * Merges concept records from the concept view with the applier's typed elements, keeping one
	 * pending record from each source and emitting whichever starts earlier. Each hasNext call
	 * picks at most one record and holds it in ouputRecord until next is called, so callers must
	 * call hasNext before each next.
	 */
	public class XtrRecordIterator implements Iterator<XtrRecordApi> 
	{
		private List<TupleList> ltups = null;
		private Iterator<TupleList> ltupsIterator = null;
		public TupleList tups;		
		private TLIter itr = null;
		private AbstractTupleSchema schema = null;
		
		Iterator<StructuredTypeElem> structuredTypeElemItr;
		
		XtrRecord xtrRecord = null;
		XtrRecord xtrRecordStructuredType = null;
		XtrRecord ouputRecord = null;
		
		/**
		 * True when no chosen record is waiting; while it is false hasNext returns true without
		 * reading, so repeated hasNext calls skip nothing.
		 */
		boolean consumed = true;
		
		private Iterator <Integer> lparagraphOffsetsIterator;
		private Integer paragraphOffsetStart;	// start offset of the current paragraph


		XtrRecordIterator()
		{ 
			// target selected text views
			ltups = results.get("pseudoterms.Final_ConceptsAndPseudoTerms");
			// The pseudo-term view takes precedence; the flag written in both branches is
			// outer-instance state that getNextXtrRecord reads to decide which span holds the
			// offsets.
			if( ltups == null)
			{
				// pick up Final_Concepts
				ltups = results.get("concepts.Final_Concepts");
				// bXtrRecordsWithPseudoTerm invalidated here
				bXtrRecordsWithPseudoTerm = false;
			} else
				// bXtrRecordsWithPseudoTerm vahlidated here
				bXtrRecordsWithPseudoTerm = true;
			
			// set up paragraphLines iterator
			lparagraphOffsetsIterator  = lparagraphOffsets.iterator();	// starts at 0, then one cumulative end offset per paragraph
			
			if (ltups != null)
			{
				ltupsIterator = ltups.iterator();
				// The first list is opened together with the first paragraph start, 0, so list k
				// stays paired with offset entry k.
				tups = ltupsIterator.next();
				paragraphOffsetStart = lparagraphOffsetsIterator.next();
				schema = tups.getSchema();
				itr = tups.iterator();
			}
			//$ add structured text cursor to the iterator logic
			structuredTypeElemItr = structuredTextApplier.getTypedElements();
		}
		
		public boolean hasNext() 
		{
			// any memoized value
			if( ! consumed ) return true;
			
			// A source is refilled only once its previous record was emitted, so the record that
			// lost the last comparison waits for the next one.
			if (xtrRecordStructuredType == null)
				xtrRecordStructuredType = getNextStructuredType();
			if( xtrRecord == null)
				xtrRecord = getNextXtrRecord();
			
			if (xtrRecordStructuredType == null && xtrRecord == null)
			{
				return false;
			}
			else if (xtrRecordStructuredType == null && xtrRecord != null)
			{
				ouputRecord = xtrRecord;
				xtrRecord = null;
				consumed = false;
				return true;
			}
			else if(xtrRecord == null && xtrRecordStructuredType != null)
			{
				ouputRecord = xtrRecordStructuredType;
				xtrRecordStructuredType = null;
				consumed = false;
				return true;
			}
			//both records are present, output the one starting first
			if( xtrRecord.getOffsetBegin() < xtrRecordStructuredType.getOffsetBegin())
			{
				ouputRecord = xtrRecord;
				xtrRecord = null;
				consumed = false;
				return true;
			}
			else
			{
				ouputRecord = xtrRecordStructuredType;
				xtrRecordStructuredType = null;
				consumed = false;
				return true;
				
			}
		}

		/**
		 * Only marks the chosen record as taken; hasNext does all the reading.
		 */
		public XtrRecord next() 
		{
			// de-memoize and return ouputRecord which has not been consumed !
			consumed = true;
			return ouputRecord;
		}

		public void remove() 
		{
			throw new UnsupportedOperationException("Not implemented");
		}
		
		/**
		 * Returns the next tuple of the selected concept view that the applier accepts, as an
		 * XtrRecord with document offsets, or null once all lists are used up.
		 */
		private XtrRecord getNextXtrRecord()
		{

			if (ltupsIterator == null)
				return null;
			
			// Lists with no tuples are skipped, but each still consumes its paragraph start so
			// later lists keep their own offsets.
			while ((itr == null || !itr.hasNext()) && ltupsIterator.hasNext())
			{
				tups = ltupsIterator.next();
				paragraphOffsetStart = lparagraphOffsetsIterator.next();
				schema = tups.getSchema();
				itr = tups.iterator();
			}
					
			if (itr == null)
				return null;
			
			while (itr.hasNext()) 
			{
				Tuple tup = itr.next();
				FieldGetter<Span> conceptAccessor = schema.spanAcc("concept");
				
				String concept = conceptAccessor.getVal(tup).getText();
				int beginOffset;
				int endOffset;
				
				// In the pseudo-term view the offsets come from the "span" field while "concept"
				// only gives the text; a missing span puts the record at the paragraph start with
				// zero length. With paragraph start 35 and a span of 4 to 9 the record gets 39 to
				// 44.
				if( bXtrRecordsWithPseudoTerm)
				{
					FieldGetter<Span> spanConceptAccessor = schema.spanAcc("span");
					// no span available: use the paragraph start
					if (spanConceptAccessor == null || spanConceptAccessor.getVal(tup) == null )
					{
						beginOffset = paragraphOffsetStart + 0;
						endOffset = paragraphOffsetStart + 0;
					}
					else
					{						
						// ## conver from local paragraph offset to document offset
						beginOffset = paragraphOffsetStart + (Integer) spanConceptAccessor.getVal(tup).getBegin();
						endOffset = paragraphOffsetStart + (Integer) spanConceptAccessor.getVal(tup).getEnd();
					}
				} else
				{
					// ## conver from local paragraph offset to document offset
					beginOffset = paragraphOffsetStart + (Integer) conceptAccessor.getVal(tup).getBegin();
					endOffset = paragraphOffsetStart + (Integer) conceptAccessor.getVal(tup).getEnd();
				}
				
				FieldGetter<Text> typeNameAccessor = schema.textAcc("typeName");
				String typeName = typeNameAccessor.getVal(tup).getText();
				
				// Absent optional fields fall back to "0" for inflection and null for the lead
				// term.
				String isInflected = "0";
				if( schema.containsField("isInflected") ) 
				{
					 FieldGetter<Text> isInflectedAccessor = schema.textAcc("isInflected");
					 isInflected = isInflectedAccessor.getVal(tup).getText();
				}
				String leadterm = null;
				if( schema.containsField("lead")) 
				{
					FieldGetter<Text> leadAccessor = schema.textAcc("lead");
					leadterm = leadAccessor.getVal(tup).getText();	
				}
				
				// Normalization happens after the offsets were taken, so the text may differ from
				// its span in case, spacing and length.
				concept = patternStripBlanks.matcher(concept).replaceAll(" ").toLowerCase();
				
				// Longer concepts are logged and cut to their first 100 characters; the offsets
				// stay those of the full span.
				if(concept.length()>100)
				{
					log.warn(concept+", "+typeName+", "+beginOffset+", "+endOffset+" too big !!");
					concept = concept.substring(0,100);
				}
				
				
				SynoRulesManager.SynoRuleResult result = null;

				// A tuple the applier rejects is dropped and the loop moves on to the next tuple
				// of the same list.
				if(structuredTextApplier.isValidMatch(beginOffset, endOffset))
				{
					XtrRecord rec = new XtrRecord();
					rec.init(concept, Integer.toString(beginOffset), Integer.toString(endOffset), docLang, "1", typeName, leadterm,  ((result != null && result.isFullySubstitued) ? "1" : "0"), "");
					rec.setInflected(isInflected.equals("1"));
					return rec;				
				}
				
			}
			//no valid record left in the current tuple list: go on with the next lists
			return ltupsIterator.hasNext() ? getNextXtrRecord() : null;
		}
		
		/**
		 * Turns the applier's next typed element into a record with its lowercased form, its
		 * cleansed start and end as offsets, no lead term and inflection "0", or returns null when
		 * no element is left. These offsets are used as they come, without a paragraph start
		 * added.
		 */
		private XtrRecord getNextStructuredType()
		{
			if(this.structuredTypeElemItr.hasNext())
			{
				StructuredTypeElem x = structuredTypeElemItr.next();
				XtrRecord rec = new XtrRecord();
				rec.init(x.getForm().toLowerCase(), Integer.toString(x.getCleansedStart()), 
						Integer.toString(x.getCleansedEnd()), docLang, "1", x.getTypeName(), null, "0", "");
				return rec;				
			}
		
			else
				return null;
		}
		
	}
	
	/**
	 * Yields one TLARecordMultiSlots per tuple of tla.Final_Tlas whose pattern span the applier
	 * accepts, holding pattern set, pattern name, matched text, document offsets, rank and six
	 * concept slots. hasNext does the reading and stores the built record in tlaRecord; next only
	 * hands it out.
	 */
	public class TLARecordIterator implements Iterator<TLARecord>
	{
		private List<TupleList> ltups = null;
		private Iterator<TupleList> ltupsIterator;
		TupleList tups = null;
		TLIter itr = null;
		AbstractTupleSchema schema = null;
		TLARecord tlaRecord = null;
		/**
		 * Starts false, but hasNext also requires a non-null tlaRecord, so the first call still
		 * reads; after next sets it true, the following hasNext reads on.
		 */
		boolean consumed = false;
		
		private Iterator <Integer> lparagraphOffsetsIterator;
		private Integer paragraphOffsetStart;	// start offset of the current paragraph

		TLARecordIterator()
		{
			ltups = results.get("tla.Final_Tlas");
			
			// set up paragraphLines iterator
			lparagraphOffsetsIterator  = lparagraphOffsets.iterator();	// starts at 0, then one cumulative end offset per paragraph
			
			if (ltups != null)
			{
				ltupsIterator = ltups.iterator();
				tups = ltupsIterator.next();
				paragraphOffsetStart = lparagraphOffsetsIterator.next();

				schema = tups.getSchema();
				itr = tups.iterator();
			}
		}

		public boolean hasNext()
		{
			if( tlaRecord != null && !consumed) return true;
			
			if (ltups == null)
				return false;
			
			// Empty lists are skipped, each still consuming its paragraph start.
			while ((itr == null || !itr.hasNext()) && ltupsIterator.hasNext() )
			{
				tups = ltupsIterator.next();
				paragraphOffsetStart = lparagraphOffsetsIterator.next();

				schema = tups.getSchema();
				itr = tups.iterator();	
			}
				
			if (itr == null)
				return false;
			
			while( itr.hasNext() )
			{
				Tuple tup = itr.next();
				FieldGetter<Span> spanAccessor = schema.spanAcc("pattern_val");
				String val = spanAccessor.getVal(tup).getText();
				// ## conver from local paragraph offset to document offset
				int beginOffset = paragraphOffsetStart + (Integer) spanAccessor.getVal(tup).getBegin();
				int endOffset = paragraphOffsetStart + (Integer) spanAccessor.getVal(tup).getEnd();

				
				FieldGetter<Text> textAccessor = schema.textAcc("patternSetName");
				String patternSetName = textAccessor.getVal(tup).getText();
				
				textAccessor = schema.textAcc("patternName");
				String name = textAccessor.getVal(tup).getText();
				
				textAccessor = schema.textAcc("outputRank");
				String rank = textAccessor.getVal(tup).getText();
	
				if(structuredTextApplier.isValidMatch(beginOffset, endOffset))
				{
					tlaRecord = new TLARecordMultiSlots(patternSetName, name, val, beginOffset, endOffset, rank);
								
					// Six slots, concept1 to concept6 with type1 to type6, are added to every
					// record: a span slot with a value gets its text and document offsets, a text
					// slot gets its text with offsets -1, and an empty slot stays "Null" with -1.
					// Slot text has its blanks collapsed but keeps its case. Reusing beginOffset
					// and endOffset here leaves the record's own offsets, already passed to its
					// constructor, unchanged.
					for( int i=1; i<=6; i++)
	     			{
						String concept, type;
						
						
						FieldType x = (FieldType) schema.getFieldTypeByName("concept" + Integer.toString(i));
						
						concept = "Null";
						beginOffset = -1;
						endOffset = -1;
						
						if(x.getIsSpan())
						{						
							spanAccessor = schema.spanAcc("concept" + Integer.toString(i));
							
							if(spanAccessor.getVal(tup) != null)
							{
								concept = spanAccessor.getVal(tup).getText();
								// ## conver from local paragraph offset to document offset
								beginOffset = paragraphOffsetStart + spanAccessor.getVal(tup).getBegin();
								endOffset = paragraphOffsetStart + spanAccessor.getVal(tup).getEnd();
							}
						} else
						{
							textAccessor = schema.textAcc("concept" + Integer.toString(i));
							if(textAccessor.getVal(tup) != null)
							{
								concept = textAccessor.getVal(tup).getText();
							}
						}
						
						if(concept != null)
							concept = patternStripBlanks.matcher(concept).replaceAll(" ");
						textAccessor = schema.textAcc("type" + Integer.toString(i));
						type = "Null";
						if(textAccessor.getVal(tup) != null)
						{
							type = textAccessor.getVal(tup).getText();
						}
						tlaRecord.addSlot(concept, type, beginOffset, endOffset);
	     			}
					consumed = false;
					return true;
				}
			}
			// no valid tuple left in the current tuple list: go on with the next lists
			return ltupsIterator.hasNext() && hasNext();
		}

		public TLARecord next()
		{
			consumed = true;
			return tlaRecord;
		}

		public void remove()
		{
			throw new UnsupportedOperationException("Not implemented");
		}

	}
	
	/**
	 * Turns every tuple of nonlings.Nonling into a NonLingRecord with lowercased, blank-collapsed
	 * text, document offsets and type name, without applier filtering. hasNext only moves the
	 * cursor onto a list with tuples left and next reads one tuple, so next relies on a preceding
	 * hasNext.
	 */
	public class NonLingRecordIterator implements Iterator<NonLingRecord>
	{
		private List<TupleList> ltups = null;
		private Iterator<TupleList> ltupsIterator;		
		TupleList tups = null;
		TLIter itr = null;
		AbstractTupleSchema schema = null;
		
		private Iterator <Integer> lparagraphOffsetsIterator;
		private Integer paragraphOffsetStart;	// start offset of the current paragraph

		NonLingRecordIterator()
		{
			ltups = results.get("nonlings.Nonling");
			
			// set up paragraphLines iterator
			lparagraphOffsetsIterator  = lparagraphOffsets.iterator();	// starts at 0, then one cumulative end offset per paragraph

			if (ltups != null)
			{
				ltupsIterator = ltups.iterator();
				tups = ltupsIterator.next();
				paragraphOffsetStart = lparagraphOffsetsIterator.next();
				schema = tups.getSchema();
				itr = tups.iterator();
			}
		}

		public boolean hasNext()
		{
			if (ltupsIterator == null)
				return false;
			
			while ((itr == null || !itr.hasNext()) && ltupsIterator.hasNext() )
			{
				tups = ltupsIterator.next();
				paragraphOffsetStart = lparagraphOffsetsIterator.next();
				schema = tups.getSchema();
				itr = tups.iterator();	
			}
				
			if (itr == null)
				return false;

			return itr.hasNext();
		}
		
		public NonLingRecord next()
		{
			Tuple tup = itr.next();
			FieldGetter<Span> conceptAccessor = schema.spanAcc("concept");
			String nonling = conceptAccessor.getVal(tup).getText();
			// ## conver from local paragraph offset to document offset
			String beginOffset = Integer.toString(paragraphOffsetStart + (Integer) conceptAccessor.getVal(tup).getBegin());
			String endOffset = Integer.toString(paragraphOffsetStart + (Integer) conceptAccessor.getVal(tup).getEnd());
			
			FieldGetter<Text> typeNameAccessor = schema.textAcc("typeName");
			String typeName = typeNameAccessor.getVal(tup).getText();
			
			nonling = patternStripBlanks.matcher(nonling).replaceAll(" ").toLowerCase();
			
			NonLingRecord nonlingRecord = new NonLingRecord();
			nonlingRecord.init(nonling, beginOffset, endOffset, docLang, typeName);
			return nonlingRecord;
		}

		public void remove()
		{
			throw new UnsupportedOperationException("Not implemented");
		}
	}
	
	/**
	 * Yields the unchanged text of the "tok" span of each tuple in lw_tokens.Tokens; no offsets
	 * are produced, so no paragraph starts are tracked.
	 */
	public class TokenRecordIterator implements Iterator<String> 
	{
		private List<TupleList> ltups = null;
		private Iterator<TupleList> ltupsIterator;		
		TupleList tups = null;
		TLIter itr = null;
		AbstractTupleSchema schema = null;
		
		TokenRecordIterator()
		{
			ltups = results.get("lw_tokens.Tokens");
			if (ltups != null)
			{
				ltupsIterator = ltups.iterator();
				tups = ltupsIterator.next();
				schema = tups.getSchema();
				itr = tups.iterator();
			}
		}

		public boolean hasNext()
		{
			if (ltupsIterator == null)
				return false;
			
			while ((itr == null || !itr.hasNext()) && ltupsIterator.hasNext() )
			{
				tups = ltupsIterator.next();
				schema = tups.getSchema();
				itr = tups.iterator();	
			}
				
			if (itr == null)
				return false;

			return itr.hasNext();
		}
		
		public String next()
		{
			Tuple tup = itr.next();
			FieldGetter<Span> accessor = schema.spanAcc("tok");
			String tok = accessor.getVal(tup).getText();
			
			return tok;
		}

		public void remove()
		{
			throw new UnsupportedOperationException("Not implemented");
		}
	}

	/**
	 * Yields the unchanged text of the "sentence" span of each tuple in sentence_en.Sentences_en;
	 * getDocSummary measures these strings.
	 */
	public class SentenceIterator implements Iterator<String> 
	{
		private List<TupleList> ltups = null;
		private Iterator<TupleList> ltupsIterator;		
		TupleList tups = null;
		TLIter itr = null;
		AbstractTupleSchema schema = null;
		
		SentenceIterator()
		{
			ltups = results.get("sentence_en.Sentences_en");
			if (ltups != null)
			{
				ltupsIterator = ltups.iterator();
				tups = ltupsIterator.next();
				schema = tups.getSchema();
				itr = tups.iterator();
			}
		}

		public boolean hasNext()
		{
			if (ltupsIterator == null)
				return false;
			
			while ((itr == null || !itr.hasNext()) && ltupsIterator.hasNext() )
			{
				tups = ltupsIterator.next();
				schema = tups.getSchema();
				itr = tups.iterator();	
			}
				
			if (itr == null)
				return false;

			return itr.hasNext();
		}
		
		public String next()
		{
			Tuple tup = itr.next();
			FieldGetter<Span> accessor = schema.spanAcc("sentence");
			String tok = accessor.getVal(tup).getText();
			
			return tok;
		}

		public void remove()
		{
			throw new UnsupportedOperationException("Not implemented");
		}
	}
	
	/**
	 * Collects, all at once in the constructor, the distinct slot concepts of every tuple in
	 * tla.Final_Tlas and then iterates over them; each record carries only concept, type and
	 * language, with no offsets and no applier filtering.
	 */
	public class TLAConceptsIterator implements Iterator<XtrRecordApi> 
	{
		private List<TupleList> ltups = null;
		private Iterator<TupleList> ltupsIterator = null;
		TupleList tups = null;
		TLIter itr = null;
		AbstractTupleSchema schema = null;
		
		/**
		 * Keyed by lowercased, blank-collapsed concept text, so a concept met in several slots or
		 * tuples appears once with the type of its last occurrence: "New York" as city, then "new
		 * york" as state, leaves one entry typed state. Iteration follows HashMap order, not
		 * document order.
		 */
		Map<String,String> mapConcepts = new HashMap<String,String>();
		private Iterator<Map.Entry<String,String> > itMapConcepts = null;
		
		TLAConceptsIterator()
		{
			ltups = results.get("tla.Final_Tlas");
			
			if (ltups != null)
			{
				ltupsIterator = ltups.iterator();
				while (ltupsIterator.hasNext())
				{
					tups = ltupsIterator.next();
					schema = tups.getSchema();
					itr = tups.iterator();
					if (itr == null)
						continue;
					
					while (itr.hasNext()) 
					{
						Tuple tup = itr.next();
		     			// Only slots concept1 to concept5, with type1 to type5, are read here.
		     			for( int i=1; i<6; i++)
		     			{
							String concept, type;
							
							FieldType x = (FieldType) schema.getFieldTypeByName("concept" + Integer.toString(i));
							// A span slot with no value is stored under the key "<empty>". A text
							// slot with no value, or whose getText returns null, is dropped at the put below.
							concept = "<empty>";
							
							if(x.getIsSpan())
							{						
								FieldGetter<Span> spanAccessor = schema.spanAcc("concept" + Integer.toString(i));
								if(spanAccessor.getVal(tup) != null)
								{
									concept = spanAccessor.getVal(tup).getText();
								}
							} else
							{
								FieldGetter<Text> textAccessor = schema.textAcc("concept" + Integer.toString(i));
								concept = (textAccessor.getVal(tup) != null) ? textAccessor.getVal(tup).getText() : null;
							}
							
							if(concept != null)
								concept = patternStripBlanks.matcher(concept).replaceAll(" ").toLowerCase();
							FieldGetter<Text> textAccessor = schema.textAcc("type" + Integer.toString(i));
							// An absent type becomes "Undef" here, where TLARecordIterator writes
							// "Null".
							type = "Undef";
							if(textAccessor.getVal(tup) != null)
							{
								type = textAccessor.getVal(tup).getText();
							}
							
							if(concept != null)
								mapConcepts.put(concept,type);
		     			}			     			
					}
				}
				
				// Stays null when the view is absent, which hasNext treats as no concepts.
				itMapConcepts = mapConcepts.entrySet().iterator();
			}
		}

		public boolean hasNext()
		{
			if(itMapConcepts == null) return false;
			return itMapConcepts.hasNext();
		}
		
		public XtrRecordApi next()
		{
			Map.Entry<String, String> conceptAndType = itMapConcepts.next();
			
			XtrRecord result = new XtrRecord();
			result.setConcept(conceptAndType.getKey());
			result.setTypeName(conceptAndType.getValue());
			result.setLang(docLang);
			
			return result;
		}

		public void remove()
		{
			throw new UnsupportedOperationException("Not implemented");
		}
	}

	@Override
	public String getDetaggedText() 
	{
		if( results == null) return "";
		List<TupleList> ltups = null;
		Iterator<TupleList> ltupsIterator = null;
		TupleList tups = null;
		TLIter itr = null;
		AbstractTupleSchema schema = null;
		
		// Concatenates, in list order, the text of the first tuple of each concepts.Final_Docs
		// list; the result is as long as the last paragraph offset, and the document offsets of
		// the other iterators index into it.
		ltups = results.get("concepts.Final_Docs");
		StringBuffer result = new StringBuffer();
		
		if (ltups != null)
		{
			ltupsIterator = ltups.iterator();
			while (ltupsIterator.hasNext())
			{
				tups = ltupsIterator.next();
				schema = tups.getSchema();
				itr = tups.iterator();
								
				Tuple tup = itr.next();
				FieldGetter<Text> textAccessor = schema.textAcc("text");
				String text = textAccessor.getVal(tup).getText();
				result.append(text);
			}
		}
		return result.toString();
	}

}
