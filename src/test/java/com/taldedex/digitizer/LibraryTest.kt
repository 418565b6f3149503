/*
 * Checks the 3D library screen and the geometry behind it. One UI test drives the avatar's LOD
 * picker and orbit drag in the launched app, after AppTestSupport has prepared settings. Two plain
 * tests call buildMeshPreviewGeometry and projectVertex directly with fixed numbers and need no
 * activity.
 */
package com.taldedex.digitizer

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.taldedex.digitizer.AppTestSupport.click
import com.taldedex.digitizer.model.DimensionsMeters
import com.taldedex.digitizer.model.PreviewLod
import com.taldedex.digitizer.model.SubjectCategory
import com.taldedex.digitizer.model.Vertex3D
import com.taldedex.digitizer.ui.buildMeshPreviewGeometry
import com.taldedex.digitizer.ui.projectVertex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LibraryTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun theLodPickerAndADragChangeThePreview() {
        AppTestSupport.pointSettingsAt()
        AppTestSupport.launch()
        compose.click("Person / Avatar")
        compose.click("3D LIBRARY")
        compose.onNodeWithText("13440 triangles · LOD1").assertExists()
        compose.onNodeWithText("12 rig joints · 52 blendshapes").assertExists()
        compose.click("LOD0 · HIGH (100%)")
        compose.onNodeWithText("38400 triangles · LOD0").assertExists()

        compose.onNodeWithText("Orbit yaw 35° · pitch 20°").assertExists()
        // The preview must be scrolled into view before touch input reaches it. A horizontal then
        // a vertical swipe should move both yaw and pitch, so once idle the starting label must be
        // gone.
        compose.onNodeWithTag("orbit_preview").performScrollTo().performTouchInput { swipeRight() }
        compose.onNodeWithTag("orbit_preview").performTouchInput { swipeUp() }
        compose.waitForIdle()
        compose.onNodeWithText("Orbit yaw 35° · pitch 20°").assertDoesNotExist()
    }

    @Test fun geometryIsTheGroundedBox() {
        // Traced from the vertices below, the extents map to x, z and height y. Vertex 0 sits at
        // minus half of 1.2 and 0.8 on floor height 0, and vertex 6 at the opposite corner 1.1 up.
        // So the box stands on y = 0 and is centred in x and z.
        val box = DimensionsMeters(1.2, 0.8, 1.1)
        val prop = buildMeshPreviewGeometry(SubjectCategory.PROP, PreviewLod.LOD2, box)
        assertEquals(8, prop.vertices.size)
        assertEquals(Vertex3D(-0.6f, 0f, -0.4f), prop.vertices[0])
        assertEquals(Vertex3D(0.6f, 1.1f, 0.4f), prop.vertices[6])
        // Edges are compared as unordered pairs, so an edge listed in both directions counts once;
        // a box has 12.
        assertEquals(12, prop.edges.map { setOf(it.first, it.second) }.toSet().size)
        // Every edge runs along one axis, and every triangle lies on one side of the box.
        prop.edges.forEach { (a, b) ->
            val (p, q) = prop.vertices[a] to prop.vertices[b]
            // An axis-aligned edge changes exactly one coordinate, so exactly two of the three
            // must match.
            assertEquals(2, listOf(p.x == q.x, p.y == q.y, p.z == q.z).count { it })
        }
        assertEquals(12, prop.faces.size)
        prop.faces.forEach { (a, b, c) ->
            val v = listOf(a, b, c).map { prop.vertices[it] }
            assertTrue(v.all { it.x == v[0].x } || v.all { it.y == v[0].y } || v.all { it.z == v[0].z })
        }
        assertTrue(prop.rigJoints.isEmpty())

        val avatar = buildMeshPreviewGeometry(SubjectCategory.AVATAR, PreviewLod.LOD0, DimensionsMeters(0.65, 0.45, 1.75))
        assertEquals(52, avatar.arkitBlendshapeCount)
        // Joints must stay inside the avatar box: height 0 to 1.75, and x within half of the 0.65
        // width, ±0.325.
        assertTrue(avatar.rigJoints.all { it.y in 0f..1.75f && it.x in -0.325f..0.325f })
    }

    @Test fun projectionFollowsTheOrbit() {
        // From the expected values, at zero yaw and pitch x = 1 lands 100 px right of 200, half of
        // 400, and y = 2 lands at 50.
        val front = projectVertex(Vertex3D(1f, 2f, 0f), 0f, 0f, 1f, 100f, 400f, 300f)
        assertEquals(300f, front.screenX, 1e-3f)
        assertEquals(50f, front.screenY, 1e-3f)
        // A 90° yaw swings the point's x offset wholly into depth (−1), leaving it on the centre
        // column 200.
        val quarterTurn = projectVertex(Vertex3D(1f, 1f, 0f), 90f, 0f, 1f, 100f, 400f, 300f)
        assertEquals(200f, quarterTurn.screenX, 1e-3f)
        assertEquals(-1f, quarterTurn.depthZ, 1e-5f)
        // A 90° pitch turns the point's vertical offset into depth +1 and puts it on the middle
        // row 150, half of 300.
        val fromAbove = projectVertex(Vertex3D(0f, 2f, 0f), 0f, 90f, 1f, 100f, 400f, 300f)
        assertEquals(150f, fromAbove.screenY, 1e-3f)
        assertEquals(1f, fromAbove.depthZ, 1e-5f)
    }
}
