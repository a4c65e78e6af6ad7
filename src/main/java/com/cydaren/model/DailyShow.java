/*
 * Holds one daily-show entry and sorts its link into an in-app target of the form type:data.
 */
package com.cydaren.model;

public class DailyShow {
	public long id;
	public String title;
	public String content;
	public String publishDate;
	public String link;
	
	public int protocol;
	public Object protocolData;
	
	public final static int PROTO_NONE = 0;
	public final static int PROTO_GOODS = 1;
	public final static int PROTO_SEARCH_NAME = 2;
	
	public DailyShow(long id, String title, String content, String link, String publishDate) {
		this.id = id;
		this.title = title;
		this.content = content;
		this.publishDate = publishDate;
		this.link = link;
		
		// Only exactly two pieces count. For example, "goods:123" gives PROTO_GOODS with
		// protocolData "123". "goods:" splits to one piece and "a:b:c" to three, so both stay
		// PROTO_NONE with protocolData null.
		String[] pieces = link.split(":");
		protocol = PROTO_NONE;
		if (pieces.length == 2) {
			String type = pieces[0];
			String data = pieces[1];
			if (type.equals("goods")) {
				protocol = PROTO_GOODS;
				protocolData = data;
			} else if (type.equals("search")) {
				protocol = PROTO_SEARCH_NAME;
				protocolData = data;
			}
		}
	}
}
