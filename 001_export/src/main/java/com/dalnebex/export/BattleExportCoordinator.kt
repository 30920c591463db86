/*
 * Lets an export through only when its fingerprint differs from the last one let through and at
 * least debounceMs has passed since then. A rejected export leaves the stored state unchanged.
 */
package com.dalnebex.export

class BattleExportCoordinator(
    var debounceMs: Long = 250L,
) {
    private var lastWrittenFingerprint: String? = null
    private var lastWriteAtMs: Long = 0L

    fun nextWrite(export: CodexBattleExport, nowMs: Long): CodexBattleExport? {
        if (export.meta.fingerprint == lastWrittenFingerprint) return null
        // A zero timestamp means nothing has been written yet, so the first export skips the
        // debounce check.
        if (lastWriteAtMs != 0L && nowMs - lastWriteAtMs < debounceMs) {
            return null
        }

        lastWrittenFingerprint = export.meta.fingerprint
        lastWriteAtMs = nowMs
        return export
    }

    fun reset() {
        lastWrittenFingerprint = null
        lastWriteAtMs = 0L
    }
}
