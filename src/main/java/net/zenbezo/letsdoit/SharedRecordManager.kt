package net.zenbezo.letsdoit

import android.os.Environment
import java.io.File
import org.json.JSONObject

object SharedRecordManager {

    // SyncManager が書き出す stats.json（日付 → {"strech","step","brisk"}）を読む
    fun getAllStats(): JSONObject {
        val docsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        val statsFile = File(File(docsPath, "LetsDoIt"), "stats.json")
        return try {
            JSONObject(statsFile.readText())
        } catch (e: Exception) {
            // ファイルがまだない場合は空
            JSONObject()
        }
    }
}
