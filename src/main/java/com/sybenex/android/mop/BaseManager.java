package com.sybenex.android.mop;

/**
 * Base of the SDK's managers.
 */
abstract class BaseManager {
}
