// Stand-in for Capacitor's annotation.
package com.getcapacitor;

/**
 * Capacitor's version also has runtime retention and a returnType element.
 */
public @interface PluginMethod {}
