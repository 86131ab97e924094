/*
 * Extends the jdk15 VM bridge and overrides only the default-method check, delegating it to
 * Method.isDefault, which needs API level 24.
 */
package com.weldevex.org.mozilla.javascript.jdk18;

import android.support.annotation.RequiresApi;

import com.weldevex.org.mozilla.javascript.jdk15.VMBridge_jdk15;

import java.lang.reflect.Method;

public class VMBridge_jdk18
    extends VMBridge_jdk15
{

    public VMBridge_jdk18()
        throws SecurityException, InstantiationException
    {
    }

    @Override
    @RequiresApi(api = 24)
    public boolean isDefaultMethod(Method method) {
        return method.isDefault();
    }
}
