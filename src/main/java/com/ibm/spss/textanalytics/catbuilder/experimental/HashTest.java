/*
 * Declares an empty class with no fields or methods.
 */
package com.ibm.spss.textanalytics.catbuilder.experimental;

public class HashTest {
}
