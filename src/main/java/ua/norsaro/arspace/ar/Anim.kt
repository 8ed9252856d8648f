/*
 * Enumerates the named animation behaviours a model can be given.
 */
package ua.norsaro.arspace.ar

/** Тип анімаційної поведінки моделі. */
enum class Anim {
    NONE,
    HOVER,
    SPIN,
    UFO,
    FLUTTER,
    SWIM,
    PADDLE,
    FLY,
    PULSE,
    BREATHE,
    SWARM,
    JUMP
}
