/*
 * Runs blocks on the Android main thread through one shared Handler, which is created on the first
 * post.
 */
package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper

object ThreadUtils {
  private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

  @JvmStatic
  fun postToMainThread(block: () -> Unit) {
    mainHandler.post(block)
  }
}
