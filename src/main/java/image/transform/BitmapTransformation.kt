/*
 * Contract for suspending bitmap transforms identified by a string key and given a Coil size.
 */
package image.transform

import android.graphics.Bitmap
import coil.size.Size

interface BitmapTransformation {
    val key: String
    suspend fun transform(bitmap: Bitmap, size: Size): Bitmap
}
