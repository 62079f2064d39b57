package app.collection.common.api;

/**
 * Joins the receiver's elements into one string.
 */
public interface Joinable {
	String join(String start, String separator, String end);
}
