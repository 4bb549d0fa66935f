package com.ibm.spss.spssml;

import java.util.ArrayList;
import java.util.List;

import com.qualara.rosetta.spssml.SPSSMLDefBean;
import com.qualara.rosetta.spssml.SPSSMLDefGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLValBean;

/**
 * Structured-text elements of an SPSSML document: in the Extractor text service, a defGroup of
 * role STRUCTURED_TEXT holds one def per element (name = the tag) whose val v is the type given
 * to the element's content.
 */
public class SpssmlStructuredTextElem {

	/**
	 * The distinct types given to structured-text elements, in document order; possibly none.
	 */
	public static List<String> getStructuredModeTypes(SPSSMLRawBean bean) {
		List<String> types = new ArrayList<String>();
		for (SPSSMLTextServiceBean textService : bean.getTextServices()) {
			if (!textService.getName().equalsIgnoreCase("Extractor")) continue;
			for (SPSSMLDefGroupBean defGroup : textService.getDefGroups()) {
				if (!defGroup.getRole().equals("STRUCTURED_TEXT")) continue;
				for (SPSSMLDefBean def : defGroup.getDefs()) {
					for (SPSSMLValBean val : def.getVals()) {
						if (!val.getV().isEmpty() && !types.contains(val.getV())) types.add(val.getV());
					}
				}
			}
		}
		return types;
	}
}
