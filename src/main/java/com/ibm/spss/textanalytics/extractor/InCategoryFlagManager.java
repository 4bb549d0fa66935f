package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.StorageManagerLucene.CATEGORY_INDEX;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.utils.WildCardUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * Flags concepts (or types) found in the categories of a repository: a concept is a descriptor
 * when a category lists it as a descriptor or one of the categories' wildcards matches it, and is
 * in a rule when a category rule refers to it. A type is looked up as "&lt;Type&gt;". Without a
 * category index nothing is flagged.
 */
public class InCategoryFlagManager {
	private static final Logger logger = Logger.getLogger(InCategoryFlagManager.class);

	private final String storagePath;
	private final boolean isTypeIndex;
	private Set<String> literals = null;
	private Set<String> ruleLiterals = null;
	private List<Pattern> wildCards = null;

	/**
	 * @param isTypeIndex true to flag the rows of the type index, whose form is empty
	 */
	public InCategoryFlagManager(String storagePath, boolean isTypeIndex) {
		this.storagePath = storagePath;
		this.isTypeIndex = isTypeIndex;
	}

	/**
	 * Loads the literals, rule literals and wildcards of the live categories.
	 */
	public void open() throws StorageException {
		literals = new HashSet<String>();
		ruleLiterals = new HashSet<String>();
		wildCards = new ArrayList<Pattern>();
		if (!StorageManagerLucene.indexExists(storagePath, CATEGORY_INDEX.DIR_NAME)) {
			return;
		}
		Set<String> wildCardValues = new HashSet<String>();
		try {
			DirectoryReader reader = DirectoryReader.open(FSDirectory.open(new File(storagePath, CATEGORY_INDEX.DIR_NAME)));
			try {
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				for (int i = 0; i < reader.maxDoc(); i++) {
					if (liveDocs == null || liveDocs.get(i)) {
						addTerms(reader.getTermVector(i, CATEGORY_INDEX.LITERALS), literals);
						addTerms(reader.getTermVector(i, CATEGORY_INDEX.RULE_LITERALS), ruleLiterals);
						addTerms(reader.getTermVector(i, CATEGORY_INDEX.WILD_CARDS), wildCardValues);
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new StorageException("error while reading the categories of " + storagePath, e);
		}
		for (String wildCard : wildCardValues) {
			try {
				wildCards.add(Pattern.compile(WildCardUtils.wildCard2Regex(wildCard)));
			} catch (PatternSyntaxException e) {
				logger.warn("wildcard ignored: " + wildCard);
			}
		}
	}

	private static void addTerms(Terms terms, Set<String> values) throws IOException {
		if (terms == null) {
			return;
		}
		TermsEnum termsEnum = terms.iterator(null);
		BytesRef term;
		while ((term = termsEnum.next()) != null) {
			values.add(term.utf8ToString());
		}
	}

	public void close() throws StorageException {
		literals = null;
		ruleLiterals = null;
		wildCards = null;
	}

	/**
	 * Sets both flags of termInfo, to true or false; opens the manager if needed.
	 */
	public void addCategoryFlagsToTermInfo(TermInfo termInfo) throws StorageException {
		if (literals == null) {
			open();
		}
		String form = isTypeIndex ? "<" + termInfo.getType() + ">" : termInfo.getForm();
		boolean isDescriptor = literals.contains(form);
		for (int i = 0; !isDescriptor && !isTypeIndex && i < wildCards.size(); i++) {
			isDescriptor = wildCards.get(i).matcher(form).matches();
		}
		termInfo.setDescriptor(isDescriptor);
		termInfo.setInCategoryRule(ruleLiterals.contains(form));
	}
}
