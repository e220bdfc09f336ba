/*
 * Talks to the Jira REST API by running curl through runCommand, with token as the --user
 * credential and unnamed.configJiraInstance as the URL prefix. Replies are parsed with org.json,
 * and a null or blank reply is replaced by empty JSON, so failed calls become printed messages and
 * null or empty results rather than exceptions. retrieveTickets and findPreviousReleaseTickets
 * both build Ticket values through convertToTicket. findReleaseIdAndRelease looks up the id
 * through findReleaseId before releasing. When demo is set, the transition and version-release
 * writes are skipped, but linkWith still posts.
 */
package utils

import java.io.File
import java.util.Objects
import java.util.stream.Collectors
import model.Ticket
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import unnamed.cacheDir
import unnamed.demo
import unnamed.token

/**
 * Sends one GET per key from a parallel stream. Keys whose reply has no fields object are printed
 * and dropped, so the list can be shorter than the set.
 */
fun retrieveTickets(jiraTickets: LinkedHashSet<String>): List<Ticket> {
    return jiraTickets.parallelStream()
        .map { ticket ->
            val out = runCommand(
                listOf(
                    "curl", "-sS", "-X", "GET", "--user",
                    token, "-H", "Content-Type: application/json",
                    "${unnamed.configJiraInstance}rest/api/3/issue/${ticket}"
                )
            )
            // A null or empty command result (curl failed) parses as an empty object and takes the
            // failure path below.
            val fields = JSONObject(out?.ifBlank { null } ?: "{}").opt("fields") as? JSONObject
            if (fields == null) {
                println("- Failed to fetch information for: $ticket - $out")
            }
            // The fields object normally carries no key entry, so convertToTicket falls back to
            // the requested key.
            fields?.let{ convertToTicket(ticket, it) }
        }.filter { Objects.nonNull(it) }
        .collect(Collectors.toList()) as List<Ticket>
}

/**
 * The receiver is an issue key. Lists the issue's available transitions, picks the id of the first
 * one whose target status name contains status ignoring case, and posts it. For example, "review"
 * matches a target named "In Review".
 */
fun String.migrateTicket(status: String) {
    val out = runCommand(
        listOf(
            "curl", "-sS", "-X", "GET", "--user",
            token, "-H", "Content-Type: application/json",
            "${unnamed.configJiraInstance}rest/api/3/issue/${this}/transitions"
        )
    )?.ifBlank { null } ?: "{}"
    val jsonObject = JSONObject(out)
    // First transition whose target status name contains the requested status
    val transitionId = (jsonObject.opt("transitions") as? JSONArray)?.let { arr ->
        (0 until arr.length())
            .mapNotNull { arr.opt(it) as? JSONObject }
            .filter { item -> ((item.opt("to") as? JSONObject)?.optString("name", "")?.indexOf(status, ignoreCase = true) ?: -1) >= 0 }
            .map { it.optString("id", "") }
            .firstOrNull()
    }

    // Reached when the reply has no transitions array or no entry matches, and nothing is written.
    if (transitionId == null) {
        println("-- Couldn't find transition for $this")
        return
    }

    val data = """
        {
            "transition": {
                "id": "$transitionId"
            }
        }
    """.trimIndent()
    // Every call writes this same file name in cacheDir and overwrites it, and curl reads the body
    // from it through the @path form.
    val file = File(cacheDir, "transition.json")
    file.writeText(data)

    if (demo) {
        println("-- Skipping the transition for this ticket")
    } else {
        val finalOut = runCommand(
            listOf(
                "curl", "-sS", "-X", "POST", "--user",
                token, "-H", "Content-Type: application/json",
                "--data", "@" + file.absolutePath,
                "${unnamed.configJiraInstance}rest/api/3/issue/${this}/transitions"
            )
        )
        // An empty or null reply is reported as success, and any other reply body is printed as an
        // error.
        if (finalOut.isNullOrEmpty()) {
            println("-- Transitioned ticket into: $status")
        } else {
            println("-- ERROR: $finalOut")
        }
    }
}


/**
 * The receiver is a version name, compared by exact, case-sensitive equality. Returns the first
 * match's id ("" if it has none), or null when no version matches.
 */
fun String.findReleaseId(project: String): String? {
    val output = runCommand(
        listOf(
            "curl", "-sS", "-X", "GET", "--user",
            token, "-H", "Content-Type: application/json",
            "${unnamed.configJiraInstance}rest/api/3/project/${project}/versions"
        )
    )?.ifBlank { null } ?: "[]"

    // A project Jira does not know answers with an error object, which has no versions.
    val jsonArr = JSONTokener(output).nextValue() as? JSONArray ?: JSONArray()
    for (i in 0 until jsonArr.length()) {
        val item = jsonArr.opt(i) as? JSONObject ?: continue
        val name = item.optString("name", "")
        if (name == this) {
            return item.optString("id", "")
        }
    }
    return null
}

/**
 * Returns the reply object unread, or an empty object when nothing came back.
 */
fun getVersionIssueCount(versionId: String): JSONObject {
    val out = runCommand(
        listOf(
            "curl", "-sS", "-X", "GET", "--user",
            token, "-H", "Content-Type: application/json",
            "${unnamed.configJiraInstance}rest/api/3/version/${versionId}/unresolvedIssueCount"
        )
    )?.ifBlank { null } ?: "{}"
    return JSONObject(out)
}

/**
 * Releases the version only when its id was found. The id is returned even when demo skips the
 * release.
 */
fun String.findReleaseIdAndRelease(project: String): String? {
    val releaseId = findReleaseId(project)
    if (releaseId == null) {
        println("-- Couldn't find id for release (${project}) - ${this}")
    } else {
        println("- ${project} Release: ${unnamed.configJiraInstance}projects/${project}/versions/${releaseId}")

        if (demo) {
            println("-- Skipping releasing the version on jira")
        } else {
            val out = runCommand(
                listOf(
                    "curl", "-sS", "-X", "PUT", "--user",
                    token, "-H", "Content-Type: application/json",
                    "--data", "{\"released\": true}",
                    "${unnamed.configJiraInstance}rest/api/3/version/${releaseId}"
                )
            )
            // Trimming lets a whitespace-only reply count as success.
            val finalOut = out?.trim()
            if (finalOut.isNullOrEmpty()) {
                println("-- Released the version on jira (${project}) - ${this}")
            } else {
                println("-- ERROR (${project}) - ${this}: $finalOut")
            }
        }
    }

    return releaseId
}

fun String.findPreviousReleaseTickets(project: String): ArrayList<Ticket> {
    // The receiver is the fixVersion name. Backslashes are escaped before quotes so that the added
    // backslashes are not doubled, and JSONObject.quote then escapes the whole JQL for the JSON
    // body. For example, 1.2"b becomes fixVersion = "1.2\"b". maxResults caps the reply at 12
    // issues.
    val out = runCommand(
        listOf(
            "curl", "-sS", "-X", "POST", "--user",
            token, "-H", "Content-Type: application/json",
            "--data", "{\"jql\":${JSONObject.quote("project = ${project} AND fixVersion = \"${this.replace("\\", "\\\\").replace("\"", "\\\"")}\" AND labels = Release")},\"startAt\":0,\"maxResults\":12,\"fields\":[\"status\",\"key\"]}",
            "${unnamed.configJiraInstance}rest/api/2/search"
        )
    )?.ifBlank { null } ?: "{}"
    val jsonReleaseTickets = JSONObject(out)
    // total counts every match and can exceed the 12 issues returned.
    val total = jsonReleaseTickets.optInt("total", 0)
    println("-- Found ${total} matching release tickets to associate")

    val ticketsToAssociate = ArrayList<Ticket>()
    (jsonReleaseTickets.opt("issues") as? JSONArray)?.let { issues ->
        for (i in 0..issues.length() - 1) {
            // getJSONObject throws if an issues entry is not an object.
            val issue = issues.getJSONObject(i)
            // The status sits in the issue's fields object, as for a fetched ticket.
            val matchingTicket = convertToTicket(issue.optString("key"), issue.optJSONObject("fields") ?: JSONObject())
            println("--- Matching release ticket: ${matchingTicket.ticket}")
            ticketsToAssociate.add(matchingTicket)
        }
    }
    return ticketsToAssociate
}

/**
 * ticket is used as the key when jsonTicket has no key entry. The QA flag is the first element of
 * that custom field array: exactly "YES" or "NO" give true or false, and anything else, or a
 * missing array, gives null. A missing status object gives "To Do", while a status without a name
 * gives "".
 */
fun convertToTicket(ticket: String?, jsonTicket: JSONObject): Ticket {
    val key = jsonTicket.optString("key", ticket)
    val qa = (jsonTicket.opt("customfield_10935") as? JSONArray)?.optString(0)
    val status = (jsonTicket.opt("status") as? JSONObject)?.optString("name", "") ?: "To Do"
    val requiresQA = when (qa) {
        "YES" -> true
        "NO" -> false
        else -> null
    }
    return Ticket(key, status, requiresQA)
}

/**
 * Creates a Relates link with this ticket as the outward issue and inwardIssue as the inward one.
 * The payload file is named per ticket, so links for different tickets do not overwrite each
 * other's body. Success is judged by an empty trimmed reply, as for a release.
 */
fun Ticket.linkWith(inwardIssue: String) {
    val data = """
                {
                    "type": {
                        "name": "Relates"
                    },
                    "inwardIssue": {
                        "key": "${inwardIssue}"
                    },
                    "outwardIssue": {
                        "key": "${this.ticket}"
                    }
                }
            """.trimIndent()
    val file = File(cacheDir, "jira_link_${this.ticket}.json")
    file.writeText(data)
    val out = runCommand(
        listOf(
            "curl", "-sS", "-X", "POST", "--user",
            token, "-H", "Content-Type: application/json",
            "--data", "@" + file.absolutePath,
            "${unnamed.configJiraInstance}rest/api/2/issueLink/"
        )
    )
    val finalOut = out?.trim()
    if (finalOut.isNullOrEmpty()) {
        println("-- Associated ticket ${this.ticket} to $inwardIssue")
    } else {
        println("-- ERROR: $finalOut")
    }
}
