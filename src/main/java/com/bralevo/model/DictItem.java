package com.bralevo.model;

/**
 * An item listed under a label.
 */
public class DictItem {
	public String title;
}
