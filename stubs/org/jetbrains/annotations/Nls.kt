// Stand-in for org.jetbrains.annotations.Nls (text shown to a person): the jar that kotlin-stdlib brings cannot mark types.
package org.jetbrains.annotations

@Target(AnnotationTarget.TYPE, AnnotationTarget.PROPERTY, AnnotationTarget.PROPERTY_GETTER)
annotation class Nls
