/*
 * Lists the connectivity modes; Online is the only one defined.
 */
package com.genexus.android.core.base.metadata.enums

enum class Connectivity {
    Online
}
