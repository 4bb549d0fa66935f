package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.List;

/**
 * A &lt;textModel&gt; element: the lexical groups of one language.
 */
public class SPSSMLTextModelBean extends AbstractSPSSMLBean {

	private List<SPSSMLLexGroupBean> lexGroups = new ArrayList<SPSSMLLexGroupBean>();

	public String getLang() {
		return get("lang");
	}

	public List<SPSSMLLexGroupBean> getLexGroups() {
		return lexGroups;
	}
}
