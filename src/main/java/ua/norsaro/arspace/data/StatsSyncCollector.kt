/*
 * Reacts to each emitted triple of profile counters by asking the repository to push profile
 * stats. It does nothing without an access key and ignores any failure. The triple's values
 * themselves go unused.
 */
package ua.norsaro.arspace.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Отправляет счётчики профиля при каждом их изменении. */
internal class StatsSyncCollector(
    private val repository: SocialRepository,
    private val scope: CoroutineScope,
) : FlowCollector<Triple<Int, Int, Int>> {
    override suspend fun emit(value: Triple<Int, Int, Int>) {
        if (repository.accessKey == null) return
        // Ошибки синка игнорируются.
        runCatching { repository.updateProfile(stats = true) }
    }
}
