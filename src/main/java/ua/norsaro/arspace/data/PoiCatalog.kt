/*
 * Holds a fixed, in-memory catalog of twenty points of interest in central Lviv: twelve landmarks,
 * four events and four services. Each entry is a Poi with coordinates, a year or schedule label,
 * short and long texts, an address and a suggested visit time in minutes. The three private lists
 * are joined in that order into `all`, and `all` is then indexed by id so that `get` can look
 * entries up without scanning the list. Initializers in an object run in declaration order, so
 * `all` relies on the three lists being declared above it, and the index relies on `all` being
 * declared above the index. Entries leave out `architect` and `image` where no value is given, so
 * those fields fall back to whatever defaults Poi declares.
 */
package ua.norsaro.arspace.data

/**
 * Вбудований офлайн-набір точок старого Львова з пошуком за id.
 */
object PoiCatalog {

    // --- ПАМ'ЯТКИ АРХІТЕКТУРИ ---

    private val monuments = listOf(
        Poi(
            id = "opera", name = "Львівська національна опера",
            category = PoiCategory.LANDMARK,
            lat = 49.844060, lng = 24.026280,
            year = "1897–1900",
            short = "відкрита у 1900 році\nшедевр архітектури неоренесансу",
            long = "Театр опери та балету імені Соломії Крушельницької — одна з найвідоміших будівель Львова. " +
                "Споруджений у 1897–1900 роках за проєктом Зиґмунта Горговельського над руслом річки Полтви, " +
                "яку взяли в колектор. Фасад прикрашають алегоричні скульптури, а вершину — фігура Слави " +
                "з пальмовою гілкою. Інтер'єр оздоблений позолотою, розписами та знаменитою завісою «Парнас» " +
                "Генрика Семирадського.",
            address = "просп. Свободи, 28",
            architect = "Зиґмунт Горговельський",
            visitMinutes = 60,
            image = "opera",
        ),
        Poi(
            id = "ratusha", name = "Львівська Ратуша",
            category = PoiCategory.LANDMARK,
            lat = 49.841850, lng = 24.031570,
            year = "1827–1835",
            short = "побудована у 1827–1835 роках\nсимвол міського самоврядування",
            long = "Ратуша стоїть у центрі площі Ринок. Нинішня будівля з'явилася після обвалу старої вежі у 1826 році. " +
                "Висота вежі — близько 65 м; на оглядовий майданчик ведуть понад 400 сходинок, звідки видно весь історичний центр, " +
                "що входить до Списку світової спадщини ЮНЕСКО.",
            address = "пл. Ринок, 1",
            architect = "Й. Маркль, Ф. Трешер, А. Вондрашка",
            visitMinutes = 45,
            image = "ratusha",
        ),
        Poi(
            id = "dominican", name = "Домініканський собор",
            category = PoiCategory.LANDMARK,
            lat = 49.842450, lng = 24.034140,
            year = "1749–1764",
            short = "збудований у XVIII ст.\nпам'ятка архітектури бароко",
            long = "Церква Пресвятої Євхаристії — один із найвиразніших барокових храмів Львова з величним еліптичним куполом. " +
                "Споруджена у 1749–1764 роках, імовірно за проєктом Яна де Вітте. У колишніх монастирських приміщеннях діє музей.",
            address = "пл. Музейна, 1",
            architect = "Ян де Вітте", visitMinutes = 50, image = "dominican",
        ),
        Poi(
            id = "potocki", name = "Палац Потоцьких",
            category = PoiCategory.LANDMARK,
            lat = 49.837440, lng = 24.023160,
            year = "1880-ті",
            short = "збудований у 1880-ті роки\nфранцузький класицизм",
            long = "Розкішна резиденція родини Потоцьких у стилі французького класицизму з мансардними дахами та парадними залами. " +
                "Нині тут експозиція Львівської національної галереї мистецтв імені Бориса Возницького та зали для урочистих прийомів.",
            address = "вул. Коперника, 15",
            architect = "Луї Довернь", visitMinutes = 40, image = "potocki",
        ),
        Poi(
            id = "latin", name = "Латинський кафедральний собор",
            category = PoiCategory.LANDMARK,
            lat = 49.840970, lng = 24.029980,
            year = "XIV–XV ст.",
            short = "XIV–XV століття\nготика в серці міста",
            long = "Одна з найдавніших святинь Львова, закладена у XIV столітті. Готичну споруду згодом доповнили барокові інтер'єри; " +
                "поруч розташована знаменита каплиця Боїмів.",
            address = "пл. Катедральна, 1",
            visitMinutes = 45,
        ),
        Poi(
            id = "kornyakt", name = "Вежа Корнякта",
            category = PoiCategory.LANDMARK,
            lat = 49.842120, lng = 24.034400,
            year = "1572–1578",
            short = "1572–1578 роки\nдзвіниця Успенської церкви",
            long = "Ренесансна дзвіниця заввишки близько 66 м, збудована коштом грецького купця Костянтина Корнякта. " +
                "Входить до ансамблю Успенської церкви.",
            address = "вул. Руська, 5",
            visitMinutes = 45,
        ),
        Poi(
            id = "politech", name = "Львівська політехніка",
            category = PoiCategory.LANDMARK,
            lat = 49.835660, lng = 24.014310,
            year = "1844",
            short = "заснована у 1844 році\nодин із найстаріших технічних університетів Європи",
            long = "Національний університет «Львівська політехніка» веде історію від Технічної академії, заснованої 1844 року. " +
                "Головний корпус збудовано у 1873–1877 роках за проєктом Юліана Захаревича.",
            address = "вул. Степана Бандери, 12",
            architect = "Юліан Захаревич", visitMinutes = 40,
        ),
        Poi(
            id = "mickiewicz", name = "Пам'ятник Адаму Міцкевичу",
            category = PoiCategory.LANDMARK,
            lat = 49.839350, lng = 24.029600,
            year = "1904",
            short = "відкритий у 1904 році\nодин із символів Львова",
            long = "Колона заввишки близько 21 м зі скульптурою поета та генієм поезії, що подає йому ліру. Автор — Антоній Попель.",
            address = "пл. Міцкевича",
            architect = "Антоній Попель", visitMinutes = 30,
        ),
        Poi(
            id = "armenian", name = "Вірменський собор",
            category = PoiCategory.LANDMARK,
            lat = 49.843440, lng = 24.030730,
            year = "1363–1370",
            short = "1363–1370 роки\nодна з найдавніших святинь міста",
            long = "Собор Успіння Пресвятої Богородиці поєднує вірменську, візантійську та готичну традиції. " +
                "Інтер'єр прикрашають розписи Яна Генрика Розена.",
            address = "вул. Вірменська, 7",
            visitMinutes = 40,
        ),
        Poi(
            id = "yura", name = "Собор Святого Юра",
            category = PoiCategory.LANDMARK,
            lat = 49.838660, lng = 24.012940,
            year = "1744–1762",
            short = "1744–1762 роки\nшедевр рококо",
            long = "Архікафедральний собор на пагорбі над містом — видатна пам'ятка архітектури рококо. " +
                "Фасад прикрашає кінна скульптура святого Юра роботи Йогана Георга Пінзеля.",
            address = "пл. Святого Юра, 5",
            architect = "Бернард Меретин", visitMinutes = 45,
        ),
        Poi(
            id = "highcastle", name = "Високий Замок",
            category = PoiCategory.LANDMARK,
            lat = 49.848300, lng = 24.039400,
            year = "XIII ст.",
            short = "оглядовий майданчик\nпанорама всього Львова",
            long = "Парк на Замковій горі з оглядовим майданчиком на насипному кургані. Звідси відкривається панорама всього міста.",
            address = "вул. Замкова",
            visitMinutes = 35,
        ),
        Poi(
            id = "powder", name = "Порохова вежа",
            category = PoiCategory.LANDMARK,
            lat = 49.841660, lng = 24.035350,
            year = "1554–1556",
            short = "1554–1556 роки\nчастина міських укріплень",
            long = "Одна з небагатьох збережених оборонних веж середньовічного Львова, що захищала місто зі сходу.",
            address = "вул. Підвальна, 4",
            visitMinutes = 30,
        ),
    )

    // --- ПОДІЇ ---

    private val events = listOf(
        Poi(
            id = "ev_opera", name = "Вечірня вистава в Опері",
            category = PoiCategory.EVENT,
            lat = 49.843850, lng = 24.026550,
            year = "Регулярно",
            short = "опера та балет\nрозклад — на сайті театру",
            long = "Вистави опери та балету на історичній сцені. Актуальний розклад і квитки — на офіційному сайті театру. " +
                "Приходьте заздалегідь, щоб оглянути Дзеркальну залу.",
            address = "просп. Свободи, 28",
            visitMinutes = 15,
        ),
        Poi(
            id = "ev_rynok", name = "Вулична музика на Ринку",
            category = PoiCategory.EVENT,
            lat = 49.841600, lng = 24.032000,
            year = "Щодня",
            short = "вуличні музиканти\nта перформанси",
            long = "Площа Ринок — серце міського життя: вуличні музиканти, художники та перформери збираються тут майже щодня.",
            address = "пл. Ринок",
            visitMinutes = 10,
        ),
        Poi(
            id = "ev_organ", name = "Органна музика",
            category = PoiCategory.EVENT,
            lat = 49.836400, lng = 24.019400,
            year = "Регулярно",
            short = "Органний зал\nу колишньому костелі",
            long = "Концерти органної та камерної музики в колишньому костелі святої Марії Магдалини. Розклад — на сайті залу.",
            address = "вул. Степана Бандери, 8",
            visitMinutes = 15,
        ),
        Poi(
            id = "ev_tour", name = "Вечірня екскурсія Львовом",
            category = PoiCategory.EVENT,
            lat = 49.839500, lng = 24.029850,
            year = "Щовечора",
            short = "старт біля пам'ятника Міцкевичу\nлегенди старого міста",
            long = "Пішохідні екскурсії історичним центром із місцевими гідами. Точку збору та час уточнюйте в туристичному центрі.",
            address = "пл. Міцкевича",
            visitMinutes = 10,
        ),
    )

    // --- СЕРВІСИ ---

    private val services = listOf(
        Poi(
            id = "sv_tic", name = "Туристичний інформаційний центр",
            category = PoiCategory.SERVICE,
            lat = 49.841680, lng = 24.031780,
            year = "Щодня",
            short = "мапи, екскурсії\nпоради для гостей міста",
            long = "Безкоштовні мапи, інформація про екскурсії, події та транспорт.",
            address = "пл. Ринок, 1 (Ратуша)",
            visitMinutes = 5,
        ),
        Poi(
            id = "sv_coffee", name = "Львівська копальня кави",
            category = PoiCategory.SERVICE,
            lat = 49.842230, lng = 24.032060,
            year = "Кав'ярня",
            short = "кав'ярня-шахта\nна площі Ринок",
            long = "Тематична кав'ярня, де каву «видобувають» у підземній шахті. Одне з найпопулярніших місць для гостей міста.",
            address = "пл. Ринок, 10",
            visitMinutes = 5,
        ),
        Poi(
            id = "sv_pharmacy", name = "Аптека-музей «Під чорним орлом»",
            category = PoiCategory.SERVICE,
            lat = 49.842620, lng = 24.032830,
            year = "з 1735",
            short = "найстаріша діюча аптека\nта музей аптечної справи",
            long = "Одна з найстаріших аптек міста, де поруч із діючою аптекою працює музей історії фармації.",
            address = "вул. Друкарська, 2",
            visitMinutes = 10,
        ),
        Poi(
            id = "sv_station", name = "Залізничний вокзал",
            category = PoiCategory.SERVICE,
            lat = 49.839700, lng = 23.994400,
            year = "1904",
            short = "головний вокзал міста\nмодерн початку XX ст.",
            long = "Головний залізничний вокзал Львова — велична будівля у стилі сецесії, відкрита 1904 року.",
            address = "пл. Двірцева, 1",
            visitMinutes = 5,
        ),
    )

    /** Усі точки каталогу. */
    val all: List<Poi> = monuments + events + services

    /**
     * Builds an id-to-Poi map once, when the object is first initialized, and `get` reads from it
     * after that. If two entries share an id, `associateBy` keeps the one found later in `all`.
     * Such an entry would still appear in `all`, but `get` would never return it. All twenty ids
     * in the current data are distinct. Some entries share an address but use different ids:
     * "opera" and "ev_opera" are both at просп. Свободи, 28, and each can still be found on its
     * own. The resulting map keeps the same order as `all`.
     */
    private val byId = all.associateBy { it.id }

    /**
     * Returns the entry whose id matches exactly, or null when nothing matches, so callers must
     * handle the null case. Matching is case-sensitive: get("yura") returns the St. George's
     * Cathedral landmark, while get("Yura") returns null. Event and service ids carry their "ev_"
     * and "sv_" prefixes as part of the key, so get("tic") finds nothing and only get("sv_tic")
     * returns the tourist information centre.
     */
    fun get(id: String): Poi? = byId[id]
}
