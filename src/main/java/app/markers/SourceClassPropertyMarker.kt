/*
 * Declares a marker annotation for classes or properties that the compiler drops, and that appears
 * in generated API documentation.
 */
package app.markers

import kotlin.annotation.AnnotationRetention.SOURCE
import kotlin.annotation.AnnotationTarget.CLASS
import kotlin.annotation.AnnotationTarget.PROPERTY

@Target(CLASS, PROPERTY)
@Retention(SOURCE)
@MustBeDocumented
annotation class SourceClassPropertyMarker
