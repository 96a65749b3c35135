/*
 * Subclasses the support library FileProvider, adding no behaviour of its own.
 */
package com.telrovia.CantoCanarioBelga.pajaro;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {

}
