package ua.norsaro.arspace.data

/** Собирает три flow в триаду счётчиков для синка. */
internal class StatsSyncCombiner : suspend (Int, Set<String>, List<ScanMeta>) -> Triple<Int, Int, Int> {
    /**
     * Sets and lists are reduced to their sizes, e.g. 5, {a,b,c}, 7 scans → (5, 3, 7).
     */
    override suspend fun invoke(bonuses: Int, discovered: Set<String>, scans: List<ScanMeta>) =
        Triple(bonuses, discovered.size, scans.size)
}
