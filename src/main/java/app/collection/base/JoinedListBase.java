package app.collection.base;

import app.collection.common.api.Joinable;

/**
 * Adds an implementation of the #toString() method that calls
 * Joinable#join(String, String, String) with list-style brackets
 * and separators, e.g. "[a, b, c]".
 */
public abstract class JoinedListBase implements Joinable {
	
	/**
	 * Joins the elements using "[" as start, ", " as separator
	 * and "]" as end.
	 *
	 * @return A string containing a pretty representation of the receiver.
	 */
	@Override
	public String toString() {
		// Subclasses must implement join; the output depends only on how join treats these three
		// fixed strings.
		return join("[", ", ", "]");
	}
}
