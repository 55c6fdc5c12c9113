/*
 * A base for random sources, where each subclass decides how createRandom builds its Random.
 */
package app.runtime;

import java.util.Random;

public abstract class RandomProvider extends Platform {
    abstract public Random createRandom();
}
