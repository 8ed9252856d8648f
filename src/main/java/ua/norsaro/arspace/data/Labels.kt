/*
 * Translates English image labels into Ukrainian display text with a fixed lookup table, and
 * separately tests whether a label names a structure or part of one. Both public functions
 * lowercase their input before the lookup, so "Church" and "CHURCH" resolve the same way. When no
 * entry matches, ua returns the input with its original casing, never an empty string or null. The
 * two collections are independent: "bridge" translates to "Міст" but isArchitectural("Bridge") is
 * false because it is missing from the set. Both collections are read-only and built with the
 * object, so calls can come in any order.
 */
package ua.norsaro.arspace.data

/**
 * Переклад англомовних міток зображень українською для UI.
 * Для незнайомих міток повертає оригінальний текст.
 */
object Labels {

    /**
     * Every key is lowercase, and ua depends on that because it lowercases its argument before the
     * lookup; a key containing capitals could never match. Multi-word keys match only the exact
     * phrase with a single inner space, and input is not trimmed. For example, ua("Mobile Phone")
     * becomes "mobile phone" and gives "Телефон", but ua(" phone") finds nothing and returns "
     * phone". Several keys share one translation, such as "table" and "desk", or "couch" and
     * "sofa". So the mapping cannot be reversed to recover the English label, and different labels
     * may appear identical in the UI.
     */
    private val map = mapOf(
        // архітектура і споруди
        "building" to "Будівля", "tower" to "Вежа", "church" to "Церква", "temple" to "Храм",
        "monument" to "Пам'ятник", "statue" to "Статуя", "sculpture" to "Скульптура",
        "castle" to "Замок", "palace" to "Палац", "bridge" to "Міст", "skyscraper" to "Хмарочос",
        "dome" to "Купол", "arch" to "Арка", "column" to "Колона", "roof" to "Дах",
        "balcony" to "Балкон", "fountain" to "Фонтан", "stairs" to "Сходи", "museum" to "Музей",
        // природа
        "sky" to "Небо", "cloud" to "Хмара", "tree" to "Дерево", "plant" to "Рослина",
        "flower" to "Квітка", "grass" to "Трава",
        // транспорт
        "car" to "Автомобіль", "vehicle" to "Транспорт", "bicycle" to "Велосипед",
        "bus" to "Автобус", "train" to "Потяг", "tram" to "Трамвай", "motorcycle" to "Мотоцикл",
        "boat" to "Човен", "wheel" to "Колесо", "tire" to "Шина", "road" to "Дорога",
        "street" to "Вулиця",
        // люди
        "person" to "Людина", "crowd" to "Натовп", "selfie" to "Селфі", "smile" to "Усмішка",
        // тварини
        "dog" to "Собака", "cat" to "Кіт", "bird" to "Птах", "pigeon" to "Голуб",
        "horse" to "Кінь",
        // дім, меблі
        "chair" to "Стілець", "table" to "Стіл", "desk" to "Стіл", "couch" to "Диван",
        "sofa" to "Диван", "bed" to "Ліжко",
        // посуд, їжа
        "cup" to "Чашка", "mug" to "Кухоль", "bottle" to "Пляшка", "glass" to "Склянка",
        "plate" to "Тарілка", "tableware" to "Посуд", "cutlery" to "Столові прилади",
        "food" to "Їжа", "fruit" to "Фрукт", "vegetable" to "Овоч", "bread" to "Хліб",
        "cake" to "Торт", "coffee" to "Кава", "drink" to "Напій",
        // папір, пристрої
        "book" to "Книга", "paper" to "Папір", "newspaper" to "Газета",
        "laptop" to "Ноутбук", "computer" to "Комп'ютер", "monitor" to "Монітор",
        "television" to "Телевізор", "mobile phone" to "Телефон", "cell phone" to "Телефон",
        "phone" to "Телефон", "keyboard" to "Клавіатура", "screen" to "Екран",
        // світло, простір
        "lamp" to "Лампа", "light" to "Світло", "window" to "Вікно", "door" to "Двері",
        "wall" to "Стіна", "floor" to "Підлога", "shelf" to "Полиця", "cabinetry" to "Шафа",
        // одяг, аксесуари
        "bag" to "Сумка", "handbag" to "Сумочка", "backpack" to "Рюкзак", "shoe" to "Взуття",
        "sneakers" to "Кросівки", "clothing" to "Одяг", "jacket" to "Куртка", "jeans" to "Джинси",
        "hat" to "Капелюх", "glasses" to "Окуляри", "sunglasses" to "Сонцезахисні окуляри",
        // предмети
        "toy" to "Іграшка", "musical instrument" to "Музичний інструмент", "guitar" to "Гітара",
        "piano" to "Піаніно", "clock" to "Годинник", "watch" to "Годинник", "umbrella" to "Парасолька",
        "flag" to "Прапор", "painting" to "Картина", "art" to "Мистецтво",
        "pillow" to "Подушка", "curtain" to "Штора", "vase" to "Ваза", "candle" to "Свічка",
        "box" to "Коробка", "bench" to "Лавка",
        // вода, гори, матеріали, інше
        "water" to "Вода", "lake" to "Озеро", "river" to "Річка", "mountain" to "Гора",
        "snow" to "Сніг", "sand" to "Пісок", "stadium" to "Стадіон", "pier" to "Пірс",
        "tile" to "Плитка", "wood" to "Дерево (матеріал)", "metal" to "Метал",
        "leather" to "Шкіра", "textile" to "Тканина", "poster" to "Постер", "sign" to "Вивіска",
        "text" to "Текст", "handwriting" to "Рукопис", "cap" to "Кепка", "scarf" to "Шарф",
        "toothbrush" to "Зубна щітка", "scissors" to "Ножиці", "teddy bear" to "Плюшевий ведмедик",
        "balloon" to "Кулька", "christmas" to "Різдво",
        // загальні ярлики, прикраси
        "fashion good" to "Предмет одягу", "home good" to "Предмет інтер'єру", "place" to "Місце",
        "jewelry" to "Прикраса", "bracelet" to "Браслет", "necklace" to "Намисто", "ring" to "Каблучка",
        // матеріали / елементи споруд
        "rock" to "Камінь", "stone" to "Камінь", "brick" to "Цегла", "concrete" to "Бетон",
        "icon" to "Ікона", "cross" to "Хрест", "bell" to "Дзвін", "cathedral" to "Собор",
        // спорт, гаджети
        "sports" to "Спорт", "ball" to "М'яч", "gadget" to "Гаджет", "camera" to "Камера",
    )

    /** Мітки, що належать до споруд та їхніх елементів. */
    private val architectural = setOf(
        "building", "tower", "church", "temple", "monument", "statue", "sculpture",
        "castle", "palace", "skyscraper", "dome", "arch", "column", "roof", "balcony",
        "fountain", "museum", "place", "cathedral", "bell", "cross", "brick", "stone",
    )

    /** Переклад англо-ярлика; оригінальний текст, якщо мітки нема в таблиці. */
    fun ua(text: String): String = map[text.lowercase()] ?: text

    /** Чи є мітка спорудою або елементом споруди. */
    fun isArchitectural(text: String): Boolean = text.lowercase() in architectural
}
