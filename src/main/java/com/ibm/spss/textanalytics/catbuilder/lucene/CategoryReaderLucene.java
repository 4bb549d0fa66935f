package com.ibm.spss.textanalytics.catbuilder.lucene;

import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.catbuilder.AbstractCategory;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.NullFragmenter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * Reads the category store written by CategoryWriterLucene: one document per category, the root
 * included.
 */
public class CategoryReaderLucene extends StorageManagerLucene {

	private DirectoryReader reader = null;
	private IndexSearcher searcher = null;

	public CategoryReaderLucene(String storagePath) throws StorageException {
		this.setStoragePath(storagePath);
	}

	/**
	 * Opens the category index as last committed.
	 */
	public void open() throws StorageException {
		try {
			reader = DirectoryReader.open(FSDirectory.open(new File(getStoragePath() + File.separatorChar + CATEGORY_INDEX.DIR_NAME)));
			searcher = new IndexSearcher(reader);
		} catch (IOException e) {
			throw new StorageException("Unable to open category store: " + e);
		}
	}

	public void close() throws StorageException {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				throw new StorageException("Unable to close category store: " + e);
			}
		}
	}

	/**
	 * @return the stored category with this id, without its subcategories; null if absent
	 */
	public CategoryInfo getCategory(String id) throws StorageException {
		try {
			TopDocs hits = searcher.search(new TermQuery(new Term(CATEGORY_INDEX.CATEGORY_ID, id)), 1);
			return (hits.totalHits == 0) ? null : toCategory(searcher.doc(hits.scoreDocs[0].doc));
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * @return the stored category with this id and its subcategories at all depths, in stored
	 *         order, every count set; null if absent. The root (ROOT_CATEGORY_ID) gives the counts
	 *         of the whole store.
	 */
	public CategoryInfo getCategoryTree(String id) throws StorageException {
		CategoryInfo cat = getCategory(id);
		if (cat != null) {
			addSubcatsR(cat);
			cat.setCountsR();
		}
		return cat;
	}

	private void addSubcatsR(CategoryInfo cat) throws StorageException {
		for (String subcatId : cat.getSubcatIds()) {
			CategoryInfo subcat = getCategory(subcatId);
			if (subcat != null) {
				cat.addSubcat(subcat);
				addSubcatsR(subcat);
			}
		}
	}

	private static CategoryInfo toCategory(Document doc) {
		CategoryInfo cat = new CategoryInfo(doc.get(CATEGORY_INDEX.CATEGORY_ID), doc.get(CATEGORY_INDEX.CATEGORY_NAME),
				doc.get(CATEGORY_INDEX.PARENT_ID), doc.get(CATEGORY_INDEX.ANNOTATION),
				split(doc.get(CATEGORY_INDEX.CATEGORY_DESCRIPTION)), split(doc.get(CATEGORY_INDEX.SUBCAT_IDS)));
		cat.setDocId(doc.get(CATEGORY_INDEX.DOC_ID));
		cat.setLabel(doc.get(CATEGORY_INDEX.LABEL));
		cat.setCode(doc.get(CATEGORY_INDEX.CODE));
		String sort = doc.get(CATEGORY_INDEX.SORT);
		if (sort != null) {
			cat.setSort(AbstractCategory.CategorySort.valueOf(sort));
		}
		IndexableField creationTime = doc.getField(CATEGORY_INDEX.CREATION_TIME);
		if (creationTime == null) {
			cat.setImported(true);
		} else {
			cat.setCreationTime(creationTime.numericValue().longValue());
			cat.setModificationTime(doc.getField(CATEGORY_INDEX.MODIFICATION_TIME).numericValue().longValue());
		}
		String nbDescriptorsGenR = doc.get(CATEGORY_INDEX.NB_GENERALIZED_R);
		if (nbDescriptorsGenR != null) {
			cat.setNbDescriptorsGenR(Integer.parseInt(nbDescriptorsGenR));
		}
		return cat;
	}

	/**
	 * Splits a list joined by StringUtil.joinWithEscape with LIST_SEPARATOR_CHAR; "" is the empty
	 * list.
	 */
	private static List<String> split(String joined) {
		List<String> values = new ArrayList<String>();
		if (joined == null || joined.isEmpty()) {
			return values;
		}
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < joined.length(); i++) {
			char c = joined.charAt(i);
			if (c == '\\' && i + 1 < joined.length()) {
				value.append(joined.charAt(++i));
			} else if (c == CategoryWriterLucene.LIST_SEPARATOR_CHAR) {
				values.add(value.toString());
				value.setLength(0);
			} else {
				value.append(c);
			}
		}
		values.add(value.toString());
		return values;
	}

	/**
	 * Sorts the categories and, at every depth, their subcategories by key, ties broken by name in
	 * the same direction; a null key sorts by name alone.
	 */
	public static void sortR(List<CategoryInfo> cats, final Comparator<CategoryInfo> key, final boolean descending) {
		Collections.sort(cats, new Comparator<CategoryInfo>() {
			@Override
			public int compare(CategoryInfo cat1, CategoryInfo cat2) {
				int c = (key == null) ? 0 : key.compare(cat1, cat2);
				if (c == 0) {
					c = String.CASE_INSENSITIVE_ORDER.compare(cat1.getName(), cat2.getName());
				}
				return descending ? -c : c;
			}
		});
		for (CategoryInfo cat : cats) {
			sortR(cat.getSubcats(), key, descending);
		}
	}

	/**
	 * @return page pageNum (1-based) of perPage elements, with the total and the last page
	 */
	public static <T> PagedResult<T> getPage(List<T> all, int pageNum, int perPage) {
		int total = all.size();
		PagedResult<T> page = new PagedResult<T>(total, perPage, pageNum, (total + perPage - 1) / perPage);
		int from = Math.min(total, (pageNum - 1) * perPage);
		page.setList(new ArrayList<T>(all.subList(from, Math.min(total, from + perPage))));
		return page;
	}

	/**
	 * Finds the categories, the root excepted, whose name (field CATEGORY_NAME) or descriptors
	 * (field CATEGORY_DESCRIPTION, searched word by word) hold the form where the anchor says. A
	 * category found by its descriptors lists them in getMatches(), the hits marked &lt;B&gt;…&lt;/B&gt;.
	 */
	public List<CategoryInfo> searchCategories(String field, String form, Anchor anchor) throws StorageException {
		boolean byName = field.equals(CATEGORY_INDEX.CATEGORY_NAME);
		Analyzer analyzer = new StandardAnalyzer(LUCENE_VERSION);
		BooleanQuery query = new BooleanQuery();
		try {
			for (String word : byName ? Collections.singletonList(form) : analyze(analyzer, form)) {
				query.add(makeQuery(field, word, anchor), BooleanClause.Occur.MUST);
			}
			BooleanQuery queryWithoutRoot = new BooleanQuery();
			queryWithoutRoot.add(query, BooleanClause.Occur.MUST);
			queryWithoutRoot.add(new TermQuery(new Term(CATEGORY_INDEX.CATEGORY_ID, CATEGORY_INDEX.ROOT_CATEGORY_ID)), BooleanClause.Occur.MUST_NOT);

			Highlighter highlighter = new Highlighter(new QueryScorer(query, field));
			highlighter.setTextFragmenter(new NullFragmenter());
			List<CategoryInfo> cats = new ArrayList<CategoryInfo>();
			for (int docNum : searchAll(searcher, queryWithoutRoot)) {
				CategoryInfo cat = toCategory(searcher.doc(docNum));
				if (!byName) {
					for (String descriptor : cat.getDescriptors()) {
						String match = highlighter.getBestFragment(analyzer, field, descriptor);
						if (match != null) {
							cat.getMatches().add(match);
						}
					}
				}
				cats.add(cat);
			}
			return cats;
		} catch (IOException e) {
			throw new StorageException(e);
		} catch (InvalidTokenOffsetsException e) {
			throw new StorageException(e);
		} finally {
			analyzer.close();
		}
	}

	private static List<String> analyze(Analyzer analyzer, String text) throws IOException {
		List<String> words = new ArrayList<String>();
		TokenStream tokens = analyzer.tokenStream(CATEGORY_INDEX.CATEGORY_DESCRIPTION, text);
		CharTermAttribute term = tokens.addAttribute(CharTermAttribute.class);
		tokens.reset();
		while (tokens.incrementToken()) {
			words.add(term.toString());
		}
		tokens.end();
		tokens.close();
		return words;
	}

	private static Query makeQuery(String field, String text, Anchor anchor) {
		switch (anchor) {
		case EXACT:
			return new TermQuery(new Term(field, text));
		case STARTWITH:
			return new PrefixQuery(new Term(field, text));
		case ENDWITH:
			return new WildcardQuery(new Term(field, "*" + text));
		default:
			return new WildcardQuery(new Term(field, "*" + text + "*"));
		}
	}

	/**
	 * @return the numbers of the documents that match the query, in index order
	 */
	static List<Integer> searchAll(IndexSearcher searcher, Query query) throws IOException {
		final List<Integer> docNums = new ArrayList<Integer>();
		searcher.search(query, new Collector() {
			private int docBase;

			@Override
			public void setScorer(Scorer scorer) {
			}

			@Override
			public void collect(int doc) {
				docNums.add(docBase + doc);
			}

			@Override
			public void setNextReader(AtomicReaderContext context) {
				docBase = context.docBase;
			}

			@Override
			public boolean acceptsDocsOutOfOrder() {
				return false;
			}
		});
		return docNums;
	}

	/**
	 * The forms that the stored categories use as a whole descriptor or inside a rule, read from
	 * the fields LITERALS and RULE_LITERALS when first asked.
	 */
	public class InCategoryFlagsCache {
		private Set<String> literals = null;
		private Set<String> ruleLiterals = null;

		/**
		 * @return true if a category has the form as a descriptor of its own
		 */
		public boolean isDescriptor(String form) throws StorageException {
			if (literals == null) {
				literals = getLiveTerms(CATEGORY_INDEX.LITERALS);
			}
			return literals.contains(form);
		}

		/**
		 * @return true if a category rule holds the form
		 */
		public boolean isInCategoryRule(String form) throws StorageException {
			if (ruleLiterals == null) {
				ruleLiterals = getLiveTerms(CATEGORY_INDEX.RULE_LITERALS);
			}
			return ruleLiterals.contains(form);
		}
	}

	private Set<String> getLiveTerms(String field) throws StorageException {
		Set<String> values = new HashSet<String>();
		try {
			Terms terms = MultiFields.getTerms(reader, field);
			if (terms != null) {
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				TermsEnum termsEnum = terms.iterator(null);
				DocsEnum docsEnum = null;
				BytesRef term;
				while ((term = termsEnum.next()) != null) {
					docsEnum = termsEnum.docs(liveDocs, docsEnum, DocsEnum.FLAG_NONE);
					if (docsEnum.nextDoc() != DocIdSetIterator.NO_MORE_DOCS) {
						values.add(term.utf8ToString());
					}
				}
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return values;
	}
}
