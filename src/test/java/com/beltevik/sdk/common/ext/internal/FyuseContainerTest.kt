package com.beltevik.sdk.common.ext.internal

import android.graphics.Bitmap
import android.graphics.Color
import app.codec.core.CacheFile
import com.beltevik.sdk.common.ext.internal.util.ExifUtil
import com.beltevik.sdk.common.ext.internal.util.FyuseSetup
import com.beltevik.sdk.common.ext.internal.util.InternalFyuseUtils
import com.beltevik.sdk.common.ext.internal.util.PdqUtils
import com.beltevik.sdk.common.ext.util.FyuseUtils
import com.beltevik.sdk.common.internal.DataSource2
import com.seldabex.manheimconcierge.Program
import beltevik.vislib.Fyuse
import beltevik.vislib.FyuseContainerType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** A fyuse written by FyuseDataManager and read back by FyuseFileHelper and LocalDataManager. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FyuseContainerTest {

    private fun solid(color: Int, width: Int, height: Int) =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /** Writes a two-frame (red, blue) PROCESSED fyuse with thumbnail index 1; returns its fyuse.fyu. */
    private fun writeFyuse(workspace: File, fyuse: Fyuse): File {

        // two PDQ frames in the workspace's frame store, red then blue
        val store = DataSource2(File(workspace, Constants.STABILIZED_FRAMES_FILE_NAME))
        assertTrue(store.open(DataSource2.AccessMode.READ_WRITE, DataSource2.LockMode.NONE))
        listOf(Color.RED, Color.BLUE).forEachIndexed { index, color ->
            val frame = File(workspace, "frame.tmp")
            PdqUtils.saveBitmap(solid(color, 32, 16), frame.path)
            val cacheFile = CacheFile(store, index, 32, 16, 100)
            val out = cacheFile.openOutputStream()
            out.write(frame.readBytes())
            cacheFile.produceStream(out)
            frame.delete()
        }
        store.close()

        FyuseDataManager(workspace).use { manager ->
            manager.attachFyuse(fyuse)
            manager.saveThumbnail(solid(Color.GREEN, 20, 10), fyuse)
            assertTrue(manager.saveAs(FyuseContainerType.PROCESSED))
        }
        return File(workspace, Constants.FYUSE_FILE_NAME)
    }

    private fun newFyuse() = FyuseSetup.create().apply {
        setNumberOfFrames(2)
        setEndFrame(1)
        setThumbnailIndex(1)
    }

    @Test
    fun writtenContainerReadsBackTypeFramesThumbnailAndMetadata() {
        val program = Program.launch()
        val fyuse = newFyuse()
        val workspace = File(program.application.cacheDir, "recording").apply { mkdirs() }
        val container = writeFyuse(workspace, fyuse)

        assertTrue(FyuseFileHelper.isFyuseFile(container))
        assertEquals(FyuseContainerType.PROCESSED, FyuseFileHelper.getContainerType(workspace))
        val bundle = LocalDataManager(container).getBundle()
        assertEquals(FyuseContainerType.PROCESSED, bundle.containerType)
        assertEquals(fyuse.udi, bundle.fyuse.udi)
        assertEquals(2, bundle.fyuse.frameCount)
        assertEquals(1, bundle.fyuse.thumbnailIndex)

        // the thumbnail frame (index 1, blue), turned upright for display
        val frame = InternalFyuseUtils.loadBitmap(container)!!
        assertEquals(16 to 32, frame.width to frame.height)
        val pixel = frame.getPixel(8, 16)
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 40)

        val thumbnail = FyuseUtils.getThumbnail(container)
        assertNotNull(thumbnail)
        assertEquals(20 to 10, thumbnail!!.width to thumbnail.height)
        assertTrue(Color.green(thumbnail.getPixel(10, 5)) > 200)
    }

    @Test
    fun editsKeepTheContainerReadable() {
        val program = Program.launch()
        val container = writeFyuse(File(program.application.cacheDir, "edited").apply { mkdirs() }, newFyuse())

        // an id tag goes in before the magic, survives a rewrite and leaves the container readable
        assertTrue(InternalFyuseUtils.writeFyuseId(container, "abc"))
        assertTrue(InternalFyuseUtils.writeFyuseId(container, "abcd"))
        assertEquals("abcd", InternalFyuseUtils.getFyuseId(container))
        assertEquals(FyuseContainerType.PROCESSED, FyuseFileHelper.getContainerType(container))

        // the thumbnail moves to the first frame (red), packed back with type and id kept
        InternalFyuseUtils.setThumbnailAt(container, 0.0)
        val bundle = LocalDataManager(container).getBundle()
        assertEquals(FyuseContainerType.PROCESSED, bundle.containerType)
        assertEquals(0, bundle.fyuse.thumbnailIndex)
        assertEquals("abcd", InternalFyuseUtils.getFyuseId(container))
        val thumbnail = FyuseUtils.getThumbnail(container)!!
        assertEquals(16 to 32, thumbnail.width to thumbnail.height)
        assertTrue(Color.red(thumbnail.getPixel(8, 16)) > 200)

        // EXIF written into the thumbnail, through unpacking and repacking
        assertTrue(ExifUtil.writeAttribute(container, "ImageDescription", "front"))
        val unpacked = File(program.application.cacheDir, "unpacked")
        assertTrue(beltevik.vislib.FyuseContainerHelper.decompose(container.path, unpacked.path))
        assertEquals("front", ExifUtil.readExif(File(unpacked, Constants.THUMBNAIL_FILE_NAME))!!.attributes["ImageDescription"])
        assertEquals(FyuseContainerType.PROCESSED, FyuseFileHelper.getContainerType(container))
    }

    @Test
    fun anUpdateOfAContainerThatCannotBeUnpackedLeavesItAsItWas() {
        val program = Program.launch()
        val container = writeFyuse(File(program.application.cacheDir, "cut").apply { mkdirs() }, newFyuse())
        // a container cut short (an interrupted copy): its end is gone
        container.writeBytes(container.readBytes().copyOf(container.length().toInt() / 2))
        val bytes = container.readBytes()

        FyuseDataManager(container).use { manager ->
            manager.beginUpdate()
            manager.attachFyuse(newFyuse())
        }
        assertTrue(bytes.contentEquals(container.readBytes()))
    }
}
