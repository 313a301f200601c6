// Stand-in for androidx.media3's extractors (see common/Player.kt): nothing to configure here.
package androidx.media3.extractor

/**
 * Has no setters here, unlike media3's configurable factory.
 */
class DefaultExtractorsFactory
