/*
 * Runs each Diresu check against a real temp file, a path that does not exist, the root directory
 * and this process's uid. It then reads getDetectionResult line by line. Each expected line is
 * matched only by prefix, so any wording after it is left free.
 */
package com.milevo.appguard

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertTrue
import org.junit.Test

class DiresuTest {
    @Test
    fun checksRunOnThisMachineAndAreRecorded() {
        val file = File.createTempFile("diresu", ".sh").apply { setExecutable(true); deleteOnExit() }
        val missing = file.path + ".missing"
        // The temp file's owner uid is read through the unix attribute view and equals this
        // process's uid; uid + 1 is expected to be reported as another uid.
        val uid = Files.getAttribute(file.toPath(), "unix:uid") as Int

        Diresu.runSuCommand(file.path)
        Diresu.runSuCommand(missing)
        Diresu.checkFileAccess(file.path, "", false, true)
        Diresu.checkFileAccess(missing, "", false, true)
        // Passing the file's own name as the second argument makes this check report a skip.
        Diresu.checkFileAccess(file.path, file.name, false, true)
        Diresu.checkFileAccess("/", "", true, false)
        Diresu.inspectBytes(byteArrayOf(1, 2, 3))
        Diresu.inspectBytes(ByteArray(0))
        Diresu.protectProcess(uid)
        Diresu.protectProcess(uid + 1)
        Diresu.checkDebugger()

        val lines = Diresu.getDetectionResult().lines()
        for (line in listOf(
            "su ${file.path}: executable found",
            "su $missing: no executable",
            "cb ${file.path}: exists, ",
            "cb $missing: missing, not owned by root -> clear",
            "cb ${file.path}: skipped, matches ${file.name}",
            "cb /: exists, owned by root -> found",
            "ed 3 bytes inspected: not empty",
            "ed 0 bytes inspected: empty",
            "bp uid $uid: this process's uid",
            "bp uid ${uid + 1}: another uid",
            "cd tracer pid 0: no debugger")) {
            assertTrue(line, lines.any { it.startsWith(line) })
        }
        assertTrue(lines.any { it.startsWith("cb ${file.path}: exists, ") && it.endsWith("-> found") })
    }
}
