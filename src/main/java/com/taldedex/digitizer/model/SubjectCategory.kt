/*
 * Defines the three capture subject kinds, each fixing its shot plan, level-of-detail count,
 * default size and biometric-consent need. fromWireValue turns a stored or received string back
 * into an entry, and totalTargetShots adds up each entry's shot counts.
 */
package com.taldedex.digitizer.model

/**
 * Kind of subject being captured, serialised as [wireValue].
 */
enum class SubjectCategory(
    val wireValue: String,
    val displayName: String,
    val libraryLabel: String,
    val subtitle: String,
    val ringShotCount: Int,
    val facialCloseupCount: Int,
    val lodCount: Int,
    val defaultDimensionsMeters: DimensionsMeters,
    val defaultExtentMeters: Double,
    /** True when capturing this subject requires biometric consent. */
    val requiresBiometricConsent: Boolean,
) {
    /**
     * The only entry with facial close-ups and with requiresBiometricConsent set; its default
     * extent equals its 1.75 m height.
     */
    AVATAR(
        wireValue = "avatar",
        displayName = "Person / Avatar",
        libraryLabel = "Person / Avatar",
        subtitle = "1+ Photos or Walk-Around · Full-Body Rig & 52 Facial Expressions",
        ringShotCount = 36,
        facialCloseupCount = 8,
        lodCount = 3,
        defaultDimensionsMeters = DimensionsMeters(width = 0.65, depth = 0.45, height = 1.75),
        defaultExtentMeters = 1.75,
        requiresBiometricConsent = true,
    ),
    PROP(
        wireValue = "prop",
        displayName = "Object / Prop",
        libraryLabel = "Object / Prop",
        subtitle = "1+ Photos or Walk-Around · True-Scale 3D Object (.GLB + Preview)",
        ringShotCount = 36,
        facialCloseupCount = 0,
        lodCount = 3,
        defaultDimensionsMeters = DimensionsMeters(width = 1.2, depth = 0.8, height = 1.1),
        defaultExtentMeters = 1.2,
        requiresBiometricConsent = false,
    ),
    /**
     * Default extent here is the 8.5 m height, not the 12.0 m width, whereas PROP's 1.2 matches
     * its width.
     */
    BUILDING(
        wireValue = "building",
        displayName = "Building / Space",
        libraryLabel = "Building / Space",
        subtitle = "1+ Photos or Walk-Around · Facade, Room or Outdoor Structure",
        ringShotCount = 36,
        facialCloseupCount = 0,
        lodCount = 3,
        defaultDimensionsMeters = DimensionsMeters(width = 12.0, depth = 10.0, height = 8.5),
        defaultExtentMeters = 8.5,
        requiresBiometricConsent = false,
    ),
    ;

    /**
     * For each entry, AVATAR gives 36 + 8 = 44, and PROP and BUILDING give 36 + 0 = 36.
     */
    val totalTargetShots: Int
        get() = ringShotCount + facialCloseupCount

    companion object {
        /**
         * Input is trimmed and compared without regard to case, so " Avatar " yields AVATAR; an
         * unmatched or blank string falls back to PROP instead of failing.
         */
        fun fromWireValue(value: String): SubjectCategory =
            entries.find { it.wireValue.equals(value.trim(), ignoreCase = true) } ?: PROP
    }
}
