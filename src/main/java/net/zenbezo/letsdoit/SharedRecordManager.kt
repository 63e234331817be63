package net.zenbezo.letsdoit

import android.os.Environment
import java.io.File
import org.json.JSONObject

object SharedRecordManager {

    // SyncManager が書き出し、getAllStats が読む stats.json（日付 → {"strech","step","brisk"}）
    val statsFile: File
        get() = File(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "LetsDoIt"), "stats.json")

    fun getAllStats(): JSONObject {
        return try {
            JSONObject(statsFile.readText())
        } catch (e: Exception) {
            // ファイルがまだない場合は空
            JSONObject()
        }
    }
}
