package net.zalderen.util;

import android.annotation.SuppressLint;

import java.util.HashMap;

/**
 * Container for a categories selections table.
 * This container class stores selected and deselected categories objects in parallel fields
 *
 */
public class CategoriesSelections {

	/** Category ids */
	public final int[] cids;
	/** Titles of categories */
	public final String[] titles;
	/** Is category selected? */
	public final boolean[] selections;
	
	/**
	 * Constructor
	 * @param cids the cids
	 * @param titles the titles
	 * @param selections the selections
	 */
	public CategoriesSelections(int[] cids, String[] titles, boolean[] selections) {
		// The arrays are stored as given. They must be the same length, and index i describes the
		// same category in all three.
		this.cids = cids;
		this.titles = titles;
		this.selections = selections;
	}

	/**
	 * Get the table in the form cid->selection
	 * @return category selection table (cid->selection)
	 */
	@SuppressLint("UseSparseArrays")
	public HashMap<Integer, Boolean> getTable() {
		HashMap<Integer, Boolean> table = new HashMap<Integer, Boolean>();
		
		// Iterates over cids.length. If a cid appears more than once, the last selection wins.
		for (int i=0; i<cids.length; i++)
			table.put(cids[i], selections[i]);
		
		return table;
	}
}
