/*
 * Subclasses FileProvider without changes, inheriting all its behavior from the library class.
 */
package com.lanrato.messaging

import androidx.core.content.FileProvider

class AndroidUpdateFileProvider : FileProvider()
