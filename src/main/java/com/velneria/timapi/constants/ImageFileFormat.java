/*
 * One constant, JPEG, so values() returns an array of length one.
 */
package com.velneria.timapi.constants;

public enum ImageFileFormat {

    JPEG

}
