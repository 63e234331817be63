/*
 * Fetches an encrypted log bundle from a sync server on a background thread, decrypts it and
 * rebuilds a per-date stats JSON file from it. syncAndRefresh runs the flow: it issues the GET,
 * stops early on an "empty" status, decrypts with CryptoUtils, then calls rebuildStatsJson, which
 * writes SharedRecordManager.statsFile. Outcomes reach the optional callback on the main thread.
 */
package net.zenbezo.letsdoit

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

object SyncManager {
    // The system property letsdoit.sync.url points the sync at another server
    private val PHP_URL: String
        get() = System.getProperty("letsdoit.sync.url", "https://www.sync-host.example/LetsDoIt/sync.php")
    /**
     * A single worker thread runs syncs one after another, so two overlapping calls never write
     * the stats file at the same time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Every callback is posted here, so it runs on the main thread and not on the worker.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    interface SyncCallback {
        fun onSyncSuccess()
        fun onSyncFailure(error: String)
    }

    // コンテキストを受け取る
    fun syncAndRefresh(context: Context, callback: SyncCallback? = null) {
        executor.execute {
            try {
                // 1. URLから「暗号文の塊」をGETで取得
                val response = performGetRequest(PHP_URL)
                val json = JSONObject(response)

                // A failed request also ends here as success, because performGetRequest turns any
                // exception into this status.
                if (json.optString("status") == "empty") {
                    mainHandler.post { callback?.onSyncSuccess() }
                    return@execute
                }

                // 2. 取得した暗号文を「復号」する
                val encryptedString = json.getString("encrypted_data")
                val decryptedJsonStr = CryptoUtils.decrypt(encryptedString)
                    ?: throw Exception("Decryption failed")

                val fullLogs = JSONObject(decryptedJsonStr)

                // 3. 共通のファイル保存処理を呼ぶ
                rebuildStatsJson(context, fullLogs)

                mainHandler.post { callback?.onSyncSuccess() }

            } catch (e: Exception) {
                e.printStackTrace()
                mainHandler.post { callback?.onSyncFailure(e.message ?: "Unknown error") }
            }
        }
    }

    /**
     * HttpURLConnection throws when reading the body of an error response such as 404. That
     * exception, and any connection error, is caught and returned as the empty-status JSON.
     */
    private fun performGetRequest(urlString: String): String {
        return try {
            val url = URL(urlString)
            val conn = url.openConnection() as HttpURLConnection
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            // データがない場合（404等）は空JSONを返す
            "{\"status\":\"empty\"}"
        }
    }

    private fun rebuildStatsJson(context: Context, fullLogs: JSONObject) {
        val resultJson = JSONObject()
        val keys = fullLogs.keys()
        while (keys.hasNext()) {
            val key = keys.next() // "brisk", "step", "strech"
            val logText = fullLogs.getString(key)
            val lines = logText.split("\n").filter { it.isNotBlank() }

            for (line in lines) {
                val dateStr = when {
                    // A line starting "YYYY.MM.DD" or "YYYY/MM/DD" becomes "YYYY-MM-DD". A short
                    // line such as "1.2" becomes "1-2", which the length check below drops.
                    line.take(10).contains(".") -> line.take(10).replace(".", "-")
                    line.take(10).contains("/") -> line.take(10).replace("/", "-")
                    line.length >= 10 -> line.take(10)
                    else -> ""
                }

                if (dateStr.length == 10) {
                    // Lines that share a date merge into one entry, one flag per key. A repeated
                    // line just sets the same flag again, and any key other than brisk or step is
                    // stored as strech.
                    val dateEntry = resultJson.optJSONObject(dateStr) ?: JSONObject()
                    when (key) {
                        "brisk"  -> dateEntry.put("brisk", "実施済み")
                        "step"   -> dateEntry.put("step", "実施済み")
                        else     -> dateEntry.put("strech", "実施済み")
                    }
                    resultJson.put(dateStr, dateEntry)
                }
            }
        }

        // ファイル保存処理
        try {
            val targetFile = SharedRecordManager.statsFile
            if (targetFile.parentFile?.exists() == false) targetFile.parentFile?.mkdirs()
            // Each sync overwrites the whole file. A write error is printed and passed on, so the
            // sync reports failure.
            targetFile.writeText(resultJson.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }
}
