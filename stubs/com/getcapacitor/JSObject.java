// Stand-in for Capacitor's JSObject.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    @Override public JSObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            // Throws on rejected values; Capacitor's JSObject ignores the error.
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override public JSObject put(String name, boolean value) { return put(name, (Object) value); }
    @Override public JSObject put(String name, long value) { return put(name, (Object) value); }
    @Override public JSObject put(String name, double value) { return put(name, (Object) value); }
}
