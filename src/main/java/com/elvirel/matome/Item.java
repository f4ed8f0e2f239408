/*
 * Holds one feed entry for the list adapters and click handlers. Title and description start as
 * empty text, while date, link, site and image start null.
 */
package com.elvirel.matome;

import android.graphics.Bitmap;

public class Item {
	private CharSequence date;
	private CharSequence mDescription = "";
	private CharSequence mTitle = "";
	private CharSequence link;
	private CharSequence site;
	private Bitmap image;
	/**
	 * Starts false and is set true by the item click handlers before they rebind the tapped row.
	 */
	private boolean readState = false;

	public CharSequence getDescription() {
		return this.mDescription;
	}

	public void setDescription(CharSequence description) {
		this.mDescription = description;
	}

	public CharSequence getTitle() {
		return this.mTitle;
	}

	public void setTitle(CharSequence title) {
		this.mTitle = title;
	}

	public CharSequence getSite() {
		return this.site;
	}

	public void setSite(CharSequence site) {
		this.site = site;
	}

	public CharSequence getLink() {
		return this.link;
	}

	public void setLink(CharSequence link) {
		this.link = link;
	}

	public CharSequence getDate() {
		return this.date;
	}

	public void setDate(CharSequence date) {
		this.date = date;
	}

	public Bitmap getImage() {
		return this.image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public void setReadState(boolean readState) {
		this.readState = readState;
	}

	public boolean getReadState() {
		return this.readState;
		}
}
