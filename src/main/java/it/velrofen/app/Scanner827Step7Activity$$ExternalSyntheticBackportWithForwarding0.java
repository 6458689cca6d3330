/*
 * Declares an empty final class with no fields or methods.
 */
package it.velrofen.app;

public final class Scanner827Step7Activity$$ExternalSyntheticBackportWithForwarding0 {
}
