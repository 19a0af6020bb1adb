package com.google.android.gms.tagmanager;

import java.util.Map;

/**
 * Stand-in for Google Tag Manager's Container (not served here): it fires no tags, so no function
 * call macro is ever called.
 */
public class Container {

    public void registerFunctionCallMacroCallback(String customMacroName, FunctionCallMacroCallback callback) {
    }

    public interface FunctionCallMacroCallback {
        Object getValue(String functionName, Map<String, Object> parameters);
    }
}
