/*
 * Reports whether inbound connections to the running executable are allowed on the network that
 * the server's address belongs to, and can add an allow rule with elevation. check and letIn run
 * PowerShell on daemon threads and publish results through state and said. letIn ends by calling
 * check, so state reflects the changed rules. Both return without doing anything when not on
 * Windows or when the executable path is unknown.
 */
package app.ink.music

import java.util.Base64
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Checks and opens the Windows firewall for inbound connections to this program. */
object Firewall {
    /**
     * PUBLIC wins over any rules, and UNKNOWN also covers an empty category from the lookup.
     */
    enum class State { UNKNOWN, OPEN, SHUT, PUBLIC }

    private val _state = MutableStateFlow(State.UNKNOWN)
    val state: StateFlow<State> = _state

    /** message about the last attempt to let the phone in, null when there is nothing to say */
    val said = MutableStateFlow<String?>(null)

    private const val RULE = "ink music, your phone"

    private fun program(): String? =
        ProcessHandle.current().info().command().orElse(null)

    /** looks at the network category and the enabled inbound rules for this program */
    fun check() {
        if (!Home.windows) return
        val p = program() ?: return
        // The address is needed to find the interface and its network profile, so without it state
        // stays as it was.
        val ip = Serve.address() ?: return
        thread(isDaemon = true, name = "firewall") {
            val out = powershell("""
                ${'$'}p = ${quote(p)}
                ${'$'}c = [string](Get-NetConnectionProfile -InterfaceIndex (Get-NetIPAddress -IPAddress ${quote(ip)}).InterfaceIndex -EA SilentlyContinue).NetworkCategory
                if (${'$'}c -eq 'DomainAuthenticated') { ${'$'}c = 'Domain' }
                ${'$'}r = @(Get-NetFirewallApplicationFilter -Program ${'$'}p -EA SilentlyContinue | Get-NetFirewallRule -EA SilentlyContinue |
                    Where-Object { ${'$'}_.Enabled -eq 'True' -and ${'$'}_.Direction -eq 'Inbound' -and (${'$'}_.Profile.ToString() -eq 'Any' -or ${'$'}_.Profile.ToString() -match ${'$'}c) })
                ${'$'}open = (@(${'$'}r | Where-Object Action -eq 'Allow').Count -gt 0) -and (@(${'$'}r | Where-Object Action -eq 'Block').Count -eq 0)
                "${'$'}c ${'$'}open"
            """) ?: return@thread
            // The script prints the category and then True or False. For example, "Private True"
            // gives Private and open. A missing second word counts as not open.
            val (category, open) = out.trimEnd().split(" ").let { it[0] to (it.getOrNull(1) == "True") }
            // The order of these branches matters: a Public network is reported as PUBLIC even
            // when an allow rule exists.
            _state.value = when {
                category == "Public" -> State.PUBLIC
                category.isEmpty() -> State.UNKNOWN
                open -> State.OPEN
                else -> State.SHUT
            }
        }
    }

    /** Adds an allow rule for this program in an elevated PowerShell, then checks again. */
    fun letIn() {
        if (!Home.windows) return
        val p = program() ?: return
        val ip = Serve.address()
        said.value = "windows is asking"
        thread(isDaemon = true, name = "firewall") {
            // Block rules for the program are removed first, because the check treats any matching
            // block rule as shut. Any earlier rule with this display name is also removed, so
            // repeated calls leave a single allow rule.
            val script = """
                ${'$'}p = ${quote(p)}
                Get-NetFirewallApplicationFilter -Program ${'$'}p -EA SilentlyContinue | Get-NetFirewallRule -EA SilentlyContinue | Where-Object Action -eq 'Block' | Remove-NetFirewallRule
                Remove-NetFirewallRule -DisplayName ${quote(RULE)} -EA SilentlyContinue
                New-NetFirewallRule -DisplayName ${quote(RULE)} -Direction Inbound -Program ${'$'}p -Action Allow -Profile Private,Domain | Out-Null
                ${ip?.let { "Get-NetConnectionProfile -InterfaceIndex (Get-NetIPAddress -IPAddress ${quote(it)}).InterfaceIndex -EA SilentlyContinue | Where-Object NetworkCategory -eq 'Public' | Set-NetConnectionProfile -NetworkCategory Private" } ?: "" }
            """
            // Start-Process with RunAs triggers the elevation prompt. If it is declined,
            // -ErrorAction Stop ends the outer script before 'ok' is printed.
            val ok = powershell(
                "Start-Process powershell -Verb RunAs -Wait -WindowStyle Hidden " +
                "-ErrorAction Stop -ArgumentList '-NoProfile','-EncodedCommand','${encoded(script)}'; 'ok'"
            )?.trim() == "ok"
            said.value = if (ok) null else "not let in: windows asked, and it wasn't allowed"
            // This runs on the worker thread, and check starts its own thread to read the new
            // state.
            check()
        }
    }

    /**
     * Single quotes inside the string are doubled, as PowerShell literal strings require. For
     * example, it's becomes 'it''s'.
     */
    private fun quote(s: String) = "'" + s.replace("'", "''") + "'"

    /** base64 of the UTF-16LE script, as -EncodedCommand expects */
    private fun encoded(script: String): String =
        Base64.getEncoder().encodeToString(script.trimIndent().toByteArray(Charsets.UTF_16LE))

    // runs the script and returns its last non-blank output line, or null on failure
    private fun powershell(script: String): String? = runCatching {
        // The prepended line hides progress records, and stderr is discarded, so only the script's
        // output is read.
        val p = ProcessBuilder(
            "powershell", "-NoProfile", "-NonInteractive", "-EncodedCommand",
            encoded("\$ProgressPreference = 'SilentlyContinue'\n" + script.trimIndent()),
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val out = p.inputStream.bufferedReader().readText()
        // A nonzero exit gives null, and so does any exception while starting or reading the
        // process.
        if (p.waitFor() != 0) return null
        out.lines().lastOrNull { it.isNotBlank() }
    }.getOrNull()
}
