// Stand-in for Capacitor's annotation.
package com.getcapacitor.annotation;

public @interface PermissionCallback {}
