/*
 * Checked exception carrying only a text message, without a cause.
 */
package com.galvarex.facebookreader.exception;

public class ReaderException extends Exception {
    public ReaderException(String message){
        super(message);
    }
}
