/*
 * Holds one issue's key, its workflow status name and a yes/no/unknown QA flag.
 */
package model

data class Ticket(val ticket: String, var status: String, var requiresQA: Boolean?)
