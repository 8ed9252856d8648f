package ua.norsaro.arspace.ar

/** 0 = райдужний режим. */
const val RAINBOW = 0

/** Неонова палітра; останній елемент — RAINBOW. */
val NEON_COLORS = listOf(
    0xFFFF2D95.toInt(), // неоновий рожевий
    0xFFFF1744.toInt(), // неоновий червоний
    0xFFFF6A00.toInt(), // неоновий помаранч
    0xFFFFE600.toInt(), // неоновий жовтий
    0xFF39FF14.toInt(), // неоновий зелений
    0xFF00E5FF.toInt(), // неоновий блакитний
    0xFF2F6BFF.toInt(), // неоновий синій
    0xFFB04DFF.toInt(), // неоновий фіалковий
    0xFFFFFFFF.toInt(), // білий
    RAINBOW,
)
