/*
 * Reports whether the machine has a battery and whether it is on mains power, using `pmset` output
 * on macOS, the Win32 `GetSystemPowerStatus` call through JNA on Windows, and the sysfs
 * `power_supply` entries elsewhere. `charging()` checks the cached battery probe first, so a
 * machine without a battery always counts as charging. Any probe failure falls back to "no
 * battery" or "charging".
 */
package app.ink.music

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Structure
import java.io.File

// Battery and charging state of this machine.
object Power {
    private val linux = File("/sys/class/power_supply")

    // Whether the machine has a battery at all — cached after the first probe.
    val battery: Boolean by lazy { runCatching {
            when {
                Home.mac -> "InternalBattery" in run("pmset", "-g", "batt")
                // Battery flag bit 0x80 means "no system battery".
                Home.windows -> status()?.let { (it.BatteryFlag.toInt() and 128) == 0 } == true
                else -> linux.listFiles()?.any {
                    runCatching { it.resolve("type").readText().trim() == "Battery" }.getOrDefault(false)
                } ?: false
            }
        }.getOrDefault(false) }

    fun charging(): Boolean {
        if (!battery) return true
        return runCatching {
            when {
                Home.mac -> "AC Power" in run("pmset", "-g", "batt")
                Home.windows -> status()?.let { it.ACLineStatus.toInt() == 1 } == true
                else -> linux.listFiles()?.any {
                    runCatching { it.resolve("type").readText().trim() == "Mains" &&
                        it.resolve("online").readText().trim() == "1" }.getOrDefault(false)
                } ?: true
            }
        }.getOrDefault(true)
    }

    /**
     * Returns stdout and stderr merged into one string. The exit code is never checked.
     */
    private fun run(vararg cmd: String): String =
        ProcessBuilder(*cmd).redirectErrorStream(true).start()
            .inputStream.bufferedReader().use { it.readText() }

    // JNA binding to kernel32. The struct mirrors SYSTEM_POWER_STATUS
    // (4 bytes + 2 ints); field names match the Win32 API.
    private interface Kernel : Library {
        fun GetSystemPowerStatus(status: SystemPowerStatus): Boolean
    }

    /**
     * The JNA struct layout follows this order, not the order the fields are declared, so the two
     * lists must match.
     */
    @Structure.FieldOrder("ACLineStatus", "BatteryFlag", "BatteryLifePercent", "SystemStatusFlag", "BatteryLifeTime", "BatteryFullLifeTime")
    class SystemPowerStatus : Structure() {
        @JvmField var ACLineStatus: Byte = 0
        @JvmField var BatteryFlag: Byte = 0
        @JvmField var BatteryLifePercent: Byte = 0
        @JvmField var SystemStatusFlag: Byte = 0
        @JvmField var BatteryLifeTime: Int = 0
        @JvmField var BatteryFullLifeTime: Int = 0
    }

    private fun status(): SystemPowerStatus? = runCatching {
        val s = SystemPowerStatus()
        // `kernel32` is loaded on every call. The struct is returned only when the call reports
        // success, and any load or call failure becomes null.
        if (Native.load("kernel32", Kernel::class.java).GetSystemPowerStatus(s)) s else null
    }.getOrNull()
}
