/*
 * A Serializable banner record with an id, name, picture, url and an int kind, so a banner can be
 * passed whole in an Intent extra.
 */
package com.cydaren.model;

import java.io.Serializable;

/**
 * A home banner: type 0 a topic, 1 a web page, 2 the second-kill sale.
 */
public class Zhuanti implements Serializable {
	private static final long serialVersionUID = 1L;
	private long id;
	private String name;
	private String indPic;
	private String url;
	/**
	 * Only 0, 1 and 2 have a meaning. Because an int defaults to 0, a banner whose type is never
	 * set counts as a topic.
	 */
	private int type;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIndPic() {
		return indPic;
	}
	public void setIndPic(String indPic) {
		this.indPic = indPic;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
}
