/*
 * Declares a marker annotation for properties only, which exists in source and is dropped by the
 * compiler.
 */
package app.markers

import kotlin.annotation.AnnotationRetention.SOURCE
import kotlin.annotation.AnnotationTarget.PROPERTY

@Target(PROPERTY)
@Retention(SOURCE)
annotation class SourcePropertyMarker
