/*
 * Subclasses FileProvider with no changes; all behavior is FileProvider's own.
 */
package com.calveno.util;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
