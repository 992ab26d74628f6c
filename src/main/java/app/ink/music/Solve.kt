/*
 * Runs the part of YouTube's player script that turns a ciphered signature and the "n" value into
 * the ones its servers take, in a JavaScript runtime found on this machine (deno, node or bun).
 * The two functions are found by name in the script, handed out of it, and called; any failure
 * gives null. No poToken is made here: that takes Google's attestation run in a browser page.
 */
package app.ink.music

import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object Solve : TubeJs {
    /** The runtime to solve with, or null when none is installed. */
    val runtime: String? by lazy {
        val path = System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() }
        listOf("deno", "node", "bun").firstNotNullOfOrNull { name ->
            path.map { File(it, name) }.firstOrNull { it.canExecute() }?.path
        }
    }

    private val SIG = listOf(
        Regex("""\b([a-zA-Z0-9_$]{2,})\s*=\s*function\(\s*([a-zA-Z0-9_$])\s*\)\s*\{\s*\2\s*=\s*\2\.split\(\s*""\s*\)"""),
        Regex("""([a-zA-Z0-9_$]+)&&\(\1=([a-zA-Z0-9_$]{2,})\(decodeURIComponent\(\1\)\)"""),
    )

    private val N = listOf(
        Regex("""\.get\("n"\)\)&&\(([a-zA-Z0-9_$]+)=([a-zA-Z0-9_$]+)(?:\[(\d+)\])?\(\1\)"""),
        Regex("""[;\n]([a-zA-Z0-9_$]+)=function\(([a-zA-Z0-9_$]+)\)\{var [a-zA-Z0-9_$]+=\2\.split\(""\)"""),
    )

    /** The name of a function the script defines, as an expression: "Xy" or "Xy[0]". */
    private fun sigName(code: String): String? = SIG.firstNotNullOfOrNull { r ->
        r.find(code)?.let { m -> if (m.groupValues.size > 2 && r === SIG[1]) m.groupValues[2] else m.groupValues[1] }
    }

    private fun nName(code: String): String? {
        N[0].find(code)?.let { m -> return m.groupValues[2] + (m.groupValues[3].takeIf { it.isNotEmpty() }?.let { "[$it]" } ?: "") }
        return N[1].find(code)?.groupValues?.get(1)
    }

    override fun solve(playerUrl: String, playerCode: String, sig: String?, n: String?): Pair<String?, String?>? = runCatching {
        val exe = runtime ?: return null
        val s = if (sig != null) sigName(playerCode) ?: return null else null
        val nf = if (n != null) nName(playerCode) else null
        val end = playerCode.lastIndexOf("})(_yt_player);")
        if (end < 0) return null
        // the functions live inside the script's closure: hand them out before it closes
        val out = "globalThis.__inkSig=" + (s?.let { "typeof $it==='function'?$it:null" } ?: "null") +
            ";globalThis.__inkN=" + (nf?.let { "typeof ${it.substringBefore('[')}!=='undefined'?$it:null" } ?: "null") + ";"
        val script = "var window=globalThis,self=globalThis,document={},navigator={userAgent:''}," +
            "location={hostname:'www.youtube.com',href:'https://www.youtube.com/',protocol:'https:'};\n" +
            playerCode.substring(0, end) + ";" + out + playerCode.substring(end) + "\n" +
            "const r={};" +
            "if(${JSONObject.quote(sig ?: "")}&&globalThis.__inkSig)r.sig=globalThis.__inkSig(${JSONObject.quote(sig ?: "")});" +
            "if(${JSONObject.quote(n ?: "")}&&globalThis.__inkN)r.n=globalThis.__inkN(${JSONObject.quote(n ?: "")});" +
            "console.log(JSON.stringify(r));\n"
        val file = File.createTempFile("ink-solve", ".js")
        try {
            file.writeText(script)
            val cmd = if (exe.endsWith("deno")) listOf(exe, "run", "--quiet", file.path) else listOf(exe, file.path)
            val p = ProcessBuilder(cmd).redirectErrorStream(false).start()
            if (!p.waitFor(20, TimeUnit.SECONDS)) { p.destroyForcibly(); return null }
            val said = p.inputStream.bufferedReader().readText().lines().lastOrNull { it.startsWith("{") } ?: return null
            val o = JSONObject(said)
            // an n that comes back as its input with a marker means the function refused it
            val solvedN = o.optString("n").takeIf { it.isNotEmpty() && !it.startsWith("enhanced_except_") }
            (o.optString("sig").ifEmpty { null } to solvedN).takeIf { it.first != null || it.second != null }
        } finally { file.delete() }
    }.getOrNull()

    override fun poToken(id: String): String? = null
}
