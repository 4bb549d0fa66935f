package com.ibm.spss.textanalytics;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.utils.StringUtil;

/**
 * One concept (form and type) or one type (empty form) with its document and occurrence counts,
 * its follow terms and its in-category flags.
 */
public class TermInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String form;
	private String type;
	private int docFreq;
	private long termFreq;
	private long termFreq_LeadTerm;
	private List<String> followTerms = new ArrayList<String>();
	private boolean descriptor = false;
	private boolean inCategoryRule = false;

	/**
	 * Ties are broken on the form, then the type, so that the comparators are total orders: sorted
	 * sets keep every term.
	 */
	private static int compareFormAndType(TermInfo t1, TermInfo t2) {
		int diff = StringUtil.compareNullable(t1.form, t2.form);
		return (diff != 0) ? diff : StringUtil.compareNullable(t1.type, t2.type);
	}

	/** Ascending number of occurrences. */
	public static final Comparator<TermInfo> TermFreqComparator = new TermInfoComparator() {
		@Override
		public int compare(TermInfo t1, TermInfo t2) {
			int diff = Long.compare(t1.termFreq, t2.termFreq);
			return (diff != 0) ? diff : compareFormAndType(t1, t2);
		}
	};

	/** Ascending number of documents. */
	public static final Comparator<TermInfo> DocFreqComparator = new TermInfoComparator() {
		@Override
		public int compare(TermInfo t1, TermInfo t2) {
			int diff = Integer.compare(t1.docFreq, t2.docFreq);
			return (diff != 0) ? diff : compareFormAndType(t1, t2);
		}
	};

	/** Form, then type. */
	public static final Comparator<TermInfo> ConceptComparator = new TermInfoComparator() {
		@Override
		public int compare(TermInfo t1, TermInfo t2) {
			return compareFormAndType(t1, t2);
		}
	};

	/** Type, then form. */
	public static final Comparator<TermInfo> TypeComparator = new TermInfoComparator() {
		@Override
		public int compare(TermInfo t1, TermInfo t2) {
			int diff = StringUtil.compareNullable(t1.type, t2.type);
			return (diff != 0) ? diff : StringUtil.compareNullable(t1.form, t2.form);
		}
	};

	/** Descriptor flag, then in-category-rule flag (unflagged first), then form and type. */
	public static final Comparator<TermInfo> InCategoryComparator = new TermInfoComparator() {
		@Override
		public int compare(TermInfo t1, TermInfo t2) {
			int diff = Boolean.compare(t1.descriptor, t2.descriptor);
			if (diff == 0) {
				diff = Boolean.compare(t1.inCategoryRule, t2.inCategoryRule);
			}
			return (diff != 0) ? diff : compareFormAndType(t1, t2);
		}
	};

	/** Comparators are serializable, as the sorted sets holding terms may be. */
	private abstract static class TermInfoComparator implements Comparator<TermInfo>, Serializable {
		private static final long serialVersionUID = 1L;
	}

	public TermInfo() {
	}

	public TermInfo(String form, String type, int docFreq, long termFreq) {
		this.form = form;
		this.type = type;
		this.docFreq = docFreq;
		this.termFreq = termFreq;
	}

	/**
	 * Builds a term from the JSON object written by toJSONObject.
	 */
	public TermInfo(JSONObject json) {
		this.form = (String) json.get("form");
		this.type = (String) json.get("type");
		this.docFreq = ((Number) json.get("docFreq")).intValue();
		this.termFreq = ((Number) json.get("termFreq")).longValue();
		this.termFreq_LeadTerm = ((Number) json.get("termFreq_LeadTerm")).longValue();
		this.descriptor = Boolean.TRUE.equals(json.get("descriptor"));
		this.inCategoryRule = Boolean.TRUE.equals(json.get("inCategoryRule"));
		JSONArray follows = (JSONArray) json.get("followTerms");
		if (follows != null) {
			for (Object follow : follows) {
				followTerms.add((String) follow);
			}
		}
	}

	/**
	 * @return a JSONObject holding every field
	 */
	public Object toJSONObject() {
		JSONObject json = new JSONObject();
		json.put("form", form);
		json.put("type", type);
		json.put("docFreq", docFreq);
		json.put("termFreq", termFreq);
		json.put("termFreq_LeadTerm", termFreq_LeadTerm);
		json.put("descriptor", descriptor);
		json.put("inCategoryRule", inCategoryRule);
		JSONArray follows = new JSONArray();
		follows.addAll(followTerms);
		json.put("followTerms", follows);
		return json;
	}

	/**
	 * @return the JSON text of this term, pretty-printed
	 */
	public String toJSON() {
		try {
			return ((JSONObject) toJSONObject()).serialize(false);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getForm() {
		return form;
	}

	public void setForm(String form) {
		this.form = form;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getDocFreq() {
		return docFreq;
	}

	public void setDocFreq(int docFreq) {
		this.docFreq = docFreq;
	}

	public long getTermFreq() {
		return termFreq;
	}

	public void setTermFreq(long termFreq) {
		this.termFreq = termFreq;
	}

	/**
	 * @return the own number of occurrences of the lead term, without its follow terms
	 */
	public long getTermFreq_LeadTerm() {
		return termFreq_LeadTerm;
	}

	public void setTermFreq_LeadTerm(long termFreq_LeadTerm) {
		this.termFreq_LeadTerm = termFreq_LeadTerm;
	}

	/**
	 * @return the follow terms; never null
	 */
	public List<String> getFollowTerms() {
		return followTerms;
	}

	public void setFollowTerms(List<String> followTerms) {
		this.followTerms = (followTerms == null) ? new ArrayList<String>() : followTerms;
	}

	/**
	 * @return true if the term is a descriptor of a category
	 */
	public boolean isDescriptor() {
		return descriptor;
	}

	public void setDescriptor(boolean descriptor) {
		this.descriptor = descriptor;
	}

	/**
	 * @return true if the term is used in a category rule
	 */
	public boolean isInCategoryRule() {
		return inCategoryRule;
	}

	public void setInCategoryRule(boolean inCategoryRule) {
		this.inCategoryRule = inCategoryRule;
	}

	@Override
	public String toString() {
		return "TermInfo [form=" + form + ", type=" + type + ", docFreq=" + docFreq + ", termFreq=" + termFreq + ", termFreq_LeadTerm=" + termFreq_LeadTerm
				+ ", followTerms=" + followTerms + ", descriptor=" + descriptor + ", inCategoryRule=" + inCategoryRule + "]";
	}
}
