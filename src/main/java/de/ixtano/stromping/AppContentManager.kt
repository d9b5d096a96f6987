/*
 * Supplies display texts in German or English, preferring text downloaded from a server and cached
 * in preferences over built-in defaults. refresh fetches a JSON reply and keeps only its content
 * object as one compact string. On each call, text parses that string and looks up the language
 * first, then the key. The chosen language is stored in the same preferences and selects both the
 * cache section and the default map.
 */
package de.ixtano.stromping

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

object AppContentManager {

    private const val CONTENT_URL = "https://app.outage-alerts.example/app/stromping-app-content.php"

    /**
     * A missing or blank stored value yields "de".
     */
    fun language(context: Context): String = Prefs.of(context).getString("language", "de")?.takeIf { it.isNotBlank() } ?: "de"

    fun setLanguage(context: Context, language: String) {
        // Normalizes to the two supported codes, so any value other than "en", such as "fr", is
        // saved as "de".
        Prefs.of(context).edit().putString("language", if (language == "en") "en" else "de").apply()
    }

    /**
     * Parses the whole cache on every call. The cache is expected to map each language code to an
     * object of key-to-text entries, e.g. {"en":{"info":"..."}}.
     */
    fun text(context: Context, key: String): String {
        val language = language(context)
        val prefs = Prefs.of(context)
        // Malformed JSON in the cache is caught here and treated like a missing entry instead of
        // failing the caller.
        val cached = runCatching {
            JSONObject(prefs.getString("content_cache", "").orEmpty()).optJSONObject(language)?.optString(key, "").orEmpty()
        }.getOrDefault("")
        // A missing language section, missing key or blank cached value falls back to the built-in
        // default. A key absent from both gives an empty string.
        return cached.ifBlank { defaults(language)[key].orEmpty() }
    }

    /**
     * Network and parse errors reach the caller. The result is true only when a valid reply
     * replaced the cache with different content.
     */
    @Throws(IOException::class, JSONException::class)
    fun refresh(context: Context): Boolean {
        // Each timeout is 8 seconds, so a stalled server makes the call fail instead of hanging.
        // This is blocking network I/O, so it must not run on the main thread.
        val connection = (URL(CONTENT_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8000
            readTimeout = 8000
        }
        val response = try {
            BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
        } finally {
            connection.disconnect()
        }
        val json = JSONObject(response)
        // A reply without "ok": true leaves the cache and its timestamp untouched.
        if (!json.optBoolean("ok", false)) return false
        val content = json.optJSONObject("content") ?: return false
        // Stores the compact serialization, so the comparison below is between two strings
        // produced the same way.
        val compact = content.toString()
        // Read before the write so the result can report whether the content changed.
        val previous = Prefs.of(context).getString("content_cache", "") ?: ""
        Prefs.of(context).edit()
            .putString("content_cache", compact)
            .putLong("content_cache_time", System.currentTimeMillis())
            .apply()
        // e.g. an identical download still rewrites the timestamp but returns false.
        return previous != compact
    }

    /**
     * Any language other than "en" gets the German texts.
     */
    fun defaults(language: String): Map<String, String> = if (language == "en") englishDefaults else germanDefaults

    /**
     * Both default maps hold the same four keys, buy, system, terms and info, and are used when
     * the cache has no text for a key.
     */
    private val germanDefaults = mapOf(
        "buy" to "StromPing kann kostenlos installiert werden. Die SMS-Überwachung wird nach Eingabe eines gültigen Freischaltcodes aktiviert.\n\nSie können die App einmalig 3 Tage kostenlos testen. Öffnen Sie dazu die Seite „App freischalten“ und nutzen Sie den Button „3 Tage freischalten“.\n\nEine 12-Monatsfreischaltung kostet 9,99 € und wird mit einem persönlichen Freischaltcode aktiviert.\n\nWeitere Informationen finden Sie auf www.outage-alerts.example.",
        "system" to "Für zuverlässige SMS-Meldungen sollte StromPing von der Akku-Optimierung ausgenommen werden. Prüfen Sie außerdem, ob Benachrichtigungen erlaubt sind und ob Android die App im Hintergrund ausführen darf.\n\nJe nach Hersteller kann zusätzlich wichtig sein: App nicht in den Ruhezustand versetzen, Hintergrundaktivität erlauben und StromPing nicht automatisch beenden.",
        "terms" to "Mit der Nutzung dieser App bestätigen Sie, dass Sie die App nur auf einem Android-Gerät mit eigener SIM-Karte und SMS-Funktion verwenden.\n\nDie App überwacht den Ladezustand des Geräts und versendet bei Statusänderungen SMS an die von Ihnen gespeicherten Rufnummern. Für SMS können Kosten Ihres Mobilfunkanbieters entstehen.\n\nDie App kann Stromausfälle nur melden, wenn das Gerät eingeschaltet ist, eine Mobilfunkverbindung besteht, SMS-Versand erlaubt ist, der Akku ausreichend geladen ist und Android die App im Hintergrund ausführen lässt.\n\nWir übernehmen keine Haftung für Schäden oder Folgeschäden durch Stromausfälle, nicht versendete SMS, fehlende Mobilfunkverbindung, leeren Akku, Geräteeinstellungen oder Einschränkungen des Betriebssystems.\n\nDie Freischaltung erfolgt über einen Testcode oder einen persönlichen Freischaltcode. Testcodes dürfen nur einmal pro Gerät verwendet werden. Freischaltcodes dürfen nicht unberechtigt weitergegeben werden.\n\nInformationen zu Anbieter, AGB, Impressum und Datenschutz finden Sie auf www.outage-alerts.example.",
        "info" to "StromPing überwacht die Stromversorgung über den Netzladeadapter eines Android-Smartphones. Bei einem Wechsel auf Akku oder zurück auf Netzstrom kann die App SMS an gespeicherte Rufnummern senden.\n\nTypische Einsatzbereiche sind Aquarium, Kühlschrank, Tiefkühltruhe, Frostschutz, Technikräume, Pumpen, Ferienhaus, Wohnmobil und andere Bereiche, bei denen ein Stromausfall schnell bemerkt werden soll.\n\nDie App funktioniert nur auf Geräten mit SIM-Karte und SMS-Funktion. Prüfen Sie die Einrichtung regelmäßig mit einem kontrollierten Test."
    )

    private val englishDefaults = mapOf(
        "buy" to "StromPing can be installed free of charge. SMS monitoring is activated after entering a valid activation code.\n\nYou can test the app once for 3 days. Open the activation page and use the 3-day test button.\n\nA 12-month activation costs 9.99 EUR and is activated with a personal code.\n\nMore information is available at www.outage-alerts.example.",
        "system" to "For reliable SMS alerts, StromPing should be excluded from battery optimization. Also check that notifications are allowed and that Android may keep the app running in the background.\n\nDepending on the device manufacturer, it may also be important to allow background activity and prevent the app from being put to sleep.",
        "terms" to "By using this app, you confirm that you use it only on an Android device with its own SIM card and SMS capability.\n\nThe app monitors the charging state of the device and sends SMS messages to the numbers you have saved when the power state changes. SMS costs may be charged by your mobile provider.\n\nThe app can only report power outages if the device is switched on, has mobile reception, SMS sending is permitted, the battery is sufficiently charged and Android allows the app to run in the background.\n\nWe accept no liability for damages or consequential damages caused by power outages, SMS messages not sent, missing mobile connection, empty batteries, device settings or operating system restrictions.\n\nActivation is done with a test code or a personal activation code. Test codes may only be used once per device. Activation codes may not be passed on without authorization.\n\nProvider information, terms, legal notice and privacy information are available at www.outage-alerts.example.",
        "info" to "StromPing monitors the power supply via the charger of an Android smartphone. When the device switches to battery or back to mains power, the app can send SMS messages to saved phone numbers.\n\nTypical uses include aquariums, refrigerators, freezers, frost protection, technical rooms, pumps, holiday homes, motorhomes and other areas where a power outage should be noticed quickly.\n\nThe app works only on devices with a SIM card and SMS capability. Test the setup regularly under controlled conditions."
    )
}
