/*
 * Declares an empty internal class with no members or behavior.
 */
package com.lanrato.messaging

internal class AndroidScanBridgeExternalSyntheticBackportWithForwarding0
