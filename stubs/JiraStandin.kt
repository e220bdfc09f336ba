// A stand-in for Jira Cloud's REST API, which cannot be reached here: it answers the requests that
// src/main/java/utils/Jira.kt and unnamed/Main.kt send, from state kept in memory and seeded from a
// JSON file (see jira-seed.json). It does not check the basic auth the requests carry.
// Start by hand: mvn -q test-compile exec:java -Dexec.mainClass=stubs.JiraStandinKt \
//   -Dexec.classpathScope=test -Dexec.args="PORT stubs/jira-seed.json"   (PORT 0: any free port)
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class JiraStandin(seed: JSONObject) {
    val workflow = seed.getJSONArray("workflow").map { it as String }
    /** Project key to its versions, each {"id", "name", "released"}. */
    val projects: JSONObject = seed.getJSONObject("projects")
    /** Issue key to its fields, in the seed's order. */
    val issues = LinkedHashMap<String, JSONObject>()
    private val server = HttpServer.create()
    private var nextId = 10100

    init {
        seed.getJSONArray("issues").forEach { val issue = it as JSONObject; issues[issue.getString("key")] = issue.getJSONObject("fields") }
    }

    fun start(port: Int): Int {
        server.bind(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
        return server.address.port
    }

    fun stop() = server.stop(0)

    private fun versions() = projects.keySet().flatMap { key -> projects.getJSONArray(key).map { key to it as JSONObject } }

    private fun notFound(what: String) = 404 to JSONObject().put("errorMessages", JSONArray().put("$what does not exist"))

    private fun handle(exchange: HttpExchange) {
        val route = "${exchange.requestMethod} ${exchange.requestURI.path}"
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        fun match(pattern: String) = Regex(pattern).matchEntire(route)?.groupValues
        val (code, reply) = match("GET /rest/api/3/issue/([^/]+)")?.let { issue(it[1]) }
            ?: match("GET /rest/api/3/issue/([^/]+)/transitions")?.let { transitions(it[1]) }
            ?: match("POST /rest/api/3/issue/([^/]+)/transitions")?.let { transition(it[1], body) }
            ?: match("GET /rest/api/3/project/([^/]+)/versions")?.let { projectVersions(it[1]) }
            ?: match("PUT /rest/api/3/version/([^/]+)")?.let { release(it[1], body) }
            ?: match("GET /rest/api/3/version/([^/]+)/unresolvedIssueCount")?.let { issueCount(it[1]) }
            ?: match("POST /rest/api/2/search")?.let { search(body) }
            ?: match("POST /rest/api/2/issue/?")?.let { create(body.getJSONObject("fields")) }
            ?: match("POST /rest/api/2/issueLink/?")?.let { link(body) }
            ?: notFound(route)
        val bytes = reply?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun issue(key: String) =
        issues[key]?.let { 200 to JSONObject().put("key", key).put("fields", it) } ?: notFound("Issue $key")

    /**
     * Offers a move to every workflow status other than the current one, with an id equal to that
     * status's position counted from 1. Jira Cloud instead lists only the transitions its
     * configured workflow allows from the current status, with ids set by that workflow.
     */
    private fun transitionsOf(key: String) = workflow.withIndex()
        .filter { it.value != issues.getValue(key).getJSONObject("status").getString("name") }
        .map { JSONObject().put("id", "${it.index + 1}").put("to", JSONObject().put("name", it.value)) }

    private fun transitions(key: String) =
        if (key !in issues) notFound("Issue $key") else 200 to JSONObject().put("transitions", JSONArray(transitionsOf(key)))

    private fun transition(key: String, body: JSONObject): Pair<Int, Any?> {
        if (key !in issues) return notFound("Issue $key")
        val id = body.optJSONObject("transition")?.optString("id")
        val target = transitionsOf(key).find { it.getString("id") == id }
            ?: return 400 to JSONObject().put("errorMessages", JSONArray().put("Transition id '$id' is not valid for this issue."))
        issues.getValue(key).put("status", target.getJSONObject("to"))
        println("transition: $key -> ${target.getJSONObject("to").getString("name")}")
        return 204 to null
    }

    private fun projectVersions(project: String) =
        projects.optJSONArray(project)?.let { 200 to it } ?: notFound("Project $project")

    private fun release(id: String, body: JSONObject): Pair<Int, Any?> {
        val (project, version) = versions().find { it.second.getString("id") == id } ?: return notFound("Version $id")
        // Only the released flag is applied, and the reply is 204 with no body. Jira Cloud's
        // version update also applies the other fields sent and answers 200 with the updated
        // version.
        version.put("released", body.optBoolean("released", version.optBoolean("released")))
        println("version: $project ${version.getString("name")} released=${version.getBoolean("released")}")
        return 204 to null
    }

    private fun namesVersion(key: String, project: String, name: String) = key.substringBefore("-") == project &&
        (issues.getValue(key).optJSONArray("fixVersions") ?: JSONArray()).any { (it as JSONObject).optString("name") == name }

    private fun issueCount(id: String): Pair<Int, Any?> {
        val (project, version) = versions().find { it.second.getString("id") == id } ?: return notFound("Version $id")
        val matching = issues.keys.filter { namesVersion(it, project, version.getString("name")) }
        // Counts as unresolved any issue whose status is not named Done, whereas Jira Cloud
        // decides by the issue's resolution field, not its status name.
        val unresolved = matching.count { issues.getValue(it).getJSONObject("status").getString("name") != "Done" }
        return 200 to JSONObject().put("issuesCount", matching.size).put("issuesUnresolvedCount", unresolved)
    }

    /**
     * Handles the JQL the code sends: `field = value` clauses over project, fixVersion and labels, joined by AND.
     * A value with a space must be quoted, with \" and \\ inside.
     */
    private fun search(body: JSONObject): Pair<Int, Any?> {
        val raw = body.getString("jql").split(Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE))
            .map { clause -> clause.split("=", limit = 2).map { it.trim() } }
        raw.find { (_, value) -> !value.startsWith('"') && value.any(Char::isWhitespace) }?.let { (_, value) ->
            return 400 to JSONObject().put("errorMessages", JSONArray().put("Error in the JQL Query: unexpected text after '$value'."))
        }
        val clauses = raw.map { (field, value) -> listOf(field, value.removeSurrounding("\"").replace(Regex("\\\\(.)"), "$1")) }
        val matching = issues.keys.filter { key ->
            clauses.all { (field, value) ->
                when (field.lowercase()) {
                    "project" -> key.substringBefore("-") == value
                    "fixversion" -> namesVersion(key, key.substringBefore("-"), value)
                    "labels" -> issues.getValue(key).optJSONArray("labels")?.any { it == value } == true
                    else -> false
                }
            }
        }
        val startAt = body.optInt("startAt", 0)
        val maxResults = body.optInt("maxResults", 50)
        val page = matching.drop(startAt).take(maxResults).map { JSONObject().put("key", it).put("fields", issues[it]) }
        return 200 to JSONObject().put("startAt", startAt).put("maxResults", maxResults)
            .put("total", matching.size).put("issues", JSONArray(page))
    }

    private fun create(fields: JSONObject): Pair<Int, Any?> {
        val project = fields.optJSONObject("project")?.optString("key")
        val known = projects.optJSONArray(project)
            ?: return 400 to JSONObject().put("errors", JSONObject().put("project", "Specify a valid project ID or key"))
        val fixVersions = JSONArray()
        fields.optJSONArray("fixVersions")?.forEach { wanted ->
            val name = (wanted as JSONObject).optString("name")
            fixVersions.put(known.find { (it as JSONObject).getString("name") == name }
                ?: return 400 to JSONObject().put("errors", JSONObject().put("fixVersions", "Version name '$name' is not valid")))
        }
        val number = issues.keys.filter { it.substringBefore("-") == project }.maxOfOrNull { it.substringAfter("-").toInt() } ?: 0
        val key = "$project-${number + 1}"
        issues[key] = fields.put("fixVersions", fixVersions).put("status", JSONObject().put("name", workflow.first()))
        println("created: $key in ${workflow.first()}")
        // The reply carries id and key but lacks the self link that Jira Cloud also returns.
        return 201 to JSONObject().put("id", "${nextId++}").put("key", key)
    }

    private fun link(body: JSONObject): Pair<Int, Any?> {
        val inward = body.getJSONObject("inwardIssue").getString("key")
        val outward = body.getJSONObject("outwardIssue").getString("key")
        listOf(inward, outward).find { it !in issues }?.let { return notFound("Issue $it") }
        val type = body.getJSONObject("type")
        issues.getValue(inward).append("issuelinks", JSONObject().put("type", type).put("outwardIssue", JSONObject().put("key", outward)))
        issues.getValue(outward).append("issuelinks", JSONObject().put("type", type).put("inwardIssue", JSONObject().put("key", inward)))
        println("linked: $inward ${type.optString("name")} $outward")
        return 201 to null
    }
}

fun main(args: Array<String>) {
    val standin = JiraStandin(JSONObject(File(args[1]).readText()))
    println("Jira stand-in listening on http://127.0.0.1:${standin.start(args[0].toInt())}/")
}
