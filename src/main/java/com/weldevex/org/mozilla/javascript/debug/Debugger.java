package com.weldevex.org.mozilla.javascript.debug;

import com.weldevex.org.mozilla.javascript.Context;

/**
 * Hook between the engine and a debugger. Compiled code is reported through handleCompilationDone,
 * and getFrame supplies the per-call DebugFrame for that code.
 */
public interface Debugger
{
    /**
     * Called when compilation is done.
     * @param cx the current context
     * @param fnOrScript the result of compilation
     * @param source the source characters
     */
    void handleCompilationDone(Context cx, DebuggableScript fnOrScript,
                               String source);

    /**
     * Obtain the debug frame object for the given function
     * @param cx the current context
     * @param fnOrScript the function or script
     * @return the DebugFrame instance that is designated for the given function
     */
    DebugFrame getFrame(Context cx, DebuggableScript fnOrScript);
}
