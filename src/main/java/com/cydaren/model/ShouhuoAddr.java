/*
 * Serializable address record with an id, the area fields sheng, shi and qu, a name, mobile, email
 * and a detail line.
 */
package com.cydaren.model;

import java.io.Serializable;

public class ShouhuoAddr implements Serializable {
	
	private static final long serialVersionUID = -5764495990763488619L;
	
	public long id;
	public String sheng;
	public String shi;
	public String qu;
	public String name;
	public String mobile;
	public String email;
	public String addrDetail;

}
