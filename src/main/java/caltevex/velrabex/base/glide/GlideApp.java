/*
 * Inherits every static with(...) method unchanged; being final with a private constructor, it is
 * never instantiated or extended.
 */
package caltevex.velrabex.base.glide;

/**
 * The same entry to Glide as {@link caltevex.velrabex.base.http.glide.GlideApp}, under the
 * package one caller imports.
 */
public final class GlideApp extends caltevex.velrabex.base.http.glide.GlideApp {

    private GlideApp() {
    }
}
