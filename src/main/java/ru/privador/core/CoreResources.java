/*
 * Holds no members, and its private constructor blocks anyone from creating an instance.
 */
package ru.privador.core;

public final class CoreResources {

    private CoreResources() {}
}
