// Stand-in for Capacitor's Plugin base class.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class Plugin {
    public Activity activity;
    public final List<BiConsumer<String, JSObject>> listeners = new ArrayList<>();

    public Activity getActivity() { return activity; }
    public Context getContext() { return activity; }
    public void load() {}
    protected void handleOnDestroy() {}
    /**
     * Empty here; Capacitor's version asks for every declared permission and resolves the call.
     */
    public void requestPermissions(PluginCall call) {}

    protected void notifyListeners(String eventName, JSObject data) {
        listeners.forEach(listener -> listener.accept(eventName, data));
    }

    // Asks for the permissions, then calls back at once.
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) activity.requestPermissions(permission.strings(), 0);
        }
        try {
            Method callback = getClass().getDeclaredMethod(callbackName, PluginCall.class);
            callback.setAccessible(true);
            // Capacitor calls back only after the user answers.
            callback.invoke(this, call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
