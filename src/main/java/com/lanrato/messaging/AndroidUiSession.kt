/*
 * Pairs an opened archive with whether it runs as a trial.
 */
package com.lanrato.messaging

data class AndroidUiSession(val archive: AndroidUiArchive, val trial: Boolean)
