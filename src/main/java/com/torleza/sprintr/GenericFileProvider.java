/*
 * Extends FileProvider without adding or overriding anything, so it behaves exactly like its
 * parent.
 */
package com.torleza.sprintr;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
