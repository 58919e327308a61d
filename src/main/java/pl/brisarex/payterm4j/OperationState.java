/*
 * Lifecycle of a transaction: in progress, processed, failed or none.
 */
package pl.brisarex.payterm4j;

enum OperationState {

    INPROGRESS, PROCESSED, FAIL, NONE

}
