/*
 * Public-field record of an info topic's id, name and picture.
 */
package com.cydaren.model;

public class InfoTopic {
	public long id;
	public String name;
	public String pic;
}
