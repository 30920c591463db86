package com.dalnebex.export

class BattleExportCoordinator(
    var debounceMs: Long = 250L,
) {
    private var lastWrittenFingerprint: String? = null
    private var lastWriteAtMs: Long = 0L
    private var pendingExport: CodexBattleExport? = null

    fun nextWrite(export: CodexBattleExport, nowMs: Long): CodexBattleExport? {
        pendingExport = export.takeIf { it.meta.fingerprint != lastWrittenFingerprint }

        val pending = pendingExport ?: return null
        if (lastWriteAtMs != 0L && nowMs - lastWriteAtMs < debounceMs) {
            return null
        }

        pendingExport = null
        lastWrittenFingerprint = pending.meta.fingerprint
        lastWriteAtMs = nowMs
        return pending
    }

    fun reset() {
        lastWrittenFingerprint = null
        lastWriteAtMs = 0L
        pendingExport = null
    }
}
