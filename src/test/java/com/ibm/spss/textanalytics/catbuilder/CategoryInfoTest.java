/*
 * Checks that a CategoryInfo tree survives a JSON round trip through PagedResult. The check covers
 * recursive counts, codes and parsed descriptor expressions. It also checks how descriptors shared
 * across a tree are detected.
 */
package com.ibm.spss.textanalytics.catbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.category.DescriptorParseException;

import java.util.Arrays;

import org.junit.Test;

public class CategoryInfoTest {

	@Test
	public void test_JSONRoundTripThroughPagedResult() throws Exception {
		CategoryInfo food = new CategoryInfo("Food", Arrays.asList("foods", "a\\,b"),
				new CategoryInfo("Meals", Arrays.asList("value meals"), new CategoryInfo("home meals", Arrays.asList("home meals"))),
				new CategoryInfo("Vegetables", Arrays.asList("vegetables", "veggies")));
		food.setId("f");
		food.getSubcatNamedR("home meals").setCode("H1");
		food.getSubcats().get(1).setNbDescriptors(7);
		// The counts are recursive. There are three subcategories at any depth: Meals, home meals
		// and Vegetables. There are 2 + 1 + 1 + 7 = 11 descriptors, because setNbDescriptors
		// overrides the two listed descriptors of Vegetables.
		assertEquals(3, food.getNbSubcatsR());
		assertEquals(11, food.getNbDescriptorsR());

		PagedResult<CategoryInfo> page = new PagedResult<CategoryInfo>(1, 10, 1, 1);
		page.getList().add(food);
		JSONObject json = (JSONObject) JSON.parse(page.toJSON());
		CategoryInfo food2 = new PagedResult<CategoryInfo>(CategoryInfo.class, json).getList().get(0);

		assertEquals("f", food2.getId());
		// The escaped comma in "a\\,b" must come back as written.
		assertEquals("[foods, a\\,b]", food2.getDescriptors().toString());
		assertEquals(3, food2.getNbSubcatsR());
		assertEquals(11, food2.getNbDescriptorsR());
		assertEquals(1, food2.getNbCodesR());
		assertEquals("home meals", food2.getSubcats().get(0).getSubcats().get(0).getName());
		assertEquals(2, food2.getDescriptorExprs().size());
		// Adding a descriptor is expected to drop the parsed expressions, so getDescriptorExprs
		// becomes null.
		food2.addDescriptor("fruit");
		assertEquals(null, food2.getDescriptorExprs());
	}

	@Test(expected = DescriptorParseException.class)
	public void test_fromJSONParsesDescriptors() throws Exception {
		// "a &" is not a valid descriptor expression. The list constructor that produces the JSON
		// accepts it, but the JSON constructor parses descriptors and throws
		// DescriptorParseException.
		new CategoryInfo((JSONObject) new CategoryInfo("x", Arrays.asList("a &")).toJSONObject());
	}

	@Test
	public void test_sharedDescriptors() {
		CategoryInfo cat = new CategoryInfo("a", Arrays.asList("x", "x"), new CategoryInfo("b", Arrays.asList("y")));
		// A descriptor repeated inside one category does not count as shared; only the same
		// descriptor in a parent and in its subcategory does.
		assertFalse(cat.hasSharedDescriptors());
		cat.getSubcats().get(0).addDescriptor("x");
		assertTrue(cat.hasSharedDescriptors());
	}
}
