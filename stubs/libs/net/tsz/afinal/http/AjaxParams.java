/*
 * Small replacement for the afinal library's AjaxParams, which no registry serves: the form
 * fields of a FinalHttp post.
 */
package net.tsz.afinal.http;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

public class AjaxParams {
	private final List<NameValuePair> params = new ArrayList<NameValuePair>();

	/**
	 * A repeated key is added again here, whereas afinal's map replaces it.
	 */
	public void put(String key, String value) {
		params.add(new BasicNameValuePair(key, value));
	}

	public List<NameValuePair> getParams() {
		return params;
	}
}
