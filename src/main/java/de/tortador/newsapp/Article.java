/*
 * A plain holder for one article's text fields, with package-private access and no behaviour.
 */
package de.tortador.newsapp;

public class Article {

	String link;
	String title;
	String validFrom;
	String perex;
	String imageLink;
	String text;
	String sectionTitle;
	String sectionDesc;
	String author;

}
