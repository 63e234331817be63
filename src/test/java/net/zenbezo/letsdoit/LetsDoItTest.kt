package net.zenbezo.letsdoit

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class LetsDoItTest {
    private val done = "実施済み"
    private val today = Date()
    private val yesterday = Calendar.getInstance().apply { add(Calendar.DATE, -1) }.time
    private fun day(date: Date, pattern: String = "yyyy-MM-dd") = SimpleDateFormat(pattern, Locale.getDefault()).format(date)

    /** The sync server on this machine: answers [body] to every GET. */
    private var body = """{"status":"empty"}"""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    private fun writeStats(json: String) = SharedRecordManager.statsFile.apply { parentFile!!.mkdirs() }.writeText(json)

    private fun serveLogs(logs: JSONObject) {
        body = JSONObject().put("encrypted_data", CryptoUtils.encrypt(logs.toString())).toString()
    }

    private fun statuses(activity: MainActivity) = STATUS_VIEWS.map { activity.findViewById<TextView>(it).text.toString() }

    private fun sync(): String {
        var result: String? = null
        SyncManager.syncAndRefresh(RuntimeEnvironment.getApplication(), object : SyncManager.SyncCallback {
            override fun onSyncSuccess() { result = "success" }
            override fun onSyncFailure(error: String) { result = "failure" }
        })
        waitUntil { result != null }
        return result!!
    }

    @Before
    fun pointSyncAtServer() {
        System.setProperty("letsdoit.sync.url", "http://127.0.0.1:${server.address.port}/sync.php")
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun mainScreenShowsTitleDateAndRecords() {
        writeStats("""{"${day(yesterday)}":{"strech":"$done","step":"未実施"},"${day(today)}":{"brisk":"$done"}}""")
        val (activity, _) = launchMainActivity()
        assertEquals("LetsDoIt", activity.supportActionBar!!.title)
        assertEquals(SimpleDateFormat("yyyy年M月d日 (E)", Locale.JAPANESE).format(today),
            activity.findViewById<TextView>(R.id.tvDate).text.toString())
        assertEquals(listOf("昨日: 実施済み", "今日: 未実施", "昨日: 未実施", "今日: 未実施", "昨日: 未実施", "今日: 実施済み"),
            statuses(activity))
        assertEquals(activity.getColor(android.R.color.holo_green_dark),
            activity.findViewById<TextView>(R.id.tvStrechYesterday).currentTextColor)
        assertEquals(activity.getColor(android.R.color.holo_red_dark),
            activity.findViewById<TextView>(R.id.tvStepYesterday).currentTextColor)
    }

    @Test
    fun statusCheckSpeaksYesterdayThenTodayThreeSecondsLater() {
        writeStats("""{"${day(yesterday)}":{"step":"$done"}}""")
        val (activity, tts) = launchMainActivity()
        waitUntil { tts.spokenTextList.size == 2 }
        activity.findViewById<Button>(R.id.btnStatusCheck).performClick()
        assertEquals("昨日はバッチリ運動していましたね！", tts.spokenTextList.last())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertEquals(3, tts.spokenTextList.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("今日はまだ運動の記録がありません。少しだけ体を動かしてみませんか？", tts.spokenTextList.last())
    }

    @Test
    fun morningCheckIsEnqueuedOnceForEightAndSpeaksTheGreeting() {
        writeStats("""{"${day(today)}":{"strech":"$done"}}""")
        launchMainActivity()
        val (activity, _) = launchMainActivity()
        val work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("MorningCheck").get()
        assertEquals(1, work.size)
        assertEquals(WorkInfo.State.ENQUEUED, work[0].state)
        val firstRun = Calendar.getInstance().apply { timeInMillis = work[0].nextScheduleTimeMillis }
        assertEquals(8, firstRun.get(Calendar.HOUR_OF_DAY))
        assertEquals(0, firstRun.get(Calendar.MINUTE))

        val worker = TestListenableWorkerBuilder.from(activity, MorningCheckWorker::class.java).build()
        val activityTts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        var result: ListenableWorker.Result? = null
        val run = thread { result = worker.doWork() }
        waitUntil { ShadowTextToSpeech.getLastTextToSpeechInstance() !== activityTts }
        val tts = initLastTts()
        run.join()
        assertEquals(listOf("おはようございます。昨日は運動の記録がありませんでした。", "今日もしっかり運動を継続していきましょう！"),
            tts.spokenTextList)
        assertEquals(ListenableWorker.Result.success(), result)
    }

    @Test
    fun cryptoRoundTripsAndRejectsWhatItDidNotEncrypt() {
        val text = """{"step":"2026.12.18 5000歩"}"""
        assertEquals(text, CryptoUtils.decrypt(CryptoUtils.encrypt(text)!!))
        assertNull(CryptoUtils.decrypt("AAAAAAAAAAAAAAAAAAAAAA=="))
    }

    @Test
    fun syncRebuildsStatsFromTheLogsThenShowsAndSpeaksThem() {
        writeStats("""{"2000-01-01":{"step":"$done"}}""")
        serveLogs(JSONObject().put("brisk", "${day(today, "yyyy.MM.dd")} 30分\n")
            .put("step", "${day(yesterday, "yyyy/MM/dd")} 5000歩\n").put("strech", "${day(yesterday)}\n"))
        val (activity, tts) = launchMainActivity()
        waitUntil { tts.spokenTextList.size == 2 }
        assertEquals(JSONObject().put(day(today), JSONObject().put("brisk", done))
            .put(day(yesterday), JSONObject().put("step", done).put("strech", done)).toString(), SharedRecordManager.statsFile.readText())
        assertEquals(listOf("昨日: 実施済み", "今日: 未実施", "昨日: 実施済み", "今日: 未実施", "昨日: 未実施", "今日: 実施済み"),
            statuses(activity))
        assertEquals(listOf("昨日はバッチリ運動していましたね！", "今日はすでに運動していますね。その調子で頑張りましょう！"),
            tts.spokenTextList)
    }

    @Test
    fun syncSkipsShortLinesCountsOtherKeysAsStrechAndMergesLogsOfOneDate() {
        serveLogs(JSONObject().put("brisk", "2026.12.01 1.5km\nshort\n1.5\n\n")
            .put("step", "2026/12/01 2.5km\n").put("yoga", "2026-12-02\n"))
        assertEquals("success", sync())
        assertEquals("""{"2026-12-01":{"brisk":"$done","step":"$done"},"2026-12-02":{"strech":"$done"}}""",
            SharedRecordManager.statsFile.readText())
    }

    @Test
    fun syncFailsOnAPayloadThatDoesNotDecryptAndCountsAnUnreachableServerAsEmpty() {
        body = """{"encrypted_data":"AAAAAAAAAAAAAAAAAAAAAA=="}"""
        assertEquals("failure", sync())
        val (_, tts) = launchMainActivity()
        waitUntil { tts.spokenTextList.size == 2 }
        assertEquals("今日はまだ運動の記録がありません。少しだけ体を動かしてみませんか？", tts.spokenTextList[1])

        writeStats("""{"${day(today)}":{"brisk":"$done"}}""")
        System.setProperty("letsdoit.sync.url", "http://127.0.0.1:1/sync.php")
        assertEquals("success", sync())
        assertEquals("""{"${day(today)}":{"brisk":"$done"}}""", SharedRecordManager.statsFile.readText())
    }
}
