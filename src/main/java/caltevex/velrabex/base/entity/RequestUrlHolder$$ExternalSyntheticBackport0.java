/*
 * An empty final class; it declares no members.
 */
package caltevex.velrabex.base.entity;

public final class RequestUrlHolder$$ExternalSyntheticBackport0 {
}
