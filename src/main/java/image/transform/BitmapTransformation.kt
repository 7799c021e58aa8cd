package image.transform

import android.graphics.Bitmap
import w4.i_2

interface BitmapTransformation {
    val key: String
    suspend fun transform(bitmap: Bitmap, size: i_2): Bitmap
}
