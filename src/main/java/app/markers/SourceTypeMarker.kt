/*
 * Declares a marker annotation for type usages, which exists in source and is dropped by the
 * compiler.
 */
package app.markers

import kotlin.annotation.AnnotationRetention.SOURCE
import kotlin.annotation.AnnotationTarget.TYPE

@Target(TYPE)
@Retention(SOURCE)
annotation class SourceTypeMarker
