// Stand-in for the translation backend, a server that cannot be had here: a WebSocket server on
// localhost speaking the protocol the README describes. It answers from what it receives: each
// second of audio becomes a final transcript naming its length and loudness, the quota counts down
// by the audio received, and a second session of the same token is told of the conflict.
package stubs

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sqrt
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

class TranslationBackend(private var quotaSeconds: Int = 3600, private val lowAtSeconds: Int = 300) {
  private val server = MockWebServer()
  private val sessions = CopyOnWriteArrayList<Session>()
  /** Every request line and text message received, in order. */
  val received = CopyOnWriteArrayList<String>()

  val wsBaseUrl: String
    get() = "ws://${server.hostName}:${server.port}"

  fun start() = apply {
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse {
        received += "${request.path} ${request.getHeader("Authorization")}"
        val url = request.requestUrl!!
        return MockResponse().withWebSocketUpgrade(Session(request.getHeader("Authorization").orEmpty(), url.queryParameter("targetLanguage").orEmpty()))
      }
    }
    server.start()
  }

  fun shutdown() = server.shutdown()

  /** Adds quota; sessions that had run low hear that it recovered. */
  fun topUp(seconds: Int) {
    quotaSeconds += seconds
    sessions.forEach { it.send(JSONObject().put("type", "quota").put("status", "ok").put("minutesLeft", quotaSeconds / 60)) }
  }

  private inner class Session(val token: String, val target: String) : WebSocketListener() {
    val id = "session-${sessions.size + 1}"
    lateinit var socket: WebSocket
    var conflict = false
    var bytes = 0
    var squares = 0.0

    fun send(message: JSONObject) = socket.send(message.toString())

    override fun onOpen(webSocket: WebSocket, response: Response) {
      socket = webSocket
      val others = sessions.filter { it.token == token }
      sessions += this
      if (others.isNotEmpty()) {
        conflict = true
        send(JSONObject().put("type", "session_conflict").put("sessions", JSONArray(others.map { JSONObject().put("id", it.id) })))
      }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
      received += text
      val message = JSONObject(text)
      if (message.optString("type") != "resolve_sessions") return
      if (message.optString("action") == "takeover") {
        sessions.filter { it !== this && it.token == token }.forEach { it.socket.close(1000, "Taken over by another session") }
      }
      conflict = false
      send(JSONObject().put("type", "session_resolved").put("action", message.optString("action")))
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
      if (conflict || quotaSeconds <= 0) return
      val pcm = bytes.toByteArray()
      for (i in 0 until pcm.size - 1 step 2) {
        val sample = ((pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)).toShort().toDouble()
        squares += sample * sample
      }
      this.bytes += pcm.size
      if (this.bytes < BYTES_PER_SECOND) return
      val level = sqrt(squares / (this.bytes / 2)).toInt()
      val heard = "heard ${this.bytes / BYTES_PER_SECOND} s of audio at level $level"
      send(JSONObject().put("type", "transcript").put("original", heard).put("translated", "[$target] $heard").put("isFinal", true))
      this.bytes = 0
      squares = 0.0
      val before = quotaSeconds
      quotaSeconds -= 1
      when {
        quotaSeconds <= 0 -> send(JSONObject().put("type", "quota").put("status", "exhausted").put("minutesLeft", 0))
        before > lowAtSeconds && quotaSeconds <= lowAtSeconds ->
          send(JSONObject().put("type", "quota").put("status", "low").put("minutesLeft", (quotaSeconds + 59) / 60))
      }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
      sessions -= this
      webSocket.close(1000, null)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
      sessions -= this
    }
  }

  private companion object {
    const val BYTES_PER_SECOND = 32_000
  }
}
