/*
 * Has a single method, so a lambda or method reference can serve as the callback.
 */
package caltevex.velrabex.base.service;

import caltevex.velrabex.base.entity.Containers;

/**
 * Told when a container has been measured and recognised.
 */
public interface ContainersCallback {
    void onComplete(Containers containers);
}
