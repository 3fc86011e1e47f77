/*
 * Validates and normalizes support-request text and the ticket JSON the server returns. subject
 * and message trim the text and enforce length and character rules. draft combines the two into a
 * SupportDraft. ticket and tickets check every response field and re-apply the same text rules.
 */
package app.valtezo.vpn

import java.time.Instant
import java.util.UUID
import org.json.JSONObject

object Support {
    const val EMAIL = "support@mail.example"
    const val PATH = "support/tickets"
    const val LIST_PATH = "support/tickets?limit=20"

    fun subject(raw: String): String {
        val value = raw.trim()
        // Length is counted after trimming; any control character, newline and tab included, is
        // rejected. For example, "  Hi  " trims to "Hi" (2 chars) and throws
        // IllegalArgumentException.
        require(value.length in 3..120 && value.none(Char::isISOControl)) {
            "Тема должна содержать от 3 до 120 символов"
        }
        return value
    }

    fun message(raw: String): String {
        // CRLF is folded to LF first so Windows line endings pass the control-character check; a
        // lone '\r' still fails.
        val value = raw.replace("\r\n", "\n").trim()
        require(value.length in 10..2000 &&
            value.none { it.isISOControl() && it != '\n' && it != '\t' }) {
            "Опишите вопрос: от 10 до 2000 символов"
        }
        return value
    }

    fun draft(rawSubject: String, rawMessage: String, previous: SupportDraft?): SupportDraft {
        val value = subject(rawSubject)
        val body = message(rawMessage)
        // Unchanged text returns the same instance, so a retry keeps the earlier requestId; any
        // edit produces a new random UUID.
        if (previous != null && previous.subject == value && previous.message == body) return previous
        return SupportDraft(UUID.randomUUID().toString(), value, body)
    }

    fun ticket(value: JSONObject): SupportTicket {
        val id = value.getString("id")
        require(uuid.matches(id)) { "Сервер вернул некорректный номер обращения" }
        val number = value.getLong("number")
        require(number in 1..9_000_000_000_000)
        val status = value.getString("status")
        require(status in setOf("open", "closed"))
        val createdAt = value.getString("createdAt")
        // The result is discarded; parse throws DateTimeParseException on a non-ISO-8601 instant,
        // and the original string is what gets stored.
        Instant.parse(createdAt)
        // Server subject and message must obey the user-input rules, otherwise the whole ticket
        // fails.
        return SupportTicket(
            id,
            number,
            subject(value.getString("subject")),
            message(value.getString("message")),
            status,
            createdAt,
        )
    }

    fun tickets(value: JSONObject): List<SupportTicket> {
        val array = value.getJSONArray("tickets")
        require(array.length() <= 20) { "Слишком большой список обращений" }
        // One invalid ticket fails the entire list, because map propagates the exception.
        return (0 until array.length()).map { ticket(array.getJSONObject(it)) }
    }

    /**
     * Anchored match; either hex case is accepted, in 8-4-4-4-12 groups.
     */
    private val uuid = Regex("^[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}$")
}
