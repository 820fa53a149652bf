/* Stand-in for Firebase Common's LibraryVersionComponent (not served as a jar): its version extractor. */
package com.google.firebase.platforminfo

object LibraryVersionComponent {
    fun interface VersionExtractor<T> {
        fun extract(input: T): String
    }
}
