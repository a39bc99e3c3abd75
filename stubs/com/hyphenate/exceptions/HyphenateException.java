// Stands in for the Hyphenate chat SDK's HyphenateException: part of a working replacement that talks to the local server's chat relay.
package com.hyphenate.exceptions;

public class HyphenateException extends Exception {
    public HyphenateException(String message) {
        super(message);
    }
}
