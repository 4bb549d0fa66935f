/*
 * Console driver that prints a substring taken at the end of a one-character string, then calls
 * getNumberPrefix on "1" with index -1.
 */
package com.ibm.spss.textanalytics.grouping.mr;

public class TestIndexOf {

	
	public static void main(String[] args) {
	   System.out.println("result is:" + "1".substring(1) + ";" );
	   
	   WordNormalizerHelper wnh = new WordNormalizerHelper();
	   WordNormalizerHelper.CompoundAnalyserSplitHelper helper =  wnh.new CompoundAnalyserSplitHelper();
	   helper.getNumberPrefix("1", -1);
	}

}
