/*
 * Holds a category's id, display text, count and probability. toString returns the description, so
 * the category shows that text wherever it is rendered as a string. UNKNOWN is one shared mutable
 * instance, so calling its setters changes it for every user.
 */
package com.daldato.optimizer.engine.antispam.model;

public class Category {
	public static final String ALL = "all";

	/**
	 * One static instance is shared by all callers, so setCount, setProb or incrCount on it
	 * affects every place that uses UNKNOWN.
	 */
	public static final Category UNKNOWN = new Category("unknown", "未知");

	/**
	 * 未知
	 */
	public static final String ID_UNKNOWN = "unknown";

	public static final String ID_CHEAT = "cheat";

	public static final String ID_PSEUDOBASE = "pseudobase";

	private int count;

	private String id;

	private String desc;

	private double prob;

	public Category() {
	}

	public Category(String id, String desc) {
		this.id = id;
		this.desc = desc;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Adds to the running count. A negative increment lowers it, and there is no bounds check.
	 */
	public void incrCount(int incr) {
		count += incr;
	}

	@Override
	public String toString() {
		return desc;
	}

	public double getProb() {
		return prob;
	}

	public void setProb(double prob) {
		this.prob = prob;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

}
