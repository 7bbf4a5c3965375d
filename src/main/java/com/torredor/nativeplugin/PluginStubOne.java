/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.torredor.nativeplugin;

public abstract class PluginStubOne {
}
