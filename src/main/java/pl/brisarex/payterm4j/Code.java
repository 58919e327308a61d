/*
 * Outcome values: success, error or failure.
 */
package pl.brisarex.payterm4j;

enum Code {

    SUCCESS,
    ERROR,
    FAIL

}
