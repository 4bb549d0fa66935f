package com.qualara.rosetta.spssml;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * SPSSML helpers.
 */
public class SPSSMLUtils {

	/**
	 * Reads a UTF-8 SPSSML stream into a new bean.
	 */
	public static SPSSMLRawBean loadSPSSML(InputStream in) throws SPSSMLHelperException {
		SPSSMLRawBean bean = new SPSSMLRawBean();
		new SPSSMLXercesReader().readSPSSML(new InputStreamReader(in, Charset.forName("UTF-8")), bean);
		return bean;
	}
}
