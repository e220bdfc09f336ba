package unnamed

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import javax.tools.ToolProvider
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.JiraStandin

class MainTest {
    @TempDir lateinit var dir: File
    /**
     * The relative paths resolve against the working directory, so the tests must run from the
     * folder that holds stubs/.
     */
    private val standin = JiraStandin(JSONObject(File("stubs/jira-seed.json").readText()))
    private lateinit var instance: String
    /**
     * The folder is created on every access; mkdirs does nothing when it already exists.
     */
    private val projectDir get() = File(dir, "project").apply { mkdirs() }
    private val configDir get() = File(dir, "config").apply { mkdirs() }
    /**
     * This folder is deliberately not created, because the first test checks that the program's
     * start creates it.
     */
    private val cacheDir get() = File(dir, "cache")

    @BeforeEach fun start() { instance = "http://127.0.0.1:${standin.start(0)}/" }
    @AfterEach fun stop() = standin.stop()

    private fun url(key: String) = "${instance}browse/$key"
    private fun status(key: String) = standin.issues.getValue(key).getJSONObject("status").getString("name")
    private fun released(project: String) = standin.projects.getJSONArray(project).getJSONObject(0).getBoolean("released")
    private fun cache(name: String) = File(cacheDir, name)
    /**
     * Reads the fields of the issue body the run left in jira_data.json, which is the release
     * ticket it prepared; demo runs write this file too.
     */
    private fun jiraData() = JSONObject(cache("jira_data.json").readText()).getJSONObject("fields")

    /** Writes stubs/config pointed at the stand-in, with [changes] made to its config. */
    private fun writeConfig(changes: JSONObject.() -> Unit = {}) {
        val config = JSONObject(File("stubs/config/jira_magic_config.json").readText()).put("jiraInstance", instance)
        File(configDir, "jira_magic_config.json").writeText(config.apply(changes).toString())
        File(configDir, "demo.txt").writeText(File("stubs/config/demo.txt").readText().replace("http://127.0.0.1:8089/", instance))
    }

    /** Runs main() in this JVM and returns what it printed. */
    private fun run(description: String, version: String = "1.2.3", demo: String = "", changes: JSONObject.() -> Unit = {}): String {
        writeConfig(changes)
        // main() runs once a process: the optional keys' defaults are the globals' first values.
        configMigrateTickets = true
        configPluginDirectory = ""
        configFallbackNextVersionName = "next"
        val out = ByteArrayOutputStream()
        val console = System.out
        // Autoflush makes everything main() prints land in the buffer, and the finally block
        // restores the console even when main() throws.
        System.setOut(PrintStream(out, true))
        try {
            main(arrayOf(version, "user:token", description, projectDir.path, configDir.path, cacheDir.path, demo))
        } finally {
            System.setOut(console)
        }
        return out.toString()
    }

    /** Runs the start in a child JVM, for the checks that end the process; returns its exit code and output. */
    private fun exit(vararg args: String): Pair<Int, String> {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Starting the same java binary with this JVM's class path runs the compiled MainKt. The
        // checks that call for this end the process with code 1, which would otherwise end the
        // test run.
        val process = ProcessBuilder(listOf(java, "-cp", System.getProperty("java.class.path"), "unnamed.MainKt") + args)
            .redirectErrorStream(true).start()
        // Standard error is merged into standard output, and the whole output is read before
        // waitFor, so the child cannot stall on a full pipe.
        val out = process.inputStream.bufferedReader().readText()
        return process.waitFor() to out
    }

    @Test fun `start checks its arguments and folders and creates the cache folder`() {
        // With only one argument the program prints its usage line and exits with code 1.
        assertEquals(1 to "Requires the version, token, description, projectsDir and configsDir to be passed in\n", exit("1.2.3"))
        val missing = File(dir, "missing").path
        exit("1.2.3", "u:t", "", missing, dir.path, cacheDir.path).let { (code, out) ->
            assertEquals(1, code)
            assertTrue("Provided projectDir does not exist. $missing" in out)
        }
        exit("1.2.3", "u:t", "", dir.path, missing, cacheDir.path).let { (code, out) ->
            assertEquals(1, code)
            assertTrue("Provided configDir does not exist. $missing" in out)
        }
        // None of the failed starts above has created the cache folder yet.
        assertFalse(cacheDir.exists())
        // Both folders exist but hold no config, so the run fails on configuration, after the
        // cache folder has already been made.
        assertEquals(1, exit("1.2.3", "u:t", "", dir.path, dir.path, cacheDir.path).first)
        assertTrue(cacheDir.isDirectory)
    }

    @Test fun `configuration needs its file and required keys and defaults the optional ones`() {
        exit("1.2.3", "u:t", "", dir.path, dir.path, cacheDir.path).let { (code, out) ->
            assertEquals(1, code)
            // The missing-config message includes a sample config, recognised here by its
            // versionBase entry.
            assertTrue("Requires a configuration file `jira_magic_config.json`" in out && "\"versionBase\": \"android_\"" in out)
        }
        writeConfig { remove("prBaseUrl") }
        exit("1.2.3", "u:t", "", dir.path, configDir.path, cacheDir.path).let { (code, out) ->
            assertEquals(1, code)
            assertTrue("Requires a configuration field `prBaseUrl`" in out)
        }
        // With associatedProjects removed, the printed defaults show it falling back to APP,
        // alongside the fallback version settings that run() reset.
        val out = run("", demo = "yes") { remove("associatedProjects") }
        assertTrue("-- associatedProjects: APP\n-- fallbackNextVersion: false\n-- fallbackNextVersionName: next\n" in out)
        assertEquals("Android", jiraData().getJSONArray("customfield_10904").getJSONObject(0).getString("value"))
    }

    @Test fun `each linked ticket is looked up once and one Jira does not know is dropped`() {
        val out = run("${url("APP-1")} ${url("APP-1")} ${url("APP-99")}", demo = "yes")
        // APP-1 is linked twice, yet exactly one ticket line is printed for it.
        assertEquals(1, Regex("- Ticket: APP-1, Code Review, true\n").findAll(out).count())
        assertTrue("- Failed to fetch information for: APP-99" in out)
        assertFalse("- Ticket: APP-99" in out)
        standin.stop()
        assertTrue("- Failed to fetch information for: APP-1 - \n" in run(url("APP-1")))
    }

    @Test fun `tickets in review move to done when QA reads NO, else to QA, unless migration is off`() {
        val keys = listOf("APP-1", "APP-2", "APP-3", "CORE-1", "CORE-2")
        val before = keys.map(::status)
        assertTrue("Migration of tickets disabled" in run(keys.joinToString(" ") { url(it) }) { put("migrateTickets", false) })
        // With migration off, every status stays as seeded.
        assertEquals(before, keys.map(::status))
        run(keys.joinToString(" ") { url(it) })
        // Each expected status follows from that issue's seeded status and fields in
        // stubs/jira-seed.json.
        assertEquals(listOf("Ready for QA", "Done", "Ready for QA", "Ready for QA", "In Progress"), keys.map(::status))
    }

    @Test fun `the first plugin that writes its out file goes in front of the description`() {
        val plugins = File(projectDir, "plugins").apply { mkdirs() }
        // The plugin folder is still empty, so the description starts with the text as passed,
        // after four spaces of indent.
        run("Changes", demo = "yes") { put("pluginDirectory", "plugins") }
        assertTrue(jiraData().getString("description").startsWith("    Changes"))

        val source = File(dir, "Notes.java")
        source.writeText("""public class Notes { public static void main(String[] a) throws Exception {
            java.nio.file.Files.writeString(java.nio.file.Path.of(a[1]), "From " + a[0]); } }""")
        // The system compiler exists only on a JDK, so this test needs one to build the plugin.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.path, source.path))
        // The jar has no manifest and keeps Notes.class at its root.
        JarOutputStream(File(plugins, "Notes.jar").outputStream()).use {
            it.putNextEntry(JarEntry("Notes.class"))
            it.write(File(dir, "Notes.class").readBytes())
        }
        run("Changes", demo = "yes") { put("pluginDirectory", "plugins") }
        // The plugin received the project folder's absolute path as its first argument and the out
        // file as its second. Its text is put before the description with nothing between them.
        assertTrue(jiraData().getString("description").startsWith("    From ${projectDir.absolutePath}Changes"))
    }

    @Test fun `the release ticket body is Jira markup with links, the release and the custom fields`() {
        val ticket = url("APP-1")
        run("# Notes\n## Features\n- Login $ticket #41 \"C:\\x\"\n  - Detail a#7<br />### Fixes\n#### Small", "1.2.3-rc1", "yes") {
            put("customReleaseFields", JSONObject().put("customfield_1", "x"))
            put("title", "[A] \"Release\"")
        }
        val fields = jiraData()
        // This shows the conversions: headings become h1. to h4., list items become * and **, the
        // ticket URL becomes a smart link, #41 becomes a pull request URL, and a#7 stays as it is.
        // The br tag ends the line, and the release section ends with a tag link for the full
        // version.
        assertEquals("    h1. Notes\nh2. Features\n* Login [$ticket|$ticket|smart-link] https://git.example.org/app/pull/41 \"C:\\x\"\n" +
            "** Detail a#7\nh3. Fixes\nh4. Small\n\n\n    h2. Release\n    \n    * https://git.example.org/app/releases/tag/1.2.3-rc1    ",
            fields.getString("description"))
        // The fix version drops the -rc1 suffix and carries the android_ prefix, while the summary
        // keeps the full version and the title's quotes.
        assertEquals("android_1.2.3", fields.getJSONArray("fixVersions").getJSONObject(0).getString("name"))
        assertEquals("[A] \"Release\" 1.2.3-rc1", fields.getString("summary"))
        assertEquals("x", fields.getString("customfield_1"))
        // Giving customReleaseFields removes the customfield_10904 value that a run without them
        // sends.
        assertFalse(fields.has("customfield_10904"))
        run("## Fixes\n- No changes", demo = "yes")
        // A notes body of only "- No changes" still yields a Features heading with "Equal to
        // previous tag".
        assertTrue(jiraData().getString("description").startsWith("    h2. Fixes\nh2. Features\n\n* Equal to previous tag\n"))
    }

    @Test fun `the fix version falls back to the next version name, else is left out`() {
        // A version list larger than the pipe buffer is read without a stall.
        repeat(3000) { standin.projects.getJSONArray("APP").put(JSONObject().put("id", "2$it").put("name", "android_0.$it").put("released", true)) }
        val start = System.currentTimeMillis()
        run("", "9.9.9", "yes")
        assertTrue(System.currentTimeMillis() - start < 30_000)
        // 9.9.9 is not a version of APP, so the fix version becomes versionBase plus the fallback
        // name "next".
        assertEquals("android_next", jiraData().getJSONArray("fixVersions").getJSONObject(0).getString("name"))
        run("", "9.9.9", "yes") { put("fallbackNextVersionName", "later") }
        // No version is named android_later, so no fix version is sent at all.
        assertNull(jiraData().optJSONArray("fixVersions"))
    }

    @Test fun `the release ticket is created and moved to QA, and a refused one writes no key`() {
        run("")
        // A live run stores the created ticket's key in release.txt. APP-5 is the next number
        // after the seeded APP issues.
        assertEquals("APP-5", cache("release.txt").readText())
        assertEquals("Ready for QA", status("APP-5"))
        assertEquals("[A] Release 1.2.3", standin.issues.getValue("APP-5").getString("summary"))
        val out = run("") { put("customReleaseFields", JSONObject().put("project", JSONObject().put("key", "NOPE"))) }
        assertTrue("{\"errors\":{\"project\":" in out)
        assertFalse(cache("release.txt").exists())
    }

    @Test fun `earlier release tickets of the fix version are linked with the new one`() {
        run("")
        val link = standin.issues.getValue("APP-4").getJSONArray("issuelinks").getJSONObject(0)
        assertEquals("Relates", link.getJSONObject("type").getString("name"))
        // APP-4 is the earlier release ticket. It now carries a Relates link whose inward issue is
        // the new APP-5.
        assertEquals("APP-5", link.getJSONObject("inwardIssue").getString("key"))
        // A version name with a space is quoted in the search.
        val beta = JSONObject().put("id", "10009").put("name", "android_2.0 beta").put("released", false)
        standin.projects.getJSONArray("APP").put(beta)
        standin.issues.getValue("APP-4").getJSONArray("fixVersions").put(beta)
        run("", "2.0 beta")
        assertEquals("APP-6", standin.issues.getValue("APP-4").getJSONArray("issuelinks").getJSONObject(1).getJSONObject("inwardIssue").getString("key"))
    }

    @Test fun `the whole version is released in each associated project that has it`() {
        run("")
        assertTrue(released("APP") && released("CORE"))
        val meta = JSONObject(cache("releaseMetaData.json").readText())
        assertEquals("10003", meta.getJSONObject("CORE").getString("id"))
        assertEquals(4, meta.getJSONObject("APP").getJSONObject("issueCount").getInt("issuesUnresolvedCount"))
        // 1.2.3-rc1 matches no version in either project, so nothing is released and the metadata
        // file holds an empty object.
        val out = run("", "1.2.3-rc1") { put("associatedProjects", listOf("NOPE", "CORE")) }
        assertTrue("-- Couldn't find id for release (NOPE) - android_1.2.3-rc1" in out)
        assertTrue("-- Couldn't find id for release (CORE) - android_1.2.3-rc1" in out)
        assertEquals("{}", cache("releaseMetaData.json").readText())
    }

    @Test fun `demo mode reads demo_txt and changes nothing on Jira`() {
        val out = run("demo", demo = "yes")
        // In demo mode the tickets come from demo.txt, and APP-2 is reported without being moved.
        assertTrue("- Ticket: APP-2, Code Review, false" in out)
        assertEquals("Code Review", status("APP-2"))
        assertTrue(cache("transition.json").exists() && cache("jira_data.json").exists())
        assertFalse("APP-5" in standin.issues || cache("release.txt").exists())
        assertTrue(standin.issues.getValue("APP-4").optJSONArray("issuelinks") == null && !released("APP"))
        // Demo mode still writes its cache files and reads version metadata, but it creates,
        // moves, links and releases nothing.
        assertEquals("10001", JSONObject(cache("releaseMetaData.json").readText()).getJSONObject("APP").getString("id"))
    }
}
