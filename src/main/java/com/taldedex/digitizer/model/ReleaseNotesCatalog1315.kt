/*
 * Keeps a built-in, ordered list of release-note entries and turns a JSON document into the same
 * entry and item model. Data flows from the raw string into a root object, then through its
 * "releases" array, where each object becomes an entry holding its surface strings and a nested
 * list of items with their area strings. Whenever the text can't be parsed or yields no entries,
 * the built-in list is returned instead, so callers always get at least one release. Neither
 * function keeps mutable state, and no call order is needed.
 */
package com.taldedex.digitizer.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * As a Kotlin object, the catalog is created once on first access, and the default list is built
 * at that point and shared by every caller.
 */
object ReleaseNotesCatalog1315 {

    /**
     * Entries run from the highest build number down to build 1, and parseFromJson hands back this
     * exact list as its fallback; note that the last item has an empty areas list rather than a
     * missing one.
     */
    val defaultReleases: List<ReleaseNoteEntry1315> = listOf(
        ReleaseNoteEntry1315(
            build = 4,
            version = "2026.10.18.4",
            date = "2026-10-18",
            tag = "NEW",
            surfaces = listOf("phone", "web"),
            title = "Generic 3D Object Library, flexible 1-to-N photo capture, large 520dp camera viewfinder, 2.2s laser splash, header login pill and live OTA diagnostics log",
            items = listOf(
                ReleaseNoteItem1315(
                    text = "Replaced mandatory ViMor world placement with a generic 3D Object Library (Object Name + Description + Category), keeping ViMor world placement as an optional library export action.",
                    areas = listOf("capture", "preview", "jobs"),
                ),
                ReleaseNoteItem1315(
                    text = "Redesigned the camera screen with a large 520dp+ viewfinder, 15sp-18sp guided step-by-step coach, flexible 1-to-N photo upload (upload after just 1-3 photos or a full orbit) with tap-to-enlarge photo thumbnails, and a collapsed optional Measure Size toggle.",
                    areas = listOf("capture"),
                ),
                ReleaseNoteItem1315(
                    text = "Added a 2.2s Laser-Scan 3D Wireframe startup splash showing BUILD 4 \u00b7 v2026.10.18.4, a top-header Login Status Pill starting signed out by default, release version badges on all build notes, and a persistent digitizer.log diagnostics viewer.",
                    areas = listOf("settings"),
                ),
            ),
        ),
        ReleaseNoteEntry1315(
            build = 3,
            version = "2026.10.18.3",
            date = "2026-10-18",
            tag = "NEW",
            surfaces = listOf("phone", "web"),
            title = "Added Dual-Track Android OTA Self-Updater, Google Play Internal Track publisher, PVW / .GLB / .APK downloads and photorealistic Blender delighting",
            items = listOf(
                ReleaseNoteItem1315(
                    text = "The Android app now checks relay-host (Tailscale), dev-host01 and scan.acme-labs.example/contracts/releases.json at startup and offers 1-tap SHA-256 verified OTA APK self-updates via FileProvider without USB or ADB.",
                    areas = listOf("settings"),
                ),
                ReleaseNoteItem1315(
                    text = "Added 1-click PVW (50/50 & 4-angle turntable preview), .GLB, .VIMORPACK.ZIP and .APK download actions across both the companion PWA and the phone.",
                    areas = listOf("preview", "jobs"),
                ),
                ReleaseNoteItem1315(
                    text = "Upgraded headless Blender 5.2 baking with intrinsic specular delighting, multi-view keyframe chromatic projection, Sobel 3x3 tangent-space normal maps, subsurface skin scattering and 4-angle turntable sheets.",
                    areas = listOf("preview", "jobs"),
                ),
            ),
        ),
        ReleaseNoteEntry1315(
            build = 2,
            version = "2026.10.18.2",
            date = "2026-10-18",
            tag = "NEW",
            surfaces = listOf("phone", "web"),
            title = "Aligned phone and web with the 1315 design standard, shared Google sign-in, live 3D orbit preview and 52 ARKit avatar blendshapes",
            items = listOf(
                ReleaseNoteItem1315(
                    text = "The phone and the web adopted the mora 1315 token file, bundled IBM Plex Sans and JetBrains Mono, the 40-grid account sigil, the 13/15 boot sequence and the standard Settings order.",
                    areas = listOf("capture", "settings"),
                ),
                ReleaseNoteItem1315(
                    text = "Sign-in moved to Google OAuth on the consolidated acme-labs Supabase project (<SUPABASE_PROJECT_REF>) gated by acme_digitizer.has_app_claim(), with browser PKCE on the Pixel 11 Pro.",
                    areas = listOf("settings"),
                ),
                ReleaseNoteItem1315(
                    text = "Completed the backlog: interactive 3D mesh orbit preview (B-001), multi-channel ToF/ARCore depth-map fusion (B-002) and 52 ARKit facial blendshapes on avatar rigs (B-003).",
                    areas = listOf("preview", "jobs"),
                ),
            ),
        ),
        ReleaseNoteEntry1315(
            build = 1,
            version = "2026.10.18.1",
            date = "2026-10-18",
            tag = "NEW",
            surfaces = listOf("phone", "web"),
            title = "First build of the Pixel 11 3D digitizer, dual-path relay and headless Blender 5.2 baker",
            items = listOf(
                ReleaseNoteItem1315(
                    text = "Guided 36-shot 3-ring photo orbits and 4K 60fps walk-around video capture with 4-channel Pixel 11 metric depth and Swiss LV95 Morgarten placement.",
                    areas = emptyList(),
                ),
            ),
        ),
    )

    /** Falls back to [defaultReleases] when the JSON can't be parsed or yields no releases. */
    fun parseFromJson(rawJson: String): List<ReleaseNoteEntry1315> {
        // runCatching turns any exception thrown while parsing into a failure, which getOrElse at
        // the end replaces with the default list instead of passing it on.
        return runCatching {
            // The constructor throws on malformed text or on a top-level value that isn't an
            // object, such as a bare array, and that sends the call to the fallback.
            val root = JSONObject(rawJson)
            // A missing "releases" key, or one that isn't an array, is read as an empty array; the
            // loop then adds nothing and ifEmpty supplies the defaults.
            val arr = root.optJSONArray("releases") ?: JSONArray()
            buildList {
                for (i in 0 until arr.length()) {
                    // Elements that aren't objects, such as a number or a string, are skipped one
                    // by one instead of failing the whole parse.
                    val o = arr.optJSONObject(i) ?: continue
                    val surfaces = o.optJSONArray("surfaces") ?: JSONArray()
                    val sl = mutableListOf<String>()
                    for (j in 0 until surfaces.length()) {
                        // Every slot is kept, so the list is as long as the JSON array; a
                        // non-string value is stored as its text rather than dropped.
                        sl.add(surfaces.optString(j, ""))
                    }
                    val itemsArr = o.optJSONArray("items") ?: JSONArray()
                    val items = mutableListOf<ReleaseNoteItem1315>()
                    for (j in 0 until itemsArr.length()) {
                        // Unlike surfaces, non-object items are skipped, so the items list can be
                        // shorter than the JSON array.
                        val item = itemsArr.optJSONObject(j) ?: continue
                        val areas = item.optJSONArray("areas") ?: JSONArray()
                        val al = mutableListOf<String>()
                        for (k in 0 until areas.length()) al.add(areas.optString(k, ""))
                        // An item with no "text" key is still kept, with empty text.
                        items.add(ReleaseNoteItem1315(item.optString("text", ""), al))
                    }
                    // Any object element becomes an entry, even with no known keys:
                    // {"releases":[{}]} yields one entry with build 1, an empty title and no
                    // surfaces or items, so the fallback is not used.
                    add(
                        ReleaseNoteEntry1315(
                            build = o.optInt("build", 1),
                            version = o.optString("version", "2026.10.18.1"),
                            date = o.optString("date", "2026-10-18"),
                            tag = o.optString("tag", "NEW"),
                            surfaces = sl,
                            title = o.optString("title", ""),
                            items = items,
                        ),
                    )
                }
            }.ifEmpty { defaultReleases }
        }.getOrElse { defaultReleases }
    }
}
