/*
 * Serializable public-field record of a card: number, money, type, start and stop times, and
 * forMoney.
 */
package com.cydaren.model;

import java.io.Serializable;

public class Quan implements Serializable {
	private static final long serialVersionUID = -6508113754500953857L;
	public String cardNum;
	public String money;
	public String type;
	public String startTime;
	public String stopTime;
	public String forMoney;
}
