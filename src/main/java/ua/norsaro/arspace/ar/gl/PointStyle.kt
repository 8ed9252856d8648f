package ua.norsaro.arspace.ar.gl

/**
 * Параметри одного виклику [PointRenderer.draw]: розмір точки у світі, поява (progress) у межах
 * minY..maxY, голограма, світіння сканера, прозорість, оклюзія глибиною і адитивне змішування.
 * Рендерер тримає один екземпляр і переписує поля перед кожним малюванням.
 */
class PointStyle {
    var worldSize = 0.01f
    var progress = 1f
    var minY = 0f
    var maxY = 1f
    var holo = 0f
    var scanGlow = 0f
    var opacity = 1f
    var occlude = false
    var additive = false
}
