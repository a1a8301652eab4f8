package com.genexus.android.core.base.metadata.loader

/**
 * A name with no dot comes back unchanged; a trailing dot gives an empty name.
 */
object MetadataLoader {
    /**
     * The object's name without its module prefix ("Sales.Panel" gives "Panel").
     */
    fun getObjectName(qualifiedName: String) = qualifiedName.substringAfterLast('.')
}
