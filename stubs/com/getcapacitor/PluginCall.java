// Stand-in for Capacitor's PluginCall.
package com.getcapacitor;

public class PluginCall {
    private final JSObject data;
    public JSObject result;
    public String error;

    public PluginCall(JSObject data) { this.data = data; }

    public String getString(String name, String defaultValue) { return data.optString(name, defaultValue); }
    public int getInt(String name, int defaultValue) { return data.optInt(name, defaultValue); }

    public void resolve() { resolve(new JSObject()); }
    /**
     * Stored for the test to read, rather than sent to JavaScript as in Capacitor.
     */
    public void resolve(JSObject result) { this.result = result; }
    public void reject(String message) { error = message; }
}
