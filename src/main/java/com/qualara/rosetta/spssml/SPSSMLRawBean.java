package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.List;

/**
 * A whole SPSSML document: its type lists, text models (terms) and text services (TLA macros,
 * patterns and other definitions).
 */
public class SPSSMLRawBean {

	private List<SPSSMLTypesBean> typess = new ArrayList<SPSSMLTypesBean>();
	private List<SPSSMLTextModelBean> textModels = new ArrayList<SPSSMLTextModelBean>();
	private List<SPSSMLTextServiceBean> textServices = new ArrayList<SPSSMLTextServiceBean>();

	/** The &lt;types&gt; elements. */
	public List<SPSSMLTypesBean> getTypess() {
		return typess;
	}

	/** The &lt;textModel&gt; elements. */
	public List<SPSSMLTextModelBean> getTextModels() {
		return textModels;
	}

	/** The &lt;textService&gt; elements. */
	public List<SPSSMLTextServiceBean> getTextServices() {
		return textServices;
	}
}
