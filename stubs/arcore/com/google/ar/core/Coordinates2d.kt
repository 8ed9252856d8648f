// Stand-in for ARCore's com.google.ar.core.Coordinates2d (ARCore is not served by any registry
// here): the 2D coordinate systems Frame.transformCoordinates2d converts between.
package com.google.ar.core

enum class Coordinates2d {
    /** View pixels, origin top left. */
    VIEW,
    /** OpenGL normalized device coordinates of the view, -1..1, y up. */
    OPENGL_NORMALIZED_DEVICE_COORDINATES,
    /** Camera texture coordinates, 0..1, origin top left of the image. */
    TEXTURE_NORMALIZED,
    /** CPU camera image pixels, origin top left. */
    IMAGE_PIXELS,
}
