package com.ibm.spss.textanalytics.linkbuilder.api;

import com.ibm.spss.textanalytics.linkbuilder.LinkBuilderException;

import java.util.HashSet;
import java.util.Set;

/**
 * Interface to the link builder.
 */
public interface LinkBuilderAPI {

	/**
	 * Parameters of a link build: the concept types to link (none = all types).
	 */
	public static class LinkParams {

		private Set<String> allowedTypeNames = new HashSet<String>();

		public void addAllowedTypeName(String typeName) {
			allowedTypeNames.add(typeName);
		}

		/**
		 * @return true if concepts of this type are linked
		 */
		public boolean isAllowedType(String typeName) {
			return allowedTypeNames.isEmpty() || allowedTypeNames.contains(typeName);
		}
	}

	/**
	 * Imports a link file, one link a line (source term, source type, link type name, value, number
	 * of links, target term, target type), into the index outDirName of the repository, replacing
	 * it.
	 * 
	 * @return 0 on success
	 */
	int importLinks(String repository, String inputFilePath, String fieldSeparator, String outDirName) throws LinkBuilderException;
}
