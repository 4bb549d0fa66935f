/*
 * Implements the category builder API on a Lucene category store, where every public call opens
 * its own reader and writer and closes them before returning. Changing calls go through an Edit
 * that caches each category it reads, collects the changed ones and writes them back in one
 * commit; an Edit closed without a commit is rolled back. Build and extend save the store first so
 * undo can restore it, run a CategoryBuilder over the extraction, and write the results under the
 * root, matching existing trees by name. Reads open a reader only when the store has segment
 * files, then sort, page and prune hidden fields through a JSON round trip. Import parses SPSSML
 * with a SAX handler into trees and inserts them, resolving name clashes by overwriting, merging
 * or adding a numbered suffix.
 */
package com.ibm.spss.textanalytics.catbuilder.api;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.StorageManagerLucene.CATEGORY_INDEX;
import com.ibm.spss.textanalytics.catbuilder.AbstractCategory;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryWriterLucene;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildContext;
import com.ibm.spss.textanalytics.catbuilder.scoring.ScorerSPSSMLBuilder;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.scoring.api.InteractiveScoringAPIException;
import com.ibm.spss.textanalytics.scoring.api.InteractiveScoringAPI.CatScoreInfoTree;
import com.ibm.spss.textanalytics.scoring.api.InteractiveScoringAPI_Lucene;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;
import com.qualara.rosetta.spssml.SPSSMLTermDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLTypeDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLWildCardDescriptorBean;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * CategoryBuilderAPI on the Lucene category store of CategoryReaderLucene and
 * CategoryWriterLucene. Each call opens the store and closes it before it returns.
 */
public class CategoryBuilderAPI_Lucene implements CategoryBuilderAPI {

	/**
	 * Close and rollback failures are logged, not thrown, so they cannot replace the result or the
	 * exception already leaving a finally block.
	 */
	private static final Logger logger = Logger.getLogger(CategoryBuilderAPI_Lucene.class);

	/**
	 * The name of a new category; the next ones get a number after it.
	 */
	public static final String NEW_CATEGORY_NAME = "New Category";

	/**
	 * Id of the root category; getParent and createCategory treat a null or empty parent id as
	 * this id.
	 */
	private static final String ROOT_ID = CATEGORY_INDEX.ROOT_CATEGORY_ID;

	/**
	 * Holds no state: every method takes the repository path and opens the store itself.
	 */
	public CategoryBuilderAPI_Lucene() {
	}

	/**
	 * One edit of the store: categories are read once, changed in memory and written back by
	 * commit(), new ones are written at once. Closing an edit that was not committed rolls all of
	 * it back, so an edit that fails changes nothing.
	 */
	private static class Edit {
		private final CategoryReaderLucene reader;
		private final CategoryWriterLucene writer;
		/**
		 * Cache by id of every category this edit has read or created, so get returns the same
		 * object each time and a change through any reference is the one commit writes.
		 */
		private final Map<String, CategoryInfo> cats = new HashMap<String, CategoryInfo>();
		/**
		 * Categories to write at commit, keyed by id so marking one twice writes it once; the
		 * linked map keeps the order in which each was first marked.
		 */
		private final Map<String, CategoryInfo> changed = new LinkedHashMap<String, CategoryInfo>();
		/**
		 * Subcategory names per parent id, built on first use; create adds to them and importR
		 * removes an overwritten name, so clash checks later in the same edit see earlier steps.
		 */
		private final Map<String, Set<String>> subcatNames = new HashMap<String, Set<String>>();
		/**
		 * Set only when commit has fully succeeded; while it is false, close rolls back everything
		 * written through the writer.
		 */
		private boolean committed = false;

		Edit(String repository) throws StorageException {
			reader = new CategoryReaderLucene(repository);
			reader.open();
			writer = new CategoryWriterLucene(repository);
			try {
				// open() would create a new, empty store
				writer.open(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
			} catch (StorageException e) {
				// A constructor that throws returns no Edit for the caller to close, so the reader
				// opened above is closed here before rethrowing.
				reader.close();
				throw e;
			}
		}

		/**
		 * An unknown id throws CategoryAPIException; callers then never reach commit, so close
		 * rolls the whole edit back.
		 */
		CategoryInfo get(String id) throws StorageException, CategoryAPIException {
			CategoryInfo cat = cats.get(id);
			if (cat == null) {
				cat = reader.getCategory(id);
				if (cat == null) {
					throw new CategoryAPIException("No category with id " + id);
				}
				cats.put(id, cat);
			}
			return cat;
		}

		CategoryInfo getParent(CategoryInfo cat) throws StorageException, CategoryAPIException {
			String parentId = cat.getParentId();
			// Top-level categories may carry a null or empty parent id, and both resolve to the
			// root.
			return get((parentId == null || parentId.isEmpty()) ? ROOT_ID : parentId);
		}

		/**
		 * @return the names of the subcategories of the parent, read once; create() adds to them
		 */
		Set<String> getSubcatNames(CategoryInfo parent) throws StorageException, CategoryAPIException {
			Set<String> names = subcatNames.get(parent.getId());
			if (names == null) {
				names = new HashSet<String>();
				// Each subcategory is loaded through get, so its object is cached as well; equal
				// names collapse into one set entry.
				for (String id : parent.getSubcatIds()) {
					names.add(get(id).getName());
				}
				subcatNames.put(parent.getId(), names);
			}
			return names;
		}

		/**
		 * @return "New Category", or "New Category" and one more than the highest number after it
		 *         among the subcategories of the parent
		 */
		String newCategoryName(CategoryInfo parent) throws StorageException, CategoryAPIException {
			// Example: with subcategories "New Category", "New Category3" and "New Category x",
			// the bare name gives 0, "3" gives 3 and " x" fails the digit pattern, so max is 3 and
			// the result is "New Category4". With only the bare name the result is "New
			// Category1"; with none it is the bare name.
			int max = -1;
			for (String name : getSubcatNames(parent)) {
				if (name.startsWith(NEW_CATEGORY_NAME)) {
					String number = name.substring(NEW_CATEGORY_NAME.length());
					if (number.isEmpty()) {
						max = Math.max(max, 0);
					} else if (number.matches("[0-9]{1,9}")) {
						max = Math.max(max, Integer.parseInt(number));
					}
				}
			}
			return (max < 0) ? NEW_CATEGORY_NAME : NEW_CATEGORY_NAME + (max + 1);
		}

		/**
		 * Gives the error to the category if a subcategory of its parent other than itself has
		 * the name.
		 */
		boolean isNameTaken(CategoryInfo cat, String name) throws StorageException, CategoryAPIException {
			// Keeping the category's own current name is never a clash. Callers check the return
			// value and then skip both the change and the commit.
			if (!name.equals(cat.getName()) && getSubcatNames(getParent(cat)).contains(name)) {
				cat.setError(AbstractCategory.Error.DUPLICATE_CATEGORY_NAME);
				return true;
			}
			return false;
		}

		void changed(CategoryInfo cat) {
			changed.put(cat.getId(), cat);
		}

		/**
		 * Writes the tree as the last subcategory of the parent.
		 */
		void create(CategoryInfo tree, CategoryInfo parent) throws StorageException, CategoryAPIException {
			// The name is added before writing so a later newCategoryName or duplicate check in
			// the same edit sees it. The tree is written to the index at once; only the parent's
			// subcategory list waits for commit, which is why the parent is marked changed.
			getSubcatNames(parent).add(tree.getName());
			writer.writeOrUpdateCategoryTree(tree, parent.getId());
			cats.put(tree.getId(), tree);
			parent.addSubcatIdIfNotPresent(tree.getId());
			changed(parent);
		}

		/**
		 * Moves the category from its parent to the end of the subcategories of the new parent.
		 */
		void move(String id, CategoryInfo parent) throws StorageException, CategoryAPIException {
			CategoryInfo cat = get(id);
			CategoryInfo oldParent = getParent(cat);
			// remove(Object) is chosen because id is a String, not an index. When the new parent
			// is the old one, the id is removed and appended again, which moves it to the end.
			oldParent.getSubcatIds().remove(id);
			changed(oldParent);
			cat.setParentId(parent.getId());
			changed(cat);
			parent.addSubcatIdIfNotPresent(id);
			changed(parent);
		}

		/**
		 * Adds the ids of the category and of its subcategories at all depths to ids.
		 */
		void getIdsR(CategoryInfo cat, Set<String> ids) throws StorageException, CategoryAPIException {
			// Each subcategory goes through get, so the whole subtree ends up cached in the edit.
			ids.add(cat.getId());
			for (String subcatId : cat.getSubcatIds()) {
				getIdsR(get(subcatId), ids);
			}
		}

		void delete(Collection<String> ids) throws StorageException {
			List<Term> terms = new ArrayList<Term>();
			for (String id : ids) {
				terms.add(new Term(CATEGORY_INDEX.CATEGORY_ID, id));
				// Dropping the id from changed keeps commit from writing back a category that is
				// being deleted, for example a parent whose subcategory list was edited before the
				// parent itself was deleted.
				changed.remove(id);
				cats.remove(id);
			}
			try {
				// All ids are deleted in one call; an IOException is wrapped so callers only
				// handle StorageException.
				writer.getIndexWriter().deleteDocuments(terms.toArray(new Term[terms.size()]));
			} catch (IOException e) {
				throw new StorageException(e);
			}
		}

		void commit() throws StorageException {
			for (CategoryInfo cat : changed.values()) {
				// Every marked category is written before the single writer commit, so the changes
				// land together.
				writer.update(cat);
			}
			writer.commit();
			// Set only after the writer commit returns; if an update or the commit throws, the
			// flag stays false and close rolls back.
			committed = true;
		}

		void close() {
			if (!committed) {
				try {
					// Rollback discards everything since the writer opened: trees written by
					// create, deletions and updates.
					writer.getIndexWriter().rollback();
				} catch (IOException e) {
					logger.error("Unable to roll back the category store", e);
				}
			}
			// Qualified because the nested static close takes a reader and would otherwise hide
			// the outer overload for a writer.
			CategoryBuilderAPI_Lucene.close(writer);
			close(reader);
		}

		static void close(CategoryReaderLucene reader) {
			// Tolerates null because openReader returns null for a repository without a store;
			// read and searchCategories also close their readers here.
			if (reader != null) {
				try {
					reader.close();
				} catch (StorageException e) {
					logger.error("Unable to close the category store", e);
				}
			}
		}
	}

	private static void close(CategoryWriterLucene writer) {
		try {
			// Null is tolerated for a writer whose constructor or open threw before assignment.
			if (writer != null) {
				writer.close();
			}
		} catch (StorageException e) {
			logger.error("Unable to close the category store", e);
		}
	}

	// ---------------------------------------------------------------------------------------
	// build and extend

	@Override
	public BuildCategoriesResult buildCategories(String repository, CategoryParams params) throws CategoryAPIException {
		if (params.undoBuildOrExtend) {
			// After undo, the result reports no new categories and the number of top-level
			// categories in the restored store.
			undo(repository);
			return new BuildCategoriesResult(0, getSubcategories(repository, ROOT_ID).size());
		}
		// A null term and type build every category; the list of written trees is only needed by
		// the single-term overload.
		return build(repository, params, null, null, new ArrayList<CategoryInfo>());
	}

	@Override
	public CategoryInfo buildCategories(String repository, CategoryParams params, String term, String type) throws CategoryAPIException {
		List<CategoryInfo> cats = new ArrayList<CategoryInfo>();
		// The result is the first tree written, or null when nothing was built or when its name
		// already exists at the top level and mergeCategories is off.
		build(repository, params, term, type, cats);
		return cats.isEmpty() ? null : cats.get(0);
	}

	/**
	 * Builds the categories (only that of term if not null) and writes them under the root; one
	 * whose name a top-level category has is merged into it if mergeCategories, else left out.
	 * The trees written are added to cats.
	 */
	private static BuildCategoriesResult build(String repository, CategoryParams params, String term, String type, List<CategoryInfo> cats)
			throws CategoryAPIException {
		// The backup is taken before any change so undo returns the store to its state before this
		// build.
		backup(repository);
		CategoryBuildContext context = new CategoryBuildContext(repository);
		Edit edit = null;
		try {
			edit = new Edit(repository);
			CategoryBuilder builder = new CategoryBuilder(context, params, getTaken(edit, params));
			List<CategoryInfo> built;
			// Building by frequency is used only for a full build; a single-term build always
			// loads the builder and calls build(term, type).
			if (params.createCategoriesByFrequency && term == null) {
				built = builder.buildByFrequency();
			} else {
				builder.load();
				// A single-term build starts from an empty mutable list so the one category can be
				// appended.
				built = (term == null) ? builder.build() : new ArrayList<CategoryInfo>();
				CategoryInfo cat = (term == null) ? null : builder.build(term, type);
				if (cat != null) {
					built.add(cat);
				}
			}
			CategoryInfo root = edit.get(ROOT_ID);
			int nbCategories = 0;
			for (CategoryInfo cat : built) {
				CategoryInfo tree = null;
				// The loop does not stop at a match, so if several top-level categories share the
				// name, the last one is used. readTree loads its subtree into the edit so merge
				// sees all of it.
				for (String id : root.getSubcatIds()) {
					if (edit.get(id).getName().equals(cat.getName())) {
						tree = readTree(edit, id);
					}
				}
				if (tree == null) {
					// A new tree counts itself plus getNbSubcatsR; for example, a tree whose
					// getNbSubcatsR is 4 adds 5.
					nbCategories += 1 + cat.getNbSubcatsR();
					edit.create(cat, root);
					cats.add(cat);
				} else if (params.mergeCategories) {
					builder.merge(tree, cat);
					// After merging, only subcategories without an id are created and counted.
					// When mergeCategories is off, a built category whose name exists is dropped
					// and not counted.
					nbCategories += write(edit, tree);
					cats.add(tree);
				}
			}
			edit.commit();
			// The top-level count includes the new trees, because create appended their ids to the
			// root.
			return new BuildCategoriesResult(nbCategories, root.getSubcatIds().size());
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		} catch (DescriptorParseException e) {
			throw new CategoryAPIException(e);
		} finally {
			// The edit is closed first, so an uncommitted build is rolled back before the
			// extraction context is released.
			close(edit);
			close(context);
		}
	}

	@Override
	public List<CategoryInfo> extendCategories(String repository, CategoryParams params, List<String> catIds) throws CategoryAPIException {
		if (params.undoBuildOrExtend) {
			undo(repository);
			// Returns the restored trees of the requested ids; ids the restored store lacks are
			// left out.
			return read(repository, catIds, true);
		}
		backup(repository);
		CategoryBuildContext context = new CategoryBuildContext(repository);
		Edit edit = null;
		try {
			edit = new Edit(repository);
			Set<String> taken = getTaken(edit, params);
			List<CategoryInfo> trees = new ArrayList<CategoryInfo>();
			for (String id : catIds) {
				CategoryInfo tree = readTree(edit, id);
				// The descriptors of every tree being extended join the taken set before the
				// builder is made, so each extension sees all of them, not only its own.
				taken.addAll(tree.getDescriptorsR());
				trees.add(tree);
			}
			CategoryBuilder builder = new CategoryBuilder(context, params, taken);
			builder.load();
			for (CategoryInfo tree : trees) {
				// Ids in the tree before extending; whatever the extension drops is deleted after
				// writing. For example, if the tree holds a, b and c and extend removes c, only c
				// is deleted.
				Set<String> removed = new HashSet<String>(tree.getIdsR());
				builder.extend(tree, true);
				write(edit, tree);
				removed.removeAll(tree.getIdsR());
				edit.delete(removed);
			}
			edit.commit();
			return trees;
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		} catch (DescriptorParseException e) {
			throw new CategoryAPIException(e);
		} finally {
			close(edit);
			close(context);
		}
	}

	/**
	 * @return the descriptors of the store if startFromUnused, else none
	 */
	private static Set<String> getTaken(Edit edit, CategoryParams params) throws StorageException {
		Set<String> taken = new HashSet<String>();
		if (params.startFromUnused) {
			// Reads the whole tree straight from the reader, so it reflects the store as it was
			// when the edit opened.
			taken.addAll(edit.reader.getCategoryTree(ROOT_ID).getDescriptorsR());
		}
		return taken;
	}

	/**
	 * @return the category with its subcategories at all depths, as the edit holds them
	 */
	private static CategoryInfo readTree(Edit edit, String id) throws StorageException, CategoryAPIException {
		CategoryInfo cat = edit.get(id);
		// Subcategories are attached only if none are present, so reading the same cached category
		// twice does not add them twice; they are the edit's cached objects.
		if (cat.getSubcats().isEmpty()) {
			for (String subcatId : cat.getSubcatIds()) {
				cat.addSubcat(readTree(edit, subcatId));
			}
		}
		return cat;
	}

	/**
	 * Writes the new subcategories (without id) of the tree and the categories marked extended.
	 * 
	 * @return the number of categories created
	 */
	private static int write(Edit edit, CategoryInfo cat) throws StorageException, CategoryAPIException {
		int nbCreated = 0;
		for (CategoryInfo subcat : cat.getSubcats()) {
			// A subcategory without an id is new, so it is created with its whole subtree and
			// counted as 1 + getNbSubcatsR; one with an id is searched for new descendants.
			if (subcat.getId() == null) {
				nbCreated += 1 + subcat.getNbSubcatsR();
				edit.create(subcat, cat);
			} else {
				nbCreated += write(edit, subcat);
			}
		}
		// An extended category is marked changed so its descriptors and subcategory list are
		// written at commit.
		if (cat.isExtended()) {
			edit.changed(cat);
		}
		return nbCreated;
	}

	/**
	 * Saves the store to category_backup, for undo.
	 */
	private static void backup(String repository) throws CategoryAPIException {
		try {
			// Uses a separate writer, before any Edit opens on the repository.
			new CategoryWriterLucene(repository).backup();
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		}
	}

	/**
	 * Restores the store saved by the last build or extend.
	 */
	private static void undo(String repository) throws CategoryAPIException {
		try {
			// restore returns false when no backup exists, and that case is reported as an error.
			if (!new CategoryWriterLucene(repository).restore()) {
				throw new CategoryAPIException("No build or extend to undo in " + repository);
			}
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		}
	}

	private static void close(CategoryBuildContext context) {
		try {
			context.close();
		} catch (StorageException e) {
			logger.error("Unable to close the extraction", e);
		}
	}

	private static void close(Edit edit) {
		if (edit != null) {
			edit.close();
		}
	}

	/**
	 * @return the open reader of the store, null if the repository has none
	 */
	private static CategoryReaderLucene openReader(String repository) throws StorageException {
		// A missing directory or a store without segment files gives null, so reads of an empty
		// repository return empty results rather than failing.
		if (!new File(repository).isDirectory() || !new CategoryWriterLucene(repository).hasSegmentFiles()) {
			return null;
		}
		CategoryReaderLucene reader = new CategoryReaderLucene(repository);
		reader.open();
		return reader;
	}

	/**
	 * @return the categories with these ids, with their subcategories at all depths and their
	 *         counts if recursive; absent ones are left out
	 */
	private static List<CategoryInfo> read(String repository, List<String> catIds, boolean recursive) throws CategoryAPIException {
		List<CategoryInfo> cats = new ArrayList<CategoryInfo>();
		CategoryReaderLucene reader = null;
		try {
			reader = openReader(repository);
			if (reader != null) {
				for (String id : catIds) {
					// The results keep the order of catIds.
					CategoryInfo cat = recursive ? reader.getCategoryTree(id) : reader.getCategory(id);
					if (cat != null) {
						cats.add(cat);
					}
				}
			}
			return cats;
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		} finally {
			Edit.close(reader);
		}
	}

	private static CategoryInfo readTree(String repository, String catId) throws CategoryAPIException {
		List<CategoryInfo> cats = read(repository, Collections.singletonList(catId), true);
		return cats.isEmpty() ? null : cats.get(0);
	}

	private static List<CategoryInfo> getSubcats(CategoryInfo cat) {
		// A parent that was not found gives an empty list, so getSubcategories returns an empty
		// page.
		return (cat == null) ? new ArrayList<CategoryInfo>() : cat.getSubcats();
	}

	/**
	 * Sorts the categories and their subcategories at all depths. nbDocs and nbDocsR come from
	 * scoring; in a repository never scored they sort by name.
	 */
	private static void sort(String repository, List<CategoryInfo> cats, CategorySortConfig config) throws CategoryAPIException {
		// key stays null for a sort field not listed here, and when byNbDocs finds no scoring;
		// sortR then receives a null comparator.
		Comparator<CategoryInfo> key = null;
		switch (config.getSortField()) {
		case NONE:
			return;
		case nbDescriptorsR:
			key = new Comparator<CategoryInfo>() {
				@Override
				public int compare(CategoryInfo cat1, CategoryInfo cat2) {
					return Integer.compare(cat1.getNbDescriptorsR(), cat2.getNbDescriptorsR());
				}
			};
			break;
		case nbDescriptorsGenR:
			key = new Comparator<CategoryInfo>() {
				@Override
				public int compare(CategoryInfo cat1, CategoryInfo cat2) {
					return Integer.compare(cat1.getNbDescriptorsGenR(), cat2.getNbDescriptorsGenR());
				}
			};
			break;
		case nbDocs:
		case nbDocsR:
			// nbDocsR takes counts that include subcategories' matches, nbDocs only the category's
			// own matches.
			key = byNbDocs(repository, cats, config.getSortField() == CategorySortConfig.SortFieldParamValue.nbDocsR);
			break;
		default:
			break;
		}
		// The descending flag reverses the order given by key.
		CategoryReaderLucene.sortR(cats, key, config.getSortOrder() == CategorySortConfig.SortOrderParamValue.descending);
	}

	/**
	 * @return the order by the number of documents of each category at all depths, its
	 *         subcategories' included if recursive; null if the repository was never scored
	 */
	private static Comparator<CategoryInfo> byNbDocs(String repository, List<CategoryInfo> cats, boolean recursive) throws CategoryAPIException {
		final Map<String, Integer> nbDocs = new HashMap<String, Integer>();
		try {
			// Scoring writes the descriptor match index; without it there are no counts, and null
			// is returned instead of scoring.
			if (!StorageManagerLucene.indexExists(repository, StorageManagerLucene.DESCRIPTOR_MATCH_INDEX.DIR_NAME)) {
				return null;
			}
			// Counts are computed only for the trees being sorted, so categories outside them have
			// no entry.
			putNbDocsR(nbDocs, new InteractiveScoringAPI_Lucene().getCategoryScoresFromTrees(repository, cats), recursive);
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		} catch (InteractiveScoringAPIException e) {
			throw new CategoryAPIException(e);
		}
		return new Comparator<CategoryInfo>() {
			@Override
			public int compare(CategoryInfo cat1, CategoryInfo cat2) {
				return Integer.compare(getNbDocs(cat1), getNbDocs(cat2));
			}

			// A category scoring leaves out (a force-in) has no documents of its own.
			private int getNbDocs(CategoryInfo cat) {
				Integer nb = nbDocs.get(cat.getId());
				return (nb == null) ? 0 : nb;
			}
		};
	}

	private static void putNbDocsR(Map<String, Integer> nbDocs, List<? extends CatScoreInfoTree> scores, boolean recursive) {
		for (CatScoreInfoTree score : scores) {
			// The score tree has the same shape as the category tree, so keying by id lets the
			// comparator find each category's count.
			nbDocs.put(score.getId(), recursive ? score.getNbMatchesR() : score.getNbMatches());
			putNbDocsR(nbDocs, score.getSubcats(), recursive);
		}
	}

	/**
	 * @return the category as the config shows it, at all depths
	 */
	private static CategoryInfo show(CategoryInfo cat, GetCategoriesConfig config) {
		// The round trip builds a new CategoryInfo from the pruned JSON, so the category that was
		// read is not changed; hidden fields are simply absent from the JSON fromJSON reads.
		JSONObject json = (JSONObject) cat.toJSONObject();
		hide(json, config);
		return (CategoryInfo) new CategoryInfo().fromJSON(json);
	}

	private static void hide(JSONObject json, GetCategoriesConfig config) {
		hide(json, "id", config.showId);
		hide(json, "parentId", config.showParentId);
		hide(json, "descriptors", config.showDescriptors);
		hide(json, "subcatIds", config.showSubcatIds);
		hide(json, "nbDescriptors", config.showNbDescriptors);
		hide(json, "nbDescriptorsR", config.showNbDescriptorsR);
		hide(json, "nbSubcats", config.showNbSubcats);
		hide(json, "nbSubcatsR", config.showNbSubcatsR);
		hide(json, "nbCodesR", config.showNbCodesR);
		hide(json, "nbAnnotationsR", config.showNbAnnotationsR);
		hide(json, "subcats", config.showSubcats);
		// Read after the hide calls: when showSubcats is off, the key is gone and nothing is
		// walked.
		JSONArray subcats = (JSONArray) json.get("subcats");
		if (subcats != null) {
			for (Object subcat : subcats) {
				hide((JSONObject) subcat, config);
			}
		}
	}

	private static void hide(JSONObject json, String key, boolean show) {
		if (!show) {
			json.remove(key);
		}
	}

	private static PagedResult<CategoryInfo> getPage(String repository, List<CategoryInfo> cats, GetCategoriesConfig config, int pageNum, int perPage)
			throws CategoryAPIException {
		// The whole list is sorted before paging so page boundaries follow the sort order; only
		// the categories on the page are converted by show.
		sort(repository, cats, config);
		PagedResult<CategoryInfo> page = CategoryReaderLucene.getPage(cats, pageNum, perPage);
		List<CategoryInfo> shown = new ArrayList<CategoryInfo>();
		for (CategoryInfo cat : page.getList()) {
			shown.add(show(cat, config));
		}
		page.setList(shown);
		return page;
	}

	// ---------------------------------------------------------------------------------------
	// store

	@Override
	public CategoryInfo createCategoryStore(String repository) throws CategoryAPIException {
		CategoryWriterLucene writer = null;
		try {
			writer = new CategoryWriterLucene(repository);
			// open() without a mode starts an empty store, so this replaces any existing
			// categories with a new root; clearStore relies on that.
			writer.open();
			return writer.createRootCategory();
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		} finally {
			close(writer);
		}
	}

	@Override
	public CategoryInfo clearStore(String repository) throws CategoryAPIException {
		return createCategoryStore(repository);
	}

	/**
	 * Does nothing: every call closes the store before it returns.
	 */
	@Override
	public void close() throws CategoryAPIException {
	}

	@Override
	public void delete(String repository, List<String> catIds) throws CategoryAPIException {
		// A null list deletes every category document, the root included, through a writer of its
		// own rather than an Edit.
		if (catIds == null) {
			CategoryWriterLucene writer = null;
			try {
				writer = new CategoryWriterLucene(repository);
				writer.open(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
				writer.deleteAll();
			} catch (StorageException e) {
				throw new CategoryAPIException(e);
			} finally {
				close(writer);
			}
			return;
		}
		Edit edit = null;
		try {
			edit = new Edit(repository);
			Set<String> deleted = new HashSet<String>();
			for (String id : catIds) {
				// Ids already collected as descendants of an earlier category are skipped. If a
				// child comes before its parent, the parent is marked changed and then deleted,
				// and delete drops it from the changed set.
				if (!deleted.contains(id)) {
					CategoryInfo cat = edit.get(id);
					CategoryInfo parent = edit.getParent(cat);
					parent.getSubcatIds().remove(id);
					edit.changed(parent);
					edit.getIdsR(cat, deleted);
				}
			}
			edit.delete(deleted);
			edit.commit();
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		} finally {
			close(edit);
		}
	}

	// ---------------------------------------------------------------------------------------
	// create

	@Override
	public CategoryInfo createCategory(String repository, CategoryInfo category) throws CategoryAPIException {
		// A duplicate name leaves the returned category carrying the error without creating it.
		return createCategories(repository, Collections.singletonList(category)).get(0);
	}

	@Override
	public CategoryInfo createCategory(String repository, String parentId) throws CategoryAPIException {
		Edit edit = null;
		try {
			edit = new Edit(repository);
			CategoryInfo parent = edit.get((parentId == null || parentId.isEmpty()) ? ROOT_ID : parentId);
			// The new category is named after the parent's current subcategories, for example "New
			// Category2" when "New Category1" is the highest.
			CategoryInfo cat = new CategoryInfo(edit.newCategoryName(parent));
			edit.create(cat, parent);
			edit.commit();
			return cat;
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		} finally {
			close(edit);
		}
	}

	@Override
	public List<CategoryInfo> createCategories(String repository, List<CategoryInfo> categories) throws CategoryAPIException {
		Edit edit = null;
		try {
			edit = new Edit(repository);
			for (CategoryInfo cat : categories) {
				CategoryInfo parent = edit.getParent(cat);
				// The name set grows with each create, so two categories with the same name in one
				// call also clash. An error does not stop the others, and commit still runs.
				if (edit.getSubcatNames(parent).contains(cat.getName())) {
					cat.setError(AbstractCategory.Error.DUPLICATE_CATEGORY_NAME);
				} else {
					edit.create(cat, parent);
				}
			}
			edit.commit();
			return categories;
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		} finally {
			close(edit);
		}
	}

	// ---------------------------------------------------------------------------------------
	// read

	@Override
	public CategoryInfo getRootCategory(String repository, GetCategoriesConfig config) throws CategoryAPIException {
		return getCategory(repository, ROOT_ID, config);
	}

	@Override
	public CategoryInfo getCategory(String repository, String catId, GetCategoriesConfig config) throws CategoryAPIException {
		// The full tree is read first; sort then orders the subcategories, and show prunes every
		// level.
		CategoryInfo cat = readTree(repository, catId);
		if (cat == null) {
			return null;
		}
		sort(repository, cat.getSubcats(), config);
		return show(cat, config);
	}

	@Override
	public PagedResult<CategoryInfo> getCategories(String repository, GetCategoriesConfig config, int pageNum, int perPage) throws CategoryAPIException {
		return getSubcategories(repository, ROOT_ID, config, pageNum, perPage);
	}

	@Override
	public PagedResult<CategoryInfo> getCategories(String repository, List<String> catIds, GetCategoriesConfig config, int pageNum, int perPage) throws CategoryAPIException {
		return getPage(repository, read(repository, catIds, true), config, pageNum, perPage);
	}

	@Override
	public PagedResult<CategoryInfo> getCategoriesLite(String repository, List<String> catIds, int pageNum, int perPage) throws CategoryAPIException {
		// The id list is paged first and only those ids are read, without subtrees. The total
		// comes from the id list, so an absent id still counts in it but is missing from the page.
		PagedResult<String> ids = CategoryReaderLucene.getPage(catIds, pageNum, perPage);
		PagedResult<CategoryInfo> page = new PagedResult<CategoryInfo>(ids.getTotalElem(), perPage, pageNum, ids.getLastPage());
		page.setList(read(repository, ids.getList(), false));
		return page;
	}

	@Override
	public PagedResult<CategoryInfo> getSubcategories(String repository, String parentId, GetCategoriesConfig config, int pageNum, int perPage) throws CategoryAPIException {
		return getPage(repository, getSubcats(readTree(repository, parentId)), config, pageNum, perPage);
	}

	@Override
	public List<String> getSubcategories(String repository, String catId) throws CategoryAPIException {
		List<CategoryInfo> cats = read(repository, Collections.singletonList(catId), false);
		// Returns the stored subcategory id list, or an empty list when the category or the store
		// is absent.
		return cats.isEmpty() ? new ArrayList<String>() : cats.get(0).getSubcatIds();
	}

	@Override
	public PagedResult<DescriptionString> getDescriptors(String repository, String catId, int pageNum, int perPage) throws CategoryAPIException {
		List<DescriptionString> descriptors = new ArrayList<DescriptionString>();
		// An absent category or store gives an empty page.
		for (CategoryInfo cat : read(repository, Collections.singletonList(catId), false)) {
			for (String descriptor : cat.getDescriptors()) {
				descriptors.add(new DescriptionString(descriptor));
			}
		}
		return CategoryReaderLucene.getPage(descriptors, pageNum, perPage);
	}

	@Override
	public List<String> getTypes(String repository, List<String> terms) throws CategoryAPIException {
		ExtractionReaderLucene reader = new ExtractionReaderLucene();
		try {
			reader.setStoragePath(repository);
			reader.open();
			// The inner finally closes the reader only after open succeeded; errors from open,
			// lookup or close are all wrapped.
			try {
				return reader.getLeadTermType(terms);
			} finally {
				reader.close();
			}
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		}
	}

	// ---------------------------------------------------------------------------------------
	// update

	@Override
	public CategoryInfo updateCategory(String repository, CategoryInfo category) throws CategoryAPIException {
		// Takes every editable field from the given category, so its id must name an existing one.
		return updateCategory(repository, category.getId(), category.getName(), category.getLabel(), category.getCode(), category.getAnnotation(), category.getDescriptors());
	}

	@Override
	public CategoryInfo updateCategory(String repository, String catId, String name, String label, String code, String annotation, List<String> descriptors) throws CategoryAPIException {
		Edit edit = null;
		try {
			edit = new Edit(repository);
			CategoryInfo cat = edit.get(catId);
			// When the name is taken, the category is returned with its error and without a
			// commit, so close rolls the edit back.
			if (!edit.isNameTaken(cat, name)) {
				cat.setName(name);
				cat.setLabel(label);
				cat.setCode(code);
				cat.setAnnotation(annotation);
				// Copied before clearing, so that a descriptors argument that is the category's
				// own list is not emptied first.
				List<String> newDescriptors = new ArrayList<String>(descriptors);
				cat.getDescriptors().clear();
				cat.getDescriptors().addAll(newDescriptors);
				edit.changed(cat);
				edit.commit();
			}
			return cat;
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		} finally {
			close(edit);
		}
	}

	@Override
	public CategoryInfo renameCategory(String repository, String catId, String name, String label, String annotation) throws CategoryAPIException {
		Edit edit = null;
		try {
			edit = new Edit(repository);
			CategoryInfo cat = edit.get(catId);
			// Unlike updateCategory, this keeps the code and the descriptors.
			if (!edit.isNameTaken(cat, name)) {
				cat.setName(name);
				cat.setLabel(label);
				cat.setAnnotation(annotation);
				edit.changed(cat);
				edit.commit();
			}
			return cat;
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		} finally {
			close(edit);
		}
	}

	@Override
	public void autogenerateCategoryCodes(String repository, CategorySortConfig sortConfig) throws CategoryAPIException {
		Edit edit = null;
		try {
			edit = new Edit(repository);
			// These tree objects come straight from the reader, not the edit cache; each one is
			// marked changed so commit writes it.
			List<CategoryInfo> cats = edit.reader.getCategoryTree(ROOT_ID).getSubcats();
			sort(repository, cats, sortConfig);
			setCodesR(edit, cats, "");
			edit.commit();
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		} finally {
			close(edit);
		}
	}

	private static void setCodesR(Edit edit, List<CategoryInfo> cats, String parentCode) {
		for (int i = 0; i < cats.size(); i++) {
			CategoryInfo cat = cats.get(i);
			// Codes number categories from 1 in sorted order, with dotted paths: top-level "1" and
			// "2", then "2.1" and "2.2", then "2.1.1".
			cat.setCode(parentCode + (i + 1));
			edit.changed(cat);
			setCodesR(edit, cat.getSubcats(), cat.getCode() + ".");
		}
	}

	// ---------------------------------------------------------------------------------------
	// descriptors

	@Override
	public void addDescriptors(String repository, String catId, List<String> descriptors) throws CategoryAPIException {
		addDescriptors(repository, catId, -1, descriptors);
	}

	/**
	 * @param position
	 *            where to insert them, -1 = at the end
	 */
	@Override
	public void addDescriptors(String repository, String catId, int position, List<String> descriptors) throws CategoryAPIException {
		Edit edit = null;
		try {
			edit = new Edit(repository);
			CategoryInfo cat = edit.get(catId);
			// A negative position appends; otherwise it must lie between 0 and the list size, as
			// List.addAll requires.
			cat.getDescriptors().addAll((position < 0) ? cat.getDescriptors().size() : position, descriptors);
			edit.changed(cat);
			edit.commit();
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		} finally {
			close(edit);
		}
	}

	@Override
	public void removeDescriptors(String repository, String catId, List<String> descriptors) throws CategoryAPIException {
		moveDescriptors(repository, catId, descriptors, null);
	}

	/**
	 * @param trgCatId
	 *            null = none: the descriptors are removed
	 */
	@Override
	public void moveDescriptors(String repository, String srcCatId, List<String> descriptors, String trgCatId) throws CategoryAPIException {
		Edit edit = null;
		try {
			edit = new Edit(repository);
			CategoryInfo cat = edit.get(srcCatId);
			// removeAll drops every occurrence of each listed descriptor; the set makes each
			// lookup constant time.
			cat.getDescriptors().removeAll(new HashSet<String>(descriptors));
			edit.changed(cat);
			if (trgCatId != null) {
				cat = edit.get(trgCatId);
				// The target gets the whole list appended, even descriptors the source did not
				// have; when target and source are the same, the descriptors move to the end.
				cat.getDescriptors().addAll(descriptors);
				edit.changed(cat);
			}
			edit.commit();
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		} finally {
			close(edit);
		}
	}

	// ---------------------------------------------------------------------------------------
	// tree

	@Override
	public CategoryInfo addSubcategories(String repository, String parentId, List<String> catIds) throws CategoryAPIException {
		// Every listed category moves under the parent, whatever its current parent.
		return move(repository, catIds, parentId, null);
	}

	@Override
	public void removeSubcategories(String repository, String parentId, List<String> catIds) throws CategoryAPIException {
		// Only categories currently under parentId move to the root; others are ignored.
		move(repository, catIds, ROOT_ID, parentId);
	}

	@Override
	public void moveCategories(String repository, List<String> catIds, List<String> targetIds) throws CategoryAPIException {
		// Only the first target is used; a null or empty target list moves to the root.
		move(repository, catIds, (targetIds == null || targetIds.isEmpty()) ? ROOT_ID : targetIds.get(0), null);
	}

	/**
	 * Moves the categories under the target, only those under fromParentId unless it is null.
	 * 
	 * @return the target
	 */
	private static CategoryInfo move(String repository, List<String> catIds, String targetId, String fromParentId) throws CategoryAPIException {
		Edit edit = null;
		try {
			edit = new Edit(repository);
			CategoryInfo target = edit.get(targetId);
			for (String id : catIds) {
				// The source list is checked as it stands at each step, already updated by earlier
				// moves in this loop.
				if (fromParentId == null || edit.get(fromParentId).getSubcatIds().contains(id)) {
					edit.move(id, target);
				}
			}
			edit.commit();
			return target;
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		} finally {
			close(edit);
		}
	}

	@Override
	public CategoryInfo mergeToNewCategory(String repository, List<String> catIds) throws CategoryAPIException {
		Edit edit = null;
		try {
			edit = new Edit(repository);
			// The new category goes under the parent of the first listed category; the others can
			// come from any parent and all move into it.
			CategoryInfo parent = edit.getParent(edit.get(catIds.get(0)));
			CategoryInfo cat = new CategoryInfo(edit.newCategoryName(parent));
			edit.create(cat, parent);
			for (String id : catIds) {
				edit.move(id, cat);
			}
			edit.commit();
			return cat;
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		} finally {
			close(edit);
		}
	}

	@Override
	public List<CategoryInfo> flattenCategories(String repository, List<String> catIds) throws CategoryAPIException {
		Edit edit = null;
		try {
			edit = new Edit(repository);
			List<CategoryInfo> cats = new ArrayList<CategoryInfo>();
			Set<String> deleted = new HashSet<String>();
			for (String id : catIds) {
				CategoryInfo cat = edit.get(id);
				for (String subcatId : cat.getSubcatIds()) {
					// Each subcategory's subtree adds its descriptors to the category's own live
					// list, duplicates kept, and its ids to deleted. For example, a category with
					// [a], a subcategory with [b] and a grandchild with [c] ends with [a, b, c].
					flattenR(edit, edit.get(subcatId), cat.getDescriptors(), deleted);
				}
				// The subcategory list is emptied here, and delete later drops the deleted ids
				// from the changed set so they are not written back.
				cat.getSubcatIds().clear();
				edit.changed(cat);
				cats.add(cat);
			}
			edit.delete(deleted);
			edit.commit();
			return cats;
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		} finally {
			close(edit);
		}
	}

	/**
	 * Adds the descriptors of the category and of its subcategories at all depths to
	 * descriptors, and their ids to ids.
	 */
	private static void flattenR(Edit edit, CategoryInfo cat, List<String> descriptors, Set<String> ids) throws StorageException, CategoryAPIException {
		descriptors.addAll(cat.getDescriptors());
		ids.add(cat.getId());
		for (String subcatId : cat.getSubcatIds()) {
			flattenR(edit, edit.get(subcatId), descriptors, ids);
		}
	}

	// ---------------------------------------------------------------------------------------
	// search

	@Override
	public PagedResult<CategoryInfo> searchCategories(String repository, SearchCategoriesConfig config, int pageNum, int perPage) throws CategoryAPIException {
		// Any search field other than name searches the description field.
		String field = (config.searchField == SearchCategoriesConfig.SearchFieldParamValue.name) ? CATEGORY_INDEX.CATEGORY_NAME : CATEGORY_INDEX.CATEGORY_DESCRIPTION;
		CategoryReaderLucene reader = null;
		try {
			reader = openReader(repository);
			// A repository without a store gives an empty page.
			List<CategoryInfo> cats = (reader == null) ? new ArrayList<CategoryInfo>() : reader.searchCategories(field, config.searchForm, config.searchAnchor);
			return CategoryReaderLucene.getPage(cats, pageNum, perPage);
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		} finally {
			Edit.close(reader);
		}
	}

	// ---------------------------------------------------------------------------------------
	// import and export

	/**
	 * A category path split at its last separator.
	 */
	public static class PrefixAndSuffix {
		private final String prefix;
		private final String suffix;

		PrefixAndSuffix(String prefix, String suffix) {
			this.prefix = prefix;
			this.suffix = suffix;
		}

		/** The path before the last separator, "" if none. */
		public String getPrefix() {
			return prefix;
		}

		/** The name after the last separator. */
		public String getSuffix() {
			return suffix;
		}

		@Override
		public String toString() {
			return "PrefixAndSuffix [prefix=" + prefix + ", suffix=" + suffix + "]";
		}
	}

	/**
	 * Splits a path at its last separator: "food\fruit\apple" gives "food\fruit" and "apple";
	 * "fruit" and "\fruit" give "" and "fruit".
	 */
	public static PrefixAndSuffix getPrefixAndSuffix(String path, char separator) {
		int i = path.lastIndexOf(separator);
		// A trailing separator gives an empty suffix: "food\" splits into "food" and "".
		return new PrefixAndSuffix((i < 0) ? "" : path.substring(0, i), path.substring(i + 1));
	}

	/**
	 * Reads the SPSSML of ScorerSPSSMLBuilder: the categories are imported at the top level of the
	 * store; the term and type ids of their descriptors are resolved through the tm (id, f) and
	 * type (id, name) elements before them, and each descriptor is stored in normal form.
	 * Malformed SPSSML, or an unknown id, gives CategoryAPIException and changes nothing.
	 */
	@Override
	public List<CategoryInfo> importCategories(String repository, ImportCategoriesConfig config, String spssml) throws CategoryAPIException {
		// Parsing finishes before the store is opened, so malformed input fails without touching
		// it.
		List<CategoryInfo> cats = readSPSSMLCategories(spssml, config.legacyFormat);
		Edit edit = null;
		try {
			edit = new Edit(repository);
			importR(edit, cats, edit.get(ROOT_ID), config);
			edit.commit();
			return cats;
		} catch (StorageException e) {
			throw new CategoryAPIException(e);
		} finally {
			close(edit);
		}
	}

	private static void importR(Edit edit, List<CategoryInfo> cats, CategoryInfo parent, ImportCategoriesConfig config) throws StorageException, CategoryAPIException {
		for (CategoryInfo cat : cats) {
			CategoryInfo existing = null;
			// As in build, the last subcategory with the same name is the one matched.
			for (String id : parent.getSubcatIds()) {
				if (edit.get(id).getName().equals(cat.getName())) {
					existing = edit.get(id);
				}
			}
			int position = -1;
			// Overwriting remembers the old position, removes the old id and name from the parent
			// and deletes the old subtree; existing becomes null, so the merge branch is skipped
			// and a new tree is created.
			if (existing != null && config.overwriteExistingCategories) {
				position = parent.getSubcatIds().indexOf(existing.getId());
				parent.getSubcatIds().remove(position);
				edit.getSubcatNames(parent).remove(existing.getName());
				Set<String> ids = new HashSet<String>();
				edit.getIdsR(existing, ids);
				edit.delete(ids);
				existing = null;
			}
			// Merging adds only descriptors the existing category lacks, keeping its order, then
			// imports the subcategories into it the same way.
			if (existing != null && config.mergeDuplicates) {
				for (String descriptor : cat.getDescriptors()) {
					if (!existing.getDescriptors().contains(descriptor)) {
						existing.getDescriptors().add(descriptor);
					}
				}
				edit.changed(existing);
				importR(edit, cat.getSubcats(), existing, config);
				continue;
			}
			String name = cat.getName();
			// A name still in use, for example when neither option applies or two imported
			// siblings share it, gets _1, _2 and so on from the original name: "fruit" with
			// "fruit" and "fruit_1" taken becomes "fruit_2".
			for (int i = 1; edit.getSubcatNames(parent).contains(cat.getName()); i++) {
				cat.setName(name + "_" + i);
			}
			edit.create(cat, parent);
			putSubcatsR(edit, cat);
			// position is set only when a category was overwritten; create appended the new id at
			// the end.
			if (position >= 0) {
				// in the place of the one it overwrites
				parent.getSubcatIds().remove(cat.getId());
				parent.getSubcatIds().add(position, cat.getId());
			}
		}
	}

	/**
	 * Lets the edit find the subcategories of a tree it has just written.
	 */
	private static void putSubcatsR(Edit edit, CategoryInfo cat) {
		for (CategoryInfo subcat : cat.getSubcats()) {
			// The subcategories' ids are read after create wrote the tree.
			edit.cats.put(subcat.getId(), subcat);
			putSubcatsR(edit, subcat);
		}
	}

	/**
	 * @return the categories of the SPSSML as trees: a category element inside another is its
	 *         subcategory; in the legacy format a name is a path whose prefix names a category
	 *         read before (else the category is a tree of its own)
	 */
	private static List<CategoryInfo> readSPSSMLCategories(String spssml, final boolean legacyFormat) throws CategoryAPIException {
		final List<CategoryInfo> roots = new ArrayList<CategoryInfo>();
		final DescriptorParser parser = new DescriptorParser();
		DefaultHandler handler = new DefaultHandler() {
			// typeNames and termForms map ids to names and forms; paths maps full legacy names to
			// categories; cats holds the open category elements and groups the open descriptors
			// elements, innermost first.
			private final Map<String, String> typeNames = new HashMap<String, String>();
			private final Map<String, String> termForms = new HashMap<String, String>();
			private final Map<String, CategoryInfo> paths = new HashMap<String, CategoryInfo>();
			private final Deque<CategoryInfo> cats = new ArrayDeque<CategoryInfo>();
			private final Deque<SPSSMLDescriptorsBean> groups = new ArrayDeque<SPSSMLDescriptorsBean>();

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
				if (qName.equals("type")) {
					// putIfAbsent keeps the first definition of an id; value turns an absent
					// attribute into "".
					typeNames.putIfAbsent(value(attrs, "id"), value(attrs, "name"));
				} else if (qName.equals("tm") && attrs.getValue("id") != null) {
					termForms.putIfAbsent(attrs.getValue("id"), value(attrs, "f"));
				} else if (qName.equals("category")) {
					startCategory(attrs);
				} else if (qName.equals("descriptors") && !cats.isEmpty()) {
					SPSSMLDescriptorsBean group = new SPSSMLDescriptorsBean();
					group.setOp(value(attrs, "op"));
					if (!groups.isEmpty()) {
						groups.peek().addDescriptor(group, true);
					}
					groups.push(group);
				} else if (qName.equals("td") && !groups.isEmpty()) {
					// SAX reads in document order, so a term id resolves only when its tm element
					// came earlier; an unknown id throws and ends the parse.
					groups.peek().addDescript(new SPSSMLTermDescriptorBean(value(attrs, "t"), lookUp(termForms, value(attrs, "t"))), true);
				} else if (qName.equals("yd") && !groups.isEmpty()) {
					groups.peek().addDescript(new SPSSMLTypeDescriptorBean(value(attrs, "y"), lookUp(typeNames, value(attrs, "y"))), true);
				} else if (qName.equals("sd") && !groups.isEmpty()) {
					// Wildcard attributes are passed as read, "" when absent.
					groups.peek().addDescript(new SPSSMLWildCardDescriptorBean(value(attrs, "s"), value(attrs, "aStar"), value(attrs, "wStar")), true);
				}
			}

			private void startCategory(Attributes attrs) {
				CategoryInfo cat = new CategoryInfo(value(attrs, "name"));
				// The enclosing category element is the parent; in the legacy format, a category
				// without one looks up its path prefix among the full names read so far. For
				// example, "food" followed by "food\fruit" puts "fruit" under "food", and a prefix
				// not read before makes a new root.
				CategoryInfo parent = cats.peek();
				if (legacyFormat) {
					PrefixAndSuffix path = getPrefixAndSuffix(cat.getName(), ScorerSPSSMLBuilder.PATH_SEPARATOR);
					// Keyed by the full name before it is cut to the suffix, so later paths can
					// find it.
					paths.put(cat.getName(), cat);
					if (parent == null) {
						parent = paths.get(path.getPrefix());
					}
					cat.setName(path.getSuffix());
				}
				cat.setCode(attrs.getValue("code"));
				cat.setLabel(attrs.getValue("label"));
				cat.setAnnotation(attrs.getValue("annotation"));
				if (attrs.getValue("sort") != null) {
					// valueOf throws IllegalArgumentException for an unknown value; it is caught
					// and wrapped after the parse.
					cat.setSort(AbstractCategory.CategorySort.valueOf(attrs.getValue("sort")));
				}
				cat.setImported(true);
				if (parent == null) {
					roots.add(cat);
				} else {
					parent.addSubcat(cat);
				}
				// Pushed in both formats, so descriptors and nested category elements attach to
				// this category.
				cats.push(cat);
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				if (qName.equals("category")) {
					cats.pop();
				} else if (qName.equals("descriptors") && !groups.isEmpty()) {
					SPSSMLDescriptorsBean group = groups.pop();
					// Only the outermost group is converted; nested groups were already attached
					// to it.
					if (groups.isEmpty()) {
						// the descriptors of the category, one per item
						for (String form : group.toUserFormList()) {
							try {
								// Each form is parsed and printed back in normal form, then added
								// to the innermost open category; a parse error aborts the whole
								// parse as a SAXException.
								cats.peek().addDescriptor(parser.parse(form).toString());
							} catch (DescriptorParseException e) {
								throw new SAXException("Bad descriptor " + form, e);
							}
						}
					}
				}
			}
		};
		try {
			// External entities and external DTD loading are turned off, so the parse reads only
			// the given string.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The handler fills roots during the parse; any exception leaves nothing for the
			// caller.
			factory.newSAXParser().parse(new InputSource(new StringReader(spssml)), handler);
		} catch (SAXException e) {
			throw new CategoryAPIException(e);
		} catch (IOException e) {
			throw new CategoryAPIException(e);
		} catch (ParserConfigurationException e) {
			throw new CategoryAPIException(e);
		} catch (IllegalArgumentException e) {
			throw new CategoryAPIException(e); // an unknown sort
		}
		return roots;
	}

	private static String value(Attributes attrs, String name) {
		String value = attrs.getValue(name);
		// An absent attribute becomes "", so the handler never gets null from this helper.
		return (value == null) ? "" : value;
	}

	private static String lookUp(Map<String, String> names, String id) throws SAXException {
		String name = names.get(id);
		if (name == null) {
			// SAXException is the one checked exception the handler may throw, and it surfaces as
			// a CategoryAPIException from the parse.
			throw new SAXException("Unknown id " + id);
		}
		return name;
	}

	@Override
	public String exportCategories(String repository, ExportCategoriesConfig config, String linguisticResourcesSPSSML, int pageNum, int perPage) throws CategoryAPIException {
		// The export, including paging and linguistic resources, is done by ScorerSPSSMLBuilder.
		return new ScorerSPSSMLBuilder().exportCategoriesToSPSSML(repository, config, linguisticResourcesSPSSML, pageNum, perPage);
	}
}
