// Stand-in for the Google account sign-in that YouTube Music's session cookie comes from: the app
// posts the account's e-mail and receives the account's cookies from the catalogue as Set-Cookie
// headers; an e-mail with no account gets Google's "couldn't find" answer.
package standin

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

fun Route.googleAccounts(standIn: StandIn) = forHost("accounts.google.com") {
    post("/ServiceLoginAuth") {
        // No password is read; Google's sign-in requires one along with the e-mail.
        val email = call.receiveParameters()["Email"].orEmpty()
        val account = standIn.catalogue.accounts.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
        if (account == null) {
            call.respondText("Couldn't find your Google Account", status = HttpStatusCode.BadRequest)
            return@post
        }
        account.cookie.split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            call.response.header(HttpHeaders.SetCookie, "$it; Domain=.youtube.com; Path=/; Secure")
        }
        call.respondText("Signed in as ${account.name}")
    }
}
