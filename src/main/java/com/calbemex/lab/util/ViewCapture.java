package com.calbemex.lab.util;

/**
 * Takes a picture of a page's view, so that a page can be shown from its image.
 */
public interface ViewCapture {
}
