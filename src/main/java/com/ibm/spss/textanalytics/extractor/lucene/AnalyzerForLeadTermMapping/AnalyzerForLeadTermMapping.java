package com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping;

import com.ibm.spss.textanalytics.lucene.ListAnalyzer;

/**
 * Indexes a field of the lead-term mapping: a list of values, one token per value ("new york"
 * stays one token), given by setValues before each document is added.
 */
public class AnalyzerForLeadTermMapping extends ListAnalyzer {
}
