package org.apache.sqoop.steps.eltrans;

/**
 * Holds no constants or methods; the class body is empty.
 */
public class ELConstants {
}
