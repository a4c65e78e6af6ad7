/*
 * Serializable record of an info page, holding its id, title and URL.
 */
package com.cydaren.model;

import java.io.Serializable;

public class InfoPage implements Serializable {
	private static final long serialVersionUID = -683476119471711243L;
	public long id;
	public String title;
	public String url;
}
