package com.ibm.spss.textanalytics;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * One page of a list of results: the elements of the page, the total number of elements, the
 * page size, the page number (1-based) and the number of the last page.
 */
public class PagedResult<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private int totalElem;
	private int maxPerPage;
	private int pageNum;
	private int lastPage;
	private List<T> list = new ArrayList<T>();

	public PagedResult(int totalElem, int maxPerPage, int pageNum, int lastPage) {
		this.totalElem = totalElem;
		this.maxPerPage = maxPerPage;
		this.pageNum = pageNum;
		this.lastPage = lastPage;
	}

	/**
	 * Rebuilds a page from the JSON written by toJSON; each element is built by the
	 * (JSONObject) constructor of elemClass.
	 */
	public PagedResult(Class<T> elemClass, JSONObject json) {
		this(toInt(json.get("totalElem")), toInt(json.get("maxPerPage")), toInt(json.get("pageNum")), toInt(json.get("lastPage")));
		JSONArray array = (JSONArray) json.get("list");
		if (array == null) {
			return;
		}
		try {
			for (Object elem : array) {
				list.add(elemClass.getConstructor(JSONObject.class).newInstance(elem));
			}
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(elemClass.getName() + " cannot be built from JSON", e);
		} catch (InstantiationException e) {
			throw new IllegalArgumentException(elemClass.getName() + " cannot be built from JSON", e);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(elemClass.getName() + " cannot be built from JSON", e);
		} catch (InvocationTargetException e) {
			throw new IllegalArgumentException(elemClass.getName() + " cannot be built from JSON", e.getCause());
		}
	}

	private static int toInt(Object number) {
		return (number == null) ? 0 : ((Number) number).intValue();
	}

	/**
	 * @return the JSON text of the page; each element is written by its toJSONObject() method,
	 *         or as its string when it has none
	 */
	public String toJSON() {
		JSONObject json = new JSONObject();
		json.put("totalElem", totalElem);
		json.put("maxPerPage", maxPerPage);
		json.put("pageNum", pageNum);
		json.put("lastPage", lastPage);
		JSONArray array = new JSONArray();
		for (T elem : list) {
			try {
				array.add(elem.getClass().getMethod("toJSONObject").invoke(elem));
			} catch (NoSuchMethodException e) {
				array.add(String.valueOf(elem));
			} catch (IllegalAccessException e) {
				array.add(String.valueOf(elem));
			} catch (InvocationTargetException e) {
				throw new IllegalStateException("cannot write " + elem + " to JSON", e.getCause());
			}
		}
		json.put("list", array);
		try {
			return json.serialize(false);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public List<T> getList() {
		return list;
	}

	public void setList(List<T> list) {
		this.list = list;
	}

	public int getTotalElem() {
		return totalElem;
	}

	public int getLastPage() {
		return lastPage;
	}

	public int getPageNum() {
		return pageNum;
	}

	@Override
	public String toString() {
		return "PagedResult [totalElem=" + totalElem + ", maxPerPage=" + maxPerPage + ", pageNum=" + pageNum + ", lastPage=" + lastPage + ", list=" + list + "]";
	}
}
