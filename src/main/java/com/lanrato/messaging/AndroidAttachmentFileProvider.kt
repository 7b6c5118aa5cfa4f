package com.lanrato.messaging

import androidx.core.content.FileProvider

/**
 * Content provider that exposes [AndroidAttachmentPicker]'s capture files to the
 * camera app through URI grants.
 */
class AndroidAttachmentFileProvider : FileProvider()
