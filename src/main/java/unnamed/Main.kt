/*
 * Runs a release step: it reads a release description and settings, moves the Jira tickets the
 * description links to, creates a Jira release ticket through the REST API and writes the results
 * into the cache directory. main checks its arguments, fills the top-level config variables from
 * jira_magic_config.json, then runs in a fixed order: ticket migration, optional jar plugins whose
 * output is put in front of the description, conversion of Markdown to Jira markup, fix version
 * lookup, ticket creation with curl, linking of earlier release tickets and per-project version
 * metadata. The top-level variables are global state that main sets once; the lateinit ones throw
 * if something reads them before main has set them, getResolvedTargetVersion included.
 */
package unnamed

import java.io.File
import kotlin.system.exitProcess
import model.Ticket
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import utils.findPreviousReleaseTickets
import utils.findReleaseId
import utils.findReleaseIdAndRelease
import utils.getVersionIssueCount
import utils.linkWith
import utils.migrateTicket
import utils.retrieveTickets
import utils.runCommand

/**
 * Set from the fourth, fifth and sixth arguments in main.
 */
lateinit var projectDir: File
lateinit var configDir: File
lateinit var cacheDir: File

// Configuration
lateinit var jiraRegex: Regex
/**
 * Captures the digits after a space and '#'. Because the space is required, "#12" at the very
 * start of the text or right after a "\n" escape is not matched.
 */
val gitHubRegex = Regex(" #([0-9]{1,5})")

/**
 * Kept whole for the summary, the footer link and the metadata lookup, but cut at the first dash
 * for the fix version.
 */
var version = ""
/**
 * Handed unchanged to curl as its --user value.
 */
var token = ""

/**
 * True when a non-empty seventh argument is given. In this file it only skips the POST that
 * creates the ticket; ticket migration and the version lookups still run.
 */
var demo = false

lateinit var configJiraInstance: String
lateinit var configTitle: String
lateinit var configDescriptionPlaceholder: String
lateinit var configReleaseBaseUrl: String
lateinit var configReleaseAssignee: String
lateinit var configReleaseProject: String
lateinit var configAssociatedProjects: Array<String>
var configFallbackNextVersion = false
/**
 * Joined to versionBase, e.g. "android_next", and tried when the resolved target version is not
 * found in Jira.
 */
var configFallbackNextVersionName = "next"
lateinit var configVersionBase: String
lateinit var configPrBaseUrl: String
var configPluginDirectory = ""
/**
 * When false, only the tickets found in the description keep their status; the new release ticket
 * is still moved to "qa".
 */
var configMigrateTickets = true
/**
 * Each key is copied into the release ticket's "fields", replacing a built-in field of the same
 * name.
 */
lateinit var configCustomReleaseFields : JSONObject

/**
 * Example: versionBase "android_" and version "1.2.3-rc1" give "android_1.2.3".
 */
fun getResolvedTargetVersion(): String =
    "${configVersionBase}${version.substringBefore("-")}"


fun main(args: Array<String>) {

    // The seventh argument is optional and only sets demo mode.
    if (args.size < 6) {
        println("Requires the version, token, description, projectsDir and configsDir to be passed in")
        exitProcess(1)
    }

    version = args[0]
    token = args[1]
    var description = args[2]


    projectDir = File(args[3])
    if (!projectDir.exists()) {
        println("Provided projectDir does not exist. ${projectDir.absolutePath}")
        exitProcess(1)
    }

    configDir = File(args[4])
    if (!configDir.exists()) {
        println("Provided configDir does not exist. ${configDir.absolutePath}")
        exitProcess(1)
    }

    // mkdirs runs first, so a missing cache directory is created, and the check fails only if
    // creating it failed.
    cacheDir = File(args[5]).apply { mkdirs() }
    if (!cacheDir.exists()) {
        println("Provided cacheDir does not exist. ${cacheDir.absolutePath}")
        exitProcess(1)
    }

    demo = args.size > 6 && args[6].isNotEmpty()

    println("Project directory: ${projectDir.absolutePath}")
    println("Config directory: ${configDir.absolutePath}")
    println("Cache directory: ${cacheDir.absolutePath}")


    // Config
    val configFile = File(configDir, "jira_magic_config.json")
    if (!configFile.exists()) {
        println("Requires a configuration file `jira_magic_config.json`")
        println("""
            {
                "jiraInstance": "https://org.atlassian.net/",
                "title": "[A] Test ",
                "descriptionPlaceholder": "## 🚀 Features\n\n- Equal to previous tag\n\n## 🐛 Fixes\n\n- /",
                "releaseBaseUrl": "https://github.com/org/repo/releases/tag/",
                "releaseAssignee": "123456:123e786f-abc1-abc1-abc1-12345677",
                "releaseProject": "PROJ",
                "associatedProjects": ["PROJ", "PROJ2"],
                "fallbackNextVersion": false,
                "fallbackNextVersionName": "next",
                "versionBase": "android_",
                "prBaseUrl": "https://github.com/org/repo/pull/",
                "pluginDirectory": "plugins/",
            }
        """.trimIndent())

        exitProcess(1)
    }

    println("Loading Config")
    val config = JSONObject(configFile.readText())

    // optString with a null default gives null only when the key is absent, and because
    // exitMissing returns Nothing, the elvis ends the program instead of assigning.
    configJiraInstance = config.optString("jiraInstance", null) ?: exitMissing("jiraInstance")
    configTitle = config.optString("title", null) ?: exitMissing("title")
    configDescriptionPlaceholder = config.optString("descriptionPlaceholder", null) ?: exitMissing("descriptionPlaceholder")
    configReleaseBaseUrl = config.optString("releaseBaseUrl", null) ?: exitMissing("releaseBaseUrl")
    configReleaseAssignee = config.optString("releaseAssignee", null) ?: exitMissing("releaseAssignee")
    configReleaseProject = config.optString("releaseProject", null) ?: exitMissing("releaseProject")
    // Non-string entries are dropped; a missing key or a value that is not an array falls back to
    // the release project alone.
    configAssociatedProjects = (config.opt("associatedProjects") as? JSONArray)?.mapNotNull { it as? String }?.toTypedArray() ?: arrayOf(configReleaseProject)
    configFallbackNextVersion = config.optBoolean("fallbackNextVersion", configFallbackNextVersion)
    configFallbackNextVersionName = config.optString("fallbackNextVersionName", configFallbackNextVersionName)
    configVersionBase = config.optString("versionBase", null) ?: exitMissing("versionBase")
    configPrBaseUrl = config.optString("prBaseUrl", null) ?: exitMissing("prBaseUrl")
    configPluginDirectory = config.optString("pluginDirectory", configPluginDirectory)

    configMigrateTickets = config.optBoolean("migrateTickets",  configMigrateTickets)

    // This default is used when the key is absent or is not a JSON object.
    configCustomReleaseFields = config.opt("customReleaseFields") as? JSONObject ?: JSONObject("""{"customfield_10904": [ { "value": "Android" } ], "customfield_10935": [ "YES" ]}""")


    println("Config:")
    println("-- jiraInstance: $configJiraInstance")
    println("-- title: $configTitle")
    println("-- releaseBaseUrl: $configReleaseBaseUrl")
    println("-- releaseAssignee: $configReleaseAssignee")
    println("-- releaseProject: $configReleaseProject")
    println("-- associatedProjects: ${configAssociatedProjects.joinToString(",")}")
    println("-- fallbackNextVersion: $configFallbackNextVersion")
    println("-- fallbackNextVersionName: $configFallbackNextVersionName")
    println("-- versionBase: $configVersionBase")
    println("-- version: $version")
    println("-- resolvedTargetVersion: ${getResolvedTargetVersion()}")
    println("-- prBaseUrl: $configPrBaseUrl")
    println("-- pluginDirectory: $configPluginDirectory")
    println()

    println("Doing jira migration for: $version")

    // The instance text becomes part of the pattern. Group 2 is the key: three or four letters, a
    // dash and up to five digits. For ".../browse/PROJ-123", group 2 is "PROJ-123", and the lazy
    // group takes the shortest stretch before it.
    jiraRegex = Regex("${configJiraInstance}(.+?)([a-zA-Z]{3,4}-[0-9]{1,5})")


    if (demo) {
        println("-- Demo mode")
        if (description == "demo") {
            description = File(configDir, "demo.txt").readText().trimIndent()
        }
    }

    // Cleared up front so that a run which creates no ticket does not leave the previous run's
    // release.txt behind.
    File(cacheDir, "release.txt").delete()
    File(cacheDir, "releaseMetaData.json").delete()

    val ticketsMatches = jiraRegex.findAll(description)

    // A set, so a ticket linked more than once is looked up and migrated once.
    val findTickets = mutableSetOf<String>()
    ticketsMatches.forEach {
        findTickets += it.groupValues[2]
    }

    println("Retrieve ticket information")
    retrieveTickets(jiraTickets = LinkedHashSet(findTickets)).apply {

        if(!configMigrateTickets) {
            println("Migration of tickets disabled")
        }
        println("This release contains:")
        forEach {
            println("- Ticket: ${it.ticket}, ${it.status}, ${it.requiresQA}")
            // The status is compared ignoring case. A requiresQA of null is not false, so that
            // ticket goes to "qa".
            if(configMigrateTickets && (it.status?.equals("Code Review", true) == true || it.status?.equals("Waiting for deployment", true) == true)) {
                if(it.requiresQA == false) {
                    it.ticket.migrateTicket("done")
                } else {
                    it.ticket.migrateTicket("qa")
                }
            }
        }
    }

    println("Find and execute plugins")
    // A blank pluginDirectory skips plugins, and pluginOut is then empty.
    val pluginOut = if(configPluginDirectory.isBlank()) "" else {

        val pluginDirectory = File(projectDir, configPluginDirectory)
        println("- Looking in directory: ${pluginDirectory.absolutePath}")
        // Removed before any plugin runs, so the existence check below only sees a file written
        // during this run.
        val outFile = File(cacheDir, "pluginOut.txt").also { if(it.exists()) it.delete() }

        // The first plugin that writes an output file wins
        val pluginOut: String? = pluginDirectory.listFiles()?.filter {
            it.name.endsWith(".jar")
        }?.firstNotNullOfOrNull { pluginFile ->
            println("-- Loaded: ${pluginFile.name}")
            // The jar name without ".jar" is used as the main class; the plugin gets the project
            // path and the output file path, and its command output is printed.
            runCommand(listOf(
                "java",
                "-cp",
                pluginFile.absolutePath,
                pluginFile.nameWithoutExtension,
                projectDir.absolutePath,
                outFile.absolutePath
            )).also {
                println(it)
            }

            // A jar that writes nothing gives null, so the next jar is tried. No jars, or a
            // missing directory, gives "".
            if(outFile.exists()) {
                outFile.readText()
            } else null
        }

        pluginOut ?: ""
    }

    println("Create release ticket")
    // The marker is replaced while it is still Markdown, so the placeholder is converted with it.
    if(description.indexOf("- No changes") >= 0) {
        description = description.replace("- No changes", configDescriptionPlaceholder)
    }

    // The plugin output goes first. JSONObject.quote escapes newlines, quotes and backslashes so
    // the text can sit inside a JSON string. Longer markers are replaced before shorter ones, so
    // "### " is handled before "## " and "  - " before "- " can match inside them.
    val escapedDescription = JSONObject.quote(pluginOut + description + "\n\n\n    ## Release\n    \n    * $configReleaseBaseUrl$version"
        ).removeSurrounding("\"")
        .replace("<br />", "\\n")
        .replace("#### ", "h4. ")
        .replace("### ", "h3. ")
        .replace("## ", "h2. ")
        .replace("# ", "h1. ")
        .replace("  - ", "** ")
        .replace("- ", "* ")


    findTickets.clear()
    // This second pass runs over the converted text and collects the whole matched URL, instance
    // through key and trimmed, because that URL is what gets wrapped below.
    jiraRegex.findAll(escapedDescription.replace("\\n", " ")).forEach {
        findTickets += it.value.trim()
    }

    var finalDescription = escapedDescription
    findTickets.forEach {
        // Wraps each full ticket URL in Jira smart-link markup as [url|url|smart-link]; a URL
        // followed by a digit is a longer key's, so APP-1 leaves APP-12 alone.
        finalDescription = finalDescription.replace(Regex(Regex.escape(it) + "(?![0-9])"), Regex.escapeReplacement("[${it}|${it}|smart-link]"))
    }

    val pullRequests = mutableSetOf<String>()
    // Collected as a set, so each number is replaced once.
    gitHubRegex.findAll(finalDescription).forEach {
        pullRequests += it.groupValues[1]
    }


    // Only a prefix is inserted. With PRs 4 and 42, replacing " #4" also turns " #42" into "
    // <prBaseUrl>42", which is the wanted result.
    pullRequests.forEach { pr ->
        finalDescription = finalDescription.replace(" #$pr", " $configPrBaseUrl${pr}")
    }

    // Built from versionBase even when fallbackNextVersion is false.
    val fallback = "${configVersionBase}${configFallbackNextVersionName}"

    var fixVersionsJson = ""
    // The resolved version is tried first, then the fallback. If neither exists in the release
    // project, fixVersions is left out and no earlier tickets are linked.
    val previousReleaseTickets = if (getResolvedTargetVersion().findReleaseId(configReleaseProject) != null) {
        println("-- Fix version exists in jira ($configReleaseProject) - ${getResolvedTargetVersion()}")

        // The trailing comma lets this line sit right before "summary"; when it stays empty the
        // JSON is still valid.
        fixVersionsJson = """
                "fixVersions": [ { "name": ${JSONObject.quote(getResolvedTargetVersion())} } ],
            """.trimIndent()

        getResolvedTargetVersion().findPreviousReleaseTickets(configReleaseProject)
    } else if(fallback.findReleaseId(configReleaseProject) != null) {
        println("-- Fallback version exists in jira ($configReleaseProject) - $fallback")

        fixVersionsJson = """
                "fixVersions": [ { "name": ${JSONObject.quote(fallback)} } ],
            """.trimIndent()

        fallback.findPreviousReleaseTickets(configReleaseProject)
    } else {
        println("-- The fix version could not be found '${getResolvedTargetVersion()}' (${configReleaseProject}), can't assign version, nor migrate release ticket, or finish release version.")
        listOf()
    }

    // finalDescription is already escaped with its quotes stripped, so it is wrapped in quotes
    // here with four spaces of padding on each side.
    val releaseTicketJson =
    """
        {
            "fields": {
                "project":{ "key": "$configReleaseProject" },
                $fixVersionsJson
                "summary": ${JSONObject.quote("$configTitle $version")},
                "description": "    $finalDescription    ",
                "issuetype": {"name": "Task" },
                "assignee": {
                  "id": "$configReleaseAssignee"
                },
                "labels": [ "Release" ]
            }
        }
    """.trimIndent()


    val release = JSONObject(releaseTicketJson)
    val fieldsData = release.get("fields")
    if(fieldsData is JSONObject) {

        configCustomReleaseFields.keySet().forEach {
            fieldsData.put(it, configCustomReleaseFields.get(it))
        }
    } else {
        throw JSONException("JSONObject[${JSONObject.quote("fields")}] is not a ${JSONObject::class.java.simpleName}.")
    }

    // The body is written to a file and passed to curl as @path. The file is written in demo mode
    // too.
    val jiraData = File(cacheDir, "jira_data.json")
    jiraData.writeText(release.toString())

    var releaseTicket: String? = null
    if (demo) {
        println("-- Skipping the creation of the release ticket")
    } else {
        releaseTicket = runCommand(
            listOf(
                "curl",
                "-sS",
                "-X",
                "POST",
                "--user",
                token,
                "-H",
                "Content-Type: application/json",
                "--data",
                "@${jiraData.absolutePath}",
                "${configJiraInstance}rest/api/2/issue/"
            )
        )?.trim()

        // A null or empty reply (curl failed) is parsed as "{}" and so has no key. A reply that is
        // not JSON throws here.
        val jiraResponse = JSONObject(releaseTicket?.ifBlank { null } ?: "{}")
        val ticketKey = jiraResponse.optString("key", "")
        // With no key, the raw reply is printed and releaseTicket becomes null, so release.txt and
        // the linking below are skipped.
        releaseTicket = if(ticketKey.isNullOrEmpty()) {
            println(releaseTicket)
            null
        } else {
            println("- Assigning release ticket to 'qa': ${configJiraInstance}browse/$ticketKey")
            ticketKey.migrateTicket(status = "qa")
            ticketKey
        }
    }

    if (!releaseTicket.isNullOrBlank()) {
        File(cacheDir, "release.txt").writeText(releaseTicket)
    }

    // Linking needs both earlier tickets and a created ticket, so it never runs in demo mode.
    if(previousReleaseTickets.isNotEmpty() && !releaseTicket.isNullOrBlank()) {
        println("Associate previous release tickets")
        previousReleaseTickets.forEach {
            it.linkWith(releaseTicket)
        }
    }


    println("Update release versions")

    val releaseMetaData = JSONObject()
    configAssociatedProjects.forEach {
        val projectData = JSONObject()
        // Uses the full version, e.g. "android_1.2.3-rc1", not the dash-cut one used for
        // fixVersions. Projects without an id are left out.
        val id = "${configVersionBase}${version}".findReleaseIdAndRelease(it)
        if (id != null) {
            projectData.put("id", id)
            projectData.put("issueCount", getVersionIssueCount(id))
            releaseMetaData.put(it, projectData)
        }
    }

    val metaData = File(cacheDir, "releaseMetaData.json")
    // Always written, as "{}" when no project returned an id.
    metaData.writeText(releaseMetaData.toString(0))
}

/**
 * The Nothing return type lets it stand on the right of an elvis when assigning lateinit config
 * strings.
 */
private fun exitMissing(str: String): Nothing {
    println("Requires a configuration field `$str`")
    exitProcess(1)
}
