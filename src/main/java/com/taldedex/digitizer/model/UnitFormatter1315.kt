package com.taldedex.digitizer.model

import java.util.Locale

/**
 * Unit-aware formatting helpers.
 *
 * Always takes metres; converts at display time.
 *
 * CONVERSION:
 *   1 metre = 3.28084 feet
 *   1 metre = 39.3701 inches
 *   1 foot  = 12 inches
 */
object UnitFormatter1315 {

    /**
     * These are more precise than the rounded figures in the header. INCHES_PER_METER equals 12 ×
     * FEET_PER_METER, so feet and inches readouts stay consistent.
     */
    const val FEET_PER_METER = 3.280839895
    const val INCHES_PER_METER = 39.37007874

    /**
     * Format a metre distance as a human-readable string in the given
     * unit system.
     *
     * @param meters how many metres
     * @param unitSystem .METRIC or .IMPERIAL
     */
    fun formatDistance(meters: Double, unitSystem: UnitSystem = UnitSystem.METRIC): String =
        when (unitSystem) {
            // Locale.US keeps '.' as the decimal separator whatever the device locale is.
            UnitSystem.METRIC -> "%.2f m".format(Locale.US, meters)
            UnitSystem.IMPERIAL -> {
                // Decompose first and round the inches so that a rounded
                // 12" carries into the next foot (3' 10", never 2' 12").
                val totalInches = meters * INCHES_PER_METER
                var wholeFt = kotlin.math.floor(totalInches / 12.0).toInt()
                // Carry example: 1.219 m gives 47.99 in, so floor gives 3 ft with 11.99 in, which
                // rounds to 12. The next line turns that into 4' 0".
                var remIn = kotlin.math.round(totalInches - wholeFt * 12.0).toInt()
                if (remIn >= 12) { wholeFt += 1; remIn = 0 }
                // Decimal feet come straight from metres, not from the rounded breakdown, e.g.
                // 1.219 m gives "4.00 ft (4' 0")".
                val totalFeet = meters * FEET_PER_METER
                "%.2f ft (%d' %d\")".format(Locale.US, totalFeet, wholeFt, remIn)
            }
        }

    /**
     * Compact form without the feet+inches breakdown.
     */
    fun formatDistanceShort(meters: Double, unitSystem: UnitSystem = UnitSystem.METRIC): String =
        when (unitSystem) {
            UnitSystem.METRIC -> "%.2f m".format(Locale.US, meters)
            UnitSystem.IMPERIAL -> {
                val feet = meters * FEET_PER_METER
                "%.2f ft".format(Locale.US, feet)
            }
        }

    /**
     * Precision form for tape-measure readouts, e.g. "0.042 m (42 mm)"
     * or "0.14 ft (1.7 in)".
     */
    fun formatTapeMeasure(meters: Double, unitSystem: UnitSystem = UnitSystem.METRIC): String =
        when (unitSystem) {
            // Millimetres print with no decimals, e.g. 0.0424 m gives "0.042 m (42 mm)".
            UnitSystem.METRIC -> {
                "%.3f m (%.0f mm)".format(Locale.US, meters, meters * 1000.0)
            }
            UnitSystem.IMPERIAL -> {
                val feet = meters * FEET_PER_METER
                val inches = meters * INCHES_PER_METER
                "%.2f ft (%.1f in)".format(Locale.US, feet, inches)
            }
        }

    /**
     * Formatted dimensions for the bounding-box overlay (W × D × H).
     */
    fun formatBoundingBox(
        dims: DimensionsMeters,
        unitSystem: UnitSystem = UnitSystem.METRIC
    ): String = when (unitSystem) {
        UnitSystem.METRIC -> "%.2f × %.2f × %.2f m".format(
            Locale.US,
            dims.width,
            dims.depth,
            dims.height
        )
        UnitSystem.IMPERIAL -> "%.2f × %.2f × %.2f ft".format(
            Locale.US,
            dims.width * FEET_PER_METER,
            dims.depth * FEET_PER_METER,
            dims.height * FEET_PER_METER
        )
    }

    /**
     * Formatted altitude.
     */
    fun formatAltitude(meters: Double, unitSystem: UnitSystem = UnitSystem.METRIC): String =
        when (unitSystem) {
            // Metric altitude keeps one decimal, but imperial altitude rounds to whole feet.
            UnitSystem.METRIC -> "%.1f m".format(Locale.US, meters)
            UnitSystem.IMPERIAL -> {
                val feet = meters * FEET_PER_METER
                "%.0f ft".format(Locale.US, feet)
            }
        }
}
