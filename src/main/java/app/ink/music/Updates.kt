/*
 * Checks the release servers for a newer version and publishes it through offer. On take, it
 * downloads that version, checks its sha256 against the release's SHA256SUMS and installs it the
 * way this copy was installed: a dmg copied over the bundle on mac, an msi run after quitting on
 * windows, an appimage swapped in place, or a deb or rpm through pkexec. check fills offer and
 * said, take moves step through Down and Installing or to Failed, and notNow clears offer.
 * update.json keeps the last release seen, when it was seen and the version put aside, so check
 * and notNow share it. take does nothing until check has filled offer, and every install path ends
 * by quitting the app or with a Failed step.
 */
package app.ink.music

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.LocalDateTime
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** finds, downloads and installs newer releases. **/
object Updates {
	/* where the app looks for what's current: the site, then github. a
	   system property can point it somewhere else instead */
	private val LATEST = System.getProperty("ink.updates")?.let(::listOf) ?: listOf(
		"https://updates.example/download/latest.json",
		"https://api.github.com/repos/example-dev/example-app/releases/latest",
	)

	/* how long a background look answers from the last one. a check asked
	   for now always reaches out */
	private const val EVERY = 6L * 60 * 60 * 1000

	/** what's ready, null when the surfaces should be quiet. **/
	val offer = MutableStateFlow<Update?>(null)

	/** where a download is. **/
	val step = MutableStateFlow<Updating>(Updating.Offered)

	/**
	 * A SupervisorJob, so one failed check or download doesn't cancel the scope for the ones after
	 * it; everything runs on IO since it's network, files and waiting on processes.
	 */
	private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
	/**
	 * Matches issue references at the end of a note, like " (#12)" or " (#12, #34)", with the
	 * space before them, so they can be cut out.
	 */
	private val asked = Regex("""\s*\(#\d+(,\s*#\d+)*\)""")

	/** the appimage, on linux when that's how we're running. **/
	private val appImage = if (Home.mac || Home.windows) null
		else System.getenv("APPIMAGE")?.takeIf {
			// Only an existing file ending in .AppImage counts; otherwise appImage stays null and
			// linux falls through to the package paths.
			it.endsWith(".AppImage", ignoreCase = true) && File(it).isFile
		}
	/** where we're running from, when it's a standalone install rather than
		a dev build. mac and windows carry their own path here; on linux the
		appimage is handled above and everything else is /opt/. **/
	private val self: String? by lazy {
		// An appimage is always a standalone install, so it answers before anything else is looked
		// at.
		appImage ?: run {
			// ink.self wins over the process's own command, which may be absent and give null.
			val path = System.getProperty("ink.self")
				?: ProcessHandle.current().info().command().orElse(null)

			// A path that doesn't look like an installed copy gives null, which turns manual off.
			path?.takeIf {
				when {
					Home.mac -> ".app/Contents/MacOS/" in it
					// Lowercased first, so any capitalisation of the exe name passes.
					Home.windows -> it.lowercase().endsWith("ink music.exe")
					else -> it.startsWith("/opt/ink-music/")
				}
			}
		}
	}

	/** on linux, whether rpm owns this install rather than deb. **/
	private val rpm by lazy {
		// rpm -qf exits 0 only when some package owns the file; with no rpm binary, no self or a
		// failed launch, this is false and deb is assumed.
		File("/usr/bin/rpm").exists() && self?.let {
			runCatching { ProcessBuilder("rpm", "-qf", it).start().waitFor() == 0 }
				.getOrDefault(false)
		} ?: false
	}

	/** whether an update can be done from here at all. **/
	val manual: Boolean get() = self != null && Keys.version.isNotEmpty()

	/** looks for what's current. a background look answers from the last
		one when that isn't far off; asking now always reaches out and says
		how it went. **/
	fun check(now: Boolean = false) {
		// Neither early return touches said, even for a check asked for now.
		if (Local.on) return
		if (!manual) return

		scope.launch {
			// said is only touched when asked for now, so background looks stay silent.
			if (now) said.value = "looking"

			/* answer from the last look when that isn't far off, since the
			   site doesn't have to be reached every time anything starts */
			val kept = kept()
			val saw = kept.optJSONObject("seen")
			// A missing "at" reads as 0, so the first look is never fresh. E.g. saved at 10:00, a
			// background look at 14:00 answers from seen, and one at 17:00 reaches out.
			val fresh = !now && System.currentTimeMillis() - kept.optLong("at") < EVERY
			// A fresh look with no "seen" saved still falls through to latest().
			val release = (if (fresh) saw else null) ?: latest() ?: run {
				if (now) said.value = "couldn't reach the updates. try again in a moment"
				return@launch
			}

			/* remembered, so the next look inside EVERY can answer from it */
			if (!fresh) runCatching {
				// The file is read again just before writing, so an "aside" put there meanwhile is
				// written back with it.
				synchronized(file) { file.writeText(kept().put("at", System.currentTimeMillis()).put("seen", release).toString()) }
			}

			// Tags like v1.2.3 compare as 1.2.3.
			val version = release.optString("tag_name").removePrefix("v")
			val aside = kept().optString("aside")

			// A put-aside version is only skipped in the background, and asking now offers it
			// again. An equal version isn't newer, so it reads as up to date.
			if (!newer(version, Keys.version) || (!now && version == aside)) {
				if (now) said.value = "up to date"
				return@launch
			}

			/* the asset this install can actually use */
			val assets = release.optJSONArray("assets")
				?.let { a -> List(a.length()) { a.getJSONObject(it) } } ?: emptyList()

			// A release with no asset for this platform or package kind reads the same as nothing
			// new.
			val to = assets.find { mine(it.optString("name")) } ?: run {
				if (now) said.value = "up to date"
				return@launch
			}

			// Clears "looking", since the offer now speaks for itself.
			if (now) said.value = null

			/* list markers and issue references are dropped from the notes */
			val notes = release.optString("body").lines()
				.map { asked.replace(it.trim().removePrefix("-").trim(), "") }
				.filter { it.isNotEmpty() }

			/* the release's SHA256SUMS, when it has one, is what the
				download is checked against */
			offer.value = Update(
				version = version,
				notes = notes,
				url = to.getString("browser_download_url"),
				name = to.getString("name"),
				sums = assets.find { it.optString("name") == "SHA256SUMS" }
					?.getString("browser_download_url"),
				size = to.optLong("size"),
			)
		}
	}

	/** puts off the current offer, remembered so it doesn't come round
		again at the next start up. **/
	fun notNow() {
		// With no offer there's nothing to put aside.
		val u = offer.value ?: return
		offer.value = null
		// Only aside changes and the last look stays. check then skips this version in the
		// background until a newer one comes.
		scope.launch { runCatching { synchronized(file) { file.writeText(kept().put("aside", u.version).toString()) } } }
	}

	/** does the update: fetch, verify against the published sums, install,
		restart. **/
	fun take() {
		val u = offer.value ?: return
		// A second take while downloading or installing is ignored; after Failed or Offered it can
		// start again.
		if (step.value is Updating.Down || step.value == Updating.Installing) return

		// Set before launching, so the guard above sees it straight away.
		step.value = Updating.Down(0f)
		scope.launch {
			try {
				/* the temp is cleared first, since a half-finished file from
					an earlier attempt must never pass for this one */
				val work = File(Home.cache, "update")
					.also { it.deleteRecursively() ; it.mkdirs() }
				// Saved under the asset's own name, which is also what the sums line is matched
				// on.
				val got = File(work, u.name)

				download(u, got)

				/* checked against what was published before anything is
					installed from it */
				if (u.sums == null) throw IllegalStateException("the release has no sums to check it by")

				// A SHA256SUMS line is the digest, whitespace, then the file name. The line ending
				// in this name gives the text before its first space.
				val line = get(u.sums).lines().find { it.trim().endsWith(u.name) }
					?.substringBefore(' ')?.trim()

				// Compared ignoring case, since sha256 gives lowercase hex.
				if (line == null || !line.equals(sha256(got), ignoreCase = true))
					throw IllegalStateException("the download doesn't match")

				step.value = Updating.Installing
				when {
					Home.mac -> mac(got)
					Home.windows -> windows(got)
					// Branches in the same order as mine, so the installer fits the asset that was
					// picked.
					appImage != null -> appImage(got, appImage)
					else -> linux(got, u.version)
				}
			} catch (e: Throwable) {
				// Every failure goes to update.log. Only IllegalStateException messages are shown,
				// and anything else, like a network error, reads as "couldn't download it".
				note("${u.name}: $e")
				step.value = Updating.Failed(
					if (e is IllegalStateException) e.message.orEmpty()
					else "couldn't download it"
				)
			}
		}
	}

	/** replaces the running bundle with the one in the dmg once we've
		quit, and opens it again. **/
	private fun mac(dmg: File) {
		// Reached only with self set, since manual needs it. E.g.
		// /Applications/X.app/Contents/MacOS/x gives /Applications/X.app.
		val me = self!!
		val ours = File(me.substringBefore(".app/Contents/MacOS/") + ".app")

		/* the dmg is mounted to copy the app out of it, and detached again
			either way */
		val at = File(dmg.parentFile, "mounted").also { it.mkdirs() }
		// Mounted read-only, hidden from the Finder and not opened on its own, at a folder beside
		// the dmg.
		if (!run("hdiutil", "attach", "-nobrowse", "-readonly", "-noautoopen", "-mountpoint", at.path, dmg.path))
			throw IllegalStateException("couldn't open the download")

		try {
			// The first .app at the top of the image is taken.
			val app = at.listFiles()?.find { it.name.endsWith(".app") }
				?: throw IllegalStateException("the download has no app in it")

			// Checked on the folder holding the bundle, since the swap renames inside it.
			if (!ours.parentFile.canWrite()) {
				/* without write access beside the bundle, the dmg is opened
					for the user to drag it across */
				run("open", dmg.path)
				step.value = Updating.Failed("drag ink music to applications to finish")
				// Leaves step at Failed with that instruction, and the finally still detaches.
				return
			}

			/* staged beside the existing one, so the swap is moves and an
				interruption leaves a whole app in one place or the other,
				never half a bundle */
			val next = File(ours.path + ".new").also { it.deleteRecursively() }
			if (!run("ditto", app.path, next.path))
				throw IllegalStateException("couldn't copy it")
		} finally {
			// Detach runs on success and after every throw above; its result is ignored.
			run("hdiutil", "detach", at.path, "-quiet")
		}

		/* once we're gone: swap the copy in, drop its quarantine and open it */
		after("""
			mv ${sh(ours.path)} ${sh(ours.path + ".old")} && mv ${sh(ours.path + ".new")} ${sh(ours.path)} && rm -rf ${sh(ours.path + ".old")}
			xattr -dr com.apple.quarantine ${sh(ours.path)} 2>/dev/null
			open ${sh(ours.path)}
		""")
	}

	/* windows can't replace what's running, so a hidden powershell waits for
	   us to quit, runs the installer with its log kept, notes its exit code
	   and starts the app again */
	private fun windows(msi: File) {
		// msiexec's verbose log, kept for when the install goes wrong.
		val log = File(Home.dir, "msi.log")
		val notes = File(Home.dir, "update.log")
		note("windows: ${msi.path} (${msi.length()} bytes), msiexec once ${ProcessHandle.current().pid()} has quit")

		val pid = ProcessHandle.current().pid()
		// The $ before p is escaped so Kotlin leaves it for PowerShell, while $pid is filled in
		// here. Paths are double quoted inside single quotes so msiexec sees each one whole even
		// with spaces.
		val code = """
			Wait-Process -Id $pid -ErrorAction SilentlyContinue
			${'$'}p = Start-Process msiexec -ArgumentList '/i', ${psQuote("\"${msi.path}\"")}, '/passive', '/norestart', '/l*v', ${psQuote("\"${log.path}\"")} -Wait -PassThru
			Add-Content -LiteralPath ${psQuote(notes.path)} -Value ((Get-Date -Format s) + '  windows: msiexec said ' + ${'$'}p.ExitCode)
			Start-Process ${psQuote(self!!)}
		""".trimIndent()

		// -EncodedCommand takes base64 of UTF-16LE text, so the script needs no quoting on the
		// command line.
		ProcessBuilder("powershell", "-NoProfile", "-WindowStyle", "Hidden",
			"-EncodedCommand", Base64.getEncoder().encodeToString(code.toByteArray(Charsets.UTF_16LE)))
			.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start()

		// Quitting lets Wait-Process return, so the installer can replace files no longer in use.
		quit()
	}

	/* an appimage is a single file we were started from. there's nothing to
	   install, so the downloaded one is copied beside it and moved over it
	   once the process is gone */
	private fun appImage(got: File, at: String) {
		val here = File(at)
		// The copy sits beside the original, so the last step is a rename within one folder.
		val next = File(here.path + ".new")

		// A throw from copyTo and a false from setExecutable both land in the fallback.
		if (!runCatching { got.copyTo(next, overwrite = true) ; next.setExecutable(true) }.getOrDefault(false)) {
			/* where the copy can't be made, the user is pointed to the
				download to put it in place themselves */
			next.delete()
			// The download is left where it is for the user to take.
			run("xdg-open", got.parentFile.path)
			step.value = Updating.Failed("put ${got.name} in place of ${here.name}, from the folder that opened")
			return
		}

		note("appimage: ${got.name} beside ${here.path}")
		/* the swap waits for us to be gone and then starts what it left */
		after("mv -f ${sh(next.path)} ${sh(here.path)} && exec ${sh(here.path)}")
	}

	/* deb and rpm installs go through the package manager under pkexec; the
	   password prompt is polkit's */
	private fun linux(pkg: File, version: String) {
		// deb goes to apt-get, rpm to dnf or else zypper; with no tool the file manager is the
		// only way left.
		val tool = when {
			pkg.name.endsWith(".deb") && File("/usr/bin/apt-get").exists() ->
				listOf("apt-get", "install", "-y", pkg.path)
			pkg.name.endsWith(".rpm") && File("/usr/bin/dnf").exists() ->
				listOf("dnf", "install", "-y", pkg.path)
			pkg.name.endsWith(".rpm") && File("/usr/bin/zypper").exists() ->
				listOf("zypper", "--non-interactive", "install", "--allow-unsigned-rpm", pkg.path)
			else -> null
		}

		/* checked against what the system now has, since declining the
			prompt looks the same as a failed install */
		if (tool != null && File("/usr/bin/pkexec").exists()) {
			// pkexec's result is only logged, and the version check below decides.
			val ok = run("pkexec", *tool.toTypedArray())
			val has = installed()

			note("installed: pkexec ${if (ok) "ok" else "not ok"}, the system has ${has ?: "nothing"} (wanted $version)")
			// Success is the package manager reporting exactly the offered version.
			if (has == version) {
				/* reopened from the installed launcher rather than self */
				runCatching { after("exec ${sh(LINUX_APP)}") }
					.onFailure {
						// after quits when it works; if the reopen can't start, the install has
						// still taken, so the message asks for a reopen by hand.
						note("couldn't open it again: $it")
						throw IllegalStateException("updated: open ink music again")
					}
			}
			else throw IllegalStateException("it wasn't installed")
			return
		}

		/* no system installer here: the one thing left is a file manager
			pointed at it */
		run("xdg-open", pkg.parentFile.path)
		step.value = Updating.Failed("install ${pkg.name} from the folder that opened")
	}

	/** the version the package manager has installed, without its release
		suffix; null when it has none or can't say. **/
	private fun installed(): String? = runCatching {
		// rpm's %{VERSION} has no release, while dpkg-query's Version may carry one after a '-'.
		val cmd = if (rpm) listOf("rpm", "-q", "--qf", "%{VERSION}", "ink-music")
			else listOf("dpkg-query", "-W", "-f=\${Version}", "ink-music")
		val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
		val out = p.inputStream.bufferedReader().readText().trim()
		// A non-zero exit, as when the package isn't installed, gives null. E.g. 1.4.0-1 gives
		// 1.4.0.
		if (p.waitFor() == 0) out.substringBefore('-').takeIf(String::isNotEmpty) else null
	}.getOrNull()

	/** appends a timestamped line to update.log; failures are ignored. **/
	private fun note(line: String) = runCatching {
		// Times are kept to the second.
		File(Home.dir, "update.log").appendText("${LocalDateTime.now().withNano(0)}  $line\n")
	}

	/* runs one sh after this process is gone, so the binary isn't in use
	   while it's replaced, then quits */
	private fun after(then: String) {
		val me = ProcessHandle.current().pid()
		// kill -0 only tests whether the pid exists. The loop polls every 0.3 s until we're gone,
		// then runs the script with its indentation stripped.
		ProcessBuilder("/bin/sh", "-c",
			"while kill -0 $me 2>/dev/null; do sleep 0.3; done\n" + then.trimIndent())
			.redirectOutput(ProcessBuilder.Redirect.DISCARD)
			.redirectErrorStream(true)
			.start()

		// The script outlives us, so quitting straight away is what lets it go on.
		quit()
	}

	/** quotes one argument for sh. **/
	private fun sh(s: String) = "'" + s.replace("'", "'\\''") + "'"

	/** runs a command to completion; whether it exited cleanly. **/
	private fun run(vararg cmd: String): Boolean = runCatching {
		// Output is discarded so a chatty command can't fill its pipe and stall waitFor. A launch
		// failure reads as false.
		ProcessBuilder(*cmd)
			.redirectOutput(ProcessBuilder.Redirect.DISCARD)
			.redirectErrorStream(true)
			.start().waitFor() == 0
	}.getOrDefault(false)

	/** the download itself, reporting how much of it there is. progress
		goes against the response's length, or the release's size when the
		response doesn't say. **/
	private fun download(u: Update, to: File) {
		val c = URL(u.url).openConnection() as HttpURLConnection
		c.connectTimeout = 10_000
		c.readTimeout = 30_000
		c.setRequestProperty("User-Agent", "ink music/${Keys.version}")

		try {
			// The release's size is used when the response gives no length; with neither, step
			// stays at 0 throughout.
			val total = c.contentLengthLong.takeIf { it > 0 } ?: u.size

			c.inputStream.use { its ->
				to.outputStream().use { out ->
					val buf = ByteArray(1 shl 16)
					var got = 0L
					while (true) {
						val n = its.read(buf)
						if (n < 0) break
						out.write(buf, 0, n)
						got += n
						// Capped at 1 in case more arrives than expected. E.g. 32 MB of 64 MB
						// gives 0.5.
						if (total > 0) step.value = Updating.Down((got.toFloat() / total).coerceAtMost(1f))
					}
				}
			}
		} finally {
			c.disconnect()
		}
	}

	/** the last look and what was put aside; empty when missing or
		unreadable. **/
	private fun kept() = runCatching { JSONObject(file.readText()) }.getOrDefault(JSONObject())

	/** asks every server and picks the newest release that has something
		for this install. **/
	private fun latest(): JSONObject? {
		// A server that can't be reached, or whose answer isn't JSON, is dropped.
		val found = LATEST.mapNotNull { url ->
			runCatching { JSONObject(get(url)) }.getOrNull()
		}

		/* the newest of the answers with something for this install */
		newest(found.filter { ours(it) })?.let { return it }
		// With ink.updates set, github is never asked. The newest answer is used even when it has
		// no asset for this install, and check then reads it as up to date.
		if (System.getProperty("ink.updates") != null) return newest(found)

		/* none had anything for this install, so github's recent
			releases are looked through */
		val yet = runCatching {
			// The fifteen most recent releases.
			JSONArray(get("https://api.github.com/repos/example-dev/example-app/releases?per_page=15"))
		}.getOrNull()?.let { a -> List(a.length()) { a.getJSONObject(it) } } ?: emptyList()

		// Drafts and prereleases are never offered from this list.
		val published = yet.filter { !it.optBoolean("draft") && !it.optBoolean("prerelease") }
		return newest(published.filter(::ours))
			/* else the newest of what the servers named */
			?: newest(found)
	}

	/** the newest of these by tag. **/
	private fun newest(rs: List<JSONObject>) = rs.reduceOrNull { a, b ->
		if (newer(tag(b), tag(a))) b else a
	}

	/** whether this release has an asset this install can use. **/
	private fun ours(r: JSONObject): Boolean {
		val a = r.optJSONArray("assets") ?: return false
		// Looks through the names by the same rule that check later uses to pick the asset.
		return (0 until a.length()).any { mine(a.getJSONObject(it).optString("name")) }
	}

	private fun tag(r: JSONObject) = r.optString("tag_name").removePrefix("v")

	/** whether an asset of this name is the one this install takes. **/
	private fun mine(name: String) = when {
		// E.g. on an rpm system a .deb asset isn't ours.
		Home.mac -> name.endsWith("-mac.dmg")
		Home.windows -> name.endsWith(".msi")
		appImage != null -> name.endsWith("-linux.AppImage")
		rpm -> name.endsWith(".rpm")
		else -> name.endsWith(".deb")
	}

	/** reads the url as text. **/
	private fun get(url: String): String {
		val c = URL(url).openConnection() as HttpURLConnection
		c.connectTimeout = 10_000
		c.readTimeout = 20_000
		c.setRequestProperty("User-Agent", "ink music/${Keys.version}")
		c.setRequestProperty("Accept", "application/vnd.github+json")
		try {
			// An error status throws from inputStream, which callers treat as no answer.
			return c.inputStream.bufferedReader().use { it.readText() }
		} finally {
			c.disconnect()
		}
	}

	/** of a file, to compare with what was published **/
	private fun sha256(f: File): String {
		val d = MessageDigest.getInstance("SHA-256")
		f.inputStream().use { i ->
			val b = ByteArray(1 shl 16)
			while (true) { val n = i.read(b) ; if (n < 0) break ; d.update(b, 0, n) }
		}
		// Two lowercase hex digits per byte, 64 characters in all.
		return d.digest().joinToString("") { "%02x".format(it) }
	}

	/** whether a is newer than b: component by component, so 0.1.10 is
		newer than 0.1.9. **/
	internal fun newer(a: String, b: String): Boolean {
		// Each part counts by its leading digits, so 1.2.0-beta gives 1, 2, 0, and a part with no
		// digits is 0.
		val x = a.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
		val y = b.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }

		// The shorter list counts as zeros, so 1.2 and 1.2.0 are equal.
		for (i in 0 until maxOf(x.size, y.size)) {
			val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
			if (d != 0) return d > 0
		}

		// Equal versions are not newer.
		return false
	}

	/** quotes one argument for PowerShell. **/
	private fun psQuote(s: String) = "'" + s.replace("'", "''") + "'"

	/* the last look and any version put aside */
	private val file = File(Home.dir, "update.json")

	/** what a check asked for now has to say, null when nothing. **/
	val said = MutableStateFlow<String?>(null)

	/**
	 * Where linux reopens the app once the package manager reports the new version, instead of
	 * going through self.
	 */
	private const val LINUX_APP = "/opt/ink-music/bin/ink music"
}
