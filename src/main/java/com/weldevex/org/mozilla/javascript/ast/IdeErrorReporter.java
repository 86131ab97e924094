package com.weldevex.org.mozilla.javascript.ast;

import com.weldevex.org.mozilla.javascript.ErrorReporter;

/**
 * IDE ErrorReporter extension that has methods to report errors
 * with line number and line offset details about the location of the error
 * be passed in the error call.
 */
public interface IdeErrorReporter extends ErrorReporter {

    /**
     * Same as {@link ErrorReporter#warning(String, String, int, String, int)}
     * but with line offset information
     */
    void warning(String message, String sourceName, int line,
                 int lineOffset);

    /**
     * Same as {@link ErrorReporter#error(String, String, int, String, int)}
     * but with line offset information
     */
    void error(String message, String sourceName, int line,
               int lineOffset);
}
