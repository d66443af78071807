/*
 * Shows a bee splash picture by finding an SVG resource, rasterizing it to PNG bytes with Batik,
 * decoding those bytes with ImageIO and drawing the result as a Compose image. The lookup tries
 * class loaders first, then the file system. A failure at any step yields null, and the composable
 * then draws nothing.
 */
package net.synoro.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import javax.imageio.ImageIO
import org.apache.batik.transcoder.TranscoderInput
import org.apache.batik.transcoder.TranscoderOutput
import org.apache.batik.transcoder.image.PNGTranscoder

/** Размер растра пчелы при рендере SVG в PNG. */
private const val BEE_SPLASH_WIDTH = 400f

/** Изображение пчелы из bee_splash.svg (Batik + кэш). */
@Composable
fun BeeSplashImage(
    modifier: Modifier = Modifier,
    sizeDp: Dp = 320.dp,
) {
    // remember keeps the decoded bitmap across recompositions, so the SVG is read and transcoded
    // only when this composable first enters the composition.
    val bitmap = remember { loadBeeSplashBitmap() }
    bitmap?.let { bmp ->
        Image(
            bitmap = bmp,
            contentDescription = null,
            modifier = modifier.size(sizeDp),
            contentScale = ContentScale.Fit,
        )
    }
}

private fun loadBeeSplashBitmap(): ImageBitmap? {
    // The raster is 400 px wide while the default display size is 320 dp, so ContentScale.Fit
    // scales it to the box.
    val pngBytes = loadSvgAsPngBytes("bee_splash.svg", BEE_SPLASH_WIDTH.toInt()) ?: return null
    val image = ImageIO.read(ByteArrayInputStream(pngBytes)) ?: return null
    return image.toComposeImageBitmap()
}

private fun loadSvgAsPngBytes(resourcePath: String, width: Int): ByteArray? {
    val inputStream = openBeeSplashStream(resourcePath) ?: return null
    return try {
        val transcoder = PNGTranscoder()
        // Only the width hint is set, so Batik derives the height from the SVG's own proportions.
        transcoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, width.toFloat())
        val input = TranscoderInput(inputStream)
        val outputStream = ByteArrayOutputStream()
        val output = TranscoderOutput(outputStream)
        transcoder.transcode(input, output)
        outputStream.toByteArray()
    } catch (e: Exception) {
        e.printStackTrace()
        null
    } finally {
        // The stream is closed here whether transcoding succeeded or threw.
        inputStream.close()
    }
}

/** Ищет ресурс: classloader'ы, user.dir/../Resources, Contents/Resources выше исполняемого файла процесса. */
private fun openBeeSplashStream(resourcePath: String): InputStream? {
    val loader = SplashResourceLoader::class.java.classLoader
    // The first class loader that finds the resource wins; the file system is searched only if all
    // three return null.
    loader?.getResourceAsStream(resourcePath)?.let { return it }
    Thread.currentThread().contextClassLoader?.getResourceAsStream(resourcePath)?.let { return it }
    ClassLoader.getSystemResourceAsStream(resourcePath)?.let { return it }
    // Ресурс рядом с рабочим каталогом: user.dir/../Resources
    System.getProperty("user.dir")?.let { dir ->
        val candidate = File(dir).resolve("../Resources/$resourcePath").canonicalFile
        if (candidate.canRead()) return candidate.inputStream()
    }
    // Поднимаемся от исполняемого файла процесса вверх по каталогам в поисках Contents/Resources
    try {
        val javaExec = ProcessHandle.current().info().command().orElse(null) ?: return null
        var dir: File? = File(javaExec).absoluteFile.parentFile
        // This walks at most 11 directories upward; for
        // /X.app/Contents/runtime/Contents/Home/bin/java, the sixth step reaches X.app and finds
        // X.app/Contents/Resources.
        repeat(11) {
            val resourceFile = dir?.resolve("Contents/Resources/$resourcePath") ?: return@repeat
            if (resourceFile.canRead()) return resourceFile.inputStream()
            dir = dir?.parentFile
        }
    } catch (_: Exception) { }
    return null
}
