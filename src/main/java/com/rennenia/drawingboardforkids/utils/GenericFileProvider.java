package com.rennenia.drawingboardforkids.utils;

import a.d.d.b_2;

/**
 * Generic File provider
 */
public class GenericFileProvider extends b_2 {
}
