/*
 * Serializable value holding one ad's name, url, categories and open_url; the constructor fills
 * all four, and toString prints them.
 */
package com.ralterex.run.model;

import java.io.Serializable;

public class AdInfo implements Serializable {
	public String name;
	public String url;
	public String categories;
	public String open_url;

	public AdInfo(String name, String url, String categories, String open_url) {
		this.name = name;
		this.url = url;
		this.categories = categories;
		this.open_url = open_url;
	}

	@Override
	public String toString() {
		return "AdInfo [name=" + name + ", url=" + url + ", categories="
				+ categories + ", open_url=" + open_url + "]";
	}
}
