/*
 * Holder for the app's privacy settings, created once by the dependency container.
 */
package com.garsavan.ads.internal

/** Consent and opt-out settings; the consent values themselves are read through [ConsentSnapshotProvider]. */
internal class PrivacySettings
