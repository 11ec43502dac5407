package com.rennenia.drawingboardforkids.callbacks;

/**
 * Interface to tag given class
 */

public interface Tag {

}
