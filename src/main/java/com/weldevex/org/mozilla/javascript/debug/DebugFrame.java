package com.weldevex.org.mozilla.javascript.debug;

import com.weldevex.org.mozilla.javascript.Context;
import com.weldevex.org.mozilla.javascript.Scriptable;

/**
 * Callbacks a debugger receives for one executing function or script. Per call, onEnter comes
 * first; onExit follows with byThrow telling whether resultOrException holds the return value or
 * the thrown exception.
 */
public interface DebugFrame
{
    /**
     * Called when a function enter happened.
     *
     * @param cx the current context
     * @param activation the scope
     * @param thisObj the 'this' scope
     * @param args the funcion parameters
     */
    void onEnter(Context cx, Scriptable activation, Scriptable thisObj, Object[] args);

    /**
     * Called when the debugged code changes line
     *
     * @param cx the current context
     * @param lineNumber the line number that was changed to
     */
    void onLineChange(Context cx, int lineNumber);

    /**
     * Called when an exception has been thrown
     *
     * @param cx the current context
     * @param ex the exception that will be thrown, if not handled
     */
    void onExceptionThrown(Context cx, Throwable ex);

    /**
     * Called before the function, when it ends
     *
     * @param cx the current context
     * @param byThrow true if the function terminated with exception,
     *                false if finished normally
     * @param resultOrException the return value or exception
     */
    void onExit(Context cx, boolean byThrow, Object resultOrException);

    /**
     * Called when a 'debugger' statement is detected
     *
     * @param cx the current context
     */
    void onDebuggerStatement(Context cx);
}
