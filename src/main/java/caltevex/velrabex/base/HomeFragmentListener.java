/*
 * Callback for switching to a fragment by its index.
 */
package caltevex.velrabex.base;

public interface HomeFragmentListener {
    void skipToFragment(int index);
}
