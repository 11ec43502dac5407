package com.rennenia.drawingboardforkids.utils;

import androidx.core.content.FileProvider;

/**
 * Generic File provider
 */
public class GenericFileProvider extends FileProvider {
}
