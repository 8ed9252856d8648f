package ua.norsaro.arspace.ar

import ua.norsaro.arspace.ar.gl.GpuPoints

/** One stroke on the GPU: its width, point buffer and brush. */
internal class GpuStroke(val width: Float, val gpu: GpuPoints, val brush: Brush)
