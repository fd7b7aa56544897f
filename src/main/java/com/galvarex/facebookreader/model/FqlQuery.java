/*
 * Declares an empty public class with no fields or methods.
 */
package com.galvarex.facebookreader.model;

public class FqlQuery {
}
