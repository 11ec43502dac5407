/*
 * Empty class with no fields or methods.
 */
package com.rennenia.drawingboardforkids;

public class Placeholder {
}
