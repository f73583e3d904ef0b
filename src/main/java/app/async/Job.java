/*
 * Declares a unit of work that runs against a supplier of values and returns an Object.
 */
package app.async;

public interface Job {
    interface Producer {
        Object get();
    }

    Object run(Producer producer);
}
